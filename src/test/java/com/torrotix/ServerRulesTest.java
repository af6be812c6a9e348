package com.torrotix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrotix.board.BoardCommon;
import com.torrotix.widget.GetValueFromServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The rules the server jobs rest on: the board's read list, the reading of a reply. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until done, while the app's background requests go on. */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void readListAndAgeDecideTheNewBadge() throws Exception {
		String now = String.valueOf(System.currentTimeMillis());
		Common.saveSharedPreferences("Board_lockkey_notice", false, "3;12;99", app);
		assertFalse(BoardCommon.checkNewBoardItem(app, "lockkey_notice", 12, now));
		assertTrue(BoardCommon.checkNewBoardItem(app, "lockkey_notice", 11, now));
		assertFalse("older than 90 days", BoardCommon.checkNewBoardItem(app, "lockkey_notice", 11, String.valueOf(System.currentTimeMillis() - 91 * 86400000L)));

	}

	@Test
	public void aServerReplyIsReadAsUtf8() throws Exception {
		StandInServer.start();
		final String[] value = { null };
		new GetValueFromServer(app, true, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				value[0] = msg.getData().getString("value");
			}
		}).execute("/emoticonJSON.php?search=%ED%95%9C%EA%B8%80");
		await(() -> value[0] != null);
		assertTrue(value[0], value[0].contains("No emoticon found for 한글"));
	}
}
