/*
 * Builds and shows a message dialog with a title, a message, an optional text field, an OK button,
 * an optional cancel button and a close icon, and records how it was closed. The constructors and
 * setters only fill fields. onCreate reads those fields to build the views, so changes must be
 * made before the dialog is first created. The OK and cancel buttons update retValue or
 * HANDLER_KEY, call the stored dismiss listener and then dismiss. Callers then read getResult,
 * getHandlerKey and getValue.
 */
package com.torrotix.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotix.R;

public class CustomDialog extends Dialog {

	private EditText _inputValue;

	/**
	 * These are read only in onCreate, so setTitle and setMessage change the display only if
	 * called before the dialog is first shown.
	 */
	String title = "", mesgText = "", btnText = "", cancelbtnText = "";

	boolean input = false, cancel = false, cancelaction = false;

	/**
	 * HANDLER_KEY is what getHandlerKey reports. It is replaced by cancelresult when cancel is
	 * pressed and by -1 when back is pressed.
	 */
	int cancelresult = 0, inputtype = 0, HANDLER_KEY = 0;

	/**
	 * Starts true, so closing through the close icon or the back key still reports true.
	 */
	boolean retValue = true;
	
	Context mContext;
	/**
	 * Simple Constructor
	 */
	public CustomDialog(Context context, String strMessage) {
		super(context);
		mContext = context;
		title = context.getResources().getString(R.string.app_name);
		mesgText = strMessage;
		btnText = context.getResources().getString(R.string.btn_ok);
		cancelbtnText = null;
		input = false;
		cancel = false;
		cancelaction = false;
		cancelresult = 0;
		inputtype = 0;
		HANDLER_KEY = 0;
	}

	/**
	 * Simple Constructor
	 */
	public CustomDialog(Context context, String strTitle, String strMessage) {
		super(context);
		mContext = context;
		title = strTitle;
		mesgText = strMessage;
		btnText = context.getResources().getString(R.string.btn_ok);
		cancelbtnText = null;
		input = false;
		cancel = false;
		cancelaction = false;
		cancelresult = 0;
		inputtype = 0;
		HANDLER_KEY = 0;
	}

	/**
	 * Simple Constructor
	 */
	public CustomDialog(Context context, String strTitle, String strMessage, String strSubmitText) {
		super(context);
		mContext = context;
		title = strTitle;
		mesgText = strMessage;
		btnText = strSubmitText;
		cancelbtnText = null;
		input = false;
		cancel = false;
		cancelaction = false;
		cancelresult = 0;
		inputtype = 0;
		HANDLER_KEY = 0;
	}

	/**
	 * Simple Constructor
	 */
	public CustomDialog(Context context, String strTitle, String strMessage, String strSubmitText, String strCancelText) {
		super(context);
		mContext = context;
		title = strTitle;
		mesgText = strMessage;
		btnText = strSubmitText;
		cancelbtnText = strCancelText;
		input = false;
		cancel = true;
		cancelaction = true;
		// With this constructor, getHandlerKey returns 5 until cancel is pressed, which makes it
		// 4, or back is pressed, which makes it -1.
		cancelresult = 4;
		inputtype = 0;
		HANDLER_KEY = 5;
	}

	/**
	 * Advanced Constructor
	 */
	public CustomDialog(Context context, String strTitle, String strMessage, String strSubmitText, String strCancelText, boolean bInput, boolean bCancel,
			boolean bCancelAction, int iCancelResult, int iInputType, int iHandlerKey) {
		super(context);
		mContext = context;
		title = strTitle;
		mesgText = strMessage;
		btnText = strSubmitText;
		cancelbtnText = strCancelText;
		input = bInput;
		cancel = bCancel;
		cancelaction = bCancelAction;
		cancelresult = iCancelResult;
		inputtype = iInputType;
		HANDLER_KEY = iHandlerKey;
	}

	public void Builder(Context context) {mContext = context;};
	public void setTitle(String strTitle) {
		title = strTitle;
	}
	public void setMessage(String strMessage) {
		mesgText = strMessage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);
		((TextView) findViewById(R.id.custom_dialog_title)).setText("" + title);
		_inputValue = (EditText) findViewById(R.id.custom_dialog_value);
		// Only value 1 changes the field, to masked password text; any other value keeps the
		// layout's input type.
		switch (inputtype) {
		case 0:
			break;
		case 1:
			_inputValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		}
		// The field is hidden but still found, so getValue works once onCreate has run; before
		// that _inputValue is null.
		if (!input) {
			_inputValue.setVisibility(View.GONE);
		}

		Button okbutton = (Button) findViewById(R.id.custom_dialog_okbtn);
		okbutton.setText(btnText);
		okbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener runs before dismiss(), so it can read getResult, getHandlerKey and
				// getValue while the dialog is still showing.
				retValue = true;
				if (_listener != null) {
					_listener.onDismiss(CustomDialog.this);
				}
				dismiss();
			}
		});

		Button dismissbutton = (Button) findViewById(R.id.custom_dialog_cancelbtn);
		if (cancel) {
			dismissbutton.setText(cancelbtnText);
			dismissbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					retValue = false;
					HANDLER_KEY = cancelresult;
					if (_listener != null) {
						_listener.onDismiss(CustomDialog.this);
					}
					dismiss();
				}
			});
		} else
			dismissbutton.setVisibility(View.GONE);

		ImageView closeimage = (ImageView) findViewById(R.id.custom_dialog_close_btn);
		closeimage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismisses without touching retValue or HANDLER_KEY and without calling the
				// stored listener.
				dismiss();
			}
		});

		((TextView) findViewById(R.id.custom_dialog_mesg)).setText("" + mesgText);

		// A transparent window background lets the layout draw its own background, and the width
		// fills the screen.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private DialogInterface.OnDismissListener _listener;

	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		// Not passed to super, so Dialog's own dismiss path never calls this listener; only the
		// two buttons do.
		_listener = listener;
	};

	public String getValue() {
		return _inputValue.getText().toString();

	};

	public boolean getResult() {
		return retValue;

	}

	public int getHandlerKey() {

		return HANDLER_KEY;
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Super then handles back as a cancel, which also skips the stored listener.
			HANDLER_KEY = -1;

		}
		return super.onKeyDown(keyCode, event);
	}

}
