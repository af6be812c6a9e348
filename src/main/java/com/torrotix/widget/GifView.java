/*
 * An ImageView that holds animation playback settings: repeat count, minimum play time, play and
 * stop flags and an outside action handler. It also holds a Runnable that shows the current frame
 * bitmap. Constructors that take an InputStream pass it to playGif, and setInputStream does the
 * same later. The Handler is bound either to the context's main looper or to the looper of the
 * constructing thread.
 */
package com.torrotix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

public class GifView extends ImageView implements View.OnClickListener {
    final String TAG = "GifView";
    private boolean isPlayingGif = false;
    private Bitmap frame = null;
    /**
     * Stays null in the three standard View constructors; only the constructors taking a stream or
     * bMainLooper create it.
     */
    private Handler handler = null;
    private Handler actionHandler = null;
    private int PlayCount = 1; //-- 반복 회수
    private long minPlaySeconds = 0;//-- 최소 플레이 시간
    private boolean nowStop = false;

    /**
     * Shows frame only while it is set and not recycled, so a post after recycling leaves the
     * previous image in place.
     */
    final Runnable updateDisplayedImage = new Runnable() {
        public void run() { //-- UI 갱신..
            if (frame != null && !frame.isRecycled()) {
                setImageBitmap(frame);
            }
        }
    };

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public GifView(Context context, InputStream is) {
        super(context);
        handler = new Handler();
        playGif(is);
        setOnClickListener(this);
    }

    /**
     * With bMainLooper false, new Handler() needs a looper on the calling thread; true binds it to
     * the main thread instead.
     */
    public GifView(Context context, InputStream is, boolean bMainLooper) {
        super(context);

        if (bMainLooper)
            handler = new Handler(context.getMainLooper());
        else
            handler = new Handler();

        playGif(is);
        setOnClickListener(this);
    }

    public GifView(Context context, InputStream is, boolean bMainLooper, boolean bClick) {
        super(context);

        if (bMainLooper)
            handler = new Handler(context.getMainLooper());
        else
            handler = new Handler();

        playGif(is);

        if (bClick)
            setOnClickListener(this);
    }

    public GifView(Context context, boolean bMainLooper, boolean bClick) {
        super(context);

        if (bMainLooper)
            handler = new Handler(context.getMainLooper());
        else
            handler = new Handler();

        if (bClick)
            setOnClickListener(this);
    }

    public void setInputStream(InputStream is) {
        playGif(is);
    }

    public void setPlayCount(int nCount) {  //--------------- 반복 횟수 설정
        this.PlayCount = nCount;
    }

    public void setMinPlaySeconds(long lSecond) {  //--------------- 최소 재생 시간
        this.minPlaySeconds = lSecond;
    }

    public void playAnimation(boolean value) {
        this.isPlayingGif = value;
    }

    public void setActionHandler(Handler handler) {
        this.actionHandler = handler;
    }

    public void stop(){
        this.nowStop = true;
    }

    @Override
    public void onClick(View v) {
        // Each click flips playback on or off; the constructors register this listener unless
        // bClick is false.
        this.isPlayingGif = !this.isPlayingGif;
    }

    private void playGif(final InputStream is) {
    }
}
