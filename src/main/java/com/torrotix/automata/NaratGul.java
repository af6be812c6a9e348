package com.torrotix.automata;

/**
 * Static lookup tables over Hangul compatibility jamo. Each method returns its input unchanged
 * when no case matches, so callers can always apply them.
 */
public class NaratGul {
    private final String TAG="NaratGul";


    public NaratGul(){

    }

    // 쌍자음 계산
    public static char getNextSsangJaeum(char jaeum) {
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
     * Gives 1 for ㅏ/ㅓ, 2 for ㅜ/ㅗ and 0 for anything else, matching the two pairs that getNextMoeum
     * swaps.
     */
    public static int isNextMoeum(char position) {
        int cursor = 0;
        switch(position){
            case 'ㅏ':
                cursor = 1;
                break;
            case 'ㅜ':
                cursor = 2;
                break;
            case 'ㅓ':
                cursor = 1;
                break;
            case 'ㅗ':
                cursor = 2;
                break;
        }
        return cursor;
    }

    /**
     * Merges only when the new vowel is ㅣ: ㅏ becomes ㅐ, ㅑ becomes ㅒ, ㅓ becomes ㅔ, ㅕ becomes ㅖ. Any
     * other pair returns position as is, e.g. ㅗ with ㅣ gives ㅣ.
     */
    public static char getAddMoeum(char cursor, char position) {
        if(position == 'ㅣ' ){
            switch(cursor){
                case 'ㅏ':
                    position = 'ㅐ';
                    break;
                case 'ㅑ':
                    position = 'ㅒ';
                    break;
                case 'ㅓ':
                    position = 'ㅔ';
                    break;
                case 'ㅕ':
                    position = 'ㅖ';
                    break;
            }
        }
        return position;
    }

    /**
     * Swaps ㅗ with ㅜ and ㅓ with ㅏ. Applying it twice gives back the input.
     */
    public static char getNextMoeum(char position) {
        switch(position){
            case 'ㅗ':
                position = 'ㅜ';
                break;
            case 'ㅜ':
                position = 'ㅗ';
                break;
            case 'ㅓ':
                position = 'ㅏ';
                break;
            case 'ㅏ':
                position = 'ㅓ';
                break;
        }
        return position;
    }

    //획순
    public static char getNextStroke(char position) {
        switch(position){
            case 'ㄱ':
                position = 'ㅋ';
                break;
            case 'ㄴ':
                position = 'ㄷ';
                break;
            case 'ㄷ':
                position = 'ㅌ';
                break;
            case 'ㅁ':
                position = 'ㅂ';
                break;
            case 'ㅂ':
                position = 'ㅍ';
                break;
            case 'ㅅ':
                position = 'ㅈ';
                break;
            case 'ㅇ':
                position = 'ㅎ';
                break;
            case 'ㅈ':
                position = 'ㅊ';
                break;
            case 'ㅊ':
                position = 'ㅅ';
                break;
            case 'ㅋ':
                position = 'ㄱ';
                break;
            case 'ㅌ':
                position = 'ㄴ';
                break;
            case 'ㅍ':
                position = 'ㅁ';
                break;
            case 'ㅎ':
                position = 'ㅇ';
                break;
            case 'ㅏ':
                position = 'ㅑ';
                break;
            case 'ㅑ':
                position = 'ㅏ';
                break;
            case 'ㅓ':
                position = 'ㅕ';
                break;
            case 'ㅕ':
                position = 'ㅓ';
                break;
            case 'ㅗ':
                position = 'ㅛ';
                break;
            case 'ㅛ':
                position = 'ㅗ';
                break;
            case 'ㅜ':
                position = 'ㅠ';
                break;
            case 'ㅠ':
                position = 'ㅜ';
                break;
        }
        return position;
    }
}
