package net.almelio.ear;

import static net.almelio.ear.EARErrorCode.*;
import static net.almelio.ear.EARMatchState.*;
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Initialization and recognition on the device (standalone appkeys), as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class EARRecognizerTest extends RecognizerTestSupport {
	@Test
	public void initializesAppkeysOnce() throws IOException {
		EARAccessInfo server = new EARServerClientAccessInfo("server", "access");
		EARAccessInfo device = new EARStandaloneAccessInfo("device", "access", references("7", "a", "8", "b").getPath());
		EARAccessInfo missing = new EARStandaloneAccessInfo("missing", "access", folder.getRoot() + "/none.db");
		EARAccessInfo[] accessInfos = { server, device, missing };
		EARConfig config = new EARConfig(EARQueryMode.EAR_MODE_CONTINUOUS, 3000);
		assertEquals(EAR_SUCCESS, recognizer.initialize(accessInfos, config, RuntimeEnvironment.getApplication()));
		assertEquals(EAR_SUCCESS, server.errorCode);
		assertEquals(EAR_SUCCESS, device.errorCode);
		assertEquals(EAR_CANNOT_OPEN_FILE, missing.errorCode);
		assertEquals(EAR_ALREADY_INITIALIZED, recognizer.initialize(accessInfos, RuntimeEnvironment.getApplication()));

		EARConfig[] inForce = new EARConfig[1];
		assertEquals(EAR_SUCCESS, recognizer.getConfig(inForce));
		assertEquals(EARQueryMode.EAR_MODE_CONTINUOUS, inForce[0].queryMode);
		assertEquals(3000, inForce[0].queryInterval);

		EARAccessInfo[] duplicated = { new EARServerClientAccessInfo("same", "a"), new EARServerClientAccessInfo("same", "b") };
		assertEquals(EAR_APPKEY_DUPLICATED, new EARRecognizer().initialize(duplicated, RuntimeEnvironment.getApplication()));
	}

	@Test
	public void startsOnceAndTakesAudioOnlyWhenStarted() {
		start(new EARConfig(), new EARServerClientAccessInfo("server", "access"));
		assertEquals(EAR_ALREADY_STARTED, recognizer.start(handler));
		assertEquals(EAR_SUCCESS, recognizer.stop());
		assertEquals(EAR_NOT_STARTED, recognizer.appendAudioBuffer(new byte[4], 4));
	}

	@Test
	public void recognizesOnTheDeviceAndStopsInSingleMode() throws Exception {
		start(new EARConfig(), new EARStandaloneAccessInfo("device", "access", references("7", "first song", "8", "second song").getPath()));
		feed(AUDIO[1], SECOND / 2, SECOND);
		EARAppkeyMatchResult result = awaitResult("device");
		assertEquals(EAR_MATCHSTATE_MATCHED, result.matchState);
		assertEquals(1, result.matchItems.length);
		EARDatabaseMatchItem item = (EARDatabaseMatchItem) result.matchItems[0];
		assertEquals(8, item.contentId);
		assertEquals(500, item.contentTimestampMillisecs);
		assertEquals("second song", item.meta);
		assertEquals(EAR_NOT_STARTED, recognizer.stop());

		assertEquals(EAR_SUCCESS, recognizer.start(handler));
		feed(noise(3, SECOND), 0, SECOND);
		assertEquals(EAR_MATCHSTATE_NOT_MATCHED, awaitResult("device").matchState);
	}

	@Test
	public void clearedAudioIsLeftOutOfTheQuery() throws Exception {
		start(new EARConfig(), new EARStandaloneAccessInfo("device", "access", references("7", "a", "8", "b").getPath()));
		feed(AUDIO[0], 0, SECOND * 9 / 10);
		assertEquals(EAR_SUCCESS, recognizer.clearAudioBuffer());
		feed(AUDIO[1], SECOND / 2, SECOND);
		EARAppkeyMatchResult result = awaitResult("device");
		assertEquals(EAR_MATCHSTATE_MATCHED, result.matchState);
		assertEquals(8, ((EARDatabaseMatchItem) result.matchItems[0]).contentId);
		assertEquals(500, ((EARDatabaseMatchItem) result.matchItems[0]).contentTimestampMillisecs);
	}

	@Test
	public void releasesOnce() {
		start(new EARConfig(), new EARServerClientAccessInfo("server", "access"));
		assertEquals(EAR_SUCCESS, recognizer.release());
		assertEquals(EAR_NOT_INITIALIZED, recognizer.release());
	}
}
