/*
 * Bridges Java callers to the native "ear" recognition library. initialize builds the native
 * object, checks its version and passes the access infos and config; start stores a Handler;
 * appendAudioBuffer feeds audio and, when native code asks for queries, fetches one per appkey and
 * runs each on a cached thread pool, either sent through HttpApi.post_query (server-client) or
 * processed in native code (standalone). Each query's native outcome is an action bit mask that
 * performActions turns into a stop() call and/or a Handler message carrying an EARMatchResult.
 * Every native call goes through a wrapper that turns a link failure into a fallback value instead
 * of an error.
 */
package net.almelio.ear;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class EARRecognizer {
	/**
	 * Returned by getVersion; separate from NATIVE_VERSION, which is the string the loaded library
	 * must report.
	 */
	private static final String SDK_VERSION = "0.9.1.0";
	/**
	 * soVersionCheck requires nativeGetVersion to return exactly this string, otherwise initialize
	 * fails with EAR_INVALID_SO.
	 */
	private static final String NATIVE_VERSION = "0.8.1.1";
	
	// Handle used by the native library
	private int nativeObj;
	
	// Action flags returned by the native request callbacks
	private static final int ACTION_NOTIFY = 0x00000001;
	/**
	 * Bits may combine: a mask of 3 both stops the recognizer and posts the match result.
	 */
	private static final int ACTION_STOP_RECOGNIZER = 0x00000002;
	/**
	 * Cached pool, so each submitted query gets its own worker; appendAudioBuffer casts it to
	 * ThreadPoolExecutor to read the active count, which holds because
	 * Executors.newCachedThreadPool returns one.
	 */
	private ExecutorService mExecutor = Executors.newCachedThreadPool();
	/**
	 * Receives match results from performActions; set only by a successful start, so notifications
	 * depend on start having succeeded first.
	 */
	private Handler mHandler;
	
	/**
	 * Raw status codes returned by the native methods; ConvertNativeErrorCode maps each to the
	 * EARErrorCode of the same name.
	 */
	private static final int EARNT_SUCCESS = 0x00000000;
	private static final int EARNT_UNKNOWN_ERROR = 0x00000001;
	private static final int EARNT_NOT_INITIALIZED = 0x00000002;
	private static final int EARNT_NOT_STARTED = 0x00000003;
	private static final int EARNT_ALREADY_STARTED = 0x00000004;
	private static final int EARNT_MEMORY_ERROR = 0x00000005;
	private static final int EARNT_SERVER_ERROR = 0x00000006;
	private static final int EARNT_NETWORK_ERROR = 0x00000007;
	private static final int EARNT_UNAUTHORIZED = 0x00000008;
	private static final int EARNT_INVALID_ARGUMENT = 0x00000009;
	private static final int EARNT_ALREADY_INITIALIZED = 0x0000000A;
	private static final int EARNT_APPKEY_DUPLICATED = 0x0000000B;
	

	// Filled in by the native library
	private static class ServerClientQuery {
		byte feature[];
		String appkey;
		String queryId;
		String queryInfo;
		char queryType;
		String serverUrl;
	}
	
	/**
	 * One entry per appkey from nativeGetAppkeys; type is compared with APPKEY_SERVER_CLIENT and
	 * APPKEY_STANDALONE to pick how the query runs.
	 */
	public static class AppkeyAndType {
		public String appkey;
		public int type;
	}
	
	static {	
		System.loadLibrary("ear");
	}
	
	/**
	 * Carries one appkey's query handle and context from nativeGetQuery to the worker and back
	 * into the native completion calls.
	 */
	public static class Request {
		public Request(String appkey, int query, int queryContext) {
			this.appkey = appkey;
			this.query = query;
			this.queryContext = queryContext;
		}
		
		String appkey;
		int query;
		int queryContext;
	};
	
	/**
	 * Releases native resources when the object is collected; any exception from release is
	 * ignored and super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			release();
		} catch (Exception e) {
			return;
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * Also run from finalize; returns EAR_INVALID_SO if the native method is not linked.
	 */
	public EARErrorCode release() {
		return nativeReleaseWrapper();
	}
	
	public EARErrorCode initialize(EARAccessInfo[] accessInfos, Context context) {
		return initialize(accessInfos, new EARConfig(), context);
	}
	
	/**
	 * Runs three steps in order, each only if the previous one returned EAR_SUCCESS: construct the
	 * native object, check its version, then initialize with the access infos and config; the
	 * first failure is returned.
	 */
	public EARErrorCode initialize(EARAccessInfo[] accessInfos, EARConfig config, Context context) {
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// For example SDK level 21 and model M give "21 M".
		String android_platform = Build.VERSION.SDK_INT + " " + Build.MODEL;
		
		EARErrorCode ret = nativeConstructWrapper(android_id, android_platform);
		
		if (ret == EARErrorCode.EAR_SUCCESS) {
			ret = soVersionCheck();
			
			if (ret == EARErrorCode.EAR_SUCCESS) {
				ret = nativeInitializeWrapper(accessInfos, config);
			}
		}
		
		return ret;
	}
	
	/**
	 * Native code writes into the passed array; the return value carries only the status.
	 */
	public EARErrorCode getConfig(EARConfig[] config) {
		return nativeGetConfigWrapper(config);
	}
	
	public EARErrorCode start(Handler handler) {
		EARErrorCode retStart = nativeStartWrapper();

		if (retStart == EARErrorCode.EAR_SUCCESS) {
			// Stored only on success, so a failed start keeps any earlier handler.
			mHandler = handler;
		}
		
		return retStart;
	}
	
	/**
	 * Also called from performActions when native code sets ACTION_STOP_RECOGNIZER.
	 */
	public EARErrorCode stop() {
		return nativeStopWrapper();
	}
	
	/**
	 * Feeds audio to native code; when it sets needToQuery, builds one query per appkey and
	 * dispatches each, returning only the append status however the queries turn out.
	 */
	public EARErrorCode appendAudioBuffer(byte[] audioBuffer, int bufferSize) {
		// Single-element arrays act as out-parameters that the native call fills.
		boolean needToQuery[] = new boolean[1];
		EARErrorCode retAppendAudioBuffer = nativeAppendAudioBufferWrapper(audioBuffer, bufferSize, needToQuery);
		
		if (retAppendAudioBuffer == EARErrorCode.EAR_SUCCESS && needToQuery[0]) {
			AppkeyAndType[][] appkeyAndTypes = new AppkeyAndType[1][];
			nativeGetAppkeysWrapper(appkeyAndTypes);
			
			// Appkeys whose nativeGetQuery fails are skipped without affecting the others or the
			// return value.
			for (int i = 0; i < appkeyAndTypes[0].length; i++) {			
				int queryContext[] = new int[1];
				int query[] = new int[1];
				EARErrorCode retGetQuery = nativeGetQueryWrapper(appkeyAndTypes[0][i].appkey, queryContext, query);
				
				if (retGetQuery == EARErrorCode.EAR_SUCCESS) {
					Request request = new Request(appkeyAndTypes[0][i].appkey, query[0], queryContext[0]);				
					
					// With MAX_THREAD_COUNT or more active threads the request is not queued but
					// reported as failed right away, so callers still get its outcome.
					int activeThreadCount = ((ThreadPoolExecutor)mExecutor).getActiveCount();
					// Example: with 9 active workers 10 > 9 and the request is submitted; with 10
					// it is not, and the failure path runs on the calling thread.
					if (MAX_THREAD_COUNT > activeThreadCount) {
						switch (appkeyAndTypes[0][i].type) {
							case APPKEY_SERVER_CLIENT:
								mExecutor.submit(newServerClientRequestCall(request));
								break;
							case APPKEY_STANDALONE:
								mExecutor.submit(newStandaloneRequestCall(request));
								break;
							// Unknown types are dropped: no request is made and no failure is
							// reported.
							default:
								break;
						}
					}
					else {
						// Too many requests in flight: report this one as failed
						EARMatchResult[] matchResult = new EARMatchResult[1];
						int actions = nativeOnRequestFailedWrapper(request.appkey, request.queryContext, request.query, matchResult);
						// Runs synchronously here, so stop() or the Handler message happen before
						// appendAudioBuffer returns.
						performActions(actions, matchResult[0]);
					}
				}
			}
		}
		
		return retAppendAudioBuffer;
	}
	
	public EARErrorCode clearAudioBuffer() {
		return nativeClearAudioBufferWrapper();
	}
	
	public static String getVersion() {
		return SDK_VERSION;
	}
	
	/**
	 * Builds the worker for a server-client appkey: parses the native query into its fields, sends
	 * them through HttpApi.post_query and hands the response back to native code, whose action
	 * mask goes to performActions.
	 */
	private Callable<Request> newServerClientRequestCall(final Request request) {
		return new Callable<EARRecognizer.Request>() {
			public Request call() {
				// Starts empty so that any exception before the post, including a null parse
				// result, leads to the failure branch.
				String encryptedResult = "";
				EARMatchResult[] matchResult = new EARMatchResult[1];			
				
				try {
					ServerClientQuery serverClientQuery = (ServerClientQuery)nativeParseServerClientQueryWrapper(request.query);
					
					// Applies to the current pool thread, which the cached pool may reuse for
					// later tasks.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);						
					// Field names sent with the request: feature bytes, query id, appkey, query
					// info, and the query type as a one-character string.
					Bundle params = new Bundle();
					params.putByteArray("feature", serverClientQuery.feature);
					params.putString("q", serverClientQuery.queryId);
					params.putString("a", serverClientQuery.appkey);
					params.putString("i", serverClientQuery.queryInfo);
					params.putString("t", Character.toString(serverClientQuery.queryType));
					
					encryptedResult = HttpApi.post_query(serverClientQuery.serverUrl, params);											
				}
				catch (Exception e) {
					
				}
			
				final int actions;
				// An empty or whitespace-only response, which includes the case where the post
				// threw, counts as failed; any other response is passed to
				// nativeOnRequestFinished.
				if (encryptedResult != null && encryptedResult.trim().length() == 0) {
					actions = nativeOnRequestFailedWrapper(request.appkey, request.queryContext, request.query, matchResult);
				}
				else {
					actions = nativeOnRequestFinishedWrapper(request.appkey, request.queryContext, request.query, encryptedResult, matchResult);
				}
				
				// Runs on the worker thread, so a notify posts to the Handler from outside the
				// Handler's own thread.
				performActions(actions, matchResult[0]);
				
				return request;
			}
		};
	}
	
	/**
	 * Builds the worker for a standalone appkey: the query is matched in native code, with no
	 * network step.
	 */
	private Callable<Request> newStandaloneRequestCall(final Request request) {
		return new Callable<EARRecognizer.Request>() {
			public Request call() {
				final EARMatchResult[] matchResult = new EARMatchResult[1];
				final int actions = nativeProcessQueryWrapper(request.appkey, request.queryContext, request.query, matchResult);
				
				performActions(actions, matchResult[0]);
				
				return request;
			}
		};
	}
	
	/**
	 * Stop comes before notify, so when both bits are set the recognizer is already stopped when
	 * the message is queued; a mask of 0, as the int wrappers return on link errors, does nothing.
	 */
	private void performActions(final int actions, final EARMatchResult matchResult) {
		if ((actions & ACTION_STOP_RECOGNIZER) > 0) {
			stop();
		}
		
		if ((actions & ACTION_NOTIFY) > 0) {
			// matchResult is the out-array's first slot, which stays null unless native code
			// filled it.
			final Message message = mHandler.obtainMessage();
			message.obj = matchResult;
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Maps each native code from 0x0 through 0xB to its EARErrorCode; any other value, such as 0xC
	 * or a negative, becomes EAR_UNKNOWN_ERROR, so the result is never null. EAR_INVALID_SO comes
	 * only from the wrappers and soVersionCheck.
	 */
	private static EARErrorCode ConvertNativeErrorCode(int nativeErrorCode) {
		EARErrorCode ret = null;
		
		switch (nativeErrorCode) {
		case EARNT_SUCCESS:						ret = EARErrorCode.EAR_SUCCESS; break;						
		case EARNT_UNKNOWN_ERROR:				ret = EARErrorCode.EAR_UNKNOWN_ERROR; break;				
		case EARNT_NOT_INITIALIZED:				ret = EARErrorCode.EAR_NOT_INITIALIZED; break;				
		case EARNT_NOT_STARTED:					ret = EARErrorCode.EAR_NOT_STARTED; break;					
		case EARNT_ALREADY_STARTED:				ret = EARErrorCode.EAR_ALREADY_STARTED; break;				
		case EARNT_MEMORY_ERROR:				ret = EARErrorCode.EAR_MEMORY_ERROR; break;					
		case EARNT_SERVER_ERROR:				ret = EARErrorCode.EAR_SERVER_ERROR; break;					
		case EARNT_NETWORK_ERROR:				ret = EARErrorCode.EAR_NETWORK_ERROR; break;				
		case EARNT_UNAUTHORIZED:				ret = EARErrorCode.EAR_UNAUTHORIZED; break;					
		case EARNT_INVALID_ARGUMENT:			ret = EARErrorCode.EAR_INVALID_ARGUMENT; break;				
		case EARNT_ALREADY_INITIALIZED:			ret = EARErrorCode.EAR_ALREADY_INITIALIZED; break;			
		case EARNT_APPKEY_DUPLICATED:			ret = EARErrorCode.EAR_APPKEY_DUPLICATED; break;
		default:								ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		}
		
		return ret;
	}
	
	/**
	 * Compares the library's reported version string with NATIVE_VERSION by exact equality; on a
	 * link error the wrapper's fallback string fails the check and EAR_INVALID_SO results.
	 */
	private EARErrorCode soVersionCheck() {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;

		String native_version = nativeGetVersionWrapper();
		if (!native_version.equals(NATIVE_VERSION)) {
			ret = EARErrorCode.EAR_INVALID_SO;
		} else
			ret = EARErrorCode.EAR_SUCCESS;

		return ret;
	}
	
	private final native int nativeConstruct(String deviceId, String platform);		
	private final native int nativeRelease();										
	private final native int nativeInitialize(EARAccessInfo[] accessInfos, EARConfig config);
	private final native int nativeGetConfig(EARConfig[] config);			    
	private final native int nativeStart();			    					
	private final native int nativeStop();			    						
	private final native int nativeAppendAudioBuffer(byte[] audioBuffer, int bufferSize, boolean[] needToQuery);
	private final native int nativeClearAudioBuffer();
	private final native String nativeGetVersion();
	private final native void nativeGetAppkeys(AppkeyAndType[][] appkeysAndTypes);
	private final native int nativeGetQuery(String appkey, int[] queryContext, int[] query);
	private final native int nativeOnRequestFinished(String appkey, int queryContext, int query, String encryptedResult, EARMatchResult[] matchResult);
	private final native int nativeOnRequestFailed(String appkey, int queryContext, int query, EARMatchResult[] matchResult);
	private final native int nativeProcessQuery(String appkey, int queryContext, int query, EARMatchResult[] matchResult);
	private final native Object nativeParseServerClientQuery(int query);

	/**
	 * Each status wrapper starts at EAR_UNKNOWN_ERROR, replaces it with the converted native code,
	 * and returns EAR_INVALID_SO if the native method cannot be linked.
	 */
	private EARErrorCode nativeConstructWrapper(String deviceId, String platform) {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		try {
			ret = ConvertNativeErrorCode(nativeConstruct(deviceId, platform));
		} catch (UnsatisfiedLinkError ex) {
			ret = EARErrorCode.EAR_INVALID_SO;
		}
		return ret;
	}
	
	private EARErrorCode nativeReleaseWrapper() {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		try {
			ret = ConvertNativeErrorCode(nativeRelease());
		} catch (UnsatisfiedLinkError ex) {
			ret = EARErrorCode.EAR_INVALID_SO;
		}
		return ret;
	}

	private EARErrorCode nativeInitializeWrapper(EARAccessInfo[] accessInfos, EARConfig config) {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		try {
			ret = ConvertNativeErrorCode(nativeInitialize(accessInfos, config));
		} catch (UnsatisfiedLinkError ex) {
			ret = EARErrorCode.EAR_INVALID_SO;
		}
		return ret;
	}
	
	private EARErrorCode nativeGetConfigWrapper(EARConfig[] config) {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		try {
			ret = ConvertNativeErrorCode(nativeGetConfig(config));
		} catch (UnsatisfiedLinkError ex) {
			ret = EARErrorCode.EAR_INVALID_SO;
		}
		return ret;
	}
	
	private EARErrorCode nativeStartWrapper() {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		try {
			ret = ConvertNativeErrorCode(nativeStart());
		} catch (UnsatisfiedLinkError ex) {
			ret = EARErrorCode.EAR_INVALID_SO;
		}
		return ret;
	}
	
	private EARErrorCode nativeStopWrapper() {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		try {
			ret = ConvertNativeErrorCode(nativeStop());
		} catch (UnsatisfiedLinkError ex) {
			ret = EARErrorCode.EAR_INVALID_SO;
		}
		return ret;
	}
	
	private EARErrorCode nativeAppendAudioBufferWrapper(byte[] audioBuffer, int bufferSize, boolean[] needToQuery) {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		try {
			ret = ConvertNativeErrorCode(nativeAppendAudioBuffer(audioBuffer, bufferSize, needToQuery));
		} catch (UnsatisfiedLinkError ex) {
			ret = EARErrorCode.EAR_INVALID_SO;
		}
		return ret;
	}
	
	private EARErrorCode nativeClearAudioBufferWrapper() {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		try {
			ret = ConvertNativeErrorCode(nativeClearAudioBuffer());
		} catch (UnsatisfiedLinkError ex) {
			ret = EARErrorCode.EAR_INVALID_SO;
		}
		return ret;
	}
	
	/**
	 * On a link error returns the initial empty string instead of throwing.
	 */
	private String nativeGetVersionWrapper() {
		String ret = "";
		
		try {
			ret = nativeGetVersion();
		} catch (UnsatisfiedLinkError ex) {
			
		}
		
		return ret;
	}
	
	private void nativeGetAppkeysWrapper(AppkeyAndType[][] appkeyAndTypes) {
		try {
			nativeGetAppkeys(appkeyAndTypes);
		} catch (UnsatisfiedLinkError ex) {
			
		}
	}
	
	private EARErrorCode nativeGetQueryWrapper(String appkey, int[] queryContext, int[] query) {
		EARErrorCode ret = EARErrorCode.EAR_UNKNOWN_ERROR;
		
		try {
			ret = ConvertNativeErrorCode(nativeGetQuery(appkey, queryContext, query));
		} catch (UnsatisfiedLinkError ex) {
			ret = EARErrorCode.EAR_INVALID_SO;
		}
		
		return ret;
	}
	
	/**
	 * Action wrappers return 0 on a link error, meaning no action bits, so performActions neither
	 * stops nor notifies.
	 */
	private int nativeOnRequestFinishedWrapper(String appkey, int queryContext, int query, String encryptedResult, EARMatchResult[] matchResult) {
		int ret = 0;
		
		try {
			ret = nativeOnRequestFinished(appkey, queryContext, query, encryptedResult, matchResult);
		} catch (UnsatisfiedLinkError ex) {
			
		}
		
		return ret;
	}
	
	private int nativeOnRequestFailedWrapper(String appkey, int queryContext, int query, EARMatchResult[] matchResult) {
		int ret = 0;
		
		try {
			ret = nativeOnRequestFailed(appkey, queryContext, query, matchResult);
		} catch (UnsatisfiedLinkError ex) {

		}
		
		return ret;
	}
	
	private int nativeProcessQueryWrapper(String appkey, int queryContext, int query, EARMatchResult[] matchResult) {
		int ret = 0;
		
		try {
			ret = nativeProcessQuery(appkey, queryContext, query, matchResult);
		} catch (UnsatisfiedLinkError ex) {

		}
		
		return ret;
	}
	
	/**
	 * Returns null on a link error; the caller's cast then yields null and the field read throws
	 * inside its try block.
	 */
	private Object nativeParseServerClientQueryWrapper(int query) {
		Object ret = null;
		
		try {
			ret = nativeParseServerClientQuery(query);
		} catch (UnsatisfiedLinkError ex) {

		}
		
		return ret;
	}
	
	private static final int APPKEY_SERVER_CLIENT = 1;
	private static final int APPKEY_STANDALONE = 2;
	
	/**
	 * Limit on busy workers checked before each submit; at or above it, requests are reported
	 * failed instead of queued.
	 */
	private static final int MAX_THREAD_COUNT = 10;
}
