/*
 * Loads keyboard preferences from a private SharedPreferences file into int fields, writes single
 * values back, and serves the cached copies through getters. The constructor reads everything
 * once. setConfigureData writes to storage without touching the cache, so updateSettings must run
 * afterwards before the getters reflect a change.
 */
package com.torrotix.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrotix.R;

public class Settings {
    private Context mContext;
    private SharedPreferences mPrefs;
    /**
     * Assigned only inside setConfigureData.
     */
    private SharedPreferences.Editor mPrefEdit;

    /**
     * These are cached copies filled by updateSettings, and the getters return them rather than
     * live stored values.
     */
    private int mSWHanKeyboard;
    private int mHWHanKeyboard;
    private int mAutoContact;
    private int mMultiContact;
    private int mKeyEffect;
    private int mKeySkin;
    private int mKeyEffect2;
    private int mKeySize;
    private int mAddButton;
    private int mAddNumbers;

    public Settings(Context c) {
        mContext = c;

        // Each instance opens the same file, named "setting", so values written through one
        // instance reach another only after that instance calls updateSettings.
        mPrefs = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);

        updateSettings();
    }

    /**
     * Rereads every cached field, and any key never written yields the given default. For example,
     * a fresh install reports HAN_SW_CHEONJIIN (3) for the software keyboard and KEY_SKIN_9 (9)
     * for the skin.
     */
    public void updateSettings() {
        mSWHanKeyboard =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_sw_keyboard),
                        SettingType.HAN_SW_CHEONJIIN);

        mHWHanKeyboard =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_hw_keyboard),
                        SettingType.HAN_HW_DUBUL);

        mAutoContact =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_ad_autocontact),
                        SettingType.AUTO_CONTACT_ON);

        mMultiContact =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_ad_multicontact),
                        SettingType.MULTI_CONTACT_ON);

        mKeyEffect =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_effect),
                        SettingType.KEY_EFFECT_VIBE);
        
        mKeySkin =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_keyskin),
                		SettingType.KEY_SKIN_9);
        
        mKeyEffect2 =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_effect2),
                        SettingType.KEY_EFFECT2_TOUCH);

        mKeySize =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_keysize),
                        SettingType.KEY_SIZE_BIG);

        mAddButton =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_addbutton),
                        SettingType.ADD_BUTTON_QUESTION);

        mAddNumbers =
                mPrefs.getInt(mContext.getResources().getString(R.string.key_addnumbers),
                        SettingType.ADD_NUMBERS_ON);

    }

    public void setConfigureData(String type, int value) {
    	
    	mPrefs = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
    	// A fresh editor is created for each call, and it holds only this one key.
    	mPrefEdit = mPrefs.edit();
    	mPrefEdit.putInt(type, value);
    	// commit writes synchronously, and its boolean result is discarded. The cached fields keep
    	// their old values until updateSettings runs.
    	mPrefEdit.commit();
    }

    /**
     * Chooses a field by comparing type with the two keyboard resource keys. Because equals is
     * called on type, it must not be null.
     */
    public int getHanKeyboard(String type) {
        if (type.equals(mContext.getString(R.string.key_sw_keyboard))) {
            return mSWHanKeyboard;

        } else if (type.equals(mContext.getString(R.string.key_hw_keyboard))) {
            return mHWHanKeyboard;
        }
        // Any other key returns 0, the same code as HAN_SW_DANMOUM and HAN_HW_SEBUL.
        return 0;
    }

    /**
     * This getter and each one after it ignore the type argument and return their single cached
     * field.
     */
    public int getAutoContact(String type) {
        return mAutoContact;
    }

    public int getMultiContact(String type) {
        return mMultiContact;
    }

    public int getKeyEffect(String type) {
        return mKeyEffect;
    }

    public int getKeyEffect2(String type) {
        return mKeyEffect2;
    }

    public int getKeySize(String type) {
        return mKeySize;
    }

    public int getAddButton(String type) {
        return mAddButton;
    }

    public int getAddNumbers(String type) {
        return mAddNumbers;
    }
    
    public int getKeySkin(String type) {
    	return mKeySkin;
    }
}
