/*
 * Builds the keyboard layouts listed in VIEWS, one per slot, and records which kind of layout is
 * showing. initKeyLayouts loads each XML at the size chosen from settings and orientation, swaps
 * in the add-button variant where set, and then either inserts the shared numbers row or, in
 * landscape, drops the top row and centers the keys. The result is kept in the static keyLayouts
 * list through setKeyLayouts. genKeyTypes later finds a shown Keyboard in that list by identity
 * and sets the static layout flags from its slot. getAddNumbersRow and getKeyAddHeight read those
 * flags, so they depend on the last genKeyTypes or resetStatus call.
 */
package com.torrotix;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.torrotix.setting.SettingType;
import com.torrotix.setting.Settings;
import com.torrotix.widget.myLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static-only holder: all layout state lives in static fields and is shared by every caller.
 */
public class CatchKeyType {
    private static final String TAG = "CatchKeyType";

    public static int KeyboardXmlId = 0;
    /**
     * Set by genKeyTypes from the slot of the shown layout; resetStatus clears every one of them
     * except mCapsLock.
     */
    public static boolean isQWERTY=false,isCHEONJIIN=false,isKOREAN=false,isDANMOUM=false,isNUMBER=false,isSPECIAL=false,isCHEONJIINSYM=false,isNARATGUL=false,isVEGAGUL=false;
    public static boolean mCapsLock=false;
    /**
     * Slot i holds the keyboard that initKeyLayouts built for VIEWS index i, so its indices match
     * the KEYVIEW_ constants.
     */
    public static ArrayList<Keyboard> keyLayouts;

    /**
     * The order of this array must match the KEYVIEW_ constants below, because genKeyTypes and
     * getRedefineAddbtn work with indices while loading works with these resource IDs.
     */
    static int[] VIEWS = {
            R.xml.qwerty,
            R.xml.qwerty_korean,
            R.xml.korean,
            R.xml.korean_shifted,
            R.xml.korean_danmoum,
            R.xml.korean_cheonjiin,
            R.xml.korean_cheonjiin_number,
            R.xml.korean_cheonjiin_symbols,
            R.xml.korean_cheonjiin_symbols_shift,
            R.xml.symbols,
            R.xml.symbols_shift,
            R.xml.number,
            R.xml.korean_danmoum_shift,
            R.xml.korean_cheonjiin_shift,
            R.xml.korean_naratgul,
            R.xml.korean_vega,
            R.xml.korean_addbtn,
            R.xml.korean_danmoum_addbtn,
            R.xml.qwerty_addbtn,
            R.xml.qwerty_korean_addbtn,
            R.xml.korean_shifted_addbtn
    };

    // numbers row that gets inserted into the keyboards
    static LatinKeyboard mNumbersRow;

    // index of each keyboard view in VIEWS
    public static final int KEYVIEW_QWERTY = 0,KEYVIEW_QWERTY_KOREAN = 1,KEYVIEW_KOREAN = 2,KEYVIEW_KOREAN_SHIFT = 3,KEYVIEW_KOREAN_DANMOUM = 4,
                            KEYVIEW_KOREAN_CHONJIIN = 5, KEYVIEW_KOREAN_CHONJIIN_NUMBER = 6, KEYVIEW_KOREAN_CHONJIIN_SYMBOLS =7,
                            KEYVIEW_KOREAN_CHONJIIN_SYMBOLS_SHIFT=8,KEYVIEW_SYMBOLS =9,KEYVIEW_SYMBOLS_SHIFT =10,KEYVIEW_NUMBER =11,
                            KEYVIEW_KOREAN_DANMOUM_SHIFT=12,KEYVIEW_KOREAN_CHONJIIN_SHIFT=13,KEYVIEW_KOREAN_NARATGUL=14,KEYVIEW_KOREAN_VEGA=15,
                            KEYVIEW_KOREAN_ADDBTN=16,
                            KEYVIEW_DANMOUM_ADDBTN=17, KEYVIEW_QWERTY_ADDBTN = 18, KEYVIEW_QWERTY_KOREAN_ADDBTN = 19, KEYVIEW_KOREAN_SHIFT_ADDBTN = 20;

