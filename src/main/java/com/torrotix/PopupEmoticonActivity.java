/*
 * Shows an emoticon in a dimmed popup activity with no title bar. The "emoticonUrl" intent extra
 * is passed as a code to EmoticonCommon, which answers through a handler message carrying a URL. A
 * URL ending in ".gif" is downloaded and played in a GifImageView added at runtime, an "http" URL
 * goes through Universal Image Loader, and anything else is read as a local file. The still image
 * bounces in and later fades and slides up, and the end of that slide calls finish(). A per-second
 * timeout closes the popup the same way if no reply arrives first.
 */
package com.torrotix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.torrotix.emoticon.EmoticonCommon;
import com.torrotix.gif.GifDataDownloader;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;

public class PopupEmoticonActivity extends Activity{
    final String TAG = "PopupEmoticonActivity";
    Context mContext;
    public ImageLoader imageLoader;
    private ImageView emoticon;
    private GifImageView gifImageView;
    private ProgressBar progress_bar;
    DisplayImageOptions options;
    /**
     * This is the count of ticks from the timeout handler, and every setTimer call resets it to
     * zero.
     */
    private int timerSeconds = 0;
    /**
     * This handler is shared: setTimer starts it, and the reply handler in setUI cancels it once a
     * URL reply arrives.
     */
    private Handler timeoutHandler;
    CustomToast toast;

    //커스텀 애니메이션 loadAnimation() 함수에 들어가는 onAnimationEnd()에서 호출하여 애니메이션을 만들어 애니메이션 종료
    private Animation makeFinishAnimation() {
        // Only the second element of the array from Common.getDisplaySize is used. The integer
        // division happens before the cast, so a value of 1920 slides the view up 640 pixels.
        int[] size = Common.getDisplaySize(mContext, true);
        // Passing true makes both child animations share the set's interpolator.
        AnimationSet finishAniSet = new AnimationSet(true) ;
        Animation fadeOutAni = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        TranslateAnimation translateAni = new TranslateAnimation(0, 0, 0,  -(float)(size[1]/3));
        translateAni.setStartOffset(100) ;
        translateAni.setDuration(500);
        // fillAfter keeps the view at its raised position until the activity is gone.
        translateAni.setFillAfter(true);
        // finish() is tied to the end of the translation, at 100 + 500 = 600 ms, not to the end of
        // the fade.
        translateAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        finishAniSet.addAnimation(fadeOutAni);
        finishAniSet.addAnimation(translateAni);
        return finishAniSet;
    }

