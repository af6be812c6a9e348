/*
 * Static tables for a key-cycling Hangul keypad. Repeated presses rotate a letter through the
 * other letters on the same key, and a vowel followed by ㅣ can be joined into one vowel.
 * isNextJaso gives each letter a group number, and each group holds exactly the letters of one
 * cycle in getNextJaeum or getNextMoeum. Two letters in the same non-zero group can therefore
 * reach each other by cycling. isJaeum and isMoeum sort a char by its Unicode compatibility-jamo
 * range. The methods are static and read only their arguments.
 */
package com.torrotix.automata;

public class VegaGul {
    private final String TAG="VegaGul";
    public static int vega_b_code = 0x000;


    public VegaGul(){

    }

    /**
     * There are three-step and two-step cycles. ㅡ→ㅢ→ㅣ→ㅡ takes three presses to return to the
     * start, while ㅏ/ㅑ, ㅓ/ㅕ, ㅗ/ㅛ and ㅜ/ㅠ toggle. Vowels such as ㅐ or ㅘ are returned unchanged.
     */
    public static char getNextMoeum(char charCode) {
        switch (charCode) {
            case 'ㅏ':
                charCode = 'ㅑ';
                break;
            case 'ㅑ':
                charCode = 'ㅏ';
                break;
            case 'ㅓ':
                charCode = 'ㅕ';
                break;
            case 'ㅕ':
                charCode = 'ㅓ';
                break;
            case 'ㅗ':
                charCode = 'ㅛ';
                break;
            case 'ㅛ':
                charCode = 'ㅗ';
                break;
            case 'ㅜ':
                charCode = 'ㅠ';
                break;
            case 'ㅠ':
                charCode = 'ㅜ';
                break;
            case 'ㅡ':
                charCode = 'ㅢ';
                break;
            case 'ㅢ':
                charCode = 'ㅣ';
                break;
            case 'ㅣ':
                charCode = 'ㅡ';
                break;
                }
        return charCode;
    }

    /**
     * Consonants on three-letter keys cycle plain → aspirated → tense → plain. For example,
     * ㄱ→ㅋ→ㄲ→ㄱ, ㄷ→ㅌ→ㄸ→ㄷ, ㅂ→ㅍ→ㅃ→ㅂ and ㅈ→ㅊ→ㅉ→ㅈ. ㅁ→ㅅ→ㅆ→ㅁ shares one key. ㄴ/ㄹ and ㅇ/ㅎ toggle.
     */
    public static char getNextJaeum(char charCode) {
        switch (charCode) {
            case 'ㄴ':
                charCode = 'ㄹ';
                break;
            case 'ㄹ':
                charCode = 'ㄴ';
                break;
            case 'ㅇ':
                charCode = 'ㅎ';
                break;
            case 'ㄲ':
                charCode = 'ㄱ';
                break;
            case 'ㄱ':
                charCode = 'ㅋ';
                break;
            case 'ㄸ':
                charCode = 'ㄷ';
                break;
            case 'ㄷ':
                charCode = 'ㅌ';
                break;
            case 'ㅃ':
                charCode = 'ㅂ';
                break;
            case 'ㅂ':
                charCode = 'ㅍ';
                break;
            case 'ㅍ':
                charCode = 'ㅃ';
                break;
            case 'ㅁ':
                charCode = 'ㅅ';
                break;
            case 'ㅆ':
                charCode = 'ㅁ';
                break;
            case 'ㅅ':
                charCode = 'ㅆ';
                break;
            case 'ㅈ':
                charCode = 'ㅊ';
                break;
            case 'ㅉ':
                charCode = 'ㅈ';
                break;
            case 'ㅎ':
                charCode = 'ㅇ';
                break;
            case 'ㅌ':
                charCode = 'ㄸ';
                break;
            case 'ㅊ':
                charCode = 'ㅉ';
                break;
            case 'ㅋ':
                charCode = 'ㄲ';
                break;

        }
        return charCode;
    }

    /**
     * Merges only when the new vowel is ㅣ, e.g. ㅓ with ㅣ gives ㅔ. For any other pair moeum is
     * returned unchanged.
     */
    public static char getAddMoeum(char before, char moeum) {
        if (moeum == 'ㅣ') {
            switch (before) {
                case 'ㅏ':
                    moeum = 'ㅐ';
                    break;
                case 'ㅑ':
                    moeum = 'ㅒ';
                    break;
                case 'ㅓ':
                    moeum = 'ㅔ';
                    break;
                case 'ㅕ':
                    moeum = 'ㅖ';
                    break;
            }
        }
        return moeum;
    }

    // Returns the key group the jaso belongs to, 0 if none
    public static int isNextJaso(char jaso) {
        // Worked case: ㅋ and ㄲ both give 1, so they are on one key, while ㅋ and ㅌ give 1 and 4.
        // Group 0 covers letters outside every cycle, such as ㅐ or any non-jamo char.
        int group = 0;
        switch (jaso) {
            case 'ㄱ':
            case 'ㄲ':
            case 'ㅋ':
                group = 1;
                break;
            case 'ㄷ':
            case 'ㄸ':
            case 'ㅌ':
                group = 4;
                break;
            case 'ㅁ':
            case 'ㅅ':
            case 'ㅆ':
                group = 7;
                break;
            case 'ㅂ':
            case 'ㅃ':
            case 'ㅍ':
                group = 8;
                break;
            case 'ㅈ':
            case 'ㅉ':
            case 'ㅊ':
                group = 10;
                break;
            case 'ㅡ':
            case 'ㅢ':
            case 'ㅣ':
                group = 2;
                break;
            case 'ㄴ':
            case 'ㄹ':
                group = 5;
                break;
            case 'ㅇ':
            case 'ㅎ':
                group = 11;
                break;
            case 'ㅏ':
            case 'ㅑ':
                group = 3;
                break;
            case 'ㅓ':
            case 'ㅕ':
                group = 6;
                break;
            case 'ㅗ':
            case 'ㅛ':
                group = 9;
                break;
            case 'ㅜ':
            case 'ㅠ':
                group = 12;
                break;
        }

        return group;
    }

    public static boolean isJaeum(char charCode, int code) {
        // 0x3131 to 0x314E is the Unicode compatibility-jamo consonant block from ㄱ to ㅎ,
        // including tense consonants and consonant clusters. The result depends only on charCode.
        if (charCode >= 0x3131 && charCode <= 0x314e ) {
            return true;
        }else{
            return false;
        }
    }
    public static boolean isMoeum(char charCode, int code) {
        // 0x314F to 0x3163 covers the compatibility-jamo vowels ㅏ to ㅣ. This range starts right
        // after the consonant range, so no char passes both isJaeum and isMoeum.
        if (charCode >= 0x314F && charCode <= 0x3163 ) {
            return true;
        }else{
            return false;
        }
    }
}
