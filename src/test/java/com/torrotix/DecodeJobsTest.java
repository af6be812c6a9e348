/*
 * Runs encoding and decoding end to end: KeyboardDriver types the encode key, EncodeTextDialog
 * takes a text, a curation link or a cropped photo, and the keyboard's output is copied to the
 * clipboard. ClipboardMonitorService decodes the copied text and starts PopupTextService with the
 * results in "cliparray"; popup builds that service and finds its boxes on the overlay window.
 * setUp starts StandInServer, the keyboard and the clipboard watch before any copy, and overlay
 * drawing is allowed unless a test turns it off. The static helpers are also used by
 * DecodeRulesTest.
 */
package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltato.permissionoverlay.PermPermission;
import com.caltato.permissionoverlay.PermissionOverlay;
import com.torrotix.network.SecureNetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Encode and decode as a user meets them: the keyboard's encode key out, the clipboard in, the popup read back. */
@RunWith(RobolectricTestRunner.class)
public class DecodeJobsTest {
	KeyboardDriver keyboard;
	Application app;

	@Before
	public void setUp() {
		// Runs before the keyboard is made, so it is ready before any upload or link the tests
		// use.
		StandInServer.start();
		keyboard = new KeyboardDriver();
		app = keyboard.app;
		ShadowSettings.setCanDrawOverlays(true);
		// The keyboard has just started the watch, so its intent is the next started service
		// startWatch reads.
		startWatch(app);
	}

	/** The clipboard watch as the keyboard starts it. */
	static void startWatch(Application app) {
		// Reading the intent takes it off the queue, so a later copy finds only what the watch
		// itself starts.
		Intent watch = shadowOf(app).getNextStartedService();
		assertEquals(ClipboardMonitorService.class.getName(), watch.getComponent().getClassName());
		Robolectric.buildService(ClipboardMonitorService.class, watch).create().startCommand(0, 1);
	}

	/**
	 * The key is stored as the app stores it: a "1" flag plus the key enciphered by getEncString.
	 */
	static void setPrivateKey(Context context, String key) throws Exception {
		Common.saveSharedPreferences("user_enc_key", false, "1", context);
		Common.saveSharedPreferences("user_enc_key_1", false, SecureNetworkUtil.getEncString(9, key), context);
	}

