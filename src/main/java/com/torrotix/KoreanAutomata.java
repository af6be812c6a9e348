package com.torrotix;

/**
 * Hangul composer: jamo come in as 2-beolsik QWERTY letters with a shift state (or as jamo, from
 * the 12-key layouts), syllables come out. The syllable in progress is the composition; a syllable
 * that the next jamo cannot join is the complete string.
 */
public class KoreanAutomata {
	/** DoAutomata's result bits. */
	public static final int UPDATE_COMPOSITION = 1, UPDATE_COMPLETE = 2, USE_INPUT_AS_RESULT = 4, NEW_COMPOSITION = 8;

	// the jamo of the letters a..z, unshifted and shifted
	static final String HAN = "ㅁㅠㅊㅇㄷㄹㅎㅗㅑㅓㅏㅣㅡㅜㅐㅔㅂㄱㄴㅅㅕㅍㅈㅌㅛㅋ";
	static final String HAN_SHIFT = "ㅁㅠㅊㅇㄸㄹㅎㅗㅑㅓㅏㅣㅡㅜㅒㅖㅃㄲㄴㅆㅕㅍㅉㅌㅛㅋ";
	// pairs that join into one vowel or one final consonant: first, second, joined
	static final String VOWEL_PAIRS = "ㅗㅏㅘㅗㅐㅙㅗㅣㅚㅜㅓㅝㅜㅔㅞㅜㅣㅟㅡㅣㅢ";
	static final String FINAL_PAIRS = "ㄱㅅㄳㄴㅈㄵㄴㅎㄶㄹㄱㄺㄹㅁㄻㄹㅂㄼㄹㅅㄽㄹㅌㄾㄹㅍㄿㄹㅎㅀㅂㅅㅄ";

	private final StringBuilder mInput = new StringBuilder(); // the jamo of the composition, as typed
	private String mComplete = "";
	private boolean mKoreanMode = true;
	private boolean mAfterBackSpace = false;
	private char mRemoved = 0;

	/**
	 * Feeds one letter ('a'..'z', state 1 = shifted), or a jamo that has no letter of its own (ㅝ).
	 * Anything else completes the syllable and is output as it is.
	 */
	public int DoAutomata(char key, int state) {
		char jamo = key >= 0x3131 && key <= 0x3163 ? key : 0;
		if (key >= 'a' && key <= 'z') {
			jamo = (state == 1 ? HAN_SHIFT : HAN).charAt(key - 'a');
		}
		if (!mKoreanMode || jamo == 0) {
			mComplete = GetCompositionString();
			mInput.setLength(0);
			mAfterBackSpace = false;
			return (mComplete.length() > 0 ? UPDATE_COMPLETE : 0) | USE_INPUT_AS_RESULT;
		}
		return AddJamo(jamo);
	}

	/** Feeds one jamo. */
	public int AddJamo(char jamo) {
		int result = UPDATE_COMPOSITION;
		if (mInput.length() == 0 && !mAfterBackSpace) {
			result |= NEW_COMPOSITION;
		}
		mAfterBackSpace = false;
		mComplete = "";
		mInput.append(jamo);
		if (compose(mInput) != null) {
			return result;
		}
		mInput.setLength(mInput.length() - 1);
		int last = mInput.length() - 1;
		if (isVowel(jamo) && last > 0 && !isVowel(mInput.charAt(last)) && compose(mInput.substring(0, last)) != null) {
			// the final consonant moves on to start the next syllable: 각 + ㅏ gives 가 and 가
			mComplete = compose(mInput.substring(0, last));
			String next = mInput.substring(last) + jamo;
			mInput.setLength(0);
			mInput.append(next);
		} else {
			mComplete = GetCompositionString();
			mInput.setLength(0);
			mInput.append(jamo);
		}
		return result | UPDATE_COMPLETE;
	}

	/** Takes the last jamo off the composition; returns the jamo left. */
	public int DoBackSpace() {
		if (mInput.length() > 0) {
			mRemoved = mInput.charAt(mInput.length() - 1);
			mInput.setLength(mInput.length() - 1);
			mAfterBackSpace = true;
		}
		mComplete = "";
		return mInput.length();
	}

	/** Ends the composition: it becomes the complete string. */
	public String FinishAutomataWithoutInput() {
		mComplete = GetCompositionString();
		mInput.setLength(0);
		mAfterBackSpace = false;
		return mComplete;
	}

	public String GetCompleteString() {
		return mComplete;
	}

	public String GetCompositionString() {
		String s = compose(mInput);
		return s == null ? "" : s;
	}

	/** The jamo that the last back space took off. */
	public char GetRemovedJamo() {
		return mRemoved;
	}

	/** The last jamo typed into the composition, or 0. */
	public char GetLastJamo() {
		return mInput.length() == 0 ? 0 : mInput.charAt(mInput.length() - 1);
	}

	public boolean IsJAMO(char key) {
		return key >= 'a' && key <= 'z' || key >= 0x3131 && key <= 0x3163;
	}

	public boolean IsKoreanMode() {
		return mKoreanMode;
	}

	public void ToggleMode() {
		FinishAutomataWithoutInput();
		mKoreanMode = !mKoreanMode;
	}

	/** How many jamo the composition holds. */
	public int GetState() {
		return mInput.length();
	}

	static boolean isVowel(char c) {
		return c >= 0x314F && c <= 0x3163;
	}

	private static char join(String pairs, char a, char b) {
		for (int i = 0; i < pairs.length(); i += 3) {
			if (pairs.charAt(i) == a && pairs.charAt(i + 1) == b) {
				return pairs.charAt(i + 2);
			}
		}
		return 0;
	}

	private static int indexOf(char[] table, char c) {
		for (int i = 0; i < table.length; i++) {
			if (table[i] == c) {
				return i;
			}
		}
		return -1;
	}

	/** The text of a jamo sequence: a syllable, a lone consonant or vowel, "" when empty, null when the jamo don't make one syllable. */
	static String compose(CharSequence s) {
		int n = s.length(), i = 0, cho = -1, jung = -1, jong = 0;
		if (i < n && !isVowel(s.charAt(i))) {
			cho = indexOf(Common.CHO, s.charAt(i++));
			if (cho < 0) {
				return null;
			}
		}
		if (i < n && isVowel(s.charAt(i))) {
			jung = indexOf(Common.JUN, s.charAt(i++));
			if (i < n && isVowel(s.charAt(i))) {
				jung = indexOf(Common.JUN, join(VOWEL_PAIRS, s.charAt(i - 1), s.charAt(i++)));
				if (jung < 0) {
					return null;
				}
			}
		}
		if (i < n) {
			if (cho < 0 || jung < 0 || (jong = indexOf(Common.JON, s.charAt(i++))) <= 0) {
				return null;
			}
			if (i < n) {
				jong = indexOf(Common.JON, join(FINAL_PAIRS, s.charAt(i - 1), s.charAt(i++)));
				if (jong <= 0 || i < n) {
					return null;
				}
			}
		}
		if (cho >= 0 && jung >= 0) {
			return String.valueOf((char) (0xAC00 + (cho * 21 + jung) * 28 + jong));
		}
		if (cho >= 0) {
			return String.valueOf(Common.CHO[cho]);
		}
		return jung >= 0 ? String.valueOf(Common.JUN[jung]) : "";
	}
}
