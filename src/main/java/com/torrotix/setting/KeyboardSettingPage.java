package com.torrotix.setting;

import com.torrotix.CKMain;

/** The keyboard's settings page: the settings screen of CKMain, under the name the guide opens it by. */
public class KeyboardSettingPage extends CKMain {
}
