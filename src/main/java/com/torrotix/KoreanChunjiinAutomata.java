/*
 * Turns key presses from a Chunjiin-style Korean keypad into Hangul text in the SoftKeyboard's
 * composing buffer. getChunjiinCode asks handleChunjiin whether the key cycles a consonant row or
 * fires a pending replacement; if so it maps the letter to a jamo, steps the KoreanAutomata back
 * once, may merge the previous composition with the new jamo, and feeds the letter to the
 * automaton. The automaton's result flags then decide whether softKeyboard.mComposing has its last
 * character replaced or text appended before it is sent to the input connection. decodeHangul and
 * encodeHangul convert between syllables and their index triples.
 */
package com.torrotix;

import android.text.TextUtils;

import com.torrotix.widget.myLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KoreanChunjiinAutomata {
	
	// CHUNJIIN
	final String TAG = "KoreanChunjiinAutomata";
	/**
	 * Start of the Unicode precomposed Hangul syllables; a syllable is DEFHANCODE + cho*588 +
	 * jun*28 + jon, where 588 is 21 medials times 28 finals.
	 */
	final int DEFHANCODE = 0xAC00;
	/**
	 * keyState value that makes getHanChar read the shifted table.
	 */
	final int isSHIFTED = 1;
	
	/**
	 * Parallel 26-entry tables: index i of mAlphaChar pairs with index i of mHanChar for unshifted
	 * keys and of mHanCharShift for shifted keys.
	 */
	private char[] mAlphaChar = new char[] {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
	private char[] mHanChar = new char[] {0x3141, 0x3160, 0x314a, 0x3147, 0x3137, 0x3139, 0x314e, 0x3157, 0x3151, 0x3153, 0x314f, 0x3163, 0x3161, 0x315c, 0x3150, 0x3154, 0x3142, 0x3131, 0x3134, 0x3145, 0x3155, 0x314d, 0x3148, 0x314c, 0x315b, 0x314b};
	private char[] mHanCharShift = new char[] {0x3141, 0x3160, 0x314a, 0x3147, 0x3138, 0x3139, 0x314e, 0x3157, 0x3151, 0x3153, 0x314f, 0x3163, 0x3161, 0x315c, 0x3152, 0x3156, 0x3143, 0x3132, 0x3134, 0x3146, 0x3155, 0x314d, 0x3149, 0x314c, 0x315b, 0x314b};
	
	/**
	 * The three tables hold 19, 21 and 28 entries, the same counts the syllable formula uses;
	 * index 0 of mJON is a blank meaning no final.
	 */
	private char[] mCHO = new char[] { 0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146, 0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e };
	private char[] mJOO = new char[] { 0x314f, 0x3150, 0x3151, 0x3152, 0x3153, 0x3154, 0x3155, 0x3156, 0x3157, 0x3158, 0x3159, 0x315a, 0x315b, 0x315c, 0x315d, 0x315e, 0x315f, 0x3160, 0x3161, 0x3162, 0x3163 };
	private char[] mJON = new char[] { ' ', 0x3131, 0x3132, 0x3133, 0x3134, 0x3135, 0x3136, 0x3137, 0x3139, 0x313a, 0x313b, 0x313c, 0x313d, 0x313e, 0x313f, 0x3140, 0x3141, 0x3142, 0x3144, 0x3145, 0x3146, 0x3147, 0x3148, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e };

	SoftKeyboard softKeyboard;
	
	public KoreanChunjiinAutomata(SoftKeyboard softKeyBoard) {
		softKeyboard = softKeyBoard;
	}

	/**
	 * Linear search; returns char 0 for anything that is not a lowercase a to z letter.
	 */
	private char getHanChar(char aChar, int state) {
		char ret = 0x0000;

		for (int i = 0; i < mAlphaChar.length; i++) {
			if (mAlphaChar[i] == aChar) {
				ret = (state == isSHIFTED) ? mHanCharShift[i] : mHanChar[i];
				break;
			}
		}
		return ret;
	}

	/**
	 * Reverse lookup through the shifted table only; the first match wins and char 0 means no
	 * match.
	 */
	private char getCharHan(char afChar) {
		char ret = 0x0000;

		for (int i = 0; i < mHanCharShift.length; i++) {
			if (mHanCharShift[i] == afChar) {
				ret = mAlphaChar[i];
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Set when a dot key was appended to mComposing; the next cycled or replaced key clears it and
	 * repairs the text before it.
	 */
	boolean isDOT = false;

	private final int COMBINSTEP_CHO = 0;
	private final int COMBINSTEP_JOO = 1;
	private final int COMBINSTEP_JON = 2;
	private int CombinStep = COMBINSTEP_CHO;
	
	/**
	 * Returns COMBINSTEP_CHO in every case; the decoded first syllable is only logged, and decode
	 * failures are caught and printed.
	 */
	private int checkSTEP(String myComposing){
		int step = COMBINSTEP_CHO;
		
		if(!TextUtils.isEmpty(myComposing)){
			List<Map<String, Integer>> decodeList;
			try {
				decodeList = decodeHangul(myComposing);
			} catch (Exception e) {
				e.printStackTrace();
				decodeList = null;
			}

			if (decodeList != null && decodeList.size()>0) {
				int[] parts = new int[] { decodeList.get(0).get("cho"), decodeList.get(0).get("jun"), decodeList.get(0).get("jon")};
				myLog.i(TAG, "checkSTEP cho=" + parts[0] + ", char=" + (char)parts[0]);
				myLog.i(TAG, "checkSTEP jun=" + parts[1] + ", char=" + (char)parts[1]);
				myLog.i(TAG, "checkSTEP jon=" + parts[2] + ", char=" + (char)parts[2]);
			}
		}

		return step;
	}

	/**
	 * Returns handleChunjiin's list unchanged; everything else here is side effects on kauto and
	 * softKeyboard.mComposing.
	 */
	public List<Integer> getChunjiinCode(int primaryCode, KoreanAutomata kauto,
			int keyState) {
		List<Integer> ret = handleChunjiin(primaryCode, kauto);

		// Snapshots taken before any change; the decoded old composition is used only for logging
		// at the end.
		String originalComplete = kauto.GetCompleteString();
		String originalComposition = kauto.GetCompositionString();
		char[] completeChars = originalComplete.toCharArray();
		char firstChar = completeChars.length > 0 ? completeChars[0] : ' ';
		
		myLog.i("KoreanChunjiinAutomata","originalHangul Complete =====" + originalComplete + ", length=" + completeChars.length + ", code=" + (int)firstChar);
		myLog.i("KoreanChunjiinAutomata","originalHangul Composing=====" + originalComposition);
		
		List<Map<String, Integer>> oldDecodeList = null;
		
		try {
			if(!TextUtils.isEmpty(originalComposition)){
				oldDecodeList = decodeHangul(originalComposition);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		int result;
		if (ret != null && ret.size() > 0) {
			// Index 0 holds the letter code and index 1 the key state chosen by handleChunjiin.
			primaryCode = ret.get(0);
			keyState = ret.get(1).intValue();
			char chunji_in_char = (char) primaryCode;
			
			String jamo = Character.toString(getHanChar(chunji_in_char, keyState));

			myLog.i("KoreanChunjiinAutomata","kauto.IsJAMO! - " + kauto.IsJAMO(chunji_in_char));
				
				// Steps the automaton back once before the new letter goes in; the two blocks
				// below may push the removed jamo back with AddJamo(GetRemovedJamo()).
				kauto.DoBackSpace();
				{
				// "ˇ" 입력시 이전한글 보완
				if(isDOT){
					// Drops the dot that was appended, then strips the final from the last decoded
					// syllable. Example: cho 2, jun 0, jon 4 is rewritten as DEFHANCODE + 2*588 +
					// 0*28.
					isDOT = false;
					if(softKeyboard.mComposing.length() > 0)
						softKeyboard.mComposing.delete(softKeyboard.mComposing.length()-1, softKeyboard.mComposing.length());
					try {
						List<Map<String, Integer>> oldDecodeListDot = decodeHangul(softKeyboard.mComposing.toString());
						if(oldDecodeListDot != null && oldDecodeListDot.size()>0){
							int last = oldDecodeListDot.size() - 1;
							int cho = oldDecodeListDot.get(last).get("cho");
							int jun = oldDecodeListDot.get(last).get("jun");
							int jon = oldDecodeListDot.get(last).get("jon");
		
							if(jon > 0){
								softKeyboard.mComposing.replace(softKeyboard.mComposing.length() - 1, softKeyboard.mComposing.length(), 
											Character.toString((char)(DEFHANCODE + cho * 588 + jun * 28)));
								// the final's last jamo, which the back space above took, goes back
								kauto.AddJamo(kauto.GetRemovedJamo());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			
				// When the old composition was a lone consonant from Common.CHO and the new jamo
				// is in Common.JUN, the last character becomes DEFHANCODE + ii*588 + jj*28; e.g.
				// ii 1 and jj 4 give 0xAC00 + 588 + 112.
				for(int ii = 0; ii<Common.CHO.length; ii++){
					if(Character.toString(Common.CHO[ii]).equals(originalComposition) && softKeyboard.mComposing.length() > 0){
						int jj = -1;
						for(jj = 0; jj<Common.JUN.length; jj++){
							if(Character.toString(Common.JUN[jj]).equals(jamo)){
								break;
							}
						}
						// The search leaves jj at JUN.length when nothing matched, so -1 marks not
						// found.
						if(jj == Common.JUN.length)
							jj = -1;
						if(jj > -1 && softKeyboard.mComposing.length() > 0){
							softKeyboard.mComposing.replace(softKeyboard.mComposing.length() - 1, softKeyboard.mComposing.length(), 
								Character.toString((char)(DEFHANCODE + ii * 588 + jj * 28)));
							// the back space above took the consonant off the automaton too
							kauto.AddJamo(kauto.GetRemovedJamo());
						}
					}
				}
				}

			result = kauto.DoAutomata(chunji_in_char, keyState);

			String modifiedComplete = kauto.GetCompleteString();
			String modifiedComposition = kauto.GetCompositionString();
			myLog.i("KoreanChunjiinAutomata","originalHangul new char=====" + jamo + " (" + (int)jamo.charAt(0) + ")");
			myLog.i("KoreanChunjiinAutomata","modifyedHangul Complete =====" + modifiedComplete);
			myLog.i("KoreanChunjiinAutomata","modifyedHangul Composing=====" + modifiedComposition);

		} else {
			myLog.i("KoreanChunjiinAutomata","not johap primaryCode = " + primaryCode);
			result = 0;
			// Dot keys bypass the automaton; result stays 0, so none of the flag blocks below
			// touch mComposing.
			if(primaryCode == Common.HanDot || primaryCode == Common.HanDoubleDot){
				isDOT = true;
				softKeyboard.mComposing.append((char) primaryCode);
				softKeyboard.getCurrentInputConnection().setComposingText(softKeyboard.mComposing, 1);
			} else {
				result = kauto.DoAutomata((char) primaryCode, keyState);
			}
			myLog.i("KoreanChunjiinAutomata","not johap isDOT = " + isDOT);
		}
		
		// Only logs; its return value is ignored.
		checkSTEP(kauto.GetCompositionString());
		
		// A negative result is a failed call, and the keyboard drops out of Korean mode.
		if (result < 0) {
			myLog.v(TAG,
					"handleCharacter() - DoAutomata() call failed. "
							+ "primaryCode = " + primaryCode + " keyStete = "
							+ keyState);
			if (kauto.IsKoreanMode())
				kauto.ToggleMode();
		} else {
			myLog.v(TAG, "handleCharacter - After calling DoAutomata()");
			myLog.v(TAG, "   KoreanMode = ["
					+ (kauto.IsKoreanMode() ? "true" : "false") + "]");
			myLog.v(TAG, "   CompleteString = ["
					+ kauto.GetCompleteString() + "]");
			myLog.v(TAG, "   CompositionString = ["
					+ kauto.GetCompositionString() + "]");
			myLog.v(TAG, "   State = [" + kauto.GetState() + "]");
			myLog.v(TAG, "   ret = [" + ret + "]");

			// The completed text replaces the last character, or is appended when the buffer is
			// empty.
			if ((result & KoreanAutomata.UPDATE_COMPLETE) != 0) {
				myLog.v(TAG, "--- UPDATE_COMPLETESTR");
				if (softKeyboard.mComposing.length() > 0) {
					softKeyboard.mComposing.replace(softKeyboard.mComposing.length() - 1, softKeyboard.mComposing.length(), kauto.GetCompleteString());
				} else {
					softKeyboard.mComposing.append(kauto.GetCompleteString());
				}
				if (softKeyboard.mComposing.length() > 0)
					softKeyboard.getCurrentInputConnection().setComposingText(softKeyboard.mComposing, 1);
			}

			if ((result & KoreanAutomata.UPDATE_COMPOSITION) != 0) {
				myLog.v(TAG, "--- UPDATE_COMPOSITIONSTR - " + softKeyboard.mComposing.length());

				// Replacement happens only when neither UPDATE_COMPLETE nor NEW_COMPOSITION is
				// set; otherwise the new composition is appended, so a completing key grows the
				// buffer by one.
				if (softKeyboard.mComposing.length() > 0 && (result & KoreanAutomata.UPDATE_COMPLETE) == 0 && (result & KoreanAutomata.NEW_COMPOSITION) == 0) {
					softKeyboard.mComposing.replace(softKeyboard.mComposing.length() - 1, softKeyboard.mComposing.length(),
							kauto.GetCompositionString());
				} else
					softKeyboard.mComposing.append(kauto.GetCompositionString());
				softKeyboard.getCurrentInputConnection().setComposingText(softKeyboard.mComposing, 1);
			}
		}

		// Checked after both branches, including failed calls, and appends the raw key code.
		if ((result & KoreanAutomata.USE_INPUT_AS_RESULT) != 0) {
			myLog.v(TAG, "--- USE_INPUT_AS_RESULT");
			softKeyboard.mComposing.append((char) primaryCode);
			softKeyboard.getCurrentInputConnection().setComposingText(softKeyboard.mComposing, 1);
		}
		
		if(oldDecodeList != null && oldDecodeList.size()>0){
			myLog.i("KoreanChunjiinAutomata","cho=" + oldDecodeList.get(0).get("cho"));
			myLog.i("KoreanChunjiinAutomata","jun=" + oldDecodeList.get(0).get("jun"));
			myLog.i("KoreanChunjiinAutomata","jon=" + oldDecodeList.get(0).get("jon"));
		}
		// encodeHangul turns a null list into an empty string, so this logs nothing when there was
		// no old composition.
		myLog.i("KoreanChunjiinAutomata","decodeHangul =====" + encodeHangul(oldDecodeList));
		return ret;
	}
	
	/**
	 * Each char at or above DEFHANCODE yields a map of cho, jun and jon; other chars are skipped,
	 * so list positions can differ from string positions. Example: offset 1180 gives jon 4, choJun
	 * 42, cho 2, jun 0. An empty string gives an empty list.
	 */
	public List<Map<String, Integer>> decodeHangul(String text)
			throws Exception {
		List<Map<String, Integer>> syllables = new ArrayList<Map<String, Integer>>();

		for (int i = 0;; i++) {
			if (i >= text.length())
				return syllables;
			Map<String, Integer> syllable = new HashMap<String, Integer>();

			char c = text.charAt(i);
			if (c >= DEFHANCODE) {
				char offset = (char) (c - DEFHANCODE);
				int jon = offset % 28;
				int choJun = (offset - jon) / 28;
				char cho = (char) (choJun / 21);
				char jun = (char) (choJun % 21);
				syllable.put("cho", (int) cho);
				syllable.put("jun", (int) jun);
				syllable.put("jon", (int) (char) jon);
				syllables.add(syllable);
			}
		}

	}
	
	/**
	 * Inverse of decodeHangul; every map needs all three keys, and a null list returns an empty
	 * string.
	 */
	public String encodeHangul(List<Map<String, Integer>> syllables ) {
        String result = "";
        
        if(syllables == null){
        	return "";
        }

        for(int i = 0; i<syllables.size(); i++) {
            result = result.concat(String.valueOf((char)(DEFHANCODE + syllables.get(i).get("cho") * 588
            + syllables.get(i).get("jun") * 28
            + syllables.get(i).get("jon"))));
        }

        return result;
    }

	/**
	 * Builds a list of letter code, key state and a source flag, or returns it empty when the key
	 * neither cycles nor a replacement is pending.
	 */
	public List<Integer> handleChunjiin(int primaryCode, KoreanAutomata kauto) {

		List<Integer> ret = new ArrayList<Integer>();
		//CHUNJIIN 초성선택 부죽
		
		if(Common.HANGUL_CHONJIIN_BUFFERS[Common.HANGUL_CHONJIIN_BUFFERS.length - 2] == primaryCode){
			// Only the key at the second-to-last position of HANGUL_CHONJIIN_BUFFERS cycles; it
			// picks the row whose first entry equals primaryCode.
			for(int ii = 0; ii<Common.HANGUL_CHONJIIN.length; ii++){
				if(Common.HANGUL_CHONJIIN[ii][0] == primaryCode){
					//이전 테이터가 다르면 초기화
					if(SoftKeyboard.HANGUL_CHONJIIN_CHOSUNG_POSITION_IDX != ii){
						SoftKeyboard.HANGUL_CHONJIIN_CHOSUNG_POSITION_IDX = ii;
						SoftKeyboard.HANGUL_CHONJIIN_CHOSUNG_POSITION = 0;
					}
					
					SoftKeyboard.HANGUL_CHONJIIN_CHOSUNG_POSITION++;
					{
						// Example with a 3-entry row: presses give positions 1, 2, then 3 wraps to
						// 0.
						if(SoftKeyboard.HANGUL_CHONJIIN_CHOSUNG_POSITION >= Common.HANGUL_CHONJIIN[ii].length)
							SoftKeyboard.HANGUL_CHONJIIN_CHOSUNG_POSITION = 0;
						
						ret.add(0, Common.HANGUL_CHONJIIN[ii][SoftKeyboard.HANGUL_CHONJIIN_CHOSUNG_POSITION]);
						ret.add(1, Common.HANGUL_CHONJIIN_ATTR[ii][SoftKeyboard.HANGUL_CHONJIIN_CHOSUNG_POSITION]);
						// The third entry is 1 for a cycled consonant and 0 for a replacement.
						ret.add(2, 1);
					}
					
					break;
				}
			}
		}
		
		// The replacement index is used once and reset to -1 even when out of range; if a cycle
		// also matched, these entries are inserted ahead of its three.
		if(Common.HANGUL_CHONJIIN_REPLACE_IDX != -1){
			if(Common.HANGUL_CHONJIIN_REPLACE_IDX >= 0 && Common.HANGUL_CHONJIIN_REPLACE_IDX < Common.HANGUL_CHONJIIN_RESULT.length){
				ret.add(0, Common.HANGUL_CHONJIIN_RESULT[Common.HANGUL_CHONJIIN_REPLACE_IDX][0]);
				ret.add(1, Common.HANGUL_CHONJIIN_RESULT[Common.HANGUL_CHONJIIN_REPLACE_IDX][1]);
				ret.add(2, 0);
			}
			Common.HANGUL_CHONJIIN_REPLACE_IDX = -1;
		}
		
		return ret;

	}

	
}
