package net.almelio.ear;

import static net.almelio.ear.EARErrorCode.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** What the recognizer tests share: generated audio, a reference file, a Handler that collects the results. */
public abstract class RecognizerTestSupport {
	/** One second of 16-bit mono PCM at 8000 Hz. */
	static final int SECOND = 16000;
	/** Two contents (or streams) of two seconds of generated audio each. */
	static final byte[][] AUDIO = { noise(1, 2 * SECOND), noise(2, 2 * SECOND) };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	final BlockingQueue<EARMatchResult> results = new LinkedBlockingQueue<>();
	final EARRecognizer recognizer = new EARRecognizer();
	Handler handler;

	@Before
	public void startHandler() {
		HandlerThread thread = new HandlerThread("results");
		thread.start();
		handler = new Handler(thread.getLooper(), message -> results.add((EARMatchResult) message.obj));
	}

	static byte[] noise(long seed, int size) {
		byte[] audio = new byte[size];
		new Random(seed).nextBytes(audio);
		return audio;
	}

	/** A reference file holding AUDIO[0] and AUDIO[1] under the given ids and metas. */
	File references(String firstId, String firstMeta, String secondId, String secondMeta) throws IOException {
		File file = folder.newFile();
		String[] heads = { firstId + " " + AUDIO[0].length + " " + firstMeta, secondId + " " + AUDIO[1].length + " " + secondMeta };
		try (OutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < 2; i++) {
				out.write((heads[i] + "\n").getBytes(StandardCharsets.UTF_8));
				out.write(AUDIO[i]);
			}
		}
		return file;
	}

	void start(EARConfig config, EARAccessInfo... accessInfos) {
		assertEquals(EAR_SUCCESS, recognizer.initialize(accessInfos, config, RuntimeEnvironment.getApplication()));
		assertEquals(EAR_SUCCESS, recognizer.start(handler));
	}

	/** Appends audio[from, from + length) in chunks of a quarter second. */
	void feed(byte[] audio, int from, int length) {
		for (int at = from; at < from + length; at += SECOND / 4) {
			byte[] chunk = Arrays.copyOfRange(audio, at, Math.min(at + SECOND / 4, from + length));
			assertEquals(EAR_SUCCESS, recognizer.appendAudioBuffer(chunk, chunk.length));
		}
	}

	EARAppkeyMatchResult awaitResult(String appkey) throws InterruptedException {
		EARMatchResult result = results.poll(10, TimeUnit.SECONDS);
		assertNotNull("no result reached the handler", result);
		return result.appkeyMatchResults.get(appkey);
	}
}
