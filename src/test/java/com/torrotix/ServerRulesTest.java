package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;

import com.torrotix.board.BoardCommon;
import com.torrotix.message.SendSMS;
import com.torrotix.widget.GetValueFromServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules the server jobs rest on: the board's read list, the reading of a reply, the SMS that waits for a code. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until done, while the app's background requests go on. */
	static void await(Callable<Boolean> done) throws Exception {
		// Fifteen seconds from now; past that, the assertion fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Handlers bound to the main looper run only when the test idles it.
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
		// 91 * 86400000L is 7,862,400,000 ms; the long suffix keeps the product from overflowing
		// int. That is past the 90-day limit, so even the unread id 11 is not new.
		assertFalse("older than 90 days", BoardCommon.checkNewBoardItem(app, "lockkey_notice", 11, String.valueOf(System.currentTimeMillis() - 91 * 86400000L)));

	}

	@Test
	public void aServerReplyIsReadAsUtf8() throws Exception {
		StandInServer.start();
		// A one-element array lets the anonymous handler pass the value out.
		final String[] value = { null };
		new GetValueFromServer(app, true, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				value[0] = msg.getData().getString("value");
			}
		}).execute("/emoticonJSON.php?search=%ED%95%9C%EA%B8%80");
		await(() -> value[0] != null);
		// The reply must echo the search term as readable Hangul, which holds only if its bytes
		// are decoded as UTF-8.
		assertTrue(value[0], value[0].contains("No emoticon found for 한글"));
	}

	@Test
	public void anSmsSentTwiceHearsTheCodeReplyOnceAndLetsGo() throws Exception {
		final List<Integer> heard = new ArrayList<>();
		SendSMS sms = new SendSMS(app, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				heard.add(msg.what);
			}
		});
		for (int i = 0; i < 2; i++) {
			sms.sendSMS("01012345678", "1588", "my code, please");
			assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getScAddress()); // the phone's own centre
			// Stands in for the platform's sent report: an ordered SMS_SENT_ACTION broadcast with
			// RESULT_OK, delivered by the idle that follows.
			app.sendOrderedBroadcast(new Intent("SMS_SENT_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		byte[] body = "[Torrotix Keyboard]\ncode 123456".getBytes(StandardCharsets.UTF_16BE); // from 1588, in UCS-2
		// The 16-byte header ends in the body length, and Arrays.copyOf pads the array so that the
		// body can be copied in at offset 16.
		byte[] pdu = Arrays.copyOf(new byte[] { 0, 4, 4, -127, 0x51, -120, 0, 8, 0x62, 0x21, 0x61, 0x21, 0x43, 0, 0, (byte) body.length }, 16 + body.length);
		System.arraycopy(body, 0, pdu, 16, body.length);
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu });
		app.sendBroadcast(received);
		shadowOf(Looper.getMainLooper()).idle();
		// Each send reports what 0, and the code reply is heard once, with what 2, although sendMS
		// ran twice.
		assertEquals(Arrays.asList(0, 0, 2), heard);
		sms.cancelReceiveBroadcastSMS();
		assertTrue(shadowOf(app).getReceiversForIntent(received).isEmpty());
	}
}
