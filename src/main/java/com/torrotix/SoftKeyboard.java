package com.torrotix;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.torrotix.automata.NaratGul;
import com.torrotix.automata.VegaGul;
import com.torrotix.network.RegisterStartup;
import com.torrotix.setting.Settings;
import com.torrotix.setting.SettingType;
import com.torrotix.webview.ADView;

import java.util.Arrays;

/**
 * The input method: shows the layouts that CatchKeyType builds in a LatinKeyboardView, composes
 * Hangul through KoreanAutomata (and KoreanChunjiinAutomata on Cheonjiin) and writes into the
 * editor through the current InputConnection. The app row, the search key, the emoticon key (-6)
 * and the encoder slot (-910) start the app's screens, which reply through mMessenger.
 */
public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
	static final int KEYCODE_LANGUAGE = -101, KEYCODE_STROKE = -301, KEYCODE_DOUBLE = -302;
	static final String EMOTICON = "com.torrotix.emoticon.EmoticonFragmentActivity", ENCODER = "com.torrotix.EncodeTextDialog",
			ALL_APPS = "com.torrotix.applist.AllAppsActivity";
	static final String PUNCTUATION = ".,?!";

	/** The key pressed last, for the app row's press feedback (LatinKeyboardView clears it). */
	public static int mKeyCode = 0;
	/** Set by a long press on delete: each repeat then drops the whole composition. */
	public static boolean DELETE_REPEAT = false;
	/** Cheonjiin: the consonant key being cycled and how far. */
	public static int HANGUL_CHONJIIN_CHOSUNG_POSITION_IDX = -1;
	public static int HANGUL_CHONJIIN_CHOSUNG_POSITION = 0;

	StringBuilder mComposing = new StringBuilder();
	LatinKeyboardView mInputView;
	KoreanAutomata kauto;
	KoreanChunjiinAutomata mChunjiin;
	Settings mSettings;
	int mHanType = SettingType.HAN_SW_CHEONJIIN;
	boolean mKorean = true;
	int mView = -1, mLetterView = -1, mLastKey = 0;
	String mPackageName = "";

	/** Replies of the emoticon picker {code,url,descript} and of the encoder {text,url}. */
	final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// the emoticon picker's reply puts its code in the "[xxxxx]" form that ClipboardMonitorService looks for
			String text = data.containsKey("code") ? "[" + data.getString("code") + "]" : data.containsKey("text") ? data.getString("text") : "";
			String url = data.containsKey("code") ? null : data.getString("url");
			if (!data.containsKey("code")) { // the encoder's reply {text, url}: each goes into the editor encoded
				text = getEncodeText(text) + (TextUtils.isEmpty(url) ? "" : " " + getEncodeText(url));
				url = null;
			}
			finishComposing();
			InputConnection ic = getCurrentInputConnection();
			if (ic != null) {
				ic.commitText(TextUtils.isEmpty(url) ? text : (TextUtils.isEmpty(text) ? url : text + " " + url), 1);
			}
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		kauto = new KoreanAutomata();
		mChunjiin = new KoreanChunjiinAutomata(this);
		// the clipboard watch decodes what is copied in any app while this keyboard is the one in use
		startService(new Intent(this, ClipboardMonitorService.class).setAction(ClipboardMonitorService.RUN_CLIPBOARD_MONITOR));
		// the trial: the key saved at registration (install guide) is checked with the server at each start
		String regkey = Common.getSharedPreferencesString(RegisterStartup.REGISTEME, this);
		if (!TextUtils.isEmpty(regkey)) {
			new Handler().post(new RegisterStartup(this, regkey, new Handler()));
		}
	}

	@Override
	public View onCreateInputView() {
		mInputView = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.keyboard_input, null);
		mInputView.setOnKeyboardActionListener(this);
		CatchKeyType.keyLayouts = null;
		loadLayouts();
		return mInputView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CatchKeyType.keyLayouts = null; // landscape and portrait layouts are built apart
		super.onConfigurationChanged(newConfig);
	}

	/** Reads the settings and builds the layouts when none are built or settings were saved since. */
	void loadLayouts() {
		mSettings = new Settings(this);
		mHanType = mSettings.getHanKeyboard(getString(R.string.key_sw_keyboard));
		if (Common.isRequreRestart()) {
			Common.setRequreRestart(false);
			CatchKeyType.keyLayouts = null;
		}
		CatchKeyType.genKeyTypes(this, mInputView, null);
		int skin = mSettings.getKeySkin(getString(R.string.key_keyskin));
		if (skin < 0 || skin >= Common.KeyButtonSkinBG.length) {
			skin = 0;
		}
		mInputView.setBackgroundColor(getResources().getColor(Common.KeyButtonSkinBG[skin][1], null));
	}

	/** The layout of a Korean keyboard type (key_sw_keyboard), shifted or not. */
	static int getKoreanView(int hanType, boolean shift) {
		switch (hanType) {
		case SettingType.HAN_SW_DANMOUM:
			return shift ? CatchKeyType.KEYVIEW_KOREAN_DANMOUM_SHIFT : CatchKeyType.KEYVIEW_KOREAN_DANMOUM;
		case SettingType.HAN_SW_CHEONJIIN:
			return shift ? CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_SHIFT : CatchKeyType.KEYVIEW_KOREAN_CHONJIIN;
		case SettingType.HAN_SW_NARATGUL:
			return CatchKeyType.KEYVIEW_KOREAN_NARATGUL;
		case SettingType.HAN_SW_VEGAGUL:
			return CatchKeyType.KEYVIEW_KOREAN_VEGA;
		default:
			return shift ? CatchKeyType.KEYVIEW_KOREAN_SHIFT : CatchKeyType.KEYVIEW_KOREAN;
		}
	}

	/** The layout an editor gets first: the number pad for numbers, QWERTY for addresses and passwords. */
	static int getStartView(int hanType, int inputType, boolean korean) {
		boolean twelveKeys = hanType >= SettingType.HAN_SW_CHEONJIIN && hanType <= SettingType.HAN_SW_VEGAGUL;
		int variation = inputType & InputType.TYPE_MASK_VARIATION;
		switch (inputType & InputType.TYPE_MASK_CLASS) {
		case InputType.TYPE_CLASS_NUMBER:
		case InputType.TYPE_CLASS_PHONE:
		case InputType.TYPE_CLASS_DATETIME:
			return twelveKeys ? CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_NUMBER : CatchKeyType.KEYVIEW_NUMBER;
		case InputType.TYPE_CLASS_TEXT:
			if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == InputType.TYPE_TEXT_VARIATION_URI
					|| variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				return CatchKeyType.KEYVIEW_QWERTY;
			}
		}
		return korean ? getKoreanView(hanType, false) : CatchKeyType.KEYVIEW_QWERTY_KOREAN;
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		mComposing.setLength(0);
		kauto.FinishAutomataWithoutInput();
		resetChunjiin();
		CatchKeyType.setCAPSLOCK(false);
		mView = getStartView(mHanType, attribute.inputType, mKorean);
		mLetterView = -1;
		mPackageName = attribute.packageName;
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		if (mInputView == null) {
			return;
		}
		int han = mHanType;
		if (Common.isRequreRestart() || CatchKeyType.getKeyLayouts() == null) {
			loadLayouts();
		}
		if (han != mHanType) {
			mView = getStartView(mHanType, attribute.inputType, mKorean);
		}
		showView(mView);
	}

	@Override
	public void onFinishInput() {
		super.onFinishInput();
		finishComposing();
	}

	void showView(int view) {
		mView = view;
		Keyboard keyboard = CatchKeyType.getKeyLayouts().get(view);
		keyboard.setShifted(false);
		mInputView.setKeyboard(keyboard);
		CatchKeyType.genKeyTypes(keyboard);
	}

	boolean isLetterView() {
		return CatchKeyType.isQWERTY || CatchKeyType.isKOREAN || CatchKeyType.isDANMOUM || CatchKeyType.isCHEONJIIN
				|| CatchKeyType.isNARATGUL || CatchKeyType.isVEGAGUL;
	}

	boolean isShiftView() {
		return mView == CatchKeyType.KEYVIEW_KOREAN_SHIFT || mView == CatchKeyType.KEYVIEW_KOREAN_DANMOUM_SHIFT || mView == CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_SHIFT;
	}

	/** Commits what is composing. */
	void finishComposing() {
		InputConnection ic = getCurrentInputConnection();
		if (mComposing.length() > 0 && ic != null) {
			ic.commitText(mComposing, 1);
		}
		mComposing.setLength(0);
		kauto.FinishAutomataWithoutInput();
		resetChunjiin();
	}

	void resetChunjiin() {
		Arrays.fill(Common.HANGUL_CHONJIIN_BUFFERS, 0);
		Common.HANGUL_CHONJIIN_REPLACE_IDX = -1;
		HANGUL_CHONJIIN_CHOSUNG_POSITION_IDX = -1;
		if (mChunjiin != null) {
			mChunjiin.isDOT = false;
		}
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) {
			return;
		}
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			handleBackspace(ic);
		} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
			handleShift();
		} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
			finishComposing();
			if (isLetterView()) {
				mLetterView = mView;
				showView(CatchKeyType.isCHEONJIIN || CatchKeyType.isNARATGUL || CatchKeyType.isVEGAGUL
						? CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_SYMBOLS : CatchKeyType.KEYVIEW_SYMBOLS);
			} else {
				showView(mLetterView >= 0 ? mLetterView : mKorean ? getKoreanView(mHanType, false) : CatchKeyType.KEYVIEW_QWERTY_KOREAN);
			}
		} else if (primaryCode == KEYCODE_LANGUAGE) {
			finishComposing();
			mKorean = !mKorean;
			CatchKeyType.setCAPSLOCK(false);
			showView(mKorean ? getKoreanView(mHanType, false) : CatchKeyType.KEYVIEW_QWERTY_KOREAN);
		} else if (primaryCode == Keyboard.KEYCODE_ALT) {
			startEmoticon(false);
		} else if (primaryCode == LatinKeyboardView.KEYCODE_OPTIONS) {
			handleLongPress(keyCodes);
		} else if (primaryCode == -999) {
			finishComposing();
			CharSequence typed = ic.getTextBeforeCursor(1000, 0);
			startActivity(new Intent(this, ADView.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("QUERY", typed == null ? "" : typed.toString().trim()));
		} else if (primaryCode == -910) {
			finishComposing();
			startActivity(start(ENCODER).putExtra("messenger", mMessenger));
		} else if (primaryCode <= -901 && primaryCode >= -909) {
			launchSlot(primaryCode, false);
		} else if (primaryCode > 0 || primaryCode == KEYCODE_STROKE || primaryCode == KEYCODE_DOUBLE) {
			handleCharacter(primaryCode, ic);
		}
		mLastKey = primaryCode;
	}

	/** An intent for one of the app's screens, by class name, to start from the keyboard. */
	Intent start(String className) {
		return new Intent().setComponent(new ComponentName(this, className)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	void startEmoticon(boolean encrypt) {
		finishComposing();
		startActivity(start(EMOTICON).putExtra("messenger", mMessenger).putExtra("isEncrypt", encrypt)
				.putExtra("CurrentPkgName", mPackageName));
	}

	/** Starts the app in the slot; an empty slot (or a long press) opens the app picker for it. */
	void launchSlot(int code, boolean choose) {
		finishComposing();
		String key = Common.FunctionIdx + (-code);
		String pkg = Common.getSharedPreferencesString(key + "_pkgname", this);
		if (TextUtils.isEmpty(pkg)) {
			pkg = Common.getSharedPreferencesString(key, this);
		}
		Intent launch = choose || TextUtils.isEmpty(pkg) ? null : getPackageManager().getLaunchIntentForPackage(pkg);
		if (launch != null) {
			startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			startActivity(start(ALL_APPS).putExtra("key", key));
		}
	}

	/** A long press: the key's one popup character, or what the key itself gives. */
	void handleLongPress(int[] keyCodes) {
		if (keyCodes == null || keyCodes.length == 0) {
			return; // the popup keyboard opens
		}
		int code = keyCodes[0];
		if (code == Keyboard.KEYCODE_ALT || (code == Keyboard.KEYCODE_MODE_CHANGE && CatchKeyType.isSPECIAL && !CatchKeyType.isCHEONJIINSYM)) {
			startEmoticon(true);
			return;
		}
		if (code == Keyboard.KEYCODE_MODE_CHANGE) {
			finishComposing();
			mLetterView = isLetterView() ? mView : mLetterView;
			showView(CatchKeyType.isCHEONJIIN || CatchKeyType.isNARATGUL || CatchKeyType.isVEGAGUL || CatchKeyType.isCHEONJIINSYM
					? CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_SYMBOLS_SHIFT : CatchKeyType.KEYVIEW_SYMBOLS_SHIFT);
			return;
		}
		if (code <= -901 && code >= -909) {
			launchSlot(code, true);
			return;
		}
		for (Keyboard.Key key : mInputView.getKeyboard().getKeys()) {
			if (key.codes[0] == code && key.popupCharacters != null && key.popupCharacters.length() == 1) {
				finishComposing();
				getCurrentInputConnection().commitText(key.popupCharacters, 1);
				return;
			}
		}
		onKey(code, keyCodes);
	}

	void handleShift() {
		Keyboard keyboard = mInputView.getKeyboard();
		if (CatchKeyType.isQWERTY) {
			// one press shifts the next letter, a second one locks, a third one lets go
			if (CatchKeyType.getCAPSLOCK()) {
				CatchKeyType.setCAPSLOCK(false);
				keyboard.setShifted(false);
			} else if (keyboard.isShifted()) {
				CatchKeyType.setCAPSLOCK(true);
			} else {
				keyboard.setShifted(true);
			}
			mInputView.invalidateAllKeys();
			return;
		}
		int[][] pairs = { { CatchKeyType.KEYVIEW_KOREAN, CatchKeyType.KEYVIEW_KOREAN_SHIFT },
				{ CatchKeyType.KEYVIEW_KOREAN_DANMOUM, CatchKeyType.KEYVIEW_KOREAN_DANMOUM_SHIFT },
				{ CatchKeyType.KEYVIEW_KOREAN_CHONJIIN, CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_SHIFT },
				{ CatchKeyType.KEYVIEW_SYMBOLS, CatchKeyType.KEYVIEW_SYMBOLS_SHIFT },
				{ CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_SYMBOLS, CatchKeyType.KEYVIEW_KOREAN_CHONJIIN_SYMBOLS_SHIFT } };
		for (int[] pair : pairs) {
			if (mView == pair[0] || mView == pair[1]) {
				showView(mView == pair[0] ? pair[1] : pair[0]);
				return;
			}
		}
	}

	void handleBackspace(InputConnection ic) {
		int length = mComposing.length();
		if (length == 0) {
			kauto.FinishAutomataWithoutInput();
			CharSequence selected = ic.getSelectedText(0);
			if (TextUtils.isEmpty(selected)) {
				ic.deleteSurroundingText(1, 0);
			} else {
				ic.commitText("", 1);
			}
			return;
		}
		char last = mComposing.charAt(length - 1);
		if (DELETE_REPEAT) {
			mComposing.setLength(0);
			kauto.FinishAutomataWithoutInput();
		} else if (last == Common.HanDot || last == Common.HanDoubleDot || kauto.GetState() == 0) {
			mComposing.setLength(length - 1);
		} else {
			kauto.DoBackSpace();
			mComposing.replace(length - 1, length, kauto.GetCompositionString());
		}
		resetChunjiin();
		if (kauto.GetState() == 0) {
			// nothing composes any more: what is left is written
			ic.commitText(mComposing, 1);
			mComposing.setLength(0);
		} else {
			ic.setComposingText(mComposing, 1);
		}
	}

	void handleCharacter(int code, InputConnection ic) {
		boolean hangulKey = (code >= 'a' && code <= 'z') || code == Common.HanDot || (code >= 0x3131 && code <= 0x3163);
		if (hangulKey && (CatchKeyType.isKOREAN || CatchKeyType.isDANMOUM)) {
			applyResult(kauto.DoAutomata((char) code, isShiftView() ? 1 : 0), ic);
			if (isShiftView()) {
				showView(getKoreanView(mHanType, false));
			}
		} else if (hangulKey && CatchKeyType.isCHEONJIIN) {
			handleChunjiin(code, isShiftView() ? 1 : 0);
			if (isShiftView()) {
				showView(CatchKeyType.KEYVIEW_KOREAN_CHONJIIN);
			}
		} else if (hangulKey && (CatchKeyType.isNARATGUL || CatchKeyType.isVEGAGUL)) {
			handleTwelveKeys(code, ic);
		} else if (code == KEYCODE_STROKE || code == KEYCODE_DOUBLE) {
			handleTwelveKeys(code, ic);
		} else {
			finishComposing();
			String out = String.valueOf((char) code);
			if (code == 46 && mLastKey == 46 && (CatchKeyType.isCHEONJIIN || CatchKeyType.isNARATGUL || CatchKeyType.isVEGAGUL)) {
				// the punctuation key cycles . , ? !
				CharSequence before = ic.getTextBeforeCursor(1, 0);
				int at = before == null || before.length() == 0 ? -1 : PUNCTUATION.indexOf(before.charAt(0));
				if (at >= 0) {
					ic.deleteSurroundingText(1, 0);
					out = String.valueOf(PUNCTUATION.charAt((at + 1) % PUNCTUATION.length()));
				}
			} else if (CatchKeyType.isQWERTY && mInputView.getKeyboard().isShifted()) {
				out = out.toUpperCase();
				if (!CatchKeyType.getCAPSLOCK()) {
					mInputView.getKeyboard().setShifted(false);
					mInputView.invalidateAllKeys();
				}
			}
			if (code == 10) {
				sendKeyChar('\n');
			} else {
				ic.commitText(out, 1);
			}
		}
	}

	/** Writes an automaton result: the completed syllable, then the composition. */
	void applyResult(int result, InputConnection ic) {
		if ((result & KoreanAutomata.UPDATE_COMPLETE) != 0) {
			ic.commitText(kauto.GetCompleteString(), 1);
		}
		mComposing.setLength(0);
		mComposing.append(kauto.GetCompositionString());
		ic.setComposingText(mComposing, 1);
	}

	/** Cheonjiin: keeps the key history and the vowel stroke rules, then hands the key on. */
	void handleChunjiin(int code, int state) {
		int length = mComposing.length();
		char last = length > 0 ? mComposing.charAt(length - 1) : 0;
		if (code == Common.HanDot && last == Common.HanDot) {
			mComposing.setLength(length - 1); // a second dot makes the double dot
			code = Common.HanDoubleDot;
			last = length > 1 ? mComposing.charAt(length - 2) : 0;
		} else if (code != Common.HanDot && code != 'l' && code != 'm' && (last == Common.HanDot || last == Common.HanDoubleDot)) {
			mComposing.setLength(length - 1); // a consonant drops a dot that no vowel took
			mChunjiin.isDOT = false;
			last = 0;
		}
		int[] buffers = Common.HANGUL_CHONJIIN_BUFFERS;
		System.arraycopy(buffers, 1, buffers, 0, buffers.length - 1);
		buffers[buffers.length - 1] = code;
		if (buffers[buffers.length - 2] != code) {
			HANGUL_CHONJIIN_CHOSUNG_POSITION_IDX = -1;
		}
		Common.HANGUL_CHONJIIN_REPLACE_IDX = getChunjiinStroke(last == Common.HanDot || last == Common.HanDoubleDot ? last
				: getOpenVowel(kauto.GetCompositionString()), code);
		mChunjiin.getChunjiinCode(code, kauto, state);
	}

	/** The vowel that ends a syllable without a final consonant, or 0. */
	static int getOpenVowel(String composition) {
		if (TextUtils.isEmpty(composition)) {
			return 0;
		}
		char c = composition.charAt(0);
		if (c >= 0xAC00 && c <= 0xD7A3) {
			return (c - 0xAC00) % 28 == 0 ? Common.JUN[(c - 0xAC00) / 28 % 21] : 0;
		}
		return KoreanAutomata.isVowel(c) ? c : 0;
	}

	/** The row of HANGUL_CHONJIIN_RESULT that a key makes of the vowel (or dot) before it, or -1. */
	static int getChunjiinStroke(int before, int code) {
		for (int i = 0; i < Common.HANGUL_CHONJIIN_RESULT.length; i++) {
			if (Common.HANGUL_CHONJIIN_RESULT[i][2] == before && Common.HANGUL_CHONJIIN_RESULT[i][3] == code) {
				return i;
			}
		}
		return -1;
	}

	/** Naratgul and Vega: jamo keys, where a key may change the jamo typed before instead. */
	void handleTwelveKeys(int code, InputConnection ic) {
		char key = (char) code, last = kauto.GetLastJamo();
		char next = 0;
		if (CatchKeyType.isNARATGUL) {
			if (code == KEYCODE_STROKE) {
				next = last == 0 ? 0 : NaratGul.getNextStroke(last);
			} else if (code == KEYCODE_DOUBLE) {
				next = last == 0 ? 0 : NaratGul.getNextSsangJaeum(last);
			} else if (last != 0 && NaratGul.isNextMoeum(key) != 0 && NaratGul.isNextMoeum(key) == NaratGul.isNextMoeum(last)) {
				next = NaratGul.getNextMoeum(last);
			} else if (last != 0 && NaratGul.getAddMoeum(last, key) != key) {
				next = NaratGul.getAddMoeum(last, key);
			}
		} else if (last != 0 && mLastKey == key && VegaGul.isNextJaso(key) != 0) {
			next = VegaGul.isJaeum(last, 0) ? VegaGul.getNextJaeum(last) : VegaGul.getNextMoeum(last);
		} else if (last != 0 && VegaGul.getAddMoeum(last, key) != key) {
			next = VegaGul.getAddMoeum(last, key);
		}
		VegaGul.vega_b_code = key;
		if (next != 0 && next != last) {
			kauto.DoBackSpace();
			applyResult(kauto.AddJamo(next), ic);
		} else if (code > 0) {
			applyResult(kauto.AddJamo(key), ic);
		}
	}

	@Override
	public void onPress(int primaryCode) {
		mKeyCode = primaryCode;
		if (mInputView == null) {
			return;
		}
		mInputView.setPreviewEnabled(Common.getPreviewFlag() && primaryCode > 0);
		int effect = mSettings.getKeyEffect(getString(R.string.key_effect));
		if (effect == SettingType.KEY_EFFECT_SOUND) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
		} else if (effect == SettingType.KEY_EFFECT_VIBE) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(20);
			}
		}
		if (primaryCode <= -901 && primaryCode >= -910) {
			mInputView.invalidateAllKeys();
		}
	}

	@Override
	public void onRelease(int primaryCode) {
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			DELETE_REPEAT = false;
		}
	}

	@Override
	public void onText(CharSequence text) {
		finishComposing();
		getCurrentInputConnection().commitText(text, 1);
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}

	/**
	 * Encodes a text for the clipboard watch of the app's users (ClipboardMonitorService): Base64 of
	 * the text, AES under the user's key (SecureNetworkUtil.getPrivateEncString adds the private
	 * key and the 'v' marker when one is set), hex digits written as MCrypt.REPLACE_KEY_ALPHA, framed
	 * in s...t. An empty text, or one that fails to encrypt, gives "".
	 */
	String getEncodeText(String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		try {
			String encrypted = com.torrotix.network.SecureNetworkUtil.getPrivateEncString(this, Common.getBase64encode(text));
			for (int i = 0; i < com.torrotix.network.MCrypt.REPLACE_KEY_ALPHA.length; i++) {
				encrypted = encrypted.replace(String.valueOf(i), com.torrotix.network.MCrypt.REPLACE_KEY_ALPHA[i]);
			}
			return "s" + encrypted + "t";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
