package com.torrotix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.torrotix.R;
import com.torrotix.band.BandLoginActivity;
import com.torrotix.band.NaverBand;
import com.torrotix.facebook.AndroidFacebook;
import com.torrotix.pinterest.SendPinterest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Facebook, Band and Pinterest screens that the share grid opens, over their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {
	static Intent share(Class<? extends Activity> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("urltext", "https://example.com/a")
				.putExtra("title", "T").putExtra("bodytext", "B").putExtra("imgurl", "http://localhost:18080/share/images/d/1.jpg");
	}

	/** Waits for a start that the screen makes from a worker thread. */
	static Intent startedBy(Activity activity) throws InterruptedException {
		// Up to 100 tries 50 ms apart, idling the main looper each time; returns null if nothing
		// was started.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void facebookPostsTheEditedTextToTheFacebookApp() throws Exception {
		ShareJobsTest.install("com.facebook.katana", Intent.ACTION_SEND, null);
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// Gives the app's package info a signature; the bytes themselves are not checked.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(app).signatures =
				new Signature[] { new Signature("0a0b") };
		AndroidFacebook screen = Robolectric.buildActivity(AndroidFacebook.class, share(AndroidFacebook.class)).setup().get();

		((EditText) screen.findViewById(R.id.facebook_text)).setText("look at this");
		screen.findViewById(R.id.facebook_bt_ok).performClick();
		Intent post = startedBy(screen);
		assertEquals("com.facebook.katana", post.getPackage());
		// The post joins the title, the edited text in place of the body, and the link, one per
		// line.
		assertEquals("T\nlook at this\nhttps://example.com/a", post.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void bandPostsToThePickedBand() throws Exception {
		ShareJobsTest.install("com.nhn.android.band", Intent.ACTION_SEND, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NaverBand.class).putExtra("subTitle", "T")
				.putExtra("body", "B").putExtra("linkButtonText", "https://example.com/a");
		NaverBand screen = Robolectric.buildActivity(NaverBand.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		GridView bands = (GridView) screen.findViewById(R.id.band_listView);
		// Exactly one band is offered to pick from.
		assertEquals(1, bands.getAdapter().getCount());
		bands.getAdapter().getView(0, null, bands).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Posting needs a band picked first, so the item click comes before the button.
		screen.findViewById(R.id.band_bt).performClick();

		Intent post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.nhn.android.band", post.getPackage());
		// The subtitle, body and link are joined one per line.
		assertEquals("T\nB\nhttps://example.com/a", post.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void bandLoginKeepsWhatIsShared() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NaverBand.class).putExtra("body", "B");
		// With no profile the screen starts the login screen, whose intent the next line picks up.
		NaverBand screen = Robolectric.buildActivity(NaverBand.class, intent).setup().get(); // no profile: signed out
		shadowOf(Looper.getMainLooper()).idle();
		BandLoginActivity login = Robolectric.buildActivity(BandLoginActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.btn_band_login).performClick();
		// The login passes the shared body on to the screen it starts next.
		assertEquals("B", shadowOf(login).getNextStartedActivity().getStringExtra("body"));
	}

	@Test
	public void pinterestPinsAtOnceAndCloses() throws Exception {
		ShareJobsTest.install("com.pinterest", Intent.ACTION_SEND, null);
		SendPinterest screen = Robolectric.buildActivity(SendPinterest.class, share(SendPinterest.class)).setup().get();

		// The pin intent is started during setup, before any click.
		Intent pin = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.pinterest", pin.getPackage());
		// Only the body and the link are posted; the title is left out.
		assertEquals("B\nhttps://example.com/a", pin.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
