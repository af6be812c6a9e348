/*
 * Draws a custom soft keyboard on top of the stock KeyboardView rendering. After super.onDraw
 * paints the keys, mDraw overlays each key's label, its popup characters, its icon with an
 * optional background and a small long-press marker, then one of eleven prebuilt bitmaps of the
 * function-key row. loadViewStatus reads the skin, effect and add-button settings, rewrites some
 * key codes, loads icon drawables, rebuilds those bitmaps and retunes the three Paint objects. It
 * runs from init, after each layout change, and from onDraw whenever the skin, function icons,
 * shift state or caps lock differ from the last draw. Skin, shift and context state live in static
 * fields shared by all instances, while Common, CatchKeyType and SoftKeyboard supply the lookup
 * tables and cross-component flags.
 */
package com.torrotix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.torrotix.setting.SettingType;
import com.torrotix.setting.Settings;
import com.torrotix.widget.myLog;

import java.util.List;

/**
 * The DefaultLocale lint covers the toUpperCase calls without a Locale that mDraw uses for shifted
 * QWERTY labels.
 */
@SuppressLint("DefaultLocale")
public class LatinKeyboardView extends KeyboardView {

    final String TAG = "LatinKeyboardView";
    /**
     * Key code sent to the action listener from onLongPress; it carries either null or the pressed
     * key's codes, depending on the popup characters.
     */
    static final int KEYCODE_OPTIONS = -100;

    /**
     * Static, so each constructor overwrites it and every instance then uses the context of the
     * most recently built view.
     */
    static Context mContext;

    /**
     * Skin index, clamped to 0 when the stored setting falls outside Common.KeyButtonSkinBG. It
     * selects rows of every per-skin table (font sizes, paddings, colors, long-key icons) and is
     * passed to Common.isChangeSkin in onDraw.
     */
    static int KeyBackgroundSkinNum = 0;

    /**
     * Custom drawable for the -999 key, found by getSearchMethodIcon; null means that key gets no
     * overlay icon.
     */
    Drawable SearchMethodIcon = null;

    float bfontSize = 22;
    float fontSize = 11;

    /**
     * Pixel sizes of the main label text and the popup-character text, converted from the per-skin
     * dp tables.
     */
    float bpaint_dp = 0;
    float paint_dp = 0;
    float xpadding;
    /**
     * Offset added below the key center for the main label, one third of the label size in px; it
     * is set only in init, so later skin changes in loadViewStatus leave it as it was.
     */
    float ypadding;
    float ypadding_modify;
    /**
     * Fixed 5 dp in px; it raises the label and lowers the popup text when a key has popup
     * characters in the centered layout.
     */
    float ypadding_m2;
    /**
     * Taken from the popup text size at init: sym_x is a third of it and sym_y two thirds, e.g. 30
     * px gives 10 and 20. They place popup text and spread multi-character popups.
     */
    float sym_x;
    float sym_y;

    /**
     * Per-skin extra vertical shift in px, added to label and popup text on keys with popup
     * characters and to the long-press marker.
     */
    int paddingY = 0;

    Paint     bpaint        = new Paint(); //symbol(main) paint
    Paint     paint         = new Paint(); //popup characters
    /**
     * Fill color for icon keys that have no dedicated background, taken from column 0 of the
     * skin's color row.
     */
    Paint     bgpaint       = new Paint();

    /**
     * Width from onMeasure and the keyboard's own height; both stay 0 until the first measure, and
     * getFunctionRow then falls back to 720 by 400.
     */
    int  displayWidth = 0;
    int  displayHeight = 0;

    /**
     * isSHIFT is refreshed from the keyboard at each onDraw; bisSHIFT and bCapsLock hold the
     * values seen at the previous draw, so a difference triggers loadViewStatus and is then
     * recorded.
     */
    static boolean isSHIFT = false;
    static boolean bisSHIFT = false;	//back(before) SHIFT
    static boolean bCapsLock = false;

    /**
     * Eleven full-view bitmaps of the function-key icons; index 0 raises no key, and index n
     * raises the key with code -(900+n). mDraw picks one from SoftKeyboard.mKeyCode.
     */
    Bitmap[] FunctionRow = null;
    /**
     * Indexed like Common.SearchIconsCode: the icon and optional background for each special key
     * code, filled in loadViewStatus and read in mDraw.
     */
    Drawable[] SearchIcons;
    Drawable[] SearchIconsBG;

    /**
     * Key vertical gap from resources, read in onMeasure and added to the icon's top offset for
     * function keys -910 to -901 in setIconDrawable.
     */
    float vgap = 0;
    /**
     * Drawn behind the -999 key icon on skin 9 when no background drawable is passed; it is loaded
     * in onMeasure, so it stays null before the first measure.
     */
    Drawable samsung_4row_bg = null;

    /**
     * Settings read in loadViewStatus; mAddButton and mKeyEffect2 are clamped to 0..2, and
     * mAddNumbers comes from CatchKeyType.
     */
    int mAddButton;
    int mAddNumbers;
    int mKeySize;
    int mKeyEffect2;

