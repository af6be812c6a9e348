/*
 * Drives whole typing jobs through KeyboardDriver. Each test saves the Korean layout setting,
 * builds a keyboard bound to an EditText, and taps keys by their labels. It then checks the
 * editor's text, its composing span, or the activity the keyboard starts. Settings are saved
 * before a driver is built, because the driver's constructor starts input straight away. Setting
 * values 0, 1, 3, 4 and 5 select the danmoum, two-beolsik, cheonjiin, naratgul and vega layouts,
 * as KeyboardRulesTest.layoutChosenPerSetting asserts.
 */
package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Vibrator;
import android.text.InputType;
import android.view.inputmethod.BaseInputConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyboard's jobs, typed on the keyboard bound to an editor; the editor's text is read back. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {
	/**
	 * The setting must be saved first, because the constructor starts input at once; the default
	 * driver is a multi-line text field.
	 */
	static KeyboardDriver keyboard(int hanType) {
		KeyboardDriver.setting(R.string.key_sw_keyboard, hanType);
		return new KeyboardDriver();
	}

	/**
	 * getComposingSpanStart gives -1 when there is no composing span, so any value from 0 up means
	 * a syllable is still open and not yet committed.
	 */
	boolean composing(KeyboardDriver k) {
		return BaseInputConnection.getComposingSpanStart(k.editor.getText()) >= 0;
	}

	@Test
	public void twoBeolsikComposesCommitsOnSpaceAndBacksOffOneJamo() {
		// ㅎㅏㄴ leaves 한 composing, and one backspace removes only the final ㄴ, giving 하. Then ㄴ,
		// ㄱㅡㄹ and a space give 한글 followed by a space, with nothing left composing.
		KeyboardDriver k = keyboard(1).type("ㅎㅏㄴ");
		assertTrue(composing(k));
		assertEquals("하", k.type("{⌫}").text());
		assertEquals("한글 ", k.type("ㄴㄱㅡㄹ ").text());
		assertFalse(composing(k));
	}

	@Test
	public void danmoumShiftGivesTheIotizedVowel() {
		// The ㅑ label is looked up after the shift tap, so ㅑ must be on the shifted danmoum
		// layout.
		assertEquals("야", keyboard(0).type("ㅇ{⇧}ㅑ").text());
	}

	@Test
	public void cheonjiinStrokesAndCycles() {
		// For 한글 to come out, two ㅅ taps must give ㅎ, ㅣ then ㆍ must give ㅏ, and two ㄴ taps must
		// give the final ㄹ.
		assertEquals("가", keyboard(3).type("ㄱㅣㆍ").text());
		assertEquals("한글", keyboard(3).type("ㅅㅅㅣㆍㄴㄱㅡㄴㄴ").text());
	}

	@Test
	public void naratgulStrokeAndDoubleKeys() {
		// The stroke key turns the final ㄴ into ㄷ (갇), the double key turns ㄱ into ㄲ, and ㅏ tapped
		// twice becomes ㅓ (꺼).
		assertEquals("갇꺼", keyboard(4).type("ㄱㅏㄴ{획}ㄱ{쌍}ㅏㅏ").text());
	}

	@Test
	public void vegaCyclesTheKeyPairs() {
		// A second tap on a key moves to that key's pair: ㄱㄱ gives ㅋ and ㅏㅏ gives ㅑ.
		assertEquals("캬", keyboard(5).type("ㄱㄱㅏㅏ").text());
	}

	@Test
	public void englishWithShiftAndCapsLock() {
		// One shift capitalises only the next letter (A, then b), while two shifts lock caps so
		// both c and d come out upper case.
		assertEquals("hiAbCD", keyboard(1).type("{한/영}hi{⇧}ab{⇧}{⇧}cd").text());
	}

	@Test
	public void symbolsAndBackKeepTheKoreanType() {
		// The keys go to the symbol pages and back to Korean, then to English and back again. The
		// expected text and the flag show the layout is still cheonjiin afterwards, because ㄱㅣㆍ
		// still composes 가.
		KeyboardDriver k = keyboard(3).type("{?123}!{1/2}+{가}ㄱㅣㆍ{한/영}{한/영}ㄴ");
		assertEquals("!+가ㄴ", k.text());
		assertTrue(CatchKeyType.isCHEONJIIN);
	}

	@Test
	public void numberPadForNumberFields() {
		// A number field gets a number layout whatever Korean layout is saved, so 1 and 2 are
		// found there by label.
		KeyboardDriver.setting(R.string.key_sw_keyboard, 1);
		assertEquals("12", new KeyboardDriver(InputType.TYPE_CLASS_NUMBER).type("12").text());
	}

	@Test
	public void numbersRowTypesDigitsWhereItsSettingPutsIt() {
		assertEquals("1", keyboard(1).type("1").text());
		// Before this save, the two-beolsik layout has a key labelled 1; afterwards, no key on a
		// new driver's layout carries that label.
		KeyboardDriver.setting(R.string.key_addnumbers, 1);
		for (Keyboard.Key key : new KeyboardDriver().view.getKeyboard().getKeys()) {
			assertFalse("1".equals(String.valueOf(key.label)));
		}
	}

	@Test
	public void appRowLaunchesTheSlotsApp() {
		KeyboardDriver k = keyboard(3);
		// The test app's own package is stored in slot 901, so tapping key code -901 must start
		// this app's CKMain screen.
		Common.saveSharedPreferences(Common.FunctionIdx + "901_pkgname", true, k.app.getPackageName(), k.app);
		k.type("{-901}");
		Intent started = shadowOf(k.app).getNextStartedActivity();
		assertEquals("com.torrotix.CKMain", started.getComponent().getClassName());
	}

	@Test
	public void searchKeyOpensTheSearchForWhatWasTyped() {
		// Key code -999 opens ADView, and its QUERY extra holds the composed 가.
		KeyboardDriver k = keyboard(3).type("ㄱㅣㆍ{-999}");
		Intent started = shadowOf(k.app).getNextStartedActivity();
		assertEquals(com.torrotix.webview.ADView.class.getName(), started.getComponent().getClassName());
		assertEquals("가", started.getStringExtra("QUERY"));
	}

	@Test
	public void savedSettingsChangeTheKeyboardWhenItNextShows() {
		// The height is taken before any setting changes, so the smaller key size can be compared
		// against it after the rebuild.
		KeyboardDriver k = keyboard(1);
		int height = k.view.getKeyboard().getHeight();
		KeyboardDriver.setting(R.string.key_keysize, 2);
		KeyboardDriver.setting(R.string.key_addbutton, 2);
		KeyboardDriver.setting(R.string.key_keyskin, 3);
		KeyboardDriver.setting(R.string.key_effect, 1);
		KeyboardDriver.setting(R.string.key_effect2, 0);
		// The restart flag plus a fresh onStartInputView applies the saved settings to the running
		// service; layout() then measures the view again.
		Common.setRequreRestart(true);
		k.service.onStartInputView(k.info, false);
		k.layout();
		assertTrue(k.view.getKeyboard().getHeight() < height);
		assertEquals(k.app.getColor(R.color.skin3_board), ((android.graphics.drawable.ColorDrawable) k.view.getBackground()).getColor());
		assertEquals("ㅂ@", k.type("ㅂ@").text());
		// After the typing, the shadow vibrator's last vibration must be 20 ms long, and key
		// previews must be on.
		assertEquals(20, shadowOf((Vibrator) k.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(k.view.isPreviewEnabled());
	}

	@Test
	public void longPressGivesThePopupCharacterAndRepeatsDelete() {
		// Holding ㅂ for a second types its popup character, 1.
		KeyboardDriver k = keyboard(1).type("{long:ㅂ}");
		assertEquals("1", k.text());
		// An options key event sent straight to the service must not disturb typing: the syllables
		// still follow the 1.
		k.service.onKey(LatinKeyboardView.KEYCODE_OPTIONS, null);
		assertEquals("1가나다라", k.type("ㄱㅏㄴㅏㄷㅏㄹㅏ").text());
		// Holding backspace for a second must delete more than one of the 5 characters, and
		// DELETE_REPEAT must be off again after release.
		assertTrue(k.type("{long:⌫}").text().length() < 3);
		assertFalse(SoftKeyboard.DELETE_REPEAT);
	}
}
