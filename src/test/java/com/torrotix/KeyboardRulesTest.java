/*
 * Checks the rules beneath the typing jobs. KoreanAutomata is fed letters directly and its
 * completed and composing strings are read back. Cheonjiin key sequences are typed through a
 * KeyboardDriver. The tests also check which layout view each setting and input type selects, how
 * the added-button and numbers-row settings shape the built layouts, and two drawing cases of
 * LatinKeyboardView.
 */
package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the keyboard's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardRulesTest {
	/**
	 * Returns everything completed while feeding, a bar, then what is still composing; for example
	 * "rkrk" gives 가|가.
	 */
	static String feed(KoreanAutomata automata, String letters) {
		StringBuilder complete = new StringBuilder();
		for (char c : letters.toCharArray()) {
			// An upper-case letter is fed, undone with one backspace, and fed again in lower case
			// with shift flag 1; "Rk" thus gives 까.
			automata.DoAutomata(c, Character.isUpperCase(c) ? 1 : 0);
			if (Character.isUpperCase(c)) {
				automata.DoBackSpace();
				automata.DoAutomata(Character.toLowerCase(c), 1);
			}
			// The completed string is appended after every letter, while the composition is read
			// only once, at the end.
			complete.append(automata.GetCompleteString());
		}
		return complete + "|" + automata.GetCompositionString();
	}

	@Test
	public void automatonSyllables() {
		// Letters follow the two-beolsik QWERTY positions (r ㄱ, k ㅏ, e ㄷ, f ㄹ, d ㅇ, h ㅗ, o ㅐ, s ㄴ,
		// j ㅓ). A final consonant moves on when a vowel follows (ekfrk gives 달|가). ㄴ followed by ㄱ
		// does not stay as a final pair, so 간 completes.
		assertEquals("|각", feed(new KoreanAutomata(), "rkr"));
		assertEquals("가|가", feed(new KoreanAutomata(), "rkrk"));
		assertEquals("달|가", feed(new KoreanAutomata(), "ekfrk"));
		assertEquals("|왜", feed(new KoreanAutomata(), "dho"));
		assertEquals("간|ㄱ", feed(new KoreanAutomata(), "rksr"));
		assertEquals("|까", feed(new KoreanAutomata(), "Rk"));
		// Two vowels with no consonant are not combined: ㅏ completes and ㅓ composes.
		assertEquals("ㅏ|ㅓ", feed(new KoreanAutomata(), "kj"));
	}

	@Test
	public void automatonFlagsAndBackspace() {
		KoreanAutomata automata = new KoreanAutomata();
		// The first consonant both starts a new composition and updates it.
		assertEquals(KoreanAutomata.UPDATE_COMPOSITION | KoreanAutomata.NEW_COMPOSITION, automata.DoAutomata('d', 0));
		feed(automata, "hk");
		// Backspace removes one jamo at a time: 와 goes back to 오, then two more presses empty the
		// composition.
		automata.DoBackSpace();
		assertEquals("오", automata.GetCompositionString());
		automata.DoBackSpace();
		automata.DoBackSpace();
		assertEquals("", automata.GetCompositionString());
		// With nothing composing, r only updates; a digit then completes the pending ㄱ and raises
		// USE_INPUT_AS_RESULT.
		assertEquals(KoreanAutomata.UPDATE_COMPOSITION, automata.DoAutomata('r', 0));
		assertEquals(KoreanAutomata.UPDATE_COMPLETE | KoreanAutomata.USE_INPUT_AS_RESULT, automata.DoAutomata('1', 0));
		assertEquals("ㄱ", automata.GetCompleteString());
	}

	@Test
	public void cheonjiinCyclesAndStrokes() {
		// Each pair is keys then expected text. Four ㄱ taps cycle back to ㄱ; three ㅅ taps reach ㅆ.
		// The ㆍ taps combine with ㅡ and ㅣ into ㅛ, ㅘ, ㅝ and ㅓ. In 업서 the ㅅ leaves the final ㅂ when
		// a vowel follows. Two backspaces take 간 back to ㄱ, and a space commits 갈 before the last
		// ㄴ.
		String[][] cases = { { "ㄱㄱㄱㄱ", "ㄱ" }, { "ㅇㆍㆍㅡ", "요" },
				{ "ㅇㆍㅡㅣㆍ", "와" }, { "ㅇㅡㆍㆍㅣ", "워" }, { "ㄱㆍㅣ", "거" }, { "ㄱㅣㆍㄱㆍㅣ", "가거" }, { "ㄱㅣㆍㄱㅣㆍㄱㆍㅣ", "가가거" }, { "ㅇㅣㅅㅅㅅㆍㅣ", "이써" }, { "ㅇㆍㅣㅂㅅㆍㅣ", "업서" },
				{ "ㄱㅣㆍㄴ{⌫}{⌫}", "ㄱ" }, { "ㄱㅣㆍㄴㄴ ㄴ", "갈 ㄴ" } };
		KeyboardDriver k = KeyboardJobsTest.keyboard(3);
		for (String[] c : cases) {
			// Input is finished and restarted on an empty editor for every case, so no composition
			// carries from one case into the next; c[1] labels a failing case.
			k.service.onFinishInput();
			k.editor.setText("");
			k.service.onStartInput(k.info, true);
			assertEquals(c[0], c[1], k.type(c[0]).text());
		}
	}

	@Test
	public void layoutChosenPerSetting() {
		int[][] views = { { 0, CatchKeyType.KEYVIEW_KOREAN_DANMOUM, CatchKeyType.KEYVIEW_KOREAN_DANMOUM_SHIFT },
				{ 1, CatchKeyType.KEYVIEW_KOREAN, CatchKeyType.KEYVIEW_KOREAN_SHIFT },
				{ 3, CatchKeyType.KEYVIEW_KOREAN_CHONJIIN, CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_SHIFT },
				{ 4, CatchKeyType.KEYVIEW_KOREAN_NARATGUL, CatchKeyType.KEYVIEW_KOREAN_NARATGUL },
				{ 5, CatchKeyType.KEYVIEW_KOREAN_VEGA, CatchKeyType.KEYVIEW_KOREAN_VEGA } };
		for (int[] v : views) {
			// Naratgul and vega map to the same view whether shifted or not.
			assertEquals(v[1], SoftKeyboard.getKoreanView(v[0], false));
			assertEquals(v[2], SoftKeyboard.getKoreanView(v[0], true));
		}
		int text = InputType.TYPE_CLASS_TEXT;
		// An email field gets plain QWERTY and a plain text field with false gets QWERTY_KOREAN. A
		// phone field under setting 4 gets the cheonjiin number view, and a number field gets the
		// number view.
		assertEquals(CatchKeyType.KEYVIEW_QWERTY, SoftKeyboard.getStartView(3, text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, true));
		assertEquals(CatchKeyType.KEYVIEW_QWERTY_KOREAN, SoftKeyboard.getStartView(3, text, false));
		assertEquals(CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_NUMBER, SoftKeyboard.getStartView(4, InputType.TYPE_CLASS_PHONE, true));
		assertEquals(CatchKeyType.KEYVIEW_NUMBER, SoftKeyboard.getStartView(1, InputType.TYPE_CLASS_NUMBER, true));
		// the added button's layouts stand in the plain slots when the setting asks for the button
		KeyboardDriver.setting(R.string.key_addbutton, 0);
		// The existing comment sets out the rule: with the setting at 0 there is no -998 key, and
		// with setting 1 on two-beolsik a ? key appears.
		assertFalse(hasKey(new KeyboardDriver().view.getKeyboard(), -998));
		KeyboardDriver.setting(R.string.key_sw_keyboard, 1);
		KeyboardDriver.setting(R.string.key_addbutton, 1);
		assertTrue(hasKey(new KeyboardDriver().view.getKeyboard(), '?'));
	}

	static boolean hasKey(Keyboard keyboard, int code) {
		return count(keyboard, code) > 0;
	}

	/**
	 * Keys are matched by their primary code, codes[0], only.
	 */
	static int count(Keyboard keyboard, int code) {
		int n = 0;
		for (Keyboard.Key key : keyboard.getKeys()) {
			n += key.codes[0] == code ? 1 : 0;
		}
		return n;
	}

	@Test
	public void numbersRowFollowsTheLayoutBeingBuilt() {
		KeyboardDriver.setting(R.string.key_sw_keyboard, 1);
		// The two-beolsik Korean layout is built with a 1 key while the number layout keeps
		// exactly one 1 key.
		KeyboardDriver k = new KeyboardDriver(InputType.TYPE_CLASS_NUMBER);
		// The restart flag makes the next onStartInputView rebuild the layouts that getKeyLayouts
		// returns.
		Common.setRequreRestart(true);
		k.service.onStartInputView(k.info, false);
		assertTrue(hasKey(CatchKeyType.getKeyLayouts().get(CatchKeyType.KEYVIEW_KOREAN), '1'));
		assertEquals(1, count(CatchKeyType.getKeyLayouts().get(CatchKeyType.KEYVIEW_NUMBER), '1'));
		KeyboardDriver.setting(R.string.key_sw_keyboard, 3);
		new KeyboardDriver();
		// Once the setting is cheonjiin, the Korean layout built by a new driver no longer has a 1
		// key.
		assertFalse(hasKey(CatchKeyType.getKeyLayouts().get(CatchKeyType.KEYVIEW_KOREAN), '1'));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appRowShowsTheKeyPressed() {
		// NATIVE graphics mode renders real pixels, so the first two FunctionRow bitmaps can be
		// compared after draw; they must differ.
		KeyboardDriver k = new KeyboardDriver();
		k.view.draw(new Canvas(Bitmap.createBitmap(k.view.getWidth(), k.view.getHeight(), Bitmap.Config.ARGB_8888)));
		assertFalse(k.view.FunctionRow[0].sameAs(k.view.FunctionRow[1]));
	}

	@Test
	public void aKeyWithOutputTextAndNoLabelIsDrawn() {
		KeyboardDriver k = new KeyboardDriver();
		Keyboard keyboard = new LatinKeyboard(k.app, R.xml.qwerty); // a layout of its own: the built ones stay as they are
		// Key 20 is given output text and no label; the test passes if draw throws nothing.
		Keyboard.Key key = keyboard.getKeys().get(20);
		key.label = null;
		key.text = ".com";
		k.view.setKeyboard(keyboard);
		k.view.draw(new Canvas(Bitmap.createBitmap(k.view.getWidth(), k.view.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
