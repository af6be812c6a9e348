package com.torrotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** What the start and core's tests share: launching as Android would, reading and drawing a screen. */
public class CoreHost {
	/** Where the app's AsyncTasks wait until idle() runs them. */
	static org.robolectric.android.util.concurrent.PausedExecutorService background;

	/** Launches CKMain as the launcher does (MAIN / LAUNCHER). */
	public static ActivityController<CKMain> launch() {
		background = new org.robolectric.android.util.concurrent.PausedExecutorService();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(background);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), CKMain.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Robolectric.buildActivity(CKMain.class, intent).setup();
	}

	/** The intent of the activity of that type that the app asked Android to start last; null if none. */
	public static Intent nextIntent(Class<? extends Activity> type) {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
				return next;
			}
		}
		return null;
	}

	/** Starts the activity of that type that the app asked Android to start last, as Android would; null if none. */
	public static <T extends Activity> T startNext(Class<T> type) {
		Intent next = nextIntent(type);
		return next == null ? null : Robolectric.buildActivity(type, next).setup().get();
	}

	/** Clicks the i-th button of the dialog shown last (a CustomAlertDialog). */
	public static void clickDialogButton(int i) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((ViewGroup) dialog.findViewById(R.id.custom_alert_buttons)).getChildAt(i).performClick();
		idle();
	}

	/** This app's input method as the system lists it: the service that the manifest declares for it. */
	static android.view.inputmethod.InputMethodInfo inputMethod() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		android.content.pm.ResolveInfo service = app.getPackageManager().queryIntentServices(
				new Intent(android.view.inputmethod.InputMethod.SERVICE_INTERFACE).setPackage(app.getPackageName()),
				android.content.pm.PackageManager.GET_META_DATA).get(0);
		return new android.view.inputmethod.InputMethodInfo(app, service);
	}

	/** What the user does in the system's input-method settings: enables this app's keyboard. */
	public static void enableKeyboard() throws Exception {
		shadowOf((android.view.inputmethod.InputMethodManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
				.setEnabledInputMethodInfoList(java.util.Collections.singletonList(inputMethod()));
	}

	/** What the user does in the input-method picker: chooses this app's keyboard. */
	public static void chooseKeyboard() throws Exception {
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, inputMethod().getId());
	}

	/** Waits as long as the guide's polls do (1 s each). */
	public static void waitSecond() {
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		idle();
	}

	/** Goes through the install guide as a user would, from the licence (step 10) to its finish; returns the step screens' titles. */
	public static java.util.List<String> walkGuide(com.torrotix.guide.InstallGuide guide) throws Exception {
		java.util.List<String> titles = new java.util.ArrayList<>();
		titles.add(((TextView) guide.findViewById(R.id.guide_step10_tit)).getText().toString());
		((android.widget.CheckBox) guide.findViewById(R.id.step10_lic)).setChecked(true);
		((android.widget.CheckBox) guide.findViewById(R.id.step10_next)).setChecked(true);
		idle();
		titles.add(((TextView) guide.findViewById(R.id.guide_step11_tit)).getText().toString());
		guide.findViewById(R.id.step11_next).performClick();
		idle();
		clickDialogButton(0);
		enableKeyboard();
		waitSecond();
		titles.add(((TextView) guide.findViewById(R.id.guide_step21_tit)).getText().toString());
		guide.findViewById(R.id.step21_next).performClick();
		idle();
		chooseKeyboard();
		waitSecond();
		titles.add(((TextView) guide.findViewById(R.id.guide_step31_tit)).getText().toString());
		guide.findViewById(R.id.step31_type0).performClick();
		guide.findViewById(R.id.step31_next).performClick();
		idle();
		titles.add(((TextView) guide.findViewById(R.id.guide_stepfinish_tit)).getText().toString());
		guide.findViewById(R.id.stepfinish_next).performClick();
		idle();
		return titles;
	}

	/** Runs what is posted on the main thread and the background tasks, until all is quiet. */
	public static void idle() {
		ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
		for (int quiet = 0; quiet < 3;) {
			main.idle();
			boolean ran = background != null && background.runAll() > 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			quiet = main.isIdle() && !ran ? quiet + 1 : 0;
		}
	}

	/** The visible text of a screen, one view a line; images give their description. */
	public static String text(Activity activity) {
		StringBuilder sb = new StringBuilder();
		layout(activity);
		text(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void text(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && view.getContentDescription() != null && !hasText(view.getParent())) {
			sb.append('[').append(view.getContentDescription()).append("]\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	private static boolean hasText(Object parent) {
		if (parent instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
				if (((ViewGroup) parent).getChildAt(i) instanceof TextView) {
					return true;
				}
			}
		}
		return false;
	}

	private static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return root;
	}

	/** Draws the screen (480x800) into a PNG under target/. */
	public static File png(Activity activity, String name) throws Exception {
		View root = layout(activity);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
