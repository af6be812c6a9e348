/*
 * Runs a first-run setup wizard for a custom keyboard inside a dimmed, title-less activity. Each
 * stepN method sets a layout, fills its texts with the app name and points its buttons at onClick.
 * Most moves between screens post a step number to mHandler, whose doStep picks the next screen.
 * Steps 12 and 22 hand the user to system input-method screens and poll once a second until the
 * keyboard is enabled or made default, then post 21 or 31 to verify it. Option taps are saved at
 * once through saveSetting, and finishing runs AutoRegApplications to preselect apps before the
 * activity closes or opens the tutorial.
 */
package com.torrotix.guide;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotix.Common;
import com.torrotix.PermissionCheck;
import com.torrotix.R;
import com.torrotix.applist.AppData;
import com.torrotix.applist.GetManyRunningApps;
import com.torrotix.network.RegisterStartup;
import com.torrotix.setting.KeyboardSettingPage;
import com.torrotix.setting.Settings;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the click listener for every step screen, and as the IOnHandlerMessage passed to each
 * WeakRefHandler built with this.
 */
public class InstallGuide extends Activity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage {
    private final String TAG = "InstallGuide";

    /**
     * Dialog id that closeHandler removes whenever it gets a message.
     */
    private static final int DIALOG_ENABLE_IME = 2;

    /**
     * Step numbers that are also accepted as request codes in onActivityResult; 21 verifies the
     * keyboard is enabled and 31 verifies it is the default.
     */
    private final int NEXT_PARSE_STEP21 = 21;
    private final int NEXT_PARSE_STEP31 = 31;

    private Context mContext;
    /**
     * App name from resources, substituted into the title and body strings of every screen.
     */
    private String apptit;

    /**
     * Read from the launch intent; when true, step 21 finishes the activity instead of checking
     * anything.
     */
    private boolean setup11 = false;
    /**
     * Read from the launch intent; when true, the guide starts at the step 21 check without the
     * terms screen or defaults, and finishes as soon as the default-keyboard check passes.
     */
    private boolean setup21 = false;

