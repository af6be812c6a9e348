/*
 * Screen that collects a user's email, gender and birth year, verifies the email with a four-digit
 * code mailed to it, and submits everything to the server as a member join request. Clicks route
 * through onClick: requesting a code generates and mails it, checking compares the typed code with
 * it, and saving validates the collected fields before sending them. Values are held in the USER*
 * and AUTHCODE fields, filled by the gender radio listener, the birth-year spinner and the code
 * check. Three WeakRefHandlers carry replies back: one for the mail task, mHandler for the server
 * reply, and m_cHandler for the progress dialog and a one-minute timer.
 */
package com.torrotix.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.message.SendSMS;
import com.torrotix.sendmail.SendMailTask;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.GetValueFromServer;
import com.torrotix.widget.JSONParser;
import com.torrotix.widget.SpinnerAdapter;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class AdditionalInfoActivity extends Activity implements OnClickListener, WeakRefHandler.IOnHandlerMessage {
	private static final String TAG = "AdditionalInfoActivity";

	Context mContext;
	
	/**
	 * Values gathered for the join request; myFinish refuses to submit while any of them is null
	 * or empty. USEREMAIL is read from the email field when a code is requested, not when saving.
	 */
	private String USEREMAIL;
	private String USERSEX;
	private String USERBIRTHYEAR;
	private String AUTHCODE;
	
	/**
	 * bIsCheck is set true when a code is mailed and cleared by m_cHandler message 2 one minute
	 * later. bIsJoin stays false in this class and is passed on to Common.showServerMgsDialogOnUI.
	 */
	private boolean bIsCheck = false;
	private boolean bIsJoin = false;
	
	CustomToast toast;
	
	/**
	 * Code most recently generated and mailed. checkEmailAuthCode copies it to AUTHCODE only after
	 * the user types a match, and a new request replaces it.
	 */
	private String AUTHCODE_IMSI;
	
	private ProgressDialog pDialog = null;
	
	SendSMS sms = null;

	@SuppressLint("HandlerLeak")
	private WeakRefHandler m_cHandler = new WeakRefHandler(this) {
		@Override
		public void handleMessage(Message msg)	{
			// Message 0 opens a non-cancelable progress dialog, 1 dismisses it, and 2 ends the
			// one-minute window started after mailing a code.
			switch(msg.what) {
				case 0: // show
					myLog.d(TAG, "show Progress====================");
					pDialog = new ProgressDialog(AdditionalInfoActivity.this);
	                pDialog.setMessage(getString(R.string.join_progress_text));
	                pDialog.setCancelable(false);
	                pDialog.show();
		            break;
				case 1: // stop
					if (pDialog!=null) pDialog.dismiss();
					// Clearing the field makes a repeated 1 harmless and lets a later 0 create a
					// fresh dialog.
					pDialog = null;
		            break;
				case 2:
					bIsCheck = false;
					break;
			}
		}
	};

	

	WeakRefHandler mesgHandler;
	
	/**
	 * Progress marker: 0 on every resume, 1 after a code is requested, 2 after it is verified, 3
	 * after a gender is picked.
	 */
	int step;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    // Must run before setContentView, or the framework throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 

		// A fresh LayoutParams replaces the window attributes and dims what lies behind this
		// window by 0.7, on a scale where 0 is no dimming and 1 is black.
		LayoutParams layout = new LayoutParams();
		layout.flags = LayoutParams.FLAG_DIM_BEHIND;
		layout.dimAmount = 0.7f;
		
		getWindow().setAttributes(layout);
				
		overridePendingTransition(R.anim.zoom_out2, R.anim.zoom_in2);
		
	    setContentView(R.layout.addinfo_layout);
		
		// The base context serves the toast, resources and Common helpers; dialogs get the
		// activity itself instead.
		mContext = this.getBaseContext();

		toast = new CustomToast(mContext);

		getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
	    ImageButton button = (ImageButton) findViewById(R.id.addinfo_close_btn);
	    button.setOnClickListener(this);
	    
		Button btn = (Button) findViewById(R.id.myskey_myinfo_req_authcode_btn);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.myskey_myinfo_authcode_btn);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.myskey_myinfo_save_btn);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.myskey_myinfo_cancel_btn);
		btn.setOnClickListener(this);

	    TextView edittext = (TextView)this.findViewById(R.id.myskey_myinfo_email);
		// The field is prefilled with the account email, but nothing is stored until a code is
		// requested.
		edittext.setText(Common.getAccountEmailAddress(mContext));
		
		setGenderRadio();
		
		setSpinnerData();
	}

	private void setGenderRadio() {
	    int[] genderRadioId = {
				R.id.myinfo_radio_group_gender1
				,R.id.myinfo_radio_group_gender2
				,R.id.myinfo_radio_group_gender3
				,R.id.myinfo_radio_group_gender4
				,R.id.myinfo_radio_group_gender5
				,R.id.myinfo_radio_group_gender6
		};
	    
	    // All six groups get the same listener pattern, so that across all of them only one button
	    // stays checked.
	    for(int i=0; i<genderRadioId.length; i++) {
	    	RadioGroup radioGroup = (RadioGroup) findViewById(genderRadioId[i]);
	    	radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// A checkedId of -1 means the group was cleared, so there is nothing to
					// record.
					if(checkedId != -1) {

						// Only one gender group may hold a selection at a time
						for(int j=0; j<genderRadioId.length; j++) {
							if(group.getId() != genderRadioId[j]) {
								RadioGroup radioGrp = (RadioGroup) findViewById(genderRadioId[j]);
								// Detaching first stops clearCheck from calling this listener
								// while the loop runs. Here `this` is the anonymous listener, so
								// the same instance is reattached.
								radioGrp.setOnCheckedChangeListener(null);
								radioGrp.clearCheck();
								radioGrp.setOnCheckedChangeListener(this);
							}
						}

						setGener(checkedId);
					}
				}
			});
	    }

	}
	
	/**
	 * Maps the checked button to the entry at the same index of the userinfo_sex array. Buttons m1
	 * to m8 are indexes 0 to 7 and f1 to f8 are 8 to 15, so f2 gives entry 9. An id not in the
	 * table leaves USERSEX unchanged.
	 */
	private void setGener(int checkedId) {
		int[] genderId = {
				R.id.myskey_myinfo_sex_m1
				,R.id.myskey_myinfo_sex_m2
				,R.id.myskey_myinfo_sex_m3
				,R.id.myskey_myinfo_sex_m4
				,R.id.myskey_myinfo_sex_m5
				,R.id.myskey_myinfo_sex_m6
				,R.id.myskey_myinfo_sex_m7
				,R.id.myskey_myinfo_sex_m8
				,R.id.myskey_myinfo_sex_f1
				,R.id.myskey_myinfo_sex_f2
				,R.id.myskey_myinfo_sex_f3
				,R.id.myskey_myinfo_sex_f4
				,R.id.myskey_myinfo_sex_f5
				,R.id.myskey_myinfo_sex_f6
				,R.id.myskey_myinfo_sex_f7
				,R.id.myskey_myinfo_sex_f8
		};
		
		String[] sex_category = getResources().getStringArray(R.array.userinfo_sex);
		String sex = null;

		step = 3;
		
    	for(int i=0; i<genderId.length; i++)
    	{
    		if(genderId[i]==((checkedId))) {
    			sex = sex_category[i];
    			USERSEX = sex;
    		}
    	}
		myLog.d(TAG, "USERSEX: " + USERSEX);
	}
	
	private void setBirthYear(String val) {
		USERBIRTHYEAR = val;
	}
	
	Spinner birthSpinner;
	SpinnerAdapter birthAdapter;
	private void setSpinnerData() {

    	ArrayList<String> items = new ArrayList<String>();
    	
    	int nStartYear = Common.getYear();

		// Lists 100 years newest first: if Common.getYear returns Y, the items run Y, Y-1, and so
		// on down to Y-99.
		for(int i=nStartYear; i>nStartYear-100; i--) {
            items.add(String.valueOf(i));
        }
    	
    	String[] arrData = items.toArray(new String[items.size()]);
		
		if(arrData!=null && arrData.length>0){

			birthAdapter = new SpinnerAdapter(AdditionalInfoActivity.this, android.R.layout.simple_spinner_item, arrData, 14, Color.WHITE);
			
			birthSpinner = (Spinner) findViewById(R.id.myskey_myinfo_birthday_year_spinner);  
			birthSpinner.setAdapter(birthAdapter);

			birthSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    	// The selected item's text becomes USERBIRTHYEAR. The spinner also reports its
			    	// initial selection, so the newest year is stored without any user action.
			    	String data = parent.getItemAtPosition(position).toString();
			    	setBirthYear(data);
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {}
			});

			birthAdapter.notifyDataSetChanged();
		}
		    	
	}
	
    @Override
    public void onClick(View v) {
 	   // Close and cancel both just finish. The other three buttons drive the request, verify and
 	   // save steps.
 	   switch(v.getId()) {

	        case R.id.addinfo_close_btn:
	        case R.id.myskey_myinfo_cancel_btn:
	        	
	        	finish();
	            break;	            

	        case R.id.myskey_myinfo_req_authcode_btn:
			{
				sendEmailAuthCode();
			}
			break;
	        case R.id.myskey_myinfo_authcode_btn:
			{
				checkEmailAuthCode();
			}
			break;
	        case R.id.myskey_myinfo_save_btn:
		        {
		    		myFinish();
				}
				break;
	    }
    }
    
    /**
     * Mails the code as a large centered line above explanatory text, then starts the one-minute
     * bIsCheck window. The mail task's reply arrives in the handler below.
     */
    private void SendmailAuthCode(String mail, String code) {

		Common.setSMSPreference(this, "auth");

		String subject = "[" + getResources().getString(R.string.app_name) + "] " + getResources().getString(R.string.join_email_subject);
	    String text = "<br><br><p align=center><font size=5>"+code+"</font></p>" +"<p>"+ getResources().getString(R.string.join_email_bodytext) +"</p>";
	    
		new SendMailTask(mContext, new WeakRefHandler(AdditionalInfoActivity.this) {
			@Override
			public void handleMessage(Message msg) {
				// A what of 1 carries the Exception that stopped sending; a what of 2 carries the
				// server's reply text.
				switch (msg.what) {
					case 1: // failure
						Exception e = (Exception)msg.obj;
						e.printStackTrace();
						toast.showToast(mContext.getResources().getString(R.string.mycartviewdetail_sendmail_error));
						break;
					case 2: // success
						if (msg.obj != null) {
							String ret = (String)msg.obj;
							// A reply beginning with 0 counts as accepted: the request row is
							// hidden and the code entry row is shown. Any other reply is shown as
							// it is and logged.
							if (ret.startsWith("0")) {
								String resultMessage = mContext.getString(R.string.join_get_smsnumber_text);
								Common.showServerMgsDialogOnUI(AdditionalInfoActivity.this, resultMessage, bIsJoin);
								((LinearLayout) findViewById(R.id.myskey_myinfo_req_authcode_ti)).setVisibility(View.GONE);
								((LinearLayout) findViewById(R.id.myskey_myinfo_authcode_ti)).setVisibility(View.VISIBLE);
							} else {
								Common.showServerMgsDialogOnUI(AdditionalInfoActivity.this, ret, bIsJoin);
								myLog.e(TAG, ret);
							}
						}
						break;
				};
				
			}
		}).execute(new String[] { mail,"", subject, text ,"" });
	    
	    bIsCheck = true;
	    // Posts message 2 after 60000 ms, which sets bIsCheck back to false.
	    m_cHandler.sendEmptyMessageDelayed(2, 60000);  
	}
    
	/**
	 * Shows a one-button dialog. Pressing OK launches TutorialActivity if the tutorial_flag
	 * preference is true, removing the flag first so it does not run again. The activity finishes
	 * only when bFinish is true.
	 */
	private void alert(String message, final boolean bFinish) {
		
		final CustomAlertDialog myDialog = new CustomAlertDialog(AdditionalInfoActivity.this);
		
		String[] btnTxt = new String[1];
		btnTxt[0] = mContext.getResources().getString(R.string.btn_ok);
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				
		    	boolean tut = Common.getSharedPreferencesBoolean("tutorial_flag", mContext);
		    	myLog.d(TAG, "tut = "+ tut);
		    	if(tut) {

					// 튜토리얼 첫 실행 플래그값 삭제
					Common.removeSharedPreferences("tutorial_flag", mContext);
					// 튜토리얼창 실행
					Intent intent = new Intent(AdditionalInfoActivity.this, TutorialActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
		    	}
				
				if (bFinish==true) {
					finish();
				}
			}
		};

		myDialog.setCustomAlertDialog(message, btnTxt, onClickListener);
		myDialog.show();

	}
    
	private String getAuthCode( ) {		
		DecimalFormat df = new DecimalFormat("0000");
		SecureRandom random = new SecureRandom();
		// nextInt(9999) gives 0 to 9998, so num runs from 1 to 9999 and 0000 is never produced.
		// The format pads to four digits, so 7 becomes 0007.
		int num = random.nextInt(9999) + 1;
		return df.format(num);
	}
	
	private void sendEmailAuthCode() {
		
	    EditText email = (EditText)this.findViewById(R.id.myskey_myinfo_email);
	    String userEmail = email.getText().toString();

		// Each request makes a new code that replaces the previous one, so only the latest mailed
		// code verifies.
		AUTHCODE_IMSI = getAuthCode();			
		
		SendmailAuthCode(userEmail, AUTHCODE_IMSI);
		
		USEREMAIL = userEmail;

		step = 1;
	}
	
	private void checkEmailAuthCode() {
		EditText code = (EditText)this.findViewById(R.id.myskey_myinfo_authcode_val);
	    String userAuthCode = code.getText().toString();

		// Empty input and a wrong code get the same message. If no code was requested yet,
		// AUTHCODE_IMSI is null and equals returns false.
		if(!TextUtils.isEmpty(userAuthCode)) {
			if(userAuthCode.equals(AUTHCODE_IMSI)) {

				// AUTHCODE is filled only here, and it is what myFinish's last check needs.
				AUTHCODE = AUTHCODE_IMSI;

				step = 2;
				//다음 단계 오픈
				((LinearLayout) findViewById(R.id.myskey_myinfo_req_authcode_ti)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.myskey_myinfo_authcode_ti)).setVisibility(View.GONE);
			} else {

				String message = getResources().getString(R.string.addinfo_incorrect_code);
				alert(message, false);
			}
		} else {

			String message = getResources().getString(R.string.addinfo_incorrect_code);
			alert(message, false);
		}
	}
	
    /**
     * Checks email, gender, birth year and verified code in that order and alerts on the first one
     * missing. Each alert leaves the activity open.
     */
    private void myFinish() {
    	if(USEREMAIL==null || USEREMAIL.equals("")) {

    		String message = getResources().getString(R.string.addinfo_email_desc);
    		alert(message, false);
    		return;
    	} else if(USERSEX==null || USERSEX.equals("")) {

    		String message = getResources().getString(R.string.addinfo_sex_desc);
			alert(message, false);
			return;
    	} else if(USERBIRTHYEAR==null || USERBIRTHYEAR.equals("")) {

    		String message = getResources().getString(R.string.addinfo_birth_desc);
			alert(message, false);
			return;
    	} else if(AUTHCODE==null  || AUTHCODE.equals("")) {

			String message = getResources().getString(R.string.addinfo_authcode_desc);
			alert(message, false);
			return;
    	}
    	
        String imei = Common.getIMEI(mContext);

        imei = imei.trim();
        
    	String phonenumber = Common.getPhoneNumber(mContext);
    	phonenumber = phonenumber.trim();
    	
		String login_ip = Common.getIPAddress(true);
		login_ip = login_ip.trim();
		
		String model = Build.MODEL;
		String action = getResources().getString(R.string.join_member);
		action = action.trim();
		
		String parameter = null;
		GetValueFromServer authNumberServer = new GetValueFromServer(this, mHandler);
		
		try {
	    	// Joins eight fields with # in a fixed order: IMEI, phone number, email, gender, birth
	    	// year, code, IP and model. The string is Base64-encoded and sent with the join_member
	    	// action, and the reply arrives in mHandler.
	    	parameter = imei +"#"+ phonenumber +"#"+ USEREMAIL +"#"+ USERSEX +"#"
	    			+ USERBIRTHYEAR +"#"+ AUTHCODE +"#"+ login_ip +"#"+ model ;
			authNumberServer.execute(new String[] { action, Common.getBase64encode(parameter) });
		} catch (Exception e) {
			e.printStackTrace();
		}

    }    

    @Override
	public void onResume() {
	    super.onResume();
	    // Each return to the screen resets the progress marker, while the collected fields are
	    // kept.
	    step = 0;
	}

	@Override
    public void onPause() {
      super.onPause();
	  
	  // Uses the reverse animation pair of the one used when opening.
	  overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

	@SuppressLint("HandlerLeak")
	public void handleMessage(Message msg) {}
	
	// Handles the server's reply to the member info request
	@SuppressLint("HandlerLeak")
	private WeakRefHandler mHandler = new WeakRefHandler(this) {
		@Override
		public void handleMessage(Message msg) {

			// A what of 0 carries the server's JSON under the value key; any other what is
			// reported as a timeout.
			switch(msg.what) {

				case 0:

					String jsonData = msg.getData().getString("value");

					JSONParser jsonParser = new JSONParser(mContext, false);
					String[] jsonListKey = new String[] { "ret", "mesg" };
					// Reads ret and mesg from entry 0 of the Result element. A null map is
					// reported as incorrect server data.
					HashMap map = jsonParser.getJSONResult( "Result", jsonData, 0, jsonListKey );
					if( map != null ) {
						// A ret of FALSE shows the server's mesg text and keeps the screen open;
						// any other value counts as success.
						if( map.get("ret").toString().equals("FALSE") ) {

							alert(map.get("mesg").toString(), false);
							return;
						} else {

							// The dialog finishes the activity only once OK is pressed, so
							// setResult on the next line runs before finish and the caller
							// receives RESULT_OK.
							alert(getResources().getString(R.string.addinfo_complete_desc), true);
							setResult(RESULT_OK);
						}
					} else {

						alert(getResources().getString(R.string.server_data_incorrect), false);
					}

					break;
				default:

					alert(getResources().getString(R.string.timeout_message), false);

					break;
			}
		}

	};
}
