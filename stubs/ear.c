/*
 * Stand-in for the native recognition engine `ear` (libear.so): not the real engine.
 * It gathers 16-bit mono PCM at 8000 Hz and matches one second of it, byte for byte, against
 * the records of a reference file (standalone appkeys) or hands it to the recognition server
 * named by the setting ear.server.url (server-client appkeys). No fingerprints, no encryption.
 * See README.md for the audio and reference-file formats.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG "net/almelio/ear/"
#define WINDOW 16000 /* one second of audio, the feature of a query */
#define BYTES_PER_MS 16
#define MAX_STATES 256
#define JNI(type, name, ...) \
	JNIEXPORT type JNICALL Java_net_almelio_ear_EARRecognizer_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)

/* EARNT_* codes, ACTION_* flags and APPKEY_* types of EARRecognizer */
enum { SUCCESS = 0, NOT_INITIALIZED = 2, NOT_STARTED = 3, ALREADY_STARTED = 4, MEMORY_ERROR = 5,
	INVALID_ARGUMENT = 9, ALREADY_INITIALIZED = 10, APPKEY_DUPLICATED = 11 };
enum { ACTION_NOTIFY = 1, ACTION_STOP_RECOGNIZER = 2 };
enum { SERVER_CLIENT = 1, STANDALONE = 2 };

struct record { char *id, *meta; unsigned char *pcm; long size; };
struct appkey { char *name; int type; struct record *records; int count; };
struct query { int id, key; long ms; unsigned char feature[WINDOW]; struct query *next; };
struct stream_match { char *id, *station; long ms; };

struct state {
	char *device_id, *platform;
	int initialized, started, single, interval;
	struct appkey *keys;
	int key_count;
	unsigned char *audio; /* gathered audio */
	long audio_size, position; /* position: bytes appended since start */
	unsigned char pending[WINDOW]; /* the feature of the next queries */
	long pending_ms;
	struct query *queries;
	int last_query;
};

static struct state *states[MAX_STATES]; /* handle h (the field nativeObj) is states[h - 1] */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct state *state_at(jint handle)
{
	return handle > 0 && handle <= MAX_STATES ? states[handle - 1] : NULL;
}

static jint handle_of(JNIEnv *env, jobject thiz)
{
	return (*env)->GetIntField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "nativeObj", "I"));
}

static struct state *state_of(JNIEnv *env, jobject thiz)
{
	return state_at(handle_of(env, thiz));
}

static char *jstr(JNIEnv *env, jstring s)
{
	if (!s)
		return strdup("");
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static char *get_string(JNIEnv *env, jobject obj, const char *field)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;");
	return jstr(env, (*env)->GetObjectField(env, obj, id));
}

static void set_object(JNIEnv *env, jobject obj, const char *field, const char *sig, jobject value)
{
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, sig), value);
}

static void set_string(JNIEnv *env, jobject obj, const char *field, const char *value)
{
	set_object(env, obj, field, "Ljava/lang/String;", (*env)->NewStringUTF(env, value));
}

