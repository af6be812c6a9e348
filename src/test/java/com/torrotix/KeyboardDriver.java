package com.torrotix;

import android.app.Activity;
import android.app.Application;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.torrotix.setting.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The keyboard as Android runs it: the service created, bound to an editor, its input view shown
 * and laid out; keys are tapped on the view by their labels. Keys in braces name a label of more
 * than one character ({한/영}) or a key code ({-901}); {long:x} holds key x for a second.
 */
class KeyboardDriver {
	final Application app = RuntimeEnvironment.getApplication();
	final EditText editor = new EditText(app);
	final SoftKeyboard service;
	final LatinKeyboardView view;
	final EditorInfo info = new EditorInfo();

	KeyboardDriver(int inputType) {
		editor.setInputType(inputType);
		service = Robolectric.setupService(SoftKeyboard.class);
		info.inputType = inputType;
		info.packageName = app.getPackageName();
		InputMethod method = (InputMethod) service.onCreateInputMethodInterface();
		method.bindInput(new InputBinding(editor.onCreateInputConnection(info), null, 0, 0));
		view = (LatinKeyboardView) service.onCreateInputView();
		// the input window can't be shown here: the view is shown in a window of its own
		Robolectric.setupActivity(Activity.class).setContentView(view);
		service.onStartInput(info, false);
		service.onStartInputView(info, false);
		layout();
	}

	KeyboardDriver() {
		this(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	}

	/** Measures and lays the view out at a phone's width, as the input window does. */
	void layout() {
		int width = app.getResources().getDisplayMetrics().widthPixels;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	Keyboard.Key find(String token) {
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			if (token.startsWith("{") ? token.equals("{" + key.codes[0] + "}") || (key.label != null && token.equals("{" + key.label + "}"))
					: key.label != null && token.equals(key.label.toString())) {
				return key;
			}
		}
		throw new IllegalArgumentException("no key " + token + " on layout " + CatchKeyType.genKeyTypes(view.getKeyboard()));
	}

	KeyboardDriver type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			int end = keys.charAt(i) == '{' ? keys.indexOf('}', i) + 1 : i + 1;
			String token = keys.substring(i, end);
			token = token.equals(" ") ? "{32}" : token;
			i = end - 1;
			boolean hold = token.startsWith("{long:");
			tap(find(hold ? token.substring(6, token.length() - 1) : token), hold ? 1000 : 10);
		}
		return this;
	}

	/** Touches the key's middle for the given time. */
	void tap(Keyboard.Key key, long millis) {
		float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
		long down = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Saves a setting as the settings screen does. */
	static void setting(int key, int value) {
		Application app = RuntimeEnvironment.getApplication();
		new Settings(app).setConfigureData(app.getString(key), value);
	}

	String text() {
		return editor.getText().toString();
	}
}
