/*
 * Defines the stored vocabulary for keyboard settings, where each group pairs a String key name
 * with the int option codes saved under it. The codes are plain ints read back with getInt, so
 * existing numbers must stay stable or stored choices would be read as a different option.
 */
package com.torrotix.setting;

public class SettingType {
    /**
     * Software and hardware layouts use separate, overlapping code ranges: 0 means DANMOUM for the
     * software keyboard but SEBUL for the hardware one. A stored code only has meaning together
     * with the key it was saved under.
     */
    public static final String HANKEYBOARD = "HANKEYBOARD";
    public static final int HAN_SW_DANMOUM = 0;
    public static final int HAN_SW_DUBUL = 1;
    public static final int HAN_SW_SEBUL = 2;
    public static final int HAN_SW_CHEONJIIN = 3;
    public static final int HAN_SW_NARATGUL = 4;
    public static final int HAN_SW_VEGAGUL = 5;
    public static final int HAN_SW_ENGHAN = 6;
    public static final int HAN_HW_SEBUL = 0;
    public static final int HAN_HW_DUBUL = 1;

    public static final String ADD_BUTTON = "ADDBUTTON";
    /**
     * These codes are not in declaration order: NONE is 0, QUESTION is 1 and ATSIGN is 2.
     */
    public static final int ADD_BUTTON_QUESTION = 1;
    public static final int ADD_BUTTON_NONE = 0;
    public static final int ADD_BUTTON_ATSIGN = 2;

    public static final String ADD_NUMBERS = "ADDNUMBERS";
    /**
     * The polarity here is inverted compared with AUTO_CONTACT and MULTI_CONTACT, where ON is 1.
     * Here ON is 0 and OFF is 1, so these values can't be tested with a shared on/off convention.
     */
    public static final int ADD_NUMBERS_ON = 0;
    public static final int ADD_NUMBERS_OFF = 1;

    public static final String AUTO_CONTACT = "AUTOCONTACT";
    public static final int AUTO_CONTACT_ON = 1;
    public static final int AUTO_CONTACT_OFF = 0;
    /**
     * A third state, 2, exists beside on and off, so a boolean check on this value drops a case.
     */
    public static final int AUTO_CONTACT_NONE = 2;

    public static final String MULTI_CONTACT = "MULTICONTACT";
    public static final int MULTI_CONTACT_ON = 1;
    public static final int MULTI_CONTACT_OFF = 0;

    public static final String KEY_EFFECT = "KEYEFFECT";
    /**
     * Sound, vibration and none are mutually exclusive, since a single int holds one of 0, 1 or 2.
     */
    public static final int KEY_EFFECT_SOUND = 0;
    public static final int KEY_EFFECT_VIBE = 1;
    public static final int KEY_EFFECT_NONE = 2;

    public static final String KEY_EFFECT2 = "KEYEFFECT2";
    public static final int KEY_EFFECT2_BALLOON = 0;
    public static final int KEY_EFFECT2_TOUCH = 1;
    public static final int KEY_EFFECT2_NONE = 2;

    public static final String KEY_SIZE = "KEYSIZE";
    public static final int KEY_SIZE_BIG = 0;
    public static final int KEY_SIZE_MID = 1;
    public static final int KEY_SIZE_SML = 2;

    public static final String KEY_SKIN = "KEYSKIN";
    /**
     * Skins run from 0 to 13, and each constant's value equals its suffix, giving fourteen
     * choices.
     */
    public static final int KEY_SKIN_0 = 0;
    public static final int KEY_SKIN_1 = 1;
    public static final int KEY_SKIN_2 = 2;
    public static final int KEY_SKIN_3 = 3;
    public static final int KEY_SKIN_4 = 4;
    public static final int KEY_SKIN_5 = 5;
    public static final int KEY_SKIN_6 = 6;
    public static final int KEY_SKIN_7 = 7;
    public static final int KEY_SKIN_8 = 8;
    public static final int KEY_SKIN_9 = 9;
    public static final int KEY_SKIN_10 = 10;
    public static final int KEY_SKIN_11 = 11;
    public static final int KEY_SKIN_12 = 12;
	public static final int KEY_SKIN_13 = 13;

    public static String DUMMY = "DUMMY";

}