	/**
	 * Polls up to 300 times with 10 ms sleeps, about three seconds, idling the main looper each
	 * time; on timeout it returns quietly and the next assertion reports the failure.
	 */
	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Copies text; returns the intent ClipboardMonitorService starts PopupTextService with, or null. */
	static Intent copy(Application app, String text) throws Exception {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", text));
		Intent started = null;
		// Polls about three seconds; null means the watch started no service in that time.
		for (int i = 0; i < 300 && started == null; i++) { // the watch decodes on a thread of its own
			Thread.sleep(10);
			started = shadowOf(app).getNextStartedService();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the clipboard watch's debounce
		return started;
	}

	/** What the popup was asked to show for a copied text, or null when it wasn't started. */
	static List<String> decoded(Application app, String text) throws Exception {
		// Null when the watch started no popup, for example when nothing decoded.
		Intent popup = copy(app, text);
		return popup == null ? null : popup.getStringArrayListExtra("cliparray");
	}

	/** The encode key, then the dialog as the keyboard opened it. */
	Activity openEncoder() {
		// Typing this key code is what opens the dialog; it is then built from the exact intent
		// the keyboard started.
		keyboard.type("{-910}");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(EncodeTextDialog.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EncodeTextDialog.class, intent).setup().get();
	}

	/** PopupTextService started as ClipboardMonitorService asked; its boxes as drawn on the overlay. */
	PopupTextService popup;

	LinearLayout popup(Intent intent) {
		// Each call builds a new service from the given intent and keeps it in the field so a test
		// can check whether it stopped itself.
		popup = Robolectric.buildService(PopupTextService.class, intent).create().startCommand(0, 1).get();
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The popup is the last view added to the window manager; its boxes sit in ocr_result_box,
		// and the newest box is its last child.
		return (LinearLayout) views.get(views.size() - 1).findViewById(R.id.ocr_result_box);
	}

	/** A box is [close, scroll view with the content, buttons (copy or save, handle)]. */
	static View content(ViewGroup box) {
		// Child 1 is the scroll view, and the content is the first child inside it.
		return ((ViewGroup) box.getChildAt(1)).getChildAt(0);
	}

	@Test
	public void encodeKeyPutsTheTextEncodedAndThePopupShowsIt() throws Exception {
		Activity dialog = openEncoder();
		((EditText) dialog.findViewById(R.id.encode_text_value)).setText("안녕 hello");
		dialog.findViewById(R.id.encode_text_okbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
		String typed = keyboard.text();
		// The frame is an s, then letters a to p with an optional v, then a t.
		assertTrue(typed, typed.matches("s[a-pv]+t"));

		// The frame is wrapped in other words, and the watch still finds it.
		Intent intent = copy(app, "look: " + typed + " (from a friend)");
		LinearLayout boxes = popup(intent);
		ViewGroup box = (ViewGroup) boxes.getChildAt(boxes.getChildCount() - 1);
		assertEquals("안녕 hello", ((TextView) content(box)).getText().toString());

		((ViewGroup) box.getChildAt(2)).getChildAt(0).performClick(); // copy
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("안녕 hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
		// Lets the debounce for the popup's own copy run out before the box is closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		box.getChildAt(0).performClick(); // close: the last box closes the popup
		assertTrue(shadowOf(popup).isStoppedBySelf());
	}

	@Test
	public void curationLinkIsEncodedWithTheTextAndOpensADView() throws Exception {
		Activity dialog = openEncoder();
		((EditText) dialog.findViewById(R.id.encode_text_value)).setText("look at this");
		dialog.findViewById(R.id.encode_url_setbtn).performClick();
		Intent pick = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals("com.torrotix.curation.CurationFragmentActivity", pick.getComponent().getClassName());
		// The curation screen's answer is a link in the "link" extra, as it would return after a
		// pick.
		shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("link", "http://localhost:18080/curation.php?idx=1"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(dialog.isFinishing());

		Intent intent = copy(app, keyboard.text());
		// The text and the link come back as two separate entries, in that order.
		assertEquals(Arrays.asList("look at this", "http://localhost:18080/curation.php?idx=1"), intent.getStringArrayListExtra("cliparray"));
		LinearLayout boxes = popup(intent);
		// Clicking the link box's content opens ADView with the link under QUERY.
		content((ViewGroup) boxes.getChildAt(boxes.getChildCount() - 1)).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.torrotix.webview.ADView", open.getComponent().getClassName());
		assertEquals("http://localhost:18080/curation.php?idx=1", open.getStringExtra("QUERY"));
	}

	/** The image button, then the album: the crop that the picked image goes to. */
	static Intent crop(Activity dialog) {
		dialog.findViewById(R.id.encode_image_setbtn).performClick();
		// The image button opens a custom alert whose second button is the album.
		ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_buttons);
		buttons.getChildAt(1).performClick(); // album
		Intent album = shadowOf(dialog).getNextStartedActivityForResult().intent;
		// Choosing an image from the album leads at once to a crop started for result.
		shadowOf(dialog).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		return crop;
	}

	@Test
	public void imageIsEncryptedUploadedAndShownDecrypted() throws Exception {
		Activity dialog = openEncoder();
		Intent crop = crop(dialog);
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The crop returns the bitmap under "data", 40 by 30 and all red, and the dialog shows it.
		shadowOf(dialog).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(dialog.findViewById(R.id.encode_image_value).isShown());

		dialog.findViewById(R.id.encode_text_okbtn).performClick();
		// The photo is encrypted and uploaded off the main thread, so the test waits for the
		// keyboard's text.
		waitFor(() -> keyboard.text().length() > 0);
		File uploads = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.path));
		assertEquals(0, uploads.list().length); // the encrypted file is sent, then deleted

		Intent intent = copy(app, keyboard.text());
		// For a photo the first entry is the server path of the upload, not text.
		String path = intent.getStringArrayListExtra("cliparray").get(0);
		assertTrue(path, path.startsWith("encdata/users/"));
		LinearLayout boxes = popup(intent);
		ViewGroup box = (ViewGroup) boxes.getChildAt(boxes.getChildCount() - 1);
		ImageView image = (ImageView) ((ViewGroup) content(box)).getChildAt(0);
		// The image is downloaded and decrypted off the main thread, so the test waits for a
		// drawable.
		waitFor(() -> image.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The width of 40 survives the round trip.
		assertEquals(40, shown.getWidth());
		int pixel = shown.getPixel(20, 15); // red, as far as JPEG keeps it
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);

		((ViewGroup) box.getChildAt(2)).getChildAt(0).performClick(); // save
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "lockey");
		// Saving writes one file into the lockey folder under DCIM.
		assertEquals(1, saved.list().length);
	}