static void set_long(JNIEnv *env, jobject obj, const char *field, jlong value)
{
	(*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J"), value);
}

static void set_int(JNIEnv *env, jobject obj, const char *field, jint value)
{
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"), value);
}

static jobject new_object(JNIEnv *env, const char *name)
{
	jclass c = (*env)->FindClass(env, name);
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static jobject enum_value(JNIEnv *env, const char *type, const char *name)
{
	char cls[64], sig[70];
	snprintf(cls, sizeof cls, PKG "%s", type);
	snprintf(sig, sizeof sig, "L%s;", cls);
	jclass c = (*env)->FindClass(env, cls);
	return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
}

static void free_records(struct appkey *k)
{
	for (int i = 0; i < k->count; i++) {
		free(k->records[i].id);
		free(k->records[i].meta);
		free(k->records[i].pcm);
	}
	free(k->records);
	k->records = NULL;
	k->count = 0;
}

/* Reads records of `<id> <byteCount> <meta>\n` and byteCount bytes of PCM; 0 when it can't. */
static int load_records(const char *path, struct appkey *k)
{
	FILE *f = fopen(path, "rb");
	char line[1024], id[256];
	int ok = f != NULL;
	while (ok && fgets(line, sizeof line, f)) {
		long size;
		int meta;
		struct record *r = realloc(k->records, (k->count + 1) * sizeof *r);
		ok = r && sscanf(line, "%255s %ld %n", id, &size, &meta) == 2 && size >= 0;
		if (!ok)
			break;
		k->records = r;
		r += k->count++;
		line[strcspn(line, "\n")] = 0;
		r->id = strdup(id);
		r->meta = strdup(line + meta);
		r->size = size;
		r->pcm = malloc(size + 1);
		ok = r->pcm && fread(r->pcm, 1, size, f) == (size_t) size;
	}
	if (f)
		fclose(f);
	if (!ok)
		free_records(k);
	return ok;
}

/* Offset of the first even position where the feature stands in the record, or -1. */
static long find_feature(const struct record *r, const unsigned char *feature)
{
	for (long offset = 0; offset + WINDOW <= r->size; offset += 2)
		if (!memcmp(r->pcm + offset, feature, WINDOW))
			return offset;
	return -1;
}

static struct query **find_query(struct state *s, int id)
{
	struct query **link = s ? &s->queries : NULL;
	while (link && *link && (*link)->id != id)
		link = &(*link)->next;
	return link && *link ? link : NULL;
}

static jobjectArray new_items(JNIEnv *env, int count)
{
	return (*env)->NewObjectArray(env, count, (*env)->FindClass(env, PKG "EARMatchItem"), NULL);
}

/* matchResult[0] = the outcome of the query at link, which is dropped; returns the actions. */
static jint notify(JNIEnv *env, struct state *s, struct query **link, const char *match_state,
	jobjectArray items, jobjectArray match_result)
{
	struct query *q = *link;
	jstring appkey = (*env)->NewStringUTF(env, s->keys[q->key].name);
	jobject result = new_object(env, PKG "EARAppkeyMatchResult");
	set_object(env, result, "appkey", "Ljava/lang/String;", appkey);
	set_object(env, result, "matchState", "L" PKG "EARMatchState;", enum_value(env, "EARMatchState", match_state));
	set_object(env, result, "matchItems", "[L" PKG "EARMatchItem;", items ? items : new_items(env, 0));

	jobject map = new_object(env, "java/util/HashMap");
	jmethodID put = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, map), "put",
		"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	(*env)->CallObjectMethod(env, map, put, appkey, result);

	jobject match = new_object(env, PKG "EARMatchResult");
	set_object(env, match, "appkeyMatchResults", "Ljava/util/HashMap;", map);
	set_long(env, match, "timestampMillisecs", q->ms);
	set_object(env, match, "activeAppkey", "Ljava/lang/String;", appkey);
	(*env)->SetObjectArrayElement(env, match_result, 0, match);

	*link = q->next;
	free(q);
	return ACTION_NOTIFY | (s->single ? ACTION_STOP_RECOGNIZER : 0);
}

static void free_state(struct state *s)
{
	free(s->device_id);
	free(s->platform);
	for (int i = 0; i < s->key_count; i++) {
		free(s->keys[i].name);
		free_records(&s->keys[i]);
	}
	free(s->keys);
	free(s->audio);
	while (s->queries) {
		struct query *q = s->queries;
		s->queries = q->next;
		free(q);
	}
	free(s);
}

JNI(jstring, nativeGetVersion)
{
	return (*env)->NewStringUTF(env, "0.8.1.1");
}

JNI(jint, nativeConstruct, jstring device_id, jstring platform)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	for (int i = 0; !s && i < MAX_STATES; i++) {
		if (!states[i] && (s = states[i] = calloc(1, sizeof *s)))
			set_int(env, thiz, "nativeObj", i + 1);
	}
	if (s) {
		free(s->device_id);
		free(s->platform);
		s->device_id = jstr(env, device_id);
		s->platform = jstr(env, platform);
	}
	pthread_mutex_unlock(&lock);
	return s ? SUCCESS : MEMORY_ERROR;
}

