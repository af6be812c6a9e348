package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.torrotix.emoticon.EmoticonFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The jobs of emoticons, curation links and the app row's lists, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
	@Before
	public void server() {
		StandInServer.start();
	}

	/** Runs the main looper (its clock too) until done holds; the network and tasks run on their threads. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The list's scroll listener as the list calls it when a scroll stops at its end. */
	static void scrollToEnd(AbsListView list) {
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		int count = list.getAdapter().getCount();
		listener.onScroll(list, 0, count, count);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static String code(GridView grid, int position) {
		return ((com.torrotix.emoticon.EmoticonData) grid.getAdapter().getItem(position)).getCode();
	}

	static int pixel(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void emoticonPickerFromKeyboardPutsTheCode() throws Exception {
		KeyboardDriver k = new KeyboardDriver();
		k.type("{long:☺}");
		Intent started = shadowOf(k.app).getNextStartedActivity();
		EmoticonFragmentActivity picker = Robolectric.buildActivity(EmoticonFragmentActivity.class, started).setup().get();
		GridView grid = picker.findViewById(android.R.id.list);
		waitFor(() -> grid.getAdapter().getCount() == 10);
		assertEquals("70001", code(grid, 0));

		// the GIF cell plays, a PNG cell shows its image
		ViewGroup gifFrame = grid.getChildAt(0).findViewById(R.id.emoticon_image_layout);
		waitFor(() -> gifFrame.getChildCount() == 3);
		GifImageView gif = (GifImageView) gifFrame.getChildAt(2);
		assertTrue(gif.isAnimating());
		int first = pixel(gif);
		Thread.sleep(450);
		assertNotEquals(first, pixel(gif));
		ImageView png = grid.getChildAt(1).findViewById(R.id.emoticon_image);
		waitFor(() -> png.getDrawable() != null);

		// the next page at the end of the grid
		scrollToEnd(grid);
		waitFor(() -> grid.getAdapter().getCount() == 15);

		// search by a word
		TextView box = picker.findViewById(R.id.emoticon_search_box);
		box.setText("cat");
		picker.findViewById(R.id.emoticon_search_btn).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("60001", code(grid, 0));
		waitFor(() -> grid.getChildCount() == 1);
		TextView shown = grid.getChildAt(0).findViewById(R.id.emoticon_code);
		assertEquals("the cell shows what a tap applies", "60001", shown == null ? null : shown.getText().toString());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> k.text().length() > 0);
		assertEquals("[60001]", k.text());
		assertTrue(picker.isFinishing());
	}
}