	@Test
	public void textAndPhotoOutliveARotationAndARecreate() throws Exception {
		keyboard.type("{-910}");
		ActivityController<EncodeTextDialog> encoder = Robolectric.buildActivity(EncodeTextDialog.class, shadowOf(app).getNextStartedActivity()).setup();
		Activity dialog = encoder.get();
		((EditText) dialog.findViewById(R.id.encode_text_value)).setText("typed");
		RuntimeEnvironment.setQualifiers("+land");
		// The rotation recreates the dialog's views, and the typed text must survive it.
		encoder.configurationChange();
		assertEquals("typed", ((EditText) dialog.findViewById(R.id.encode_text_value)).getText().toString());
		Intent crop = crop(dialog);
		// The crop was asked to write its result to the file in its output extra, so the test
		// writes a JPEG there.
		try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(dialog).receiveResult(crop, Activity.RESULT_OK, null); // the crop wrote its output file and sends no data
		RuntimeEnvironment.setQualifiers("+port");
		encoder.configurationChange();
		// After rotating back the photo is still shown, and after a full recreate the ok button is
		// still enabled.
		assertTrue(dialog.findViewById(R.id.encode_image_value).isShown());
		dialog = encoder.recreate().get();
		assertTrue(dialog.findViewById(R.id.encode_text_okbtn).isEnabled());
		dialog.findViewById(R.id.encode_text_okbtn).performClick();
		waitFor(() -> keyboard.text().length() > 0);
		// The photo taken from the output file is encoded into a frame like any other.
		assertTrue(keyboard.text(), keyboard.text().matches("s[a-pv]+t"));
	}

	@Test
	public void aPhotoThatCannotBeWrittenShowsTheFailure() throws Exception {
		Activity dialog = openEncoder();
		shadowOf(dialog).receiveResult(crop(dialog), Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		File storage = Environment.getExternalStorageDirectory(); // gone, as a removed card is
		// External storage is emptied and removed before ok, so writing the photo fails.
		for (File f : storage.listFiles()) f.delete();
		storage.delete();
		dialog.findViewById(R.id.encode_text_okbtn).performClick();
		// The failure is shown in a CustomAlertDialog whose message names the exception, and
		// nothing is typed.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.torrotix.widget.CustomAlertDialog);
		String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_message)).getText().toString();
		assertTrue(shown, shown.contains("FileNotFoundException"));
		assertEquals("", keyboard.text());
	}

	@Test
	public void overlayPermissionIsAskedAndThePopupShowsOnceGranted() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		// The frame comes straight from the keyboard service, so no dialog is needed.
		String text = keyboard.service.getEncodeText("hi");
		// With overlays not allowed, the watch starts PermissionOverlay instead of the popup, so
		// copy finds no service.
		assertEquals(null, copy(app, text));
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals("com.caltato.permissionoverlay.PermissionOverlay", ask.getComponent().getClassName());
		ShadowSettings.setCanDrawOverlays(true);
		// Once overlays are allowed, the popup_message toast appears within two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.CustomToastText);
		assertEquals(app.getString(R.string.popup_message), toast.getText().toString());
		// A second copy of the same frame now starts the popup.
		assertEquals(Arrays.asList("hi"), decoded(app, text));
	}

	@Test
	public void overlayLeftOffInSettingsIsDeniedAndOneAllowedIsGrantedAtOnce() throws Exception {
		new PermPermission(app); // a request built and never checked
		ShadowSettings.setCanDrawOverlays(false);
		String text = keyboard.service.getEncodeText("hi");
		copy(app, text);
		PermissionOverlay screen = Robolectric.buildActivity(PermissionOverlay.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The overlay settings screen comes back cancelled, and the dialog's negative button ends
		// the request.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.CustomToastText);
		// A Permission Denied toast is shown and the permission screen finishes.
		assertTrue(toast.getText().toString().startsWith("Permission Denied"));
		assertTrue(screen.isFinishing());

		copy(app, text); // asked again, and allowed before the screen shows
		Intent ask = shadowOf(app).getNextStartedActivity();
		ShadowSettings.setCanDrawOverlays(true);
		screen = Robolectric.buildActivity(PermissionOverlay.class, ask).setup().get();
		assertTrue(screen.isFinishing()); // granted, and no settings opened
	}
}
