/*
 * Static lookup tables for Hangul compatibility jamo that give the next character when the same
 * key is pressed again. Each table does one job: it toggles a consonant between plain and tense
 * forms, swaps vowel pairs, joins a vowel with ㅣ, or steps a letter through forms that add
 * strokes. Every method is static and reads only its arguments, so calls can come in any order and
 * share no state. A character missing from a table comes back unchanged, so callers can pass any
 * char.
 */
package com.torrotix.automata;

public class NaratGul {
    private final String TAG="NaratGul";


    public NaratGul(){

    }

    // 쌍자음 계산
    public static char getNextSsangJaeum(char jaeum) {
        // Each case swaps one plain/tense pair in both directions, so pressing twice on ㄱ gives ㄲ
        // and then ㄱ again. Consonants outside the five pairs, such as ㄴ or ㅎ, fall through and
        // are returned as given.
        switch(jaeum){
            case 'ㄱ':
                jaeum = 'ㄲ';
                break;
            case 'ㄲ':
                jaeum = 'ㄱ';
                break;
            case 'ㄷ':
                jaeum = 'ㄸ';
                break;
            case 'ㄸ':
                jaeum = 'ㄷ';
                break;
            case 'ㅂ':
                jaeum = 'ㅃ';
                break;
            case 'ㅃ':
                jaeum = 'ㅂ';
                break;
            case 'ㅅ':
                jaeum = 'ㅆ';
                break;
            case 'ㅆ':
                jaeum = 'ㅅ';
                break;
            case 'ㅈ':
                jaeum = 'ㅉ';
                break;
            case 'ㅉ':
                jaeum = 'ㅈ';
                break;
        }
        return jaeum;
    }

    /**
     * Returns 1 for ㅏ or ㅓ, 2 for ㅗ or ㅜ and 0 for anything else. These are exactly the vowels
     * that getNextMoeum swaps, so a non-zero result means getNextMoeum will change the vowel, and
     * equal results mean two vowels belong to the same swap pair.
     */
    public static int isNextMoeum(char moeum) {
        int pair = 0;
        switch(moeum){
            case 'ㅏ':
                pair = 1;
                break;
            case 'ㅜ':
                pair = 2;
                break;
            case 'ㅓ':
                pair = 1;
                break;
            case 'ㅗ':
                pair = 2;
                break;
        }
        return pair;
    }

    /**
     * Merges only when the new vowel is ㅣ: ㅏ becomes ㅐ, ㅑ becomes ㅒ, ㅓ becomes ㅔ, ㅕ becomes ㅖ. Any
     * other pair returns moeum as is, e.g. ㅗ with ㅣ gives ㅣ.
     */
    public static char getAddMoeum(char before, char moeum) {
        if(moeum == 'ㅣ' ){
            switch(before){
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

    /**
     * Swaps ㅗ with ㅜ and ㅓ with ㅏ in both directions, so two calls in a row return the original
     * vowel. Any other char is returned unchanged.
     */
    public static char getNextMoeum(char moeum) {
        switch(moeum){
            case 'ㅗ':
                moeum = 'ㅜ';
                break;
            case 'ㅜ':
                moeum = 'ㅗ';
                break;
            case 'ㅓ':
                moeum = 'ㅏ';
                break;
            case 'ㅏ':
                moeum = 'ㅓ';
                break;
        }
        return moeum;
    }

    //획순
    public static char getNextStroke(char jamo) {
        // Each consonant chain adds strokes and then wraps back to its start: ㄴ→ㄷ→ㅌ→ㄴ, ㅁ→ㅂ→ㅍ→ㅁ and
        // ㅅ→ㅈ→ㅊ→ㅅ, while ㄱ/ㅋ and ㅇ/ㅎ simply toggle. Vowels toggle between one and two short
        // strokes, for example ㅏ/ㅑ and ㅜ/ㅠ. ㄹ, ㅡ, ㅣ and the tense consonants are not listed and
        // come back unchanged.
        switch(jamo){
            case 'ㄱ':
                jamo = 'ㅋ';
                break;
            case 'ㄴ':
                jamo = 'ㄷ';
                break;
            case 'ㄷ':
                jamo = 'ㅌ';
                break;
            case 'ㅁ':
                jamo = 'ㅂ';
                break;
            case 'ㅂ':
                jamo = 'ㅍ';
                break;
            case 'ㅅ':
                jamo = 'ㅈ';
                break;
            case 'ㅇ':
                jamo = 'ㅎ';
                break;
            case 'ㅈ':
                jamo = 'ㅊ';
                break;
            case 'ㅊ':
                jamo = 'ㅅ';
                break;
            case 'ㅋ':
                jamo = 'ㄱ';
                break;
            case 'ㅌ':
                jamo = 'ㄴ';
                break;
            case 'ㅍ':
                jamo = 'ㅁ';
                break;
            case 'ㅎ':
                jamo = 'ㅇ';
                break;
            case 'ㅏ':
                jamo = 'ㅑ';
                break;
            case 'ㅑ':
                jamo = 'ㅏ';
                break;
            case 'ㅓ':
                jamo = 'ㅕ';
                break;
            case 'ㅕ':
                jamo = 'ㅓ';
                break;
            case 'ㅗ':
                jamo = 'ㅛ';
                break;
            case 'ㅛ':
                jamo = 'ㅗ';
                break;
            case 'ㅜ':
                jamo = 'ㅠ';
                break;
            case 'ㅠ':
                jamo = 'ㅜ';
                break;
        }
        return jamo;
    }
}
