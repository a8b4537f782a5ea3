package net.almelio.ear;

import static net.almelio.ear.EARMatchState.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recognition through the stand-in server (server-client appkeys), as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class EARServerClientTest extends RecognizerTestSupport {
	Process server;

	@After
	public void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	void startInContinuousMode(String serverUrl) {
		System.setProperty("ear.server.url", serverUrl);
		start(new EARConfig(EARQueryMode.EAR_MODE_CONTINUOUS, 0), new EARServerClientAccessInfo("server", "access"));
	}

	@Test
	public void recognizesThroughTheServerAndKeepsRunning() throws Exception {
		String references = references("s1", "station A", "s2", "station B").getPath();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RecognitionServer.java", "0", references)
				.redirectErrorStream(true).start();
		startInContinuousMode(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
		feed(AUDIO[1], SECOND / 4, SECOND);
		EARAppkeyMatchResult result = awaitResult("server");
		assertEquals(EAR_MATCHSTATE_MATCHED, result.matchState);
		assertEquals(1, result.matchItems.length);
		EARStreamMatchItem item = (EARStreamMatchItem) result.matchItems[0];
		assertEquals("s2", item.streamId);
		assertEquals("station B", item.stationId);
		assertEquals(250, item.streamTimestampMillisecs);
		assertEquals(EARErrorCode.EAR_SUCCESS, recognizer.stop());
	}

	@Test
	public void reportsAnErrorWhenNoServerAnswers() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		startInContinuousMode("http://localhost:" + port + "/");
		feed(AUDIO[1], 0, SECOND);
		EARAppkeyMatchResult result = awaitResult("server");
		assertEquals(EAR_MATCHSTATE_ERROR, result.matchState);
		assertEquals(0, result.matchItems.length);
	}

	@Test
	public void failsRequestsBeyondTheThreadLimitAtOnce() throws Exception {
		List<Socket> held = new ArrayList<>();
		// Takes each connection and never answers, so that every request stays in flight.
		try (ServerSocket silent = new ServerSocket(0)) {
			startInContinuousMode("http://localhost:" + silent.getLocalPort() + "/");
			for (int i = 0; i < 10; i++) {
				feed(AUDIO[0], 0, SECOND);
				held.add(silent.accept());
			}
			assertTrue(results.isEmpty());
			feed(AUDIO[0], 0, SECOND);
			EARAppkeyMatchResult result = awaitResult("server");
			assertEquals(EAR_MATCHSTATE_ERROR, result.matchState);
		} finally {
			for (Socket socket : held) {
				socket.close();
			}
		}
	}
}