    /**
     * The handler posts a message to itself every second. With seconds = 3 the counter passes 3 on
     * the fourth tick, so the close animation starts about four seconds after the call unless the
     * reply handler cancels it first.
     */
    private void setTimer(final Handler handler, final int seconds) {
        timerSeconds = 0;
        timeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                timerSeconds++;
                if (timerSeconds > seconds) {
                    // Anything still queued on the given handler, such as the posted lookup, is
                    // dropped before closing.
                    handler.removeCallbacksAndMessages(null);
                    // The timeout animates emoticon, so setUI must bind that view before calling
                    // setTimer.
                    emoticon.startAnimation(makeFinishAnimation());
                } else {
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        };
        timeoutHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Builds the bounce for the still image. When it ends, the finish animation is scheduled on
     * the same view two seconds later, so the popup lasts the bounce plus 2 s plus 600 ms.
     */
    private Animation makeAnimation(final View view) {
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.bounce);

        BounceInterpolator interpolator = new BounceInterpolator(0.2, 30);
        ani.setInterpolator(interpolator);

        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                //2초 후 애니메이션 시작
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        view.startAnimation(makeFinishAnimation());
                    }
                }.sendEmptyMessageDelayed(0, 2000);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return ani;
    }

    class BounceInterpolator implements android.view.animation.Interpolator {
        double mAmplitude = 1;
        double mFrequency = 10;
        BounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        /**
         * Computes 1 − e^(−t/A)·cos(F·t), which starts at 0, overshoots and then swings around 1
         * with shrinking swings. With A = 0.2 and F = 30, t = 0.1 gives about 1 − 0.61·cos 3 ≈
         * 1.60, and t = 1 gives about 0.999.
         */
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fresh LayoutParams replaces the window's attributes. FLAG_DIM_BEHIND with dimAmount
        // 0.7 darkens whatever lies underneath the popup.
        WindowManager.LayoutParams lpParam = new WindowManager.LayoutParams();
        lpParam.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpParam.dimAmount = 0.7f;
        getWindow().setAttributes(lpParam);
        setContentView(R.layout.emoticon_view);

        mContext = this;
        toast = new CustomToast(mContext);
        //Image Loader 객체 생성
        imageLoader = ImageLoader.getInstance();             // Get singleton instance
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(mContext);
        imageLoader.init(config);

        // Empty URIs and failed loads both show noimage. Images are subsampled by an integer
        // factor, decoded as RGB_565 and faded in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.noimage) // resource or drawable
                .showImageOnFail(R.drawable.noimage) // resource or drawable
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // The extra is not loaded directly; it is handed to setUI as the code for the
        // EmoticonCommon lookup.
        if(getIntent() != null) {
            String emoticonUrl = getIntent().getStringExtra("emoticonUrl");
            setUI(emoticonUrl);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        // Every close, including the one from the end of the finish animation, uses the fade_in
        // and slide_out_top transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_top);
        super.finish();
    }

    /**
     * The stream holds raw pixel bytes, not an encoded image. A 100×100 ARGB_8888 bitmap with 400
     * row bytes gives 40,000 bytes.
     */
    public static InputStream bitmapToInputStream(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getHeight()*bitmap.getRowBytes());
        bitmap.copyPixelsToBuffer(buffer);
        return new ByteArrayInputStream(buffer.array());
    }

    private void setUI(String data) {

        emoticon = (ImageView) findViewById(R.id.emoticon);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

        // The bounce is built once and handed to whichever still-image loader runs.
        final Animation ani = makeAnimation(emoticon);
        // This is a main-looper handler, and it is the same one setTimer clears on timeout.
        Handler handler = new Handler(mContext.getMainLooper());
        setTimer(handler, 3);
        class ViewThread implements Runnable {
            /**
             * Handler() binds to the looper of the thread that constructs ViewThread, here the
             * main thread at the post call, so the UI work below runs there. A reply with what ==
             * 0 carries the URL in obj.
             */
            private Handler getHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // Cancelling the timeout keeps it from closing the popup while the image is
                    // still loading.
                    timeoutHandler.removeCallbacksAndMessages(null);
                    progress_bar.setVisibility(View.GONE);

                    if (timeoutHandler != null)
                        timeoutHandler.removeCallbacksAndMessages(null);

                    if (msg.what == 0) {
                        String emoticonUrl = (String) msg.obj;

                        if (!TextUtils.isEmpty(emoticonUrl)) {
                            try {
                                myLog.d(TAG, "-- getHttpImage download original : emoticonUrl("+ emoticonUrl + ")");
                                // The URL is percent-decoded as UTF-8 before the suffix test, so
                                // an encoded dot still splits.
                                emoticonUrl = URLDecoder.decode( emoticonUrl, "utf-8" );

                                // The text after the last dot picks the path: ".../smile.gif"
                                // gives "gif". The test is case-sensitive, so "smile.GIF" takes
                                // the still-image path, and a URL without a dot yields the whole
                                // string.
                                String[] s = emoticonUrl.split("\\.");
                                String gifType = s[s.length-1];

                                if (!TextUtils.isEmpty(gifType) && "gif".equals(gifType)) {
                                    // For a GIF, the ImageView is hidden and replaced by a
                                    // GifImageView that is added to the layout only once the bytes
                                    // arrive.
                                    emoticon.setVisibility(View.GONE);
                                    GifDataDownloader downloader = new GifDataDownloader(progress_bar) {
                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            setProgressBar(true);
                                        }

                                        @Override
                                        protected void onPostExecute(byte[] bytes) {
                                            FrameLayout layout = (FrameLayout) findViewById(R.id.emoticon_view);

                                            FrameLayout.LayoutParams layParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                            layParam.gravity = Gravity.CENTER;

                                            // Width is kept between 200 and 300 dp, converted to
                                            // pixels. Adjusted bounds with FIT_CENTER keep the
                                            // aspect ratio.
                                            gifImageView = new GifImageView(mContext);
                                            gifImageView.setLayoutParams(layParam);
                                            gifImageView.setMinimumWidth((int) Common.convertDpToPixel(mContext, 200));
                                            gifImageView.setMaxWidth((int) Common.convertDpToPixel(mContext, 300));
                                            gifImageView.setAdjustViewBounds(true);
                                            gifImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            gifImageView.setBytes(bytes);
                                            gifImageView.startAnimation();
                                            setProgressBar(false);

                                            layout.addView(gifImageView);

                                            // Tapping the GIF pauses or resumes playback.
                                            gifImageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (gifImageView.isAnimating()) {
                                                        gifImageView.stopAnimation();
                                                    } else {
                                                        gifImageView.startAnimation();
                                                    }
                                                }
                                            });

                                            // 3초 후 종료 애니메이션 시작
                                            Handler handler = new Handler(mContext.getMainLooper()) {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    super.handleMessage(msg);
                                                    if (msg.what == 0) {
                                                        // The close animation runs on the GIF view, and its
                                                        // end calls finish(), just as on the still-image
                                                        // path.
                                                        gifImageView.startAnimation(makeFinishAnimation());
                                                    }
                                                }
                                            };
                                            handler.sendEmptyMessageDelayed(0, 3000);
                                        }
                                    };
                                    downloader.execute(emoticonUrl);

                                } else {
                                    // "https" URLs also match this prefix. Any other string is
                                    // treated as a local file path.
                                    if (emoticonUrl.startsWith("http"))
                                        loadImage(emoticon, emoticonUrl, progress_bar, ani);
                                    else
                                        loadLocalImage(emoticon, emoticonUrl, progress_bar, ani);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        // This log runs for every what == 0 reply, including one with an empty
                        // URL.
                        myLog.d(TAG, "-- getHttpImage download start : emoticonUrl(" + emoticonUrl + ")");
                    }
                }
            };

            @Override
            public void run() {
                myLog.d(TAG, "-- getEmoticonUrl start : code(" + data + ")");
                EmoticonCommon emoticonCommon = new EmoticonCommon(mContext);
                emoticonCommon.getEmoticonUrl(mContext, data, getHandler);
            }
        }

        // The Thread is used here only as a Runnable. post runs its run() on the main looper, so
        // the lookup starts on the main thread and no new thread is started.
        handler.post(new Thread(new ViewThread()));
    }

    public void loadLocalImage(ImageView imageView, String imgPath, ProgressBar progressBar, Animation animation) {

        // Only an existing file is decoded and animated. Otherwise the image stays unchanged and
        // no bounce starts.
        File imgFile = new File(imgPath);

        if(imgFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imageView.setImageBitmap(myBitmap);
            // INVISIBLE hides the progress bar but keeps its layout space.
            progressBar.setVisibility(View.INVISIBLE);
            imageView.startAnimation(animation);
        }
    }

    public void loadImage(final ImageView imageView, String url, final ProgressBar progress, final Animation animation) {
        myLog.d(TAG, "------ loadImage URL:"+url);
        // Progress is shown when loading starts and hidden on completion or failure. Both outcomes
        // start the bounce, so the popup closes through the chain built in makeAnimation.
        imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progress.setVisibility(View.VISIBLE);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String message = null;
                // DECODING_ERROR is reported as "Unsupported URI scheme". Any other type leaves
                // message null.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                    case DECODING_ERROR:
                        message = "Unsupported URI scheme";
                        break;
                    default:
                        break;
                }
                progress.setVisibility(View.INVISIBLE);
                toast.showToast(mContext, message, Toast.LENGTH_SHORT);
                // the failure image bounces and the popup closes, as after a load
                view.startAnimation(animation);
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progress.setVisibility(View.INVISIBLE);
                view.startAnimation(animation);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This only logs. The key still goes to the superclass, so Back is handled as usual.
        if(keyCode == event.KEYCODE_BACK) {
            myLog.d(TAG, "-- Stop the popup animation!");
        }
        return super.onKeyDown(keyCode, event);
    }

    //indexed image Url 이미지에서 bgColor 컬러를 0으로 치환
    public static Bitmap eraseColor(Bitmap src, int bgColor)
    {
        // Pixels are read from src and written to a mutable ARGB_8888 copy, so src keeps its
        // colours. Whole ARGB values are compared, so only exact matches become 0, which is fully
        // transparent. For example, bgColor 0xFFFFFFFF clears opaque white but leaves 0xFFFEFEFE.
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];

        //get src bitmap's pixel set data
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        // setHasAlpha ensures the cleared pixels render as transparent even when the source had no
        // alpha.
        bitmap.setHasAlpha(true);
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pos = 0; pos < pixels.length; pos++)
        {
            int color = pixels[pos];
            if (color == bgColor)
                pixels[pos] = 0;
        }
        //make new perfect background color striped bitmap
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