    /**
     * Holds resource IDs rather than indices; getAddNumbersRow compares a layout's XML ID against
     * these entries.
     */
    static int[] AllowNumbersKeyboard = {VIEWS[KEYVIEW_QWERTY], VIEWS[KEYVIEW_QWERTY_KOREAN], VIEWS[KEYVIEW_KOREAN],
            VIEWS[KEYVIEW_KOREAN_SHIFT] , VIEWS[KEYVIEW_KOREAN_DANMOUM], VIEWS[KEYVIEW_KOREAN_DANMOUM_SHIFT] ,
            VIEWS[KEYVIEW_SYMBOLS] ,VIEWS[KEYVIEW_SYMBOLS_SHIFT],
            VIEWS[KEYVIEW_KOREAN_ADDBTN], VIEWS[KEYVIEW_DANMOUM_ADDBTN], VIEWS[KEYVIEW_QWERTY_ADDBTN], VIEWS[KEYVIEW_QWERTY_KOREAN_ADDBTN], VIEWS[KEYVIEW_KOREAN_SHIFT_ADDBTN]
    };

    /**
     * Writes every layout flag and the caps-lock state to the log as a single line.
     */
    public static void debugFlags(){
        myLog.d(TAG, "debugFlags: "+ new StringBuffer("")
                        .append(" --isQWERTY=" + isQWERTY)
                        .append(" --isCHEONJIIN=" + isCHEONJIIN)
                        .append(" --isKOREAN=" + isKOREAN)
                        .append(" --isDANMOUM=" + isDANMOUM)
                        .append(" --isNUMBER=" + isNUMBER)
                        .append(" --isSPECIAL=" + isSPECIAL)
                        .append(" --isCHEONJIINSYM=" + isCHEONJIINSYM)
                        .append(" --isNARATGUL=" + isNARATGUL)
                        .append(" --isVEGAGUL=" + isVEGAGUL)
                        .append(" --mCapsLock=" + mCapsLock)
                        .toString()
        );
    }

