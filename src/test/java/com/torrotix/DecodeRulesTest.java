/*
 * Checks the rules that SoftKeyboard.getEncodeText and the clipboard watch share, through
 * DecodeJobsTest's copy helpers: a frame without a private key is s, letters a to p, t; one made
 * with a key carries a v; frames are found inside other text; and anything that does not decrypt
 * starts no popup. PopupTextService is also built directly from REQUEST_ARRAY_STRING and
 * REQUEST_FETCH_TEXT intents to check its boxes.
 */
package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the encoder and the clipboard watch share: the round trip, the framing, the refusals. */
@RunWith(RobolectricTestRunner.class)
public class DecodeRulesTest {
	Application app;
	SoftKeyboard keyboard;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The keyboard service is set up directly, and it starts the clipboard watch that setUp
		// then builds.
		keyboard = Robolectric.setupService(SoftKeyboard.class);
		ShadowSettings.setCanDrawOverlays(true);
		DecodeJobsTest.startWatch(app);
	}

	@Test
	public void roundTripWithAndWithoutPrivateKey() throws Exception {
		// A line break, Hangul and a percent sign must all survive the round trip.
		String plain = keyboard.getEncodeText("두 줄\nof text: 100%");
		assertTrue(plain, plain.matches("s[a-p]+t"));
		assertEquals(Arrays.asList("두 줄\nof text: 100%"), DecodeJobsTest.decoded(app, plain));

		DecodeJobsTest.setPrivateKey(app, "12345");
		String bound = keyboard.getEncodeText("only for us");
		// With a private key stored, the frame carries a v somewhere between s and t.
		assertTrue(bound, bound.matches("s[a-p]*v[a-p]*t"));
		assertEquals(Arrays.asList("only for us"), DecodeJobsTest.decoded(app, bound));
		// a text made before the key was set still reads (key number 9)
		assertEquals(Arrays.asList("두 줄\nof text: 100%"), DecodeJobsTest.decoded(app, plain));
	}

	@Test
	public void framesAreFoundInsideOtherText() throws Exception {
		String a = keyboard.getEncodeText("first"), b = keyboard.getEncodeText("second");
		// split by a space, digits and punctuation, and two of them in one clip, with s and t in the words around
		String clip = "this is it: " + a.substring(0, a.length() / 2) + " 12, " + a.substring(a.length() / 2) + "! sits next to " + b + " test";
		// Both frames are found, the split one rejoined, and returned in the order they appear.
		assertEquals(Arrays.asList("first", "second"), DecodeJobsTest.decoded(app, clip));
	}

	@Test
	public void whatDoesNotDecryptShowsNothing() throws Exception {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip(); // no clip at all
		// Each null means the watch started no popup within copy's wait.
		assertNull(DecodeJobsTest.decoded(app, "this is sabcdeft")); // not a whole block
		assertNull(DecodeJobsTest.decoded(app, "sabcdefghijklmnopabcdefghijklmnopt")); // a block that decrypts to noise
		String bound = keyboard.getEncodeText("x"); // no key yet: a plain one
		DecodeJobsTest.setPrivateKey(app, "12345");
		String mine = keyboard.getEncodeText("mine");
		DecodeJobsTest.setPrivateKey(app, "54321");
		assertNull(DecodeJobsTest.decoded(app, mine)); // another private key
		Common.removeSharedPreferences("user_enc_key", app);
		assertNull(DecodeJobsTest.decoded(app, mine)); // 'v' and no private key
		// A frame made before any key was set still decodes after the key is removed.
		assertEquals(Arrays.asList("x"), DecodeJobsTest.decoded(app, bound));
	}

	@Test
	public void aBoxTallerThanTheScreenScrollsAndShowsItsHandle() {
		StringBuilder tall = new StringBuilder("line");
		// 101 lines in all, far taller than the short box.
		for (int i = 0; i < 100; i++) tall.append("\nline");
		Intent intent = new Intent(PopupTextService.REQUEST_ARRAY_STRING)
				.putStringArrayListExtra("cliparray", new ArrayList<>(Arrays.asList("short", tall.toString())))
				.putIntegerArrayListExtra("enctype", new ArrayList<>(Arrays.asList(-1, -1)));
		// Two entries give two boxes, which are the last two children of ocr_result_box.
		Robolectric.buildService(PopupTextService.class, intent).create().startCommand(0, 1);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
		ViewGroup boxes = (ViewGroup) views.get(views.size() - 1).findViewById(R.id.ocr_result_box);
		ViewGroup first = (ViewGroup) boxes.getChildAt(boxes.getChildCount() - 2), second = (ViewGroup) boxes.getChildAt(boxes.getChildCount() - 1);
		// Child 2 holds the box's buttons, and its second child is the handle: gone on the short
		// box, shown on the tall one.
		assertEquals(View.GONE, ((ViewGroup) first.getChildAt(2)).getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, ((ViewGroup) second.getChildAt(2)).getChildAt(1).getVisibility());
	}

	@Test
	public void fetchTextShowsTheInputBox() {
		// A fetch-text request shows the input box on the overlay.
		Robolectric.buildService(PopupTextService.class, new Intent(PopupTextService.REQUEST_FETCH_TEXT)).create().startCommand(0, 1);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
		assertEquals(View.VISIBLE, views.get(views.size() - 1).findViewById(R.id.ocr_in_text_box).getVisibility());
	}
}