    /**
     * Both constructors store the context statically and run init, which loads state before any
     * measure has happened.
     */
    public LatinKeyboardView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        init();
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Registers a layout listener, loads the view state once right away, then sets up the paints
     * from the stored skin. Unlike loadViewStatus, it also sets xpadding, ypadding, ypadding_m2,
     * sym_x and sym_y.
     */
    @SuppressLint({ "ServiceCast", "UseSparseArrays", "NewApi" })
    void init() {
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oLeft, int oTop, int oRight, int oBottom) {
                myLog.d(TAG, " -- onLayoutChange!~");

                // Runs after every layout pass, so the function-row bitmaps are rebuilt at the
                // measured size instead of the 720 by 400 default used before onMeasure. Common's
                // reset-key-position flag is cleared afterwards.
                loadViewStatus(true, true,true, true);
                Common.setResetKeyPosition(false);
            }
        });

        loadViewStatus(true, true,true, true);

        /* font size */
        Settings setting = new Settings(mContext);
        int skinnum = setting.getKeySkin(mContext.getResources().getString(R.string.key_keyskin));
        // Out-of-range skin settings fall back to 0 so the per-skin table lookups below stay
        // within bounds.
        if(skinnum < 0 || skinnum >= Common.KeyButtonSkinBG.length) skinnum = 0;

        bpaint_dp = Common.convertDpToPixel(mContext, Common.bfontsize[skinnum]);
        paint_dp = Common.convertDpToPixel(mContext, Common.sfontsize[skinnum]);

        // Example: a 33 px label size gives xpadding and ypadding of 11 px.
        xpadding = bpaint_dp/3;
        ypadding = bpaint_dp/3;
        ypadding_modify = 0;
        ypadding_m2 = Common.convertDpToPixel(mContext, 5);

        sym_x = paint_dp/3;
        sym_y = (float)(paint_dp/1.5);

        paddingY = (int)Common.convertDpToPixel(mContext, Common.specYpadding[skinnum]);

        bpaint.setTypeface(Typeface.SANS_SERIF);
        bpaint.setTextSize((int)bpaint_dp);
        bpaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        bpaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[skinnum][2]));

        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize((int)paint_dp);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[skinnum][11]));

        bgpaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[skinnum][0]));

        // Allocated after the first loadViewStatus call, so both arrays start with null entries
        // and are filled by later reloads.
        SearchIcons = new Drawable[Common.SearchIconsCode.length];
        SearchIconsBG = new Drawable[Common.SearchIconsCode.length];

        Common.getFunctionIcons(mContext);

        this.setDrawingCacheEnabled(true);

        if(isInEditMode()) return;
    }

    /**
     * Centers the drawable's bounds on the origin; e.g. a 48 by 32 icon gets bounds
     * (-24,-16,24,16). It changes and returns the same drawable.
     */
    public static Drawable boundCenter(Drawable icon) {
        icon.setBounds(-icon.getIntrinsicWidth()/2, -icon.getIntrinsicHeight()/2,
                icon.getIntrinsicWidth()/2, icon.getIntrinsicHeight()/2);

        return icon;
    }

    @Override
    protected void onFinishInflate() {
        myLog.w(TAG, "onFinishInflate() test");
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.setClickable(true);
        myLog.w(TAG, "onSizeChanged test ("+w+","+h+","+oldw+","+oldh+")");
    }

    /**
     * Records the measured width and the keyboard's height (not the measured height) for the
     * function-row bitmaps, then reads the vertical gap and the skin-9 background. Finally it
     * invalidates all keys so mDraw repaints with them.
     */
    @SuppressLint("NewApi")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        displayWidth = MeasureSpec.getSize(widthMeasureSpec);
        displayHeight = getKeyboard().getHeight();
        vgap = mContext.getResources().getDimension(R.dimen.key_vertical_gap);
        // The getDrawable overload that takes a theme exists from API 21; older devices use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= 21)
            samsung_4row_bg = mContext.getResources().getDrawable(R.drawable.samsung_4row_btn_bg, null);
        else
            samsung_4row_bg = mContext.getResources().getDrawable(R.drawable.samsung_4row_btn_bg);
        this.setDrawingCacheEnabled(true);
        invalidateAllKeys();
    }

    /**
     * updateFunction decides whether Common's function icons are reloaded first. The rest runs on
     * every call: it reclassifies the keyboard, re-reads settings, rebuilds all eleven bitmaps,
     * rewrites add-button keys, reloads icons and resets the paints.
     */
    @SuppressLint("NewApi")
    private void loadViewStatus(boolean changeSkin, boolean updateFunction, boolean changeShift, boolean changeCAPSLOCK) {
        myLog.d(TAG, "-- loadViewStatus --");

        CatchKeyType.genKeyTypes(getKeyboard());

        Settings setting = new Settings(mContext);

        KeyBackgroundSkinNum = 0;
        KeyBackgroundSkinNum = setting.getKeySkin(mContext.getResources().getString(R.string.key_keyskin));
        if(KeyBackgroundSkinNum < 0 || KeyBackgroundSkinNum >= Common.KeyButtonSkinBG.length) KeyBackgroundSkinNum = 0;
        // Publishes the clamped skin to Common, whose isChangeSkin check in onDraw decides when to
        // reload.
        Common.setSkinNum(KeyBackgroundSkinNum);

        if(updateFunction) Common.getFunctionIcons(mContext);

        // Rebuilt on every call, and each bitmap covers the full view: eleven ARGB_8888 bitmaps at
        // 720 by 400 take about 12.7 MB.
        FunctionRow    = new Bitmap[11];
        for(int i = 0; i <= 10; i++)
            FunctionRow[i] = getFunctionRow(i);

        myLog.d(TAG, "init - KeyBackgroundSkinNum = " + KeyBackgroundSkinNum);

        mKeyEffect2 = setting.getKeyEffect2(mContext.getResources().getString(R.string.key_effect2));
        if(mKeyEffect2 < 0 || mKeyEffect2 > 2) mKeyEffect2 = 0;

        int hanKeyboard =setting.getHanKeyboard(mContext.getResources().getString(R.string.key_sw_keyboard));

        mAddButton = setting.getAddButton(mContext.getResources().getString(R.string.key_addbutton));
        if(mAddButton < 0 || mAddButton > 2) mAddButton = 0;

        mAddNumbers=CatchKeyType.getAddNumbersRow(setting,mContext,0);

        // Reset to 0.7 on each call and lowered to 0.6 below when an add-button key is rewritten;
        // this ratio sizes the -999 key's custom icon.
        Common.SearchIconsRatio[0] = (float)0.7;

        // The stock KeyboardView preview is always disabled; Common's preview flag is set only for
        // the balloon effect.
        this.setPreviewEnabled(false);
        Common.setPreviewFlag(false);
        switch(mKeyEffect2) {
            case SettingType.KEY_EFFECT2_BALLOON: Common.setPreviewFlag(true); break;
        }

        if(getKeyboard() != null) {
            List<Keyboard.Key> keys = getKeyboard().getKeys();

            Keyboard.Key space = null;

            if(keys != null) {

                for(Keyboard.Key key : keys) {

                    // Remembers the last key with code 32 for the skin preset call below; null if
                    // the layout has none.
                    if(key.codes[0] == 32) space = key;

                    // For KOREAN, DANMOUM or QWERTY layouts with an add button selected, keys
                    // coded -998, 63 or 64 get the character Common.ADDBUTTON[mAddButton] as both
                    // label and code. The Key objects are changed in place, so the rewrite stays
                    // on this keyboard across later draws.
                    if((CatchKeyType.getIsKOREAN() || CatchKeyType.getIsDANMOUM() || CatchKeyType.getIsQWERTY()) && mAddButton != SettingType.ADD_BUTTON_NONE && (key.codes[0] == -998 || key.codes[0] == 63|| key.codes[0] == 64)) {
                        key.label = String.valueOf((char)Common.ADDBUTTON[mAddButton]);
                        key.codes[0] = Common.ADDBUTTON[mAddButton];
                        Common.SearchIconsRatio[0] = (float)0.6;
                    }

                }
                Common.getKeyboarSkinPreset(mContext, space, KeyBackgroundSkinNum, hanKeyboard, CatchKeyType.getIsSPECIAL(), isSHIFT, CatchKeyType.getIsNUMBER());

                SearchMethodIcon = getSearchMethodIcon();

                int stcl = Common.SearchIconsCode.length;

                // Icons are loaded only for codes present on the current keyboard. SearchIcons and SearchIconsBG
                // entries for codes that are absent keep whatever the last layout left in them, or
                // null.
                for(Keyboard.Key key : keys) {

                    // Linear search of the code table; the first match wins, and the break skips
                    // any later duplicate of the same code.
                    for(int st = 0; st < stcl; st++) {
                        if(Common.SearchIconsCode[st] == key.codes[0]) {

                            if (Build.VERSION.SDK_INT >= 21)
                                SearchIcons[st] = mContext.getResources().getDrawable(Common.SearchIconsDrawable[st], null);
                            else
                                SearchIcons[st] = mContext.getResources().getDrawable(Common.SearchIconsDrawable[st]);

                            // A background drawable is loaded only when one is configured for the
                            // icon and the skin is above 0. mDraw checks the same condition before
                            // reading SearchIconsBG.
                            if(Common.SearchIconsDrawableBG[st] == 0 || KeyBackgroundSkinNum <= 0) break;
                            if (Build.VERSION.SDK_INT >= 21)
                                SearchIconsBG[st] = mContext.getResources().getDrawable(Common.SearchIconsDrawableBG[st], null);
                            else
                                SearchIconsBG[st] = mContext.getResources().getDrawable(Common.SearchIconsDrawableBG[st]);

                            break;
                        }
                    }
                }

            }

        }

        // Sizes, padding and colors are redone here so a skin change takes effect: column 2 gives
        // the label color, column 11 the popup color and column 0 the icon-key fill.
        bpaint_dp = Common.convertDpToPixel(mContext, Common.bfontsize[KeyBackgroundSkinNum]);
        paint_dp = Common.convertDpToPixel(mContext, Common.sfontsize[KeyBackgroundSkinNum]);

        paddingY = (int)Common.convertDpToPixel(mContext, Common.specYpadding[KeyBackgroundSkinNum]);

        bpaint.setTypeface(Typeface.SANS_SERIF);
        bpaint.setTextSize((int) bpaint_dp);
        bpaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        bpaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[KeyBackgroundSkinNum][2]));

        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize((int)paint_dp);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[KeyBackgroundSkinNum][11]));

        bgpaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[KeyBackgroundSkinNum][0]));

        myLog.d(TAG, "=======================");
        myLog.d(TAG, "KEYSTATUS: isQWERTY="+CatchKeyType.getIsQWERTY()+", isCHEONJIIN="+CatchKeyType.getIsCHEONJIIN()+", isSPECIAL="+CatchKeyType.getIsSPECIAL()+", isNUMBER="+CatchKeyType.getIsNUMBER()+", isSHIFT="+isSHIFT+", mCapsLock="+CatchKeyType.getCAPSLOCK()+", KeyBackgroundSkinNum="+KeyBackgroundSkinNum);
        myLog.d(TAG, "=======================");

    }

    /**
     * Builds one full-view bitmap holding every function-key icon (codes -910 to -901) at its key
     * position. The key whose icon index plus one equals aRow is drawn with t = 5, so it is
     * shifted up by 5/1.8 dp and its bottom edge is pulled in further; row 0 raises none.
     */
    private Bitmap getFunctionRow(int aRow) {
        int mWidth;
        int mHeight;

        // Before onMeasure both sizes are 0, and the 720 by 400 default keeps createBitmap from
        // getting a zero size, which it rejects.
        if(displayWidth > 0) mWidth = displayWidth;
        else mWidth = 720; //Default Width

        if(displayHeight > 0) mHeight = displayHeight;
        else mHeight = 400; //Default Height

        myLog.d(TAG, " -- getFunctionRow   width:"+mWidth+", height:"+mHeight+", 35dp="+(int)(Common.convertDpToPixel(mContext, 35)));
        Bitmap bFunctionRow = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        if(getKeyboard() != null) {

            List<Keyboard.Key> keys = getKeyboard().getKeys();
            Canvas canvas = new Canvas(bFunctionRow);

            if(keys != null) {

                for(Keyboard.Key key : keys) {

                    Drawable dr = null;
                    int poscount = 0;

                    if(key.codes[0] < -900 && key.codes[0] >= -910) {
                        if(Common.FunctionIcon != null && Common.FunctionIcon.size() > 0){
                            // Example: code -903 gives |-903 + 901| = 2, the third icon, which is
                            // raised in FunctionRow[3].
                            poscount = Math.abs(key.codes[0]+901);
                            if(poscount >= 0 && poscount < Common.FunctionIcon.size()) {
                                dr = Common.FunctionIcon.get(poscount);
                            }
                        } else {
                            dr = null;
                        }

                        if(dr != null) {

                            int dr_x = key.x;
                            int dr_y = key.y;

                            // Scales the icon so its height is SearchIconsRatio[17] of the key
                            // height, and scales the resource bottom padding by the same factor.
                            float ratio = key.height * Common.SearchIconsRatio[17] / dr.getIntrinsicHeight();
                            float ty = mContext.getResources().getDimension(R.dimen.key_prev_bottom_padding) * ratio;
                            int t = 0;
                            if(aRow == poscount+1) t=5;

                            // Negative offset that lifts the bottom edge by (ty + t)/1.8,
                            // converted from dp; with t = 5 the raised key's icon is also shorter.
                            int ob = -(int)(Common.convertDpToPixel(mContext, (float)((ty + t)/1.8)));

                            // These bounds start at the key's top-left corner; setIconDrawable
                            // replaces them with centered bounds before drawing.
                            dr.setBounds(dr_x, dr_y, (int)(dr_x+(dr.getIntrinsicWidth()*ratio)), (int)((dr_y+(dr.getIntrinsicHeight()*ratio))+ob));

                            // The icon is drawn after the offset is known, so that the pressed
                            // key's row shows it raised.
                            canvas.save();
                            canvas.translate(0, -Common.convertDpToPixel(mContext, (float)(t/1.8)));
                            setIconDrawable(canvas, dr, null, key, Common.SearchIconsRatio[17]);
                            canvas.restore();

                            // The same Drawable objects from Common.FunctionIcon are reused for
                            // all eleven bitmaps, so the bounds they keep come from the last one
                            // drawn.
                            key.icon = dr;
                        }
                    }
                } //end for

            }

        }

        return bFunctionRow;
    }

    /**
     * Returns false, leaving the press unhandled, for shift, codes 32, 10 and 9 (space, newline,
     * tab), and codes 33, 44, 46 and 63 on CHEONJIIN layouts. Delete also returns false, but only
     * after it sets SoftKeyboard.DELETE_REPEAT.
     */
    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        myLog.d(TAG, "onLongPress  = "+popupKey.codes[0]);

        if(popupKey.codes[0] != Keyboard.KEYCODE_SHIFT && popupKey.codes[0] != 32 && popupKey.codes[0] != 10 && popupKey.codes[0] != 9
                && !(CatchKeyType.isCHEONJIIN &&
                    (popupKey.codes[0] == 33 || popupKey.codes[0] == 44 || popupKey.codes[0] == 46 || popupKey.codes[0] == 63))) {
            if (popupKey.codes[0] != Keyboard.KEYCODE_DELETE) {
                String mPopupChar = null;
                if (popupKey.popupCharacters != null) {
                    mPopupChar = popupKey.popupCharacters.toString();
                }

                // With more than one popup character, the listener gets KEYCODE_OPTIONS with null
                // codes and KeyboardView then opens its own popup. With zero or one, the listener
                // gets KEYCODE_OPTIONS with the key's codes and the press is consumed.
                if (!TextUtils.isEmpty(mPopupChar) && mPopupChar.length() > 1) {
                    getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
                    return super.onLongPress(popupKey);
                } else {
                    getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, popupKey.codes);
                    return true;
                }
            } else {
                SoftKeyboard.DELETE_REPEAT = true;
            }
        } else {
            myLog.d(TAG, "onLongPress catch keys! = "+popupKey.codes[0]);
        }

        return false;
    }

    /**
     * Stock keys are drawn first and mDraw paints over them. The reload runs before mDraw so a new
     * skin, new icons and new bitmaps appear in this same frame. The shift and caps-lock snapshots
     * are updated after the check, so each such change triggers one reload.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        myLog.d(TAG, "-- onDraw - skin="+KeyBackgroundSkinNum);
        isSHIFT = getKeyboard().isShifted();

        if(Common.isChangeSkin(KeyBackgroundSkinNum) || Common.isUpdateFunction() || (bisSHIFT != isSHIFT) || (bCapsLock != CatchKeyType.getCAPSLOCK())) {
            myLog.d(TAG, "-- onDraw - reload status");
            loadViewStatus(Common.isChangeSkin(KeyBackgroundSkinNum), Common.isUpdateFunction(), (bisSHIFT != isSHIFT), (bCapsLock != CatchKeyType.getCAPSLOCK()));
        }
        bisSHIFT = isSHIFT;
        bCapsLock = CatchKeyType.getCAPSLOCK();

        mDraw(canvas);
    }

    /**
     * Only the first character is examined, so any label starting with a listed character is
     * replaced by the two-character string shown for it; other labels come back unchanged.
     */
    private String getCharsCHEONJIIN(String gubun) {
        switch(gubun.charAt(0)) {
            case 12593 : gubun = "ㄱㅋ"; break;
            case 12596 : gubun = "ㄴㄹ"; break;
            case 12599 : gubun = "ㄷㅌ"; break;
            case 12610 : gubun = "ㅂㅍ"; break;
            case 12613 : gubun = "ㅅㅎ"; break;
            case 12615 : gubun = "ㅇㅁ"; break;
            case 12616 : gubun = "ㅈㅊ"; break;
            case 46    : gubun = ".,?!"; break;
        }
        return gubun;
    }

    /**
     * Same first-character lookup as getCharsCHEONJIIN, with two vowel pairs for NARATGUL layouts.
     */
    private String getCharsNARATGUL(String gubun) {
        switch(gubun.charAt(0)) {
            case 12623 : gubun = "ㅏㅓ"; break;
            case 12631 : gubun = "ㅗㅜ"; break;
        }
        return gubun;
    }

    /**
     * Same first-character lookup for VEGAGUL layouts, covering both consonant and vowel pairs.
     */
    private String getCharsVEGAGUL(String gubun) {
        switch(gubun.charAt(0)) {
            case 12593 : gubun = "ㄱㅋ"; break;
            case 12596 : gubun = "ㄴㄹ"; break;
            case 12599 : gubun = "ㄷㅌ"; break;
            case 12609 : gubun = "ㅁㅅ"; break;
            case 12610 : gubun = "ㅂㅍ"; break;
            case 12615 : gubun = "ㅇㅎ"; break;
            case 12616 : gubun = "ㅈㅊ"; break;
            case 12623 : gubun = "ㅏㅑ"; break;
            case 12627 : gubun = "ㅓㅕ"; break;
            case 12631 : gubun = "ㅗㅛ"; break;
            case 12636 : gubun = "ㅜㅠ"; break;
            case 12643 : gubun = "ㅣㅡ"; break;
        }

        return gubun;
    }

    /**
     * Goes through the keys one at a time: label and popup characters for codes above -900, then
     * an icon, then the long-press marker. After all keys it draws one function-row bitmap over
     * the whole view. Keys with neither label nor text get no text.
     */
    @SuppressLint("NewApi")
    private Canvas mDraw(Canvas canvas) {

        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (Keyboard.Key key : keys) {

            Drawable sdr = null;
            Drawable sdrbg = null;
            float ratio;

            /*
                Text Character Position
            */

            if(key.label == null && key.text == null) {
                //do nothing.
            } else {
                // The label is used before the text; the layout mappers may widen it to two
                // characters, and a wider label skips upper-casing below.
                String gubun = (key.label != null ? key.label : key.text).toString();

                if(CatchKeyType.isCHEONJIIN) gubun = getCharsCHEONJIIN(gubun);
                else if(CatchKeyType.isNARATGUL) gubun = getCharsNARATGUL(gubun);
                else if(CatchKeyType.isVEGAGUL) gubun = getCharsVEGAGUL(gubun);

                if(CatchKeyType.getIsQWERTY() && isSHIFT){
                    xpadding = bpaint.measureText(gubun.toUpperCase())/2;
                }else{
                    xpadding = bpaint.measureText(gubun)/2;
                }

                // Codes -900 and below are the function and icon keys, and no text is drawn for
                // them here.
                if(key.codes[0] > -900) {

                    int specmode = Common.specposition[KeyBackgroundSkinNum];

                    String popupChars = null;
                    if (key.popupCharacters != null) {
                        popupChars = key.popupCharacters.toString();
                    }

                    if (!TextUtils.isEmpty(popupChars)) {

                        float addlength = 0;
                        if (popupChars.length() > 1){
                            // A multi-character popup shifts left by 10 px plus half of its length
                            // times sym_x; e.g. sym_x 10 and "abc" give 10 + 15 = 25 px. A single
                            // character gets no shift.
                            addlength = 10 + ((popupChars.length() * sym_x) / 2);
                        }

                        // specposition chooses the popup placement for the skin: 1 near the top
                        // left, 2 near the top right, and anything else centered near the bottom.
                        switch (specmode) {
                            case 1 :
                                canvas.drawText(popupChars, (key.x + (int)(sym_x * 3)) - addlength, key.y+(int)paint_dp + (int)ypadding_m2 + paddingY, paint); break;
                            case 2 :
                                canvas.drawText(popupChars, (key.x + (key.width - (int)(sym_x * 3))) - addlength, key.y+(int)paint_dp+(int)ypadding_m2 + paddingY, paint); break; //right
                            default :
                                canvas.drawText(popupChars, key.x + (int)((key.width + sym_x - addlength) / 2), (key.y + key.height) - (sym_y + ypadding_m2) + paddingY, paint); break;
                        }
                    }

                    // With centered popups the label shifts by paddingY and rises by ypadding_m2
                    // when popup characters exist; the corner layouts below add only paddingY.
                    // Upper-casing applies only to single-character QWERTY labels while shift is
                    // on.
                    if(specmode == 0) {
                        if(!TextUtils.isEmpty(popupChars)) {
                            if(gubun.length() > 1){
                                canvas.drawText(gubun, key.x + key.width / 2, (key.y + key.height/2 + ypadding + (-ypadding_m2))+paddingY, bpaint);
                            } else if(CatchKeyType.getIsQWERTY() && isSHIFT){
                                canvas.drawText(gubun.toUpperCase(), key.x + key.width / 2, (key.y + key.height/2 + ypadding + (-ypadding_m2))+paddingY, bpaint);
                            } else {
                                canvas.drawText(gubun, key.x + key.width / 2, (key.y + key.height/2 + ypadding + (-ypadding_m2))+paddingY, bpaint);
                            }
                        } else {
                            if(gubun.length() > 1){
                                canvas.drawText(gubun, key.x + key.width / 2, key.y + key.height/2 + ypadding, bpaint);
                            } else if(CatchKeyType.getIsQWERTY() && isSHIFT){
                                canvas.drawText(gubun.toUpperCase(), key.x + key.width / 2, key.y + key.height/2 + ypadding, bpaint);
                            } else {
                                canvas.drawText(gubun, key.x + key.width / 2, key.y + key.height/2 + ypadding, bpaint);
                            }
                        }
                    } else {

                        float reg = 0;

                        if(!TextUtils.isEmpty(popupChars)) {
                            if(gubun.length() > 1){
                                canvas.drawText(gubun, key.x + key.width / 2, ((key.y + key.height/2 + (int)ypadding+reg) + paddingY), bpaint);
                            }else if(CatchKeyType.getIsQWERTY() && isSHIFT){
                                canvas.drawText(gubun.toUpperCase(), key.x + key.width / 2, ((key.y + key.height/2 + (int)ypadding+reg) + paddingY), bpaint);
                            }else {
                                canvas.drawText(gubun, key.x + key.width / 2, ((key.y + key.height/2 + (int)ypadding+reg) + paddingY), bpaint);
                            }
                        } else {
                            if(gubun.length() > 1){
                                canvas.drawText(gubun, key.x + key.width / 2, (key.y + key.height/2 + (int)ypadding+reg), bpaint);
                            }else if(CatchKeyType.getIsQWERTY() && isSHIFT){
                                canvas.drawText(gubun.toUpperCase(), key.x + key.width / 2, (key.y + key.height/2 + (int)ypadding+reg), bpaint);
                            }else {
                                canvas.drawText(gubun, key.x + key.width / 2, (key.y + key.height/2 + (int)ypadding+reg), bpaint);
                            }
                        }
                    }
                }

            }

            // Default icon scale; the -999 branch or the table lookup below may replace it.
            ratio = Common.SearchIconsRatio[17];

            /*
                Convert Icon Addon
            */
            if(key.codes[0] == -999) { // logo setting for search button

                // Drawing the search key clears Common's search-icon update flag.
                if (Common.isUpdateSearchIcon()) Common.setSearchIcon(false);
                if(SearchMethodIcon != null) {
                    ratio = Common.SearchIconsRatio[0];
                    sdr = SearchMethodIcon;
                }

                // Skins 9 and 10 force 0.6, even over the custom icon's ratio.
                if(KeyBackgroundSkinNum == 9 || KeyBackgroundSkinNum == 10) ratio = 0.6F;

                if(sdr != null)
                    setIconDrawable(canvas, sdr, sdrbg, key, ratio);

            } else if(key.codes[0] == -998) {
                // A -998 key that loadViewStatus did not rewrite is blanked to code 0 and an empty
                // label, so it no longer reaches this branch on later draws.
                key.codes[0] = 0;
                key.label = "";
            } else {
                int stcl = Common.SearchIconsCode.length;
                for(int st = 0; st < stcl; st++) {
                    if(Common.SearchIconsCode[st] == key.codes[0]) {
                        sdr = SearchIcons[st];

                        if(Common.SearchIconsDrawableBG[st] == 0 || KeyBackgroundSkinNum <= 0) {
                            sdrbg = null;
                        } else sdrbg = SearchIconsBG[st];

                        // Each code has its own scale in SearchIconsRatio, at the same index.
                        ratio = Common.SearchIconsRatio[st];
                        break;
                    }
                }

                if(sdr != null)
                    setIconDrawable(canvas, sdr, sdrbg, key, ratio);
            }

            /*
                More Symbol setting for long press
            */
            switch(key.codes[0]) {
                // Long-press markers are 0.15 of the key height. The mode-change key shows the
                // smile marker on special layouts other than CHEONJIINSYM and the spec marker
                // otherwise; the ALT key always shows the smile marker.
                case Keyboard.KEYCODE_MODE_CHANGE : if(CatchKeyType.isSPECIAL && !CatchKeyType.isCHEONJIINSYM) setMoreIconDrawable(canvas, Common.SMILE_LONG_KEY_ICON_RESID[KeyBackgroundSkinNum], key, (float)0.15);
                else setMoreIconDrawable(canvas, Common.SPEC_LONG_KEY_ICON_RESID[KeyBackgroundSkinNum], key, (float)0.15); break;
                case Keyboard.KEYCODE_ALT:setMoreIconDrawable(canvas, Common.SMILE_LONG_KEY_ICON_RESID[KeyBackgroundSkinNum], key, (float)0.15); break;
                default : break;
            }
        }

        /*
            Top Function View
        */
        if(FunctionRow != null) {
            // SoftKeyboard.mKeyCode selects the bitmap: e.g. -905 gives 905 - 900 = 5 and draws
            // FunctionRow[5], and values outside 0..10 draw FunctionRow[0]. An in-range code is
            // consumed by resetting it to 0, so the next draw shows the unraised row.
            int funkey = Math.abs(SoftKeyboard.mKeyCode);
            funkey = funkey - 900;
            if(funkey > 10 || funkey < 0){
                funkey = 0;
            }else{
                SoftKeyboard.mKeyCode = 0;
            }

            // Drawn at the view origin after all keys, so the function icons sit above everything
            // the loop drew.
            canvas.drawBitmap(FunctionRow[funkey], 0, 0, null);
        }
        return canvas;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        myLog.d(TAG, "-- dispatchDraw --");

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        myLog.d(TAG, "-- draw --");

    }

    /**
     * Reads a key code stored as a string in shared preferences under Common.SearchKEYTEXT and
     * loads the icon listed for that code. An empty string, 0, or a code absent from
     * Common.SearchIconsCode gives null.
     */
    @SuppressLint("NewApi")
    private Drawable getSearchMethodIcon() {
        String smIcon = Common.getSharedPreferencesString(Common.SearchKEYTEXT, mContext);
        int smIcon_resource = 0;
        if(!TextUtils.isEmpty(smIcon)) {
            smIcon_resource = Integer.parseInt(smIcon);
        }

        Drawable sdr = null;
        if(smIcon_resource != 0) {

            int stcl = Common.SearchIconsCode.length;
            for(int st = 0; st < stcl; st++) {
                if(Common.SearchIconsCode[st] == smIcon_resource) {
                    if (Build.VERSION.SDK_INT >= 21)
                        sdr = mContext.getResources().getDrawable(Common.SearchIconsDrawable[st], null);
                    else
                        sdr = mContext.getResources().getDrawable(Common.SearchIconsDrawable[st]);
                    break;
                }
            }
        }

        return sdr;
    }

    /**
     * Scales dr so its height is ratio times the key height and centers it on the key. Example:
     * key height 120, ratio 0.7 and intrinsic height 48 give a scale of 1.75 and an 84 px tall
     * icon.
     */
    @SuppressLint("NewApi")
    private void setIconDrawable(Canvas canvas, Drawable dr, Drawable drbg, Keyboard.Key key, float ratio) {

        int[] pdr = {(int)Common.convertDpToPixel(mContext, 2), (int)Common.convertDpToPixel(mContext, 0)};

        ratio = key.height * ratio / dr.getIntrinsicHeight(); //convert value
        float setX = (key.x + key.width / 2.0F);
        float setY = (key.y + key.height / 2.0F);

        float drWidth = dr.getIntrinsicWidth() * ratio;
        float drHeight = dr.getIntrinsicHeight() * ratio;

        if(key.codes[0] < -900 && key.codes[0] >= -910)	{pdr[1] += vgap;}

        float setdr_x = setX-(drWidth/2);
        float setdr_y = setY-(drHeight/2);

        int[] mCDS = key.getCurrentDrawableState();
        // A supplied background is drawn in the key's current pressed state. Without one, skin 9's
        // -999 key gets samsung_4row_bg, and every other key except code 32 gets a bgpaint
        // rectangle.
        if(KeyBackgroundSkinNum >= 0) {
            if(drbg != null) {
                drbg.setState(mCDS);
                drbg.setBounds(key.x, key.y, key.x+key.width, key.y+key.height);
                drbg.draw(canvas);
            } else {
                if(key.codes[0] == -999 && KeyBackgroundSkinNum == 9) {
                    samsung_4row_bg.setBounds(key.x, key.y, key.x+key.width, key.y+key.height);
                    samsung_4row_bg.draw(canvas);
                } else {
                    if(key.codes[0] != 32) {
                        canvas.drawRect(key.x, key.y, key.x+key.width, key.y+key.height, bgpaint);
                    }
                }
            }
        }

        // pdr[1] starts at 0 dp, so only function keys -910 to -901 get a vertical offset, equal
        // to vgap.
        dr.setBounds((int)setdr_x, (int)(setdr_y)+pdr[1], (int)(setdr_x+drWidth), (int)(setdr_y+drHeight)+pdr[1]);
        dr.draw(canvas);
    }

    /**
     * Loads the marker drawable from resid on every call. On skin 0 its right edge ends 6 dp left
     * of (key.width + intrinsic width)/2 from the key's left side; on other skins it ends 6 dp
     * inside the right edge. With ratio 0.15 a 120 px tall key gets an 18 px tall marker.
     */
    @SuppressLint("NewApi")
    private void setMoreIconDrawable(Canvas canvas, int resid, Keyboard.Key key, float ratio) {

        int[] pdr = {(int)Common.convertDpToPixel(mContext, 6), (int)Common.convertDpToPixel(mContext, 6)};

        Drawable dr = null;
        if (Build.VERSION.SDK_INT >= 21)
            dr = mContext.getResources().getDrawable(resid, null);
        else
            dr = mContext.getResources().getDrawable(resid);
        if(dr == null) return;

        ratio = key.height * ratio / dr.getIntrinsicHeight();
        float setX = key.width;
        float setY = key.height;
        // 기본 스킨에서 말줄임표 가운데 정렬

        if(KeyBackgroundSkinNum == 0) {
            setX = (key.width + dr.getIntrinsicWidth())/2.0F;
            setY = pdr[0];
        } else {
            setX = key.width;
            setY = pdr[0];
        }
        setX = key.x+setX;
        setY = key.y+setY;

        float drWidth = dr.getIntrinsicWidth() * ratio;
        float drHeight = dr.getIntrinsicHeight() * ratio;

        float setdr_x = setX-(drWidth+pdr[1]);
        float setdr_y = setY-(drHeight/2);

        // Both edges are shifted by 6 dp plus paddingY, so the marker's center lands 12 dp plus
        // paddingY below the key top.
        dr.setBounds((int)setdr_x, (int)setdr_y+pdr[1]+paddingY, (int)(setdr_x+drWidth), (int)(setdr_y+drHeight)+pdr[0]+paddingY);

        dr.draw(canvas);
    }

    /**
     * Only asks the runtime for a garbage collection via System.gc.
     */
    private void freeOffscreenBuffer()
    {
        System.gc();
    }

    /**
     * Runs when the view leaves its window; deallocateMemory makes the same request for outside
     * callers.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        freeOffscreenBuffer();
    }

    public void deallocateMemory()
    {
        freeOffscreenBuffer();
    }

}