    /**
     * Builds one Keyboard per VIEWS slot by loading it into the given view, reshaping it there,
     * and reading it back with getKeyboard. Any exception ends the loop, and the list built up to
     * that point is returned.
     */
    public static ArrayList<Keyboard> initKeyLayouts(KeyboardView view,Context context){
        ArrayList<Keyboard> newKeyLayout = new ArrayList<Keyboard>();
        // setting for screen
        Settings settings = new Settings(context);
        // 0 to 2 pick a size from the settings and 3 means landscape; the value indexes
        // keyboardModes.
        int screen_layout = getKeySizeLayout(settings, context);
        int keyboardModes[] = {R.integer.keyboard_big, R.integer.keyboard_middle,R.integer.keyboard_small, R.integer.keyboard_wide};
        // An add-button position outside 0..2 falls back to 0.
        int pos_add =  settings.getAddButton(context.getResources().getString(R.string.key_addbutton));
        if(pos_add < 0 || pos_add > 2)
            pos_add = 0;

        // Starts at the portrait font size; only the landscape branch switches it to the landscape
        // size.
        Common.bfontsize = Common.bfontsize_port;
        // The numbers row is decided from the layout being built, not from the flags of the one
        // showing; genKeyTypes sets the flags again afterwards.
        resetStatus();

        try {
            // Must run before getNumbersRow, which reads mNumbersRow and fails while it is still
            // null.
            setNumbersRow(context);// add row numbers in keyboard

            // The same Key objects go into every keyboard that gets a numbers row, so setting y
            // and height below changes them in each of those keyboards.
            List<Keyboard.Key> keyNubOrigin = getNumbersRow();
            for (int i = 0; i < VIEWS.length; i++) {
                // redefine ADD Button
                int viewIndex = getRedefineAddbtn(i,pos_add);

                // Loaded into the view first so its natural height can be read before a taller
                // copy is built.
                view.setKeyboard(new LatinKeyboard(context, VIEWS[viewIndex], keyboardModes[screen_layout])); //der ursprüngliche Keybaord
                // The numbers row is added only when getAddNumbersRow returns 0 and the layout is
                // not landscape.
                if(getAddNumbersRow(settings,context,VIEWS[viewIndex]) == 0 && keyNubOrigin != null && screen_layout != 3){
                    int keyboardHeight = view.getKeyboard().getHeight();
                    // define height for numbers row
                    int numbersRowHeight = (int) context.getResources().getDimension(R.dimen.key_numbs_height);
                    int verticalGap = (int) context.getResources().getDimension(R.dimen.key_vertical_gap);
                    // The copy is built taller by one numbers row plus one gap. For example, keyboardHeight
                    // 800, numbersRowHeight 120 and verticalGap 10 give a height of 930.
                    Keyboard addNubs = new LatinKeyboard(context,VIEWS[viewIndex],keyboardModes[screen_layout],(keyboardHeight+numbersRowHeight+verticalGap));

                    int startPos = 0;
                    // A first key with code -901 marks a top row that stays above the numbers row.
                    // The numbers keys are placed at y equal to that key's height plus one gap,
                    // and they are inserted at list position 10, so that top row is taken to hold
                    // ten keys.
                    if(addNubs.getKeys().get(0).codes[0] == -901){ // codes auf Taste von der Keys Object
                        startPos = addNubs.getKeys().get(0).height + verticalGap;

                        for(int j=0;j<keyNubOrigin.size();j++){
                            keyNubOrigin.get(j).y = startPos;
                            keyNubOrigin.get(j).height = numbersRowHeight;
                        }

                        addNubs.getKeys().addAll(10,keyNubOrigin);// insert numbers row after the first row
                        // startPos now counts list entries, not pixels. With ten numbers keys this
                        // gives 20, so shifting starts at the first key after the inserted row.
                        startPos = 10 + keyNubOrigin.size();
                    }else {
                        // In this branch the numbers keys go in at the top of the list and keep
                        // the y and height they already have.
                        addNubs.getKeys().addAll(0,keyNubOrigin);//add ROW (0) TOP
                        startPos = keyNubOrigin.size();
                    }

                    // move the keys after the numbers row down by numbersRowHeight
                    for(int j=startPos;j<addNubs.getKeys().size();j++)
                        addNubs.getKeys().get(j).y += numbersRowHeight;

                    view.setKeyboard(addNubs);
                }else if (screen_layout == 3 && view.getKeyboard().getKeys().size() > 0){
                    // The second element is used below as the width that the row is centered in; a
                    // null result leaves the keys unshifted.
                    int[] wh_display = Common.getDisplaySize(context,true); // get size of display
                    int keyboardHeight = view.getKeyboard().getHeight();

                    int startPosDsFirst = 0;
                    int startPosDsLast = 0;

                    // The removed top row's height and gap are taken off keyboardHeight, so the landscape
                    // keyboard is built shorter by that amount.
                    if(view.getKeyboard().getKeys().get(0).codes[0] == -901){
                        startPosDsFirst = view.getKeyboard().getKeys().get(0).height + (int) context.getResources().getDimension(R.dimen.key_wide_vertical_gap);
                        keyboardHeight = keyboardHeight - startPosDsFirst;
                    }

                    Keyboard wideKeyboard = new LatinKeyboard(context,VIEWS[viewIndex],keyboardModes[screen_layout],keyboardHeight);

                    // drop the first row
                    if(wideKeyboard.getKeys().get(0).codes[0] == -901){
                        startPosDsLast = wideKeyboard.getKeys().get(0).y;
                        for(int j = 0; j < wideKeyboard.getKeys().size();j++){
                            wideKeyboard.getKeys().remove(0);
                            if(wideKeyboard.getKeys().get(0).y > startPosDsLast) break;
                        }
                    }

                    // width of the first row
                    startPosDsLast = wideKeyboard.getKeys().get(0).y;
                    // The width starts with the first key's gap, then adds width plus gap for each
                    // key on that key's row. For example, ten keys 100 wide with gap 5 give 5 + 10
                    // × 105 = 1055.
                    int rowWidth = wideKeyboard.getKeys().get(0).gap;
                    for(Keyboard.Key key : wideKeyboard.getKeys()) {
                        if (startPosDsLast != key.y) break;
                        startPosDsLast = key.y;
                        rowWidth = rowWidth + key.width + key.gap;
                    }

                    // center the keys horizontally
                    int sw_left =  (wh_display != null) ? (wh_display[1] - rowWidth) / 2 : 0;

                    // Each key moves right by the centering offset and up by the removed row's
                    // height, so the remaining rows start at the top.
                    for(int j=0;j<wideKeyboard.getKeys().size();j++){
                        wideKeyboard.getKeys().get(j).x += sw_left;
                        wideKeyboard.getKeys().get(j).y -= startPosDsFirst;
                    }

                    // Android's Keyboard builds its touch lookup grid on the first getNearestKeys
                    // call, so calling it here bases that grid on the moved key positions.
                    wideKeyboard.getNearestKeys(0,0);

                    view.setKeyboard(wideKeyboard);
                    Common.bfontsize = Common.bfontsize_land;
                }
                view.invalidateAllKeys();
                view.setShifted(false);
                // Added at index i, so list positions follow VIEWS slots even when the add-button
                // variant was loaded.
                newKeyLayout.add(i,view.getKeyboard());
            }
        }catch (Exception ex){
            // Failures are only printed; the caller still gets the partially built list.
            ex.printStackTrace();
        }

        return newKeyLayout;
    }

