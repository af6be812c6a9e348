package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.torrotix.board.BoardCommon;
import com.torrotix.board.BoardData;
import com.torrotix.board.BoardJSONTask;
import com.torrotix.network.SecureNetworkUtil;
import com.torrotix.server.AppServer;
import com.torrotix.widget.JSONParser;
import com.torrotix.widget.WeakRefHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The rules the server jobs rest on: the request encryption as the server reads it, the board's read list, paging. */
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
	public void requestsDecryptAsTheServerReadsThem() throws Exception {
		String text = "기기 device#42 ünï";
		URL url = new URL(SecureNetworkUtil.getURLwithParams(app, "http://localhost:18080/x.php", 1234, text, "idx=a"));
		Map<String, String> query = AppServer.parseQuery(url.getQuery());
		assertEquals("1234", query.get("no"));
		assertEquals("a", query.get("idx"));
		assertEquals(text, AppServer.decrypt(query));

		HashMap<String, String> params = new HashMap<>();
		params.put("email", "a+b@c.d");
		params.put("ts", "0");
		url = new URL(SecureNetworkUtil.getURLwithParams(app, "http://localhost:18080/x.php", 0, params, new String[] { "num", "cat" }, ""));
		Map<String, String> plain = AppServer.parseQuery(AppServer.decrypt(AppServer.parseQuery(url.getQuery())));
		assertEquals("a+b@c.d", plain.get("email"));
		assertEquals("num,cat", plain.get("cols"));
	}

	@Test
	public void readListDecidesTheNewBadgeAndTheUnreadCount() throws Exception {
		StandInServer.start();
		String now = String.valueOf(System.currentTimeMillis());
		Common.saveSharedPreferences("Board_lockkey_notice", false, "3;12;99", app);
		assertFalse(BoardCommon.checkNewBoardItem(app, "lockkey_notice", 12, now));
		assertTrue(BoardCommon.checkNewBoardItem(app, "lockkey_notice", 11, now));
		assertFalse("older than 90 days", BoardCommon.checkNewBoardItem(app, "lockkey_notice", 11, String.valueOf(System.currentTimeMillis() - 91 * 86400000L)));

		// posts 7..12 are under 90 days old and 12 is read, so 5 are new; the read list keeps the posts that exist
		TextView badge = new TextView(app);
		new BoardCommon.getNewBoardCountTask(null, app, badge).execute("lockkey_notice");
		await(() -> badge.getText().length() > 0);
		assertEquals("5", badge.getText().toString());
		assertEquals("3;12", Common.getSharedPreferencesString("Board_lockkey_notice", app));
	}

	@Test
	public void boardPagesFollowTheLastNumberUntilNoMoreData() throws Exception {
		StandInServer.start();
		List<BoardData> first = page(0);
		assertEquals(10, first.size());
		assertEquals(12, first.get(0).getNo());
		assertEquals(2, first.get(9).getMoredata());
		List<BoardData> second = page(first.get(9).getNo());
		assertEquals(2, second.size());
		assertEquals(1, second.get(1).getNo());
		assertEquals(0, second.get(1).getMoredata());
	}

	/** One page as BoardNotice asks for it and BoardJSONTask reads it. */
	@SuppressWarnings("unchecked")
	private List<BoardData> page(int cursor) throws Exception {
		String body = JSONParser.readText(SecureNetworkUtil.getURLwithParams(app, "http://localhost:18080/boardJSON.php", cursor, "device-1", "idx=lockkey_notice"));
		final List<BoardData> rows = new ArrayList<>();
		WeakRefHandler.IOnHandlerMessage owner = msg -> {
			if (msg.what == BoardJSONTask.PARSING_SUCCEED) rows.addAll((List<BoardData>) msg.obj);
		};
		new BoardJSONTask(app, "lockkey_notice", new WeakRefHandler(owner)).execute(body);
		await(() -> !rows.isEmpty() && owner != null);
		return rows;
	}
}