JNI(jint, nativeRelease)
{
	pthread_mutex_lock(&lock);
	jint handle = handle_of(env, thiz);
	struct state *s = state_at(handle);
	if (s) {
		free_state(s);
		states[handle - 1] = NULL;
		set_int(env, thiz, "nativeObj", 0);
	}
	pthread_mutex_unlock(&lock);
	return s ? SUCCESS : NOT_INITIALIZED;
}

JNI(jint, nativeInitialize, jobjectArray access_infos, jobject config)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	int n = access_infos ? (*env)->GetArrayLength(env, access_infos) : 0;
	jint ret = !s ? NOT_INITIALIZED : s->initialized ? ALREADY_INITIALIZED
		: n == 0 || !config ? INVALID_ARGUMENT : SUCCESS;
	char **names = ret == SUCCESS ? calloc(n, sizeof *names) : NULL;
	for (int i = 0; names && i < n; i++) {
		names[i] = get_string(env, (*env)->GetObjectArrayElement(env, access_infos, i), "appkey");
		for (int j = 0; j < i; j++)
			if (!strcmp(names[i], names[j]))
				ret = APPKEY_DUPLICATED;
	}
	if (names && ret == SUCCESS) {
		jclass server_client = (*env)->FindClass(env, PKG "EARServerClientAccessInfo");
		jclass standalone = (*env)->FindClass(env, PKG "EARStandaloneAccessInfo");
		free(s->keys);
		s->keys = calloc(n, sizeof *s->keys);
		for (int i = 0; i < n; i++) {
			jobject info = (*env)->GetObjectArrayElement(env, access_infos, i);
			struct appkey *k = &s->keys[s->key_count];
			const char *code = "EAR_INVALID_ARGUMENT";
			if ((*env)->IsInstanceOf(env, info, server_client)) {
				k->type = SERVER_CLIENT;
				code = "EAR_SUCCESS";
			} else if ((*env)->IsInstanceOf(env, info, standalone)) {
				char *path = get_string(env, info, "dbPath");
				k->type = STANDALONE;
				code = load_records(path, k) ? "EAR_SUCCESS" : "EAR_CANNOT_OPEN_FILE";
				free(path);
			}
			set_object(env, info, "errorCode", "L" PKG "EARErrorCode;", enum_value(env, "EARErrorCode", code));
			if (!strcmp(code, "EAR_SUCCESS")) {
				k->name = names[i];
				names[i] = NULL;
				s->key_count++;
			}
		}
		ret = s->key_count ? SUCCESS : INVALID_ARGUMENT;
		s->initialized = ret == SUCCESS;
		jclass c = (*env)->GetObjectClass(env, config);
		jobject mode = (*env)->GetObjectField(env, config,
			(*env)->GetFieldID(env, c, "queryMode", "L" PKG "EARQueryMode;"));
		s->single = (*env)->IsSameObject(env, mode, enum_value(env, "EARQueryMode", "EAR_MODE_SINGLE"));
		s->interval = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "queryInterval", "I"));
	}
	for (int i = 0; names && i < n; i++)
		free(names[i]);
	free(names);
	pthread_mutex_unlock(&lock);
	return ret;
}