    /**
     * Drives the wizard; onClick replaces it with a fresh handler on every tap.
     */
    private WeakRefHandler mHandler;
    /**
     * The current polling runnable, rebuilt by each loopCheck call.
     */
    private Runnable mRunnable;
    /**
     * Runs the once-a-second polls; onDestroy clears its queue.
     */
    private WeakRefHandler threadHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window에 dim 효과를 주기 위한 설정.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A dimAmount of 0.7 darkens whatever lies behind this window to 70 percent.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);

        mContext = this;

        // The toast has to exist before any doStep call, since failed checks in steps 21 and 31
        // show it straight away.
        mToast = new CustomToast(mContext);

        setup11 = getIntent().getBooleanExtra("setup11", false);
        setup21 = getIntent().getBooleanExtra("setup21", false);

        // Created before saveDefaultConfig, which writes through it.
        keyboardSetting = new Settings(mContext);

        // mHandler must be ready before the first screen, because step10's checkbox listener posts
        // step 11 to it.
        initHandler();

        apptit = mContext.getResources().getString(R.string.app_name);
        // With setup21 the defaults are not rewritten, so settings chosen earlier are kept.
        if (setup21) {
            doStep(NEXT_PARSE_STEP21);
        } else {
            // Defaults are written first so every option has a value even if the user never taps
            // it on the later screens.
            saveDefaultConfig();
            doStep(10);
        }

        // Set true on every launch; myfinish reads it and removes it, so the tutorial opens at
        // most once per setting of the flag.
        Common.saveSharedPreferences("tutorial_flag", true, null, mContext);
        super.onCreate(savedInstanceState);
    }

    /**
     * Writes the values the option screens would store for one choice per group; for example skin
     * 9 is what tapping step35_type9 stores, and key size 0 is what step32_type6 stores.
     */
    private void saveDefaultConfig() {
        saveSetting(getString(R.string.key_ad_autocontact), 1);
        saveSetting(getString(R.string.key_effect), 1);
        saveSetting(getString(R.string.key_effect2), 1);
        saveSetting(getString(R.string.key_keysize), 0);
        saveSetting(getString(R.string.key_addbutton), 1);
        saveSetting(getString(R.string.key_keyskin), 9);
    }

    /**
     * Builds the handler that turns messages into steps: any what above zero is passed to doStep,
     * while zero and negative values are only logged.
     */
    private void initHandler() {
        mHandler = new WeakRefHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                myLog.d(TAG, "---- handleMessage - " + msg.what);
                if (msg.what > 0)
                    doStep(msg.what);
            }
        };
    }

    /**
     * Shows a one-button dialog titled with the app name; pressing OK dismisses it and then sends
     * what 0 to msghandler, which is how callers learn the user confirmed.
     */
    private void alert(String message, final Handler msghandler) {
        final CustomAlertDialog myDialog = new CustomAlertDialog(this);
        myDialog.setCustomAlertDialog(null, new String[]{getResources().getString(R.string.btn_ok)},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                        if (msghandler != null)
                            msghandler.sendEmptyMessage(0);
                    }
                });
        myDialog.setMessage(message);
        myDialog.setTitle(getResources().getString(R.string.app_name));
        myDialog.setButtonHeight(40);
        myDialog.show();
    }

    private void doStep(int step) {
        myLog.d(TAG, "doStep = " + step);
        switch (step) {
            case 10:
                step10();
                break;
            case 11:
                step11();
                break;
            case 12:
                // Step 12 explains how to enable the keyboard; only after OK (what 0) does
                // openSysSettings open the system screen and start polling.
                alert(getResources().getString(R.string.step11_3, getResources().getString(R.string.app_name)), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            openSysSettings();
                        }
                    }
                });
                break;
            // Step 21 verifies the keyboard is enabled: success shows the make-default screen,
            // failure toasts and goes back to the enable instructions.
            case NEXT_PARSE_STEP21:
                if (setup11) {
                    finish();
                } else {
                    if (checkSysSettings()) {
                        step21();
                    } else {
                        mToast.showToast(getResources().getString(R.string.step12_fail_message, apptit));
                        step11();
                    }
                }
                break;
            case 22:
                // Hiding the next button leaves no way to open a second picker and start a second
                // poll from this screen.
                ImageButton btnnext = (ImageButton) findViewById(R.id.step21_next);
                btnnext.setVisibility(View.GONE);

                openSubSysSettings();
                break;
            // Step 31 verifies the keyboard is default: success finishes (setup21) or moves on to
            // the keyboard-type screen, failure toasts and shows the make-default screen again.
            case NEXT_PARSE_STEP31:
                if (checkSubSysSettings()) {
                    if (setup21) {
                        finish();
                    } else {
                        step31();
                    }
                } else {
                    mToast.showToast(getResources().getString(R.string.step22_fail_message, apptit));
                    step21();
                }
                break;
            case 32:
                step32();
                break;
            case 34:
                step34();
                break;
            case 35:
                step35();
                break;
            // Any step number not listed here, such as 33, ends the guide through myfinish.
            default:
                myfinish();
                break;
        }
    }

    /**
     * Terms screen: the user must tick the licence box before ticking the continue box, and only
     * then is step 11 posted.
     */
    private void step10() {
        setContentView(R.layout.guide_step10);
        TextView tit = (TextView) findViewById(R.id.guide_step10_tit);
        TextView tx0 = (TextView) findViewById(R.id.guide_step10);
        final CheckBox lic = (CheckBox) findViewById(R.id.step10_lic);
        final CheckBox next = (CheckBox) findViewById(R.id.step10_next);
        TextView lictx = (TextView) findViewById(R.id.step10_lic_text);
        TextView agreetxt = (TextView) findViewById(R.id.step10_agree_text);
        tit.setText(getString(R.string.step10_tit, apptit));
        tx0.setText(Html.fromHtml(getString(R.string.step10, apptit)));
        // Opens the policy screen on every change of the licence box, including when it is
        // unticked.
        lic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent i = new Intent(InstallGuide.this, PolicyAgreeActivity.class);
                startActivity(i);
            }
        });
        // Tapping the label ticks the licence box, which in turn fires the listener above.
        lictx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lic.setChecked(true);
            }
        });
        next.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a tick is acted on; an untick does nothing.
                if (isChecked) {
                    if (lic.isChecked()) {
                        mHandler.sendEmptyMessage(11);
                    } else {
                        // Unticking re-enters this listener with isChecked false, which falls
                        // through without action, so there is no loop.
                        next.setChecked(false);
                        mToast.showToast(getResources().getString(R.string.agreelic_message), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        // Tapping the agree label ticks the continue box and runs the same licence check.
        agreetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next.setChecked(true);
            }
        });
    }

    /**
     * Enable-keyboard instructions screen; its confirm button posts step 12.
     */
    private void step11() {
        setContentView(R.layout.guide_step11);
        TextView tit = (TextView) findViewById(R.id.guide_step11_tit);
        TextView tx0 = (TextView) findViewById(R.id.guide_step11);
        TextView tx1 = (TextView) findViewById(R.id.guide_step11_2);
        ImageButton confirm = (ImageButton) findViewById(R.id.step11_next);
        tit.setText(getString(R.string.step11_tit, apptit));
        tx0.setText(getString(R.string.step11, apptit));
        tx1.setText(getString(R.string.step11_2, apptit));
        confirm.setOnClickListener(this);


        // RegisterStartup is run as a Runnable posted to a main-thread Handler, so it executes
        // after the current message finishes; its reply handler reacts only to what 0.
        RegisterStartup r = new RegisterStartup(mContext, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case 0: {
                        String temp = (String) msg.obj;
                        break;
                    }
                }
            }
        });
        Handler h = new Handler();
        h.post(r);
    }


    /**
     * Make-default instructions screen; its confirm button posts step 22.
     */
    private void step21() {
        setContentView(R.layout.guide_step21);
        TextView tit = (TextView) findViewById(R.id.guide_step21_tit);
        TextView tx0 = (TextView) findViewById(R.id.guide_step21);
        ImageButton confirm = (ImageButton) findViewById(R.id.step21_next);
        tit.setText(getString(R.string.step21_tit, apptit));
        tx0.setText(getString(R.string.step21, apptit));
        confirm.setOnClickListener(this);
    }

    /**
     * Keyboard-type screen, showing options by language code, with confirm posting step 34.
     */
    private void step31() {
        setContentView(R.layout.guide_step31);
        TextView tit = (TextView) findViewById(R.id.guide_step31_tit);
        TextView tx0 = (TextView) findViewById(R.id.guide_step31);
        tit.setText(getString(R.string.step31_tit, apptit));
        tx0.setText(getString(R.string.step31, apptit));
        LinearLayout type0 = (LinearLayout) findViewById(R.id.step31_type0);
        LinearLayout type1 = (LinearLayout) findViewById(R.id.step31_type1);
        LinearLayout type2 = (LinearLayout) findViewById(R.id.step31_type2);
        LinearLayout type4 = (LinearLayout) findViewById(R.id.step31_type4);
        LinearLayout type5 = (LinearLayout) findViewById(R.id.step31_type5);
        ImageButton confirm = (ImageButton) findViewById(R.id.step31_next);

        // language
        String langCode = Common.getLanguageCode(mContext);
        // With an empty code no option gets a listener, so all five stay visible but do nothing
        // when tapped.
        if (!TextUtils.isEmpty(langCode)) {
            // This is a substring test on "zh", so "zh" or "z" matches; only type0 stays and the
            // other options are removed.
            if ("zh".contains(langCode)) {
                type0.setOnClickListener(this);
                type1.setVisibility(View.GONE);
                type2.setVisibility(View.GONE);
                type4.setVisibility(View.GONE);
                type5.setVisibility(View.GONE);
            } else if ("ko".contains(langCode)) {
                type0.setOnClickListener(this);
                type1.setOnClickListener(this);
                type2.setOnClickListener(this);
                type4.setOnClickListener(this);
                type5.setOnClickListener(this);
            } else {
                type0.setOnClickListener(this);
                type1.setVisibility(View.GONE);
                type2.setVisibility(View.GONE);
                type4.setVisibility(View.GONE);
                type5.setVisibility(View.GONE);
            }
        }

        confirm.setOnClickListener(this);
    }

    /**
     * Sound, keypad-type, keypad-size and long-press options, in four groups of three; selectItem
     * keeps one choice per group, and confirm posts step 35.
     */
    private void step32() {
        setContentView(R.layout.guide_step32);
        TextView tit = (TextView) findViewById(R.id.guide_step32_tit);
        TextView tx0 = (TextView) findViewById(R.id.guide_step32);
        tit.setText(getString(R.string.step32_tit, apptit));
        tx0.setText(getString(R.string.step32, apptit));
        LinearLayout soundtype1 = (LinearLayout) findViewById(R.id.step32_type0);
        LinearLayout soundtype2 = (LinearLayout) findViewById(R.id.step32_type1);
        LinearLayout soundtype3 = (LinearLayout) findViewById(R.id.step32_type2);
        LinearLayout keypadtype1 = (LinearLayout) findViewById(R.id.step32_type3);
        LinearLayout keypadtype2 = (LinearLayout) findViewById(R.id.step32_type4);
        LinearLayout keypadtype3 = (LinearLayout) findViewById(R.id.step32_type5);
        LinearLayout keypadsize1 = (LinearLayout) findViewById(R.id.step32_type6);
        LinearLayout keypadsize2 = (LinearLayout) findViewById(R.id.step32_type7);
        LinearLayout keypadsize3 = (LinearLayout) findViewById(R.id.step32_type8);
        LinearLayout longpress1 = (LinearLayout) findViewById(R.id.step32_type9);
        LinearLayout longpress2 = (LinearLayout) findViewById(R.id.step32_type10);
        LinearLayout longpress3 = (LinearLayout) findViewById(R.id.step32_type11);
        ImageButton confirm = (ImageButton) findViewById(R.id.step32_next);
        soundtype1.setOnClickListener(this);
        soundtype2.setOnClickListener(this);
        soundtype3.setOnClickListener(this);
        confirm.setOnClickListener(this);
        keypadtype1.setOnClickListener(this);
        keypadtype2.setOnClickListener(this);
        keypadtype3.setOnClickListener(this);
        keypadsize1.setOnClickListener(this);
        keypadsize2.setOnClickListener(this);
        keypadsize3.setOnClickListener(this);
        longpress1.setOnClickListener(this);
        longpress2.setOnClickListener(this);
        longpress3.setOnClickListener(this);
    }

    /**
     * Skin screen with fourteen options treated as one group; confirm posts step 34.
     */
    private void step35() {
        setContentView(R.layout.guide_step35);
        TextView tit = (TextView) findViewById(R.id.guide_step35_tit);
        TextView tx0 = (TextView) findViewById(R.id.guide_step35);
        tit.setText(getString(R.string.step35_tit, apptit));
        tx0.setText(getString(R.string.step35, apptit));
        LinearLayout type0 = (LinearLayout) findViewById(R.id.step35_type0);
        LinearLayout type1 = (LinearLayout) findViewById(R.id.step35_type1);
        LinearLayout type2 = (LinearLayout) findViewById(R.id.step35_type2);
        LinearLayout type3 = (LinearLayout) findViewById(R.id.step35_type3);
        LinearLayout type4 = (LinearLayout) findViewById(R.id.step35_type4);
        LinearLayout type5 = (LinearLayout) findViewById(R.id.step35_type5);
        LinearLayout type6 = (LinearLayout) findViewById(R.id.step35_type6);
        LinearLayout type7 = (LinearLayout) findViewById(R.id.step35_type7);
        LinearLayout type8 = (LinearLayout) findViewById(R.id.step35_type8);
        LinearLayout type9 = (LinearLayout) findViewById(R.id.step35_type9);
        LinearLayout type10 = (LinearLayout) findViewById(R.id.step35_type10);
        LinearLayout type11 = (LinearLayout) findViewById(R.id.step35_type11);
        LinearLayout type12 = (LinearLayout) findViewById(R.id.step35_type12);
        LinearLayout type13 = (LinearLayout) findViewById(R.id.step35_type13);
        ImageButton confirm = (ImageButton) findViewById(R.id.step35_next);
        type0.setOnClickListener(this);
        type1.setOnClickListener(this);
        type2.setOnClickListener(this);
        type3.setOnClickListener(this);
        type4.setOnClickListener(this);
        type5.setOnClickListener(this);
        type6.setOnClickListener(this);
        type7.setOnClickListener(this);
        type8.setOnClickListener(this);
        type9.setOnClickListener(this);
        type10.setOnClickListener(this);
        type11.setOnClickListener(this);
        type12.setOnClickListener(this);
        type13.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    /**
     * Last screen: one button opens the additional-info path through addinfo and the other
     * finishes through myfinish.
     */
    private void step34() {
        setContentView(R.layout.guide_finish);

        TextView tit = (TextView) findViewById(R.id.guide_stepfinish_tit);

        TextView tx0 = (TextView) findViewById(R.id.guide_stepfinish_desc);
        TextView tx2 = (TextView) findViewById(R.id.guide_stepfinish_copy);

        Button btnadditionalinfo = (Button) findViewById(R.id.stepfinish_addinfo);
        Button btnnext = (Button) findViewById(R.id.stepfinish_next);

        tit.setText(getString(R.string.stepfinish_tit, apptit));
        tx0.setText(Html.fromHtml(getString(R.string.stepfinish_desc, apptit)));
        tx2.setText(Html.fromHtml(getString(R.string.stepfinish_copyright, apptit)));
        btnnext.setText(getString(R.string.stepfinish_btn, apptit));
        btnadditionalinfo.setOnClickListener(this);
        btnnext.setOnClickListener(this);
    }

    /**
     * Required by IOnHandlerMessage; messages routed here are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
    }

    /**
     * Sends a BACK key from a background thread, since Instrumentation.sendKeySync may not be
     * called on the main thread, and then posts step whether or not the key event succeeded.
     */
    @SuppressWarnings("deprecation")
    public void closeSettings(final int step) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    Instrumentation ins = new Instrumentation();
                    ins.sendKeySync(k);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(step);

            }
        }).start();
    }

    /**
     * Polls once per second until our input method is enabled, then sends step; onDestroy stops it.
     * Each call replaces mRunnable and threadHandler.
     */
    private void loopCheckInputMethod(final int step) {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Once enabled, a long centred toast tells the user what to do next before the
                // guide moves on.
                if (Common.isUsingCustomInputMethod(mContext)) {
                    mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    mToast.showToast(getResources().getString(R.string.step12_popup_closebtn, apptit), Toast.LENGTH_LONG);

                    myLog.d(TAG, "====== isUsingCustomInputMethod true!");
                    myLog.d(TAG, "====== mIntent:" + mIntent);
                    myLog.d(TAG, "====== mPendingIntent:" + mPendingIntent);

                    // If goToInputMethodSettings left its intent behind, it is sent again through
                    // a PendingIntent, then the stored PendingIntent is cancelled and both fields
                    // cleared, so this happens only once per settings visit.
                    if (mIntent != null && mPendingIntent != null) {

                        myLog.d(TAG, "====== mPendingIntent:" + mPendingIntent);
                        PendingIntent pi = PendingIntent.getActivity(mContext, 0, mIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                        mPendingIntent.cancel();
                        mIntent = null;
                        mPendingIntent = null;
                    }

                    // Posted on the UI handler so the check in doStep runs on the main thread.
                    mHandler.sendEmptyMessage(step);
                } else {
                    // Not enabled yet: the same runnable is rescheduled a second later, with no
                    // limit on tries.
                    threadHandler.postDelayed(this, 1000);
                }
            }
        };
        threadHandler = new WeakRefHandler(this);
        threadHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Set by goToInputMethodSettings and cleared by the enable poll once the keyboard is on.
     */
    Intent mIntent;
    PendingIntent mPendingIntent;

    /**
     * Opens the system input-method settings through a PendingIntent; the result is detected by
     * the poll in loopCheckInputMethod, not returned to this activity.
     */
    public void goToInputMethodSettings(int step) {
        mIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
        mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            mPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InlinedApi")
    public boolean getAndroidVersionCheck() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? true : false;
    }

    /**
     * Opens settings first, then starts polling, so the poll's first check happens a second after
     * the settings screen is launched.
     */
    public void openSysSettings() {
        goToInputMethodSettings(NEXT_PARSE_STEP21);
        loopCheckInputMethod(NEXT_PARSE_STEP21);
    }

    /**
     * Polls once a second until this keyboard is the default, then calls showSoftInput and
     * hideSoftInputFromWindow with no view or token and posts step.
     */
    private void loopCheckDefaultKeyboard(final InputMethodManager im, final int step) {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (Common.isDefaultInputMethod(mContext)) {
                    im.showSoftInput(null, 0);
                    im.hideSoftInputFromWindow(null, 0);
                    mHandler.sendEmptyMessage(step);
                } else {
                    threadHandler.postDelayed(this, 1000);
                }
            }
        };
        threadHandler = new WeakRefHandler(this);
        threadHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Opens the system input-method picker only when the keyboard is not yet default; if it
     * already is, or no manager is available, it goes straight to the step 31 check.
     */
    public void openSubSysSettings() {
        myLog.d(TAG, "============== openSubSysSettings");
        InputMethodManager im = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        if (im != null && !Common.isDefaultInputMethod(mContext)) {
            im.showInputMethodPicker();

            myLog.d(TAG, "============== showInputMethodPicker");
            loopCheckDefaultKeyboard(im, NEXT_PARSE_STEP31);
        } else {
            mHandler.sendEmptyMessage(NEXT_PARSE_STEP31);
        }
    }

    /**
     * Enabled check used by step 21; it uses the same test as the enable poll.
     */
    private boolean checkSysSettings() {
        return Common.isUsingCustomInputMethod(mContext);
    }

    /**
     * Default check used by step 31; it uses the same test as the default poll.
     */
    private boolean checkSubSysSettings() {
        return Common.isDefaultInputMethod(mContext);
    }

    public CustomToast mToast;

    /**
     * Opens the keyboard settings page in a new task; any failure to start it is only printed.
     */
    public void openMySettings() {
        try {
            Intent intent = new Intent(this, KeyboardSettingPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For what 1, looks through recent tasks for the first one whose base intent belongs to this
     * package and brings it to the front with the home screen behind it.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @SuppressWarnings("deprecation")
        @Override
        public boolean handleMessage(Message msg) {
            final String myPkgname = mContext.getApplicationContext().getPackageName();

            if (msg.what == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.RecentTaskInfo> mTaskList = mActivityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                    ActivityManager.RecentTaskInfo mRecentInfo = null;
                    // The search stops at the first match; if, say, the list holds another app at
                    // index 0 and this app at index 1, index 1 is used.
                    for (int i = 0; i < mTaskList.size(); i++) {
                        final String basePkgname = mTaskList.get(i).baseIntent.getComponent().getPackageName();
                        if (basePkgname.equals(myPkgname)) {
                            mRecentInfo = mTaskList.get(i);
                            break;
                        }
                    }
                    // A RecentTaskInfo id of -1 means the task is not running, so only a live task
                    // is moved.
                    if (mRecentInfo != null && mRecentInfo.id > -1) {
                        mActivityManager.moveTaskToFront(mRecentInfo.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);
                    }
                }
            }

            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Removes the enable-keyboard dialog for any message it receives.
     */
    Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            removeDialog(DIALOG_ENABLE_IME);
        }
    };

    /**
     * Request code for AdditionalInfoActivity; onActivityResult runs myfinish when that activity
     * returns.
     */
    public static final int ADDITIONALINFO = 91;
    /**
     * Set by addinfo; myfinish then skips the tutorial.
     */
    boolean isAddInfo = false;

    /**
     * Runs the shared finishing work, then opens AdditionalInfoActivity for a result once the app
     * registration reports what 0. When it returns, onActivityResult calls myfinish, which repeats
     * setEnvironment and closes without the tutorial.
     */
    private void addinfo() {
        isAddInfo = true;
        setEnvironment(new WeakRefHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                myLog.d(TAG, "---- handleMessage - " + msg.what);
                if (msg.what == 0) {
                    try {
                        Intent intent = new Intent(InstallGuide.this, AdditionalInfoActivity.class);
                        startActivityForResult(intent, ADDITIONALINFO);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void myfinish() {

        new PermissionCheck(this);

        setEnvironment(new WeakRefHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                myLog.d(TAG, "---- handleMessage - " + msg.what);
                if (msg.what == 0) {
                    boolean tut = Common.getSharedPreferencesBoolean("tutorial_flag", mContext);
                    myLog.d(TAG, "tut = " + tut);
                    // The tutorial starts only if the flag set in onCreate is still there and the
                    // additional-info path was not taken; removing the flag first keeps it from
                    // opening twice.
                    if (tut && !isAddInfo) {
                        Common.removeSharedPreferences("tutorial_flag", mContext);
                        Intent tutorial = new Intent(InstallGuide.this, com.torrotix.guide.TutorialActivity.class);
				        tutorial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(tutorial);
                    }
                    finish();
                }
            }
        });

    }

    @SuppressLint("DefaultLocale")
    private void setEnvironment(WeakRefHandler handler) {
        Common.saveSharedPreferences("InstallGuide", true, "1", mContext);

        String language = Common.getLanguageCode(mContext);
        // Unlike step31, this compares the whole lowercased code; for example "KO" becomes "ko"
        // and stores "-991", and anything other than "zh" or "ko" stores "-992".
        if ("zh".equals(language.toLowerCase())) {
            Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-994", mContext);
        } else if ("ko".equals(language.toLowerCase())) {
            Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-991", mContext);
        } else {
            Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-992", mContext);
        }
        // Each call replaces autoReg, so onDestroy dismisses only the latest task's dialog.
        autoReg = new AutoRegApplications(handler);
        autoReg.execute();
    }

    @Override
    public void onClick(View arg0) {
        // A fresh mHandler is built on every tap before any step is posted.
        initHandler();
        switch (arg0.getId()) {
            case R.id.step11_next:
                mHandler.sendEmptyMessage(12);
                break;
            case R.id.step21_next:
                mHandler.sendEmptyMessage(22);
                break;
            case R.id.step31_type0:
            case R.id.step31_type1:
            case R.id.step31_type2:
            case R.id.step31_type4:
            case R.id.step31_type5:
                // Options in one group are handled together: selectItem highlights the tapped one
                // and stores its value.
                selectItem(new int[]{R.id.step31_type0, R.id.step31_type1, R.id.step31_type2
                                , R.id.step31_type4, R.id.step31_type5}
                        , arg0.getId());
                break;
            case R.id.step31_next:
                mHandler.sendEmptyMessage(34);
                break;
            case R.id.step32_type0:
            case R.id.step32_type1:
            case R.id.step32_type2:
                selectItem(new int[]{R.id.step32_type0, R.id.step32_type1, R.id.step32_type2}
                        , arg0.getId());
                break;
            case R.id.step32_type3:
            case R.id.step32_type4:
            case R.id.step32_type5:
                selectItem(new int[]{R.id.step32_type3, R.id.step32_type4, R.id.step32_type5}
                        , arg0.getId());
                break;
            case R.id.step32_type6:
            case R.id.step32_type7:
            case R.id.step32_type8:
                selectItem(new int[]{R.id.step32_type6, R.id.step32_type7, R.id.step32_type8}
                        , arg0.getId());
                break;
            case R.id.step32_type9:
            case R.id.step32_type10:
            case R.id.step32_type11:
                selectItem(new int[]{R.id.step32_type9, R.id.step32_type10, R.id.step32_type11}
                        , arg0.getId());
                break;
            case R.id.step32_next:
                // The auto-contact setting is written as 1 again before the skin screen, whatever
                // the defaults held.
                saveSetting(getString(R.string.key_ad_autocontact), 1);
                mHandler.sendEmptyMessage(35);
                break;
            case R.id.step35_type0:
            case R.id.step35_type1:
            case R.id.step35_type2:
            case R.id.step35_type3:
            case R.id.step35_type4:
            case R.id.step35_type5:
            case R.id.step35_type6:
            case R.id.step35_type7:
            case R.id.step35_type8:
            case R.id.step35_type9:
            case R.id.step35_type10:
            case R.id.step35_type11:
            case R.id.step35_type12:
            case R.id.step35_type13:
                selectItem(new int[]{R.id.step35_type0, R.id.step35_type1, R.id.step35_type2
                                , R.id.step35_type3, R.id.step35_type4, R.id.step35_type5
                                , R.id.step35_type6, R.id.step35_type7, R.id.step35_type8
                                , R.id.step35_type9, R.id.step35_type10, R.id.step35_type11
                                , R.id.step35_type12, R.id.step35_type13}
                        , arg0.getId());
                break;
            case R.id.step35_next:
                // The skin screen and the keyboard-type screen both lead to the final screen, step
                // 34.
                mHandler.sendEmptyMessage(34);
                break;
            case R.id.stepfinish_addinfo:
                addinfo();
                break;
            case R.id.stepfinish_next:
                myfinish();
                break;
        }
    }

    /**
     * Resets every view in item_ids to the plain background, highlights item_id, then stores the
     * value tied to that id. For example, tapping step32_type10 stores key_addbutton as 1.
     */
    private void selectItem(int item_ids[], int item_id) {
        for (int i = 0; i < item_ids.length; i++) {
            // Each id must be on the current layout, because the cast result is used without a
            // null check.
            LinearLayout item = (LinearLayout) findViewById(item_ids[i]);
            item.setBackgroundResource(R.drawable.rounded_item_bg);
        }
        LinearLayout selitem = (LinearLayout) findViewById(item_id);
        selitem.setBackgroundResource(R.drawable.rounded_item_bg_ov);
        switch (item_id) {
            case R.id.step32_type0:
                saveSetting(getString(R.string.key_effect), 0);
                break;
            case R.id.step32_type1:
                saveSetting(getString(R.string.key_effect), 1);
                break;
            case R.id.step32_type2:
                saveSetting(getString(R.string.key_effect), 2);
                break;
            // The long-press group is listed from type11 down, but type9, type10 and type11 still
            // store 0, 1 and 2.
            case R.id.step32_type11:
                saveSetting(getString(R.string.key_addbutton), 2);
                break;
            case R.id.step32_type10:
                saveSetting(getString(R.string.key_addbutton), 1);
                break;
            case R.id.step32_type9:
                saveSetting(getString(R.string.key_addbutton), 0);
                break;
            case R.id.step32_type3:
                saveSetting(getString(R.string.key_effect2), 0);
                break;
            case R.id.step32_type4:
                saveSetting(getString(R.string.key_effect2), 1);
                break;
            case R.id.step32_type5:
                saveSetting(getString(R.string.key_effect2), 2);
                break;
            case R.id.step32_type6:
                saveSetting(getString(R.string.key_keysize), 0);
                break;
            case R.id.step32_type7:
                saveSetting(getString(R.string.key_keysize), 1);
                break;
            case R.id.step32_type8:
                saveSetting(getString(R.string.key_keysize), 2);
                break;
            case R.id.step35_type0:
                saveSetting(getString(R.string.key_keyskin), 0);
                break;
            case R.id.step35_type1:
                saveSetting(getString(R.string.key_keyskin), 1);
                break;
            case R.id.step35_type2:
                saveSetting(getString(R.string.key_keyskin), 2);
                break;
            case R.id.step35_type3:
                saveSetting(getString(R.string.key_keyskin), 3);
                break;
            case R.id.step35_type4:
                saveSetting(getString(R.string.key_keyskin), 4);
                break;
            case R.id.step35_type5:
                saveSetting(getString(R.string.key_keyskin), 5);
                break;
            case R.id.step35_type6:
                saveSetting(getString(R.string.key_keyskin), 6);
                break;
            case R.id.step35_type7:
                saveSetting(getString(R.string.key_keyskin), 7);
                break;
            case R.id.step35_type8:
                saveSetting(getString(R.string.key_keyskin), 8);
                break;
            case R.id.step35_type9:
                saveSetting(getString(R.string.key_keyskin), 9);
                break;
            case R.id.step35_type10:
                saveSetting(getString(R.string.key_keyskin), 10);
                break;
            case R.id.step35_type11:
                saveSetting(getString(R.string.key_keyskin), 11);
                break;
            case R.id.step35_type12:
                saveSetting(getString(R.string.key_keyskin), 12);
                break;
            case R.id.step35_type13:
                saveSetting(getString(R.string.key_keyskin), 13);
                break;
            // In this group type0 stores 1 and type1 stores 0, while type2, type4 and type5 store
            // 3, 4 and 5.
            case R.id.step31_type0:
                saveSetting(getString(R.string.key_sw_keyboard), 1);
                break;
            case R.id.step31_type1:
                saveSetting(getString(R.string.key_sw_keyboard), 0);
                break;
            case R.id.step31_type2:
                saveSetting(getString(R.string.key_sw_keyboard), 3);
                break;
            case R.id.step31_type4:
                saveSetting(getString(R.string.key_sw_keyboard), 4);
                break;
            case R.id.step31_type5:
                saveSetting(getString(R.string.key_sw_keyboard), 5);
                break;
        }
    }

    /**
     * Created in onCreate before any saveSetting call.
     */
    private Settings keyboardSetting;

    /**
     * Every choice is passed straight to setConfigureData the moment it is made.
     */
    private void saveSetting(String key, int value) {
        keyboardSetting.setConfigureData(key, value);
    }

    private AutoRegApplications autoReg;

    @Override
    public void onDestroy() {
        // The keyboard checks poll until they succeed, so they are stopped with the guide.
        if (threadHandler != null) {
            // Removes every pending callback on the latest poll handler, which stops its loop.
            threadHandler.removeCallbacksAndMessages(null);
        }
        // The saving dialog goes with the guide; the task's later dismiss then does nothing.
        if (autoReg != null) {
            autoReg.progress.dismiss();
        }
        super.onDestroy();
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        myLog.d(TAG, "onActivityResult=" + requestCode + ", resultCode=" + resultCode);
        switch (requestCode) {
            case NEXT_PARSE_STEP21:
                mHandler.sendEmptyMessage(NEXT_PARSE_STEP21);
                break;
            case NEXT_PARSE_STEP31:
                mHandler.sendEmptyMessage(NEXT_PARSE_STEP31);
                break;
            case ADDITIONALINFO:
                myfinish();
                break;
        }
    }

    /**
     * Preselects apps for the keyboard in the background while a progress dialog is shown, then
     * sends what 0 to exitHandler on the main thread.
     */
    private class AutoRegApplications extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;
        WeakRefHandler exitHandler = null;

        public AutoRegApplications(WeakRefHandler handler) {
            exitHandler = handler;
        }

        protected Void doInBackground(Void... params) {
            List<AppData> tList = new ArrayList<>();
            // Limit on how many apps get marked as chosen.
            int mMaxCount = GuideCommon.getEmtpyFunction(mContext);
            GetManyRunningApps mGetApps = new GetManyRunningApps(mContext);
            List<AppData> mList = mGetApps.getAllApps();
            // The list is sorted first, so the first mMaxCount apps in GuideCommon.mComparator's
            // order are the ones chosen.
            Collections.sort(mList, GuideCommon.mComparator);

            myLog.d(TAG, "======== maxFunctionCount=" + mMaxCount);
            int count = 0;

            // All apps are visited but only the first mMaxCount are marked; for example, with a
            // limit of 3 and 10 apps, indices 0 to 2 are chosen and the other 7 are saved
            // unchanged, and a limit of 0 or below marks none.
            for (int i = 0; i < mList.size(); i++) {
                if (count < mMaxCount) {
                    myLog.d(TAG, "========= " + i + ". " + mList.get(i).appName);
                    mList.get(i).setAppChoice(true);
                    count++;
                }
            }
            myLog.d(TAG, "======== count=" + count);
            // Saves the full list, chosen and unchosen, then sets the update flag.
            GuideCommon.saveFunction(mContext, mList);
            Common.setUpdateFunction(true);
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is closed before exitHandler is told, so the next screen or finish
            // happens with the dialog already dismissed.
            progress.dismiss();
            if (exitHandler != null) {
                exitHandler.sendEmptyMessage(0);
            }
        }

        protected void onPreExecute() {
            // Created on the UI thread before the background work starts; onDestroy can dismiss it
            // through autoReg.progress.
            progress = ProgressDialog.show(InstallGuide.this, null, mContext.getResources().getString(R.string.getmany_auto_registation));
            super.onPreExecute();
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