    /**
     * Reuses the existing list object when there is one, so a reference already returned by
     * getKeyLayouts sees the new contents.
     */
    public static void setKeyLayouts(ArrayList<Keyboard> keyboards){
        if(keyLayouts != null)
            keyLayouts.clear();
        else
            keyLayouts = new ArrayList<Keyboard>();

        keyLayouts.addAll(keyboards);
    }

    public static void setNumbersRow(Context context){
        // Each call makes new Key objects, which initKeyLayouts then reshapes and shares across
        // keyboards.
        mNumbersRow = new LatinKeyboard(context, R.xml.numbers_key_row);
    }

    public static List<Keyboard.Key> getNumbersRow(){
        // Needs setNumbersRow to have run first.
        return mNumbersRow.getKeys();
    }

    public static ArrayList<Keyboard> getKeyLayouts(){
        return keyLayouts;
    }

    /**
     * Linear search from a resource ID to its VIEWS index. An unknown ID yields KEYVIEW_QWERTY,
     * the same as qwerty itself, so a miss cannot be told apart from a match.
     */
    public static int getXMLtoINDEX(int xmlId){
        int result = KEYVIEW_QWERTY;

        for(int i=0;i < VIEWS.length;i++) {
            if (VIEWS[i] == xmlId) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Clears the nine layout flags; caps lock is left as it is.
     */
    public static void resetStatus(){
        setIsQWERTY(false);
        setIsKOREAN(false);
        setIsCHEONJIIN(false);
        setIsDANMOUM(false);
        setIsNUMBER(false);
        setIsSPECIAL(false);
        setIsCHEONJIINSYM(false);
        setIsNARATGUL(false);
        setIsVEGAGUL(false);
    }

    /**
     * Builds and stores the layouts on first use, when keyLayouts is still null, then classifies
     * the given layout.
     */
    public static int genKeyTypes(Context context, KeyboardView view,Keyboard currentLayout){
        if(getKeyLayouts() == null){
            setKeyLayouts(initKeyLayouts(view,context));
        }
        return genKeyTypes(currentLayout);
    }

    /**
     * Matches by object identity, so only a Keyboard taken from keyLayouts is found. It returns
     * that slot index, or -1 with every flag false.
     */
    public static int genKeyTypes(Keyboard currentLayout){
        int result = -1;
        resetStatus(); // set all status so false

        if(keyLayouts != null){
            try {
                // get current position Keyboard
                for (int i = 0; i < keyLayouts.size(); i++) {
                    if (keyLayouts.get(i) == currentLayout) {
                        resetStatus();
                        result = i;
                        break;
                    }
                }

                // The slot, not the XML it was built from, picks the flags. With an add button
                // set, slot 0 holds the qwerty_addbtn layout and still reports KEYVIEW_QWERTY with
                // isQWERTY.
                switch (result) {// which keyboard
                    case KEYVIEW_KOREAN_CHONJIIN:
                    case KEYVIEW_KOREAN_CHONJIIN_SHIFT:
                        setIsCHEONJIIN(true);
                        break;
                    case KEYVIEW_QWERTY:
                    case KEYVIEW_QWERTY_KOREAN:
                    case KEYVIEW_QWERTY_KOREAN_ADDBTN:
                    case KEYVIEW_QWERTY_ADDBTN:
                        setIsQWERTY(true); // yes! we have on QWERTY
                        break;
                    case KEYVIEW_KOREAN:
                    case KEYVIEW_KOREAN_SHIFT:
                    case KEYVIEW_KOREAN_ADDBTN:
                    case KEYVIEW_KOREAN_SHIFT_ADDBTN:
                        setIsKOREAN(true);
                        break;
                    case KEYVIEW_KOREAN_DANMOUM:
                    case KEYVIEW_KOREAN_DANMOUM_SHIFT:
                    case KEYVIEW_DANMOUM_ADDBTN:
                        setIsDANMOUM(true);
                        break;
                    case KEYVIEW_SYMBOLS:
                    case KEYVIEW_SYMBOLS_SHIFT:
                        setIsSPECIAL(true);
                        break;
                    case KEYVIEW_KOREAN_CHONJIIN_SYMBOLS:
                    case KEYVIEW_KOREAN_CHONJIIN_SYMBOLS_SHIFT:
                        // The Cheonjiin symbols layouts set both flags, which lets
                        // getAddNumbersRow tell them apart from the plain symbols layouts.
                        setIsCHEONJIINSYM(true);
                        setIsSPECIAL(true);
                        break;
                    case KEYVIEW_KOREAN_CHONJIIN_NUMBER:
                    case KEYVIEW_NUMBER:
                        setIsNUMBER(true);
                        break;
                    case KEYVIEW_KOREAN_NARATGUL:
                        setIsNARATGUL(true);
                        break;
                    case KEYVIEW_KOREAN_VEGA:
                        setIsVEGAGUL(true);
                        break;
                    default:
                        break;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return result;
    }

    public static void setIsQWERTY(boolean mStatus){
        isQWERTY = mStatus;
    }

    public static boolean getIsQWERTY(){
        return isQWERTY;
    }

    public static void setIsKOREAN(boolean mStatus){
        isKOREAN = mStatus;
    }

    public static boolean getIsKOREAN(){
        return isKOREAN;
    }

    public static void setIsCHEONJIIN(boolean mStatus){
        isCHEONJIIN = mStatus;
    }

    public static boolean getIsCHEONJIIN(){
        return isCHEONJIIN;
    }

    public static void setIsDANMOUM(boolean mStatus){
        isDANMOUM = mStatus;
    }

    public static boolean getIsDANMOUM(){
        return isDANMOUM;
    }

    public static void setIsNUMBER(boolean mStatus){
        isNUMBER = mStatus;
    }

    public static boolean getIsNUMBER(){
        return isNUMBER;
    }

    public static void setIsSPECIAL(boolean mStatus){
        isSPECIAL = mStatus;
    }

    public static boolean getIsSPECIAL(){
        return isSPECIAL;
    }

    public static void setIsCHEONJIINSYM(boolean mStatus){
        isCHEONJIINSYM = mStatus;
    }

    public static boolean getIsCHEONJIINSYM(){
        return isCHEONJIINSYM;
    }

    public static void setCAPSLOCK(boolean mCapsLock){
        CatchKeyType.mCapsLock = mCapsLock;
    }

    public static boolean getCAPSLOCK(){
        return mCapsLock;
    }

    public static void setIsNARATGUL(boolean mStatus){
        isNARATGUL = mStatus;
    }

    public static boolean getIsNARATGUL(){
        return isNARATGUL;
    }

    public static void setIsVEGAGUL(boolean mStatus){
        isVEGAGUL = mStatus;
    }

    public static boolean getIsVEGAGUL(){
        return isVEGAGUL;
    }

    /**
     * Stored sizes outside 0..2 become 0, and landscape always gives 3 whatever the stored size.
     */
    public static int getKeySizeLayout(Settings settings,Context context){
        int keyboard_size = settings.getKeySize(context.getResources().getString(R.string.key_keysize)); // read out prefs
        if (keyboard_size < 0 || keyboard_size > 2) keyboard_size = 0;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            keyboard_size = 3;
        return keyboard_size;
    }

    /**
     * Compares with equals through Arrays.asList, so it works only on object arrays and not on
     * int[] such as VIEWS.
     */
    public <T> boolean contains(final T[] array, final T v) {
        return Arrays.asList(array).contains(v);
    }

    /**
     * Twelve-key Hangul setups (Cheonjiin, Naratgul, Vega) take their extra height from
     * CHEONJIIN_HEIGHT by screen layout. Otherwise the number layout flag gives NUMBER_ADDHEIGHT,
     * and every other case gives 0.
     */
    public static int getKeyAddHeight(Settings settings,Context context,int screen_layout){
        int adds_height = 0;
        // check num button active
        boolean isTwelveKeys = (settings.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == SettingType.HAN_SW_CHEONJIIN ||
                                settings.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == SettingType.HAN_SW_NARATGUL ||
                                settings.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == SettingType.HAN_SW_VEGAGUL) ? true : false; // Chonjiin - Naratgul - Vega

        if (isTwelveKeys)
            adds_height = Common.CHEONJIIN_HEIGHT[screen_layout];
        else if (isNUMBER)
            adds_height = Common.NUMBER_ADDHEIGHT;

        return adds_height;
    }

    // returns 0 if the numbers row should be added to the keyboard
    public static int getAddNumbersRow(Settings settings,Context context,int currentXML){
        // Any nonzero result means no numbers row.
        int result = 1;
        int addNumbers = settings.getAddNumbers(context.getResources().getString(R.string.key_addnumbers));
        if(addNumbers < 0 || addNumbers > 1)
            addNumbers = 0;

        boolean isTwelveKeys = (settings.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == SettingType.HAN_SW_CHEONJIIN ||
                                settings.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == SettingType.HAN_SW_NARATGUL ||
                                settings.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == SettingType.HAN_SW_VEGAGUL) ? true : false; // Chonjiin - Naratgul - Vega

        // A twelve-key Hangul setup or the number flag rules out the numbers row for every layout,
        // whatever the setting says.
        if(isTwelveKeys || isNUMBER){
            result = 1;
        }else{
            if(addNumbers == SettingType.ADD_NUMBERS_ON){
                // A positive XML ID is checked against AllowNumbersKeyboard; otherwise the current
                // layout flags decide.
                if(currentXML > 0){
                    for(int i = 0; i < AllowNumbersKeyboard.length;i++){
                        if(AllowNumbersKeyboard[i] == currentXML){
                            result = 0;
                            break;
                        }
                    }
                }else{
                    if(getIsKOREAN() || getIsDANMOUM() || getIsQWERTY() || (getIsSPECIAL() && !getIsCHEONJIINSYM())){
                        result = 0;
                    }
                }
            }else
                result = addNumbers;

            // The plain symbols layouts get the numbers row whenever the twelve-key and number
            // checks above did not rule it out, even with the setting off.
            if(VIEWS[KEYVIEW_SYMBOLS_SHIFT] == currentXML || VIEWS[KEYVIEW_SYMBOLS] == currentXML
                    || (getIsSPECIAL() && !getIsCHEONJIINSYM()))
                result = 0;
        }

        return result;
    }

    // Redefine Add Button options
    public static int getRedefineAddbtn(int keyView, int mPos){
        if(mPos == SettingType.ADD_BUTTON_NONE) {
            switch (keyView) {
                case CatchKeyType.KEYVIEW_QWERTY_KOREAN_ADDBTN:
                    keyView = CatchKeyType.KEYVIEW_QWERTY_KOREAN;
                    break;
                case CatchKeyType.KEYVIEW_QWERTY_ADDBTN:
                    keyView = CatchKeyType.KEYVIEW_QWERTY;
                    break;
                case CatchKeyType.KEYVIEW_DANMOUM_ADDBTN:
                    keyView = CatchKeyType.KEYVIEW_KOREAN_DANMOUM;
                    break;
                case CatchKeyType.KEYVIEW_KOREAN_ADDBTN:
                    keyView = CatchKeyType.KEYVIEW_KOREAN;
                    break;
                case CatchKeyType.KEYVIEW_KOREAN_SHIFT_ADDBTN:
                    keyView = CatchKeyType.KEYVIEW_KOREAN_SHIFT;
                    break;
            }
        }else { // !=0
            switch (keyView) {
                case CatchKeyType.KEYVIEW_QWERTY:
                    keyView = CatchKeyType.KEYVIEW_QWERTY_ADDBTN;
                    break;
                case CatchKeyType.KEYVIEW_QWERTY_KOREAN:
                    keyView = CatchKeyType.KEYVIEW_QWERTY_KOREAN_ADDBTN;
                    break;
                case CatchKeyType.KEYVIEW_KOREAN_DANMOUM:
                    keyView = CatchKeyType.KEYVIEW_DANMOUM_ADDBTN;
                    break;
                case CatchKeyType.KEYVIEW_KOREAN:
                    keyView = CatchKeyType.KEYVIEW_KOREAN_ADDBTN;
                    break;
                case CatchKeyType.KEYVIEW_KOREAN_SHIFT:
                    keyView = CatchKeyType.KEYVIEW_KOREAN_SHIFT_ADDBTN;
                    break;
            }
        }

        return keyView;
    }

}