JNI(jint, nativeGetConfig, jobjectArray config)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	jint ret = !s || !s->initialized ? NOT_INITIALIZED : !config ? INVALID_ARGUMENT : SUCCESS;
	if (ret == SUCCESS) {
		jclass c = (*env)->FindClass(env, PKG "EARConfig");
		jobject mode = enum_value(env, "EARQueryMode", s->single ? "EAR_MODE_SINGLE" : "EAR_MODE_CONTINUOUS");
		jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(L" PKG "EARQueryMode;I)V");
		(*env)->SetObjectArrayElement(env, config, 0, (*env)->NewObject(env, c, init, mode, s->interval));
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNI(jint, nativeStart)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	jint ret = !s || !s->initialized ? NOT_INITIALIZED : s->started ? ALREADY_STARTED : SUCCESS;
	if (ret == SUCCESS) {
		s->started = 1;
		s->position = 0;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNI(jint, nativeStop)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	jint ret = !s || !s->started ? NOT_STARTED : SUCCESS;
	if (ret == SUCCESS)
		s->started = s->audio_size = 0;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNI(jint, nativeAppendAudioBuffer, jbyteArray buffer, jint size, jbooleanArray need_to_query)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	jint ret = !s || !s->started ? NOT_STARTED
		: !buffer || size < 0 || size > (*env)->GetArrayLength(env, buffer) ? INVALID_ARGUMENT : SUCCESS;
	unsigned char *audio = ret == SUCCESS ? realloc(s->audio, s->audio_size + size + 1) : NULL;
	if (ret == SUCCESS && !audio)
		ret = MEMORY_ERROR;
	if (audio) {
		s->audio = audio;
		(*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *) audio + s->audio_size);
		s->audio_size += size;
		s->position += size;
		if (s->audio_size >= WINDOW && (s->single || s->audio_size >= (long) s->interval * BYTES_PER_MS)) {
			jboolean yes = JNI_TRUE;
			memcpy(s->pending, audio + s->audio_size - WINDOW, WINDOW);
			s->pending_ms = s->position / BYTES_PER_MS;
			s->audio_size = 0;
			(*env)->SetBooleanArrayRegion(env, need_to_query, 0, 1, &yes);
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNI(jint, nativeClearAudioBuffer)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	jint ret = !s || !s->initialized ? NOT_INITIALIZED : SUCCESS;
	if (ret == SUCCESS)
		s->audio_size = 0;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNI(void, nativeGetAppkeys, jobjectArray out)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	int n = s ? s->key_count : 0;
	const char *name = PKG "EARRecognizer$AppkeyAndType";
	jobjectArray keys = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, name), NULL);
	for (int i = 0; i < n; i++) {
		jobject key = new_object(env, name);
		set_string(env, key, "appkey", s->keys[i].name);
		set_int(env, key, "type", s->keys[i].type);
		(*env)->SetObjectArrayElement(env, keys, i, key);
	}
	(*env)->SetObjectArrayElement(env, out, 0, keys);
	pthread_mutex_unlock(&lock);
}

JNI(jint, nativeGetQuery, jstring appkey, jintArray query_context, jintArray query)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	char *name = jstr(env, appkey);
	int key = s ? s->key_count - 1 : -1;
	while (key >= 0 && strcmp(s->keys[key].name, name))
		key--;
	struct query *q = key >= 0 ? malloc(sizeof *q) : NULL;
	if (q) {
		jint handle = handle_of(env, thiz);
		q->id = ++s->last_query;
		q->key = key;
		q->ms = s->pending_ms;
		memcpy(q->feature, s->pending, WINDOW);
		q->next = s->queries;
		s->queries = q;
		(*env)->SetIntArrayRegion(env, query, 0, 1, &q->id);
		(*env)->SetIntArrayRegion(env, query_context, 0, 1, &handle);
	}
	free(name);
	pthread_mutex_unlock(&lock);
	return q ? SUCCESS : key < 0 ? INVALID_ARGUMENT : MEMORY_ERROR;
}

JNI(jobject, nativeParseServerClientQuery, jint query)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_of(env, thiz);
	struct query **link = find_query(s, query);
	jobject parsed = link ? new_object(env, PKG "EARRecognizer$ServerClientQuery") : NULL;
	if (parsed) {
		struct query *q = *link;
		char id[16], *info = malloc(strlen(s->device_id) + strlen(s->platform) + 2);
		jbyteArray feature = (*env)->NewByteArray(env, WINDOW);
		(*env)->SetByteArrayRegion(env, feature, 0, WINDOW, (jbyte *) q->feature);
		set_object(env, parsed, "feature", "[B", feature);
		set_string(env, parsed, "appkey", s->keys[q->key].name);
		snprintf(id, sizeof id, "%d", q->id);
		set_string(env, parsed, "queryId", id);
		sprintf(info, "%s %s", s->device_id, s->platform);
		set_string(env, parsed, "queryInfo", info);
		free(info);
		(*env)->SetCharField(env, parsed, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, parsed), "queryType", "C"),
			s->single ? 's' : 'c');
		jclass system = (*env)->FindClass(env, "java/lang/System");
		jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
		set_object(env, parsed, "serverUrl", "Ljava/lang/String;",
			(*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "ear.server.url")));
	}
	pthread_mutex_unlock(&lock);
	return parsed;
}

/* The server's reply: a line `<streamId> <stationId> <millis>` a match, or `none`. */
JNI(jint, nativeOnRequestFinished, jstring appkey, jint query_context, jint query, jstring reply,
	jobjectArray match_result)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_at(query_context);
	struct query **link = find_query(s, query);
	jint actions = 0;
	if (link && !reply) {
		actions = notify(env, s, link, "EAR_MATCHSTATE_ERROR", NULL, match_result);
	} else if (link) {
		char *text = jstr(env, reply), *save, *line;
		int max = 1, n = 0;
		for (char *c = text; *c; c++)
			max += *c == '\n';
		struct stream_match *m = malloc(max * sizeof *m);
		for (line = strtok_r(text, "\r\n", &save); m && line; line = strtok_r(NULL, "\r\n", &save)) {
			char *first = strchr(line, ' '), *last = strrchr(line, ' ');
			if (!first || first == last)
				continue;
			*first = *last = 0;
			m[n++] = (struct stream_match) { line, first + 1, atol(last + 1) };
		}
		jobjectArray items = new_items(env, n);
		for (int i = 0; i < n; i++) {
			jobject item = new_object(env, PKG "EARStreamMatchItem");
			set_string(env, item, "streamId", m[i].id);
			set_long(env, item, "streamTimestampMillisecs", m[i].ms);
			set_string(env, item, "stationId", m[i].station);
			(*env)->SetObjectArrayElement(env, items, i, item);
			(*env)->DeleteLocalRef(env, item);
		}
		actions = notify(env, s, link, n ? "EAR_MATCHSTATE_MATCHED" : "EAR_MATCHSTATE_NOT_MATCHED", items, match_result);
		free(m);
		free(text);
	}
	pthread_mutex_unlock(&lock);
	return actions;
}

JNI(jint, nativeOnRequestFailed, jstring appkey, jint query_context, jint query, jobjectArray match_result)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_at(query_context);
	struct query **link = find_query(s, query);
	jint actions = link ? notify(env, s, link, "EAR_MATCHSTATE_ERROR", NULL, match_result) : 0;
	pthread_mutex_unlock(&lock);
	return actions;
}

JNI(jint, nativeProcessQuery, jstring appkey, jint query_context, jint query, jobjectArray match_result)
{
	pthread_mutex_lock(&lock);
	struct state *s = state_at(query_context);
	struct query **link = find_query(s, query);
	jint actions = 0;
	if (link) {
		struct appkey *k = &s->keys[(*link)->key];
		long *offsets = malloc((k->count + 1) * sizeof *offsets);
		int n = 0;
		for (int i = 0; offsets && i < k->count; i++)
			n += (offsets[i] = find_feature(&k->records[i], (*link)->feature)) >= 0;
		jobjectArray items = new_items(env, n);
		for (int i = 0, j = 0; j < n; i++) {
			if (offsets[i] < 0)
				continue;
			jobject item = new_object(env, PKG "EARDatabaseMatchItem");
			set_int(env, item, "contentId", atoi(k->records[i].id));
			set_long(env, item, "contentTimestampMillisecs", offsets[i] / BYTES_PER_MS);
			set_string(env, item, "meta", k->records[i].meta);
			(*env)->SetObjectArrayElement(env, items, j++, item);
			(*env)->DeleteLocalRef(env, item);
		}
		actions = notify(env, s, link, n ? "EAR_MATCHSTATE_MATCHED" : "EAR_MATCHSTATE_NOT_MATCHED", items, match_result);
		free(offsets);
	}
	pthread_mutex_unlock(&lock);
	return actions;
}
