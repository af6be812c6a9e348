/*
 * Runs a dimmed, title-less dialog screen where the user types a text or attaches a photo from the
 * camera or gallery, optionally adds a link from a curation screen, and sends the result back
 * through the Messenger passed in the starting Intent. Text goes back directly. A photo is first
 * cropped by an external crop activity; UploadTask then JPEG-compresses it, encrypts it with AES
 * into a file under external storage, uploads it as a multipart request and sends back the path
 * taken from the server's reply. The photo and addURLString fields carry state across the pick,
 * crop, rotation and upload steps, and onActivityResult chains a camera or album pick into the
 * crop request. Progress and error dialogs raised during the upload go through dialogMessage and
 * dialogHandler.
 */
package com.torrotix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrotix.curation.CurationFragmentActivity;
import com.torrotix.network.SecureNetworkUtil;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.MultipartUtility;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncodeTextDialog extends Activity implements WeakRefHandler.IOnHandlerMessage {
    static final String TAG = "EncodeTextDialog";
    /**
     * Static and set in onCreate; UploadTask, the list adapter and the popup use it for dialogs,
     * colors and resources, so it refers to the most recently created instance.
     */
    static Context mContext;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult's switch.
     */
    private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_CROP_CAMERA = 3;
    private static final int PICK_CURATION_DATA = 4;
    /**
     * Source image for the crop: the temporary file the camera writes into, or, after an album
     * pick, the Uri the gallery returned.
     */
    private Uri mImageCaptureUri;
    /**
     * Where the crop activity is asked to write its output; the CROP_FROM_CAMERA branch reads this
     * file and then deletes it.
     */
    private Uri mProductPhotoUri;
    private EditText _inputValue;
    private ImageView _inputImageValue;

    /**
     * The picked and cropped image; it outlives layout swaps and saved state, and it is what the
     * OK button uploads.
     */
    private Bitmap photo = null;
    /**
     * Link attached to the result and sent as the "url" entry. Empty or null means no link, which
     * is how the link button decides between opening the curation screen and removing the link.
     */
    private String addURLString;
    private CustomToast toast;

    /**
     * Static so that the back-key listener and each dialogHandler message can find and dismiss the
     * one current progress dialog; every new show first dismisses any earlier one.
     */
    private static ProgressDialog mDialog;
    /**
     * Reply channel read from the caller's Intent extra "messenger". Every result goes out through
     * it as a Bundle with "text" and "url"; it is null when the extra is missing.
     */
    Messenger messenger;
    Handler handler;

    /**
     * Turns the key from dialogMessage into dialog work: "0" replaces any progress dialog with a
     * new non-cancelable one showing the message, "1" dismisses it, and "2" dismisses it and shows
     * the message in an alert. Any other key does nothing.
     */
    WeakRefHandler dialogHandler = new WeakRefHandler(this) {
        public void handleMessage(Message msg) {
            String key = msg.getData().getString("key");
            String message = msg.getData().getString("message");

            if ("0".equals(key)) {
                if (mDialog != null) {
                    mDialog.dismiss(); mDialog = null;
                }
                mDialog = new ProgressDialog(EncodeTextDialog.this);
                mDialog.setMessage(message);
                mDialog.setCancelable(false);
                // setCancelable(false) blocks the usual back-key cancel, so this listener
                // dismisses on back itself. Returning false leaves the key event unconsumed.
                mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                            if (mDialog != null) {
                                mDialog.dismiss(); mDialog = null;
                            }
                        }
                        return false;
                    }
                });
                mDialog.show();
            } else if ("1".equals(key)) {
                if (mDialog != null) mDialog.dismiss();
                mDialog = null;
            } else if ("2".equals(key)) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                alertMessage(message);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLog.d(TAG, "onCreate");

        // Window features must be requested before setContentView below, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //no title
        // Dims whatever is behind this screen by 0.7 on the 0 to 1 dim scale, so it reads as a
        // dialog over the caller.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Both layouts share the same view ids, which lets setUI and every findViewById below work
        // with either orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.encode_text_dialog_land);
        } else {
            setContentView(R.layout.encode_text_dialog);
        }

        if (getIntent() != null) messenger = getIntent().getParcelableExtra("messenger");

        mContext = this;
        toast = new CustomToast(mContext);

        setUI();

        // Restores what onSaveInstanceState stored: the typed text always, and the photo only when
        // one was on screen, in which case showPhoto swaps the text box for the image.
        if (savedInstanceState != null) {
            myLog.d(TAG, "onCreate - savedInstanceState is not null!");
            EditText ev = (EditText)findViewById(R.id.encode_text_value);
            ImageView im = (ImageView)findViewById(R.id.encode_image_value);
            String encode_text_value = savedInstanceState.getString("encode_text_value");
            Bitmap encode_image_value = savedInstanceState.getParcelable("encode_image_value");
            ev.setText(encode_text_value);
            if (encode_image_value != null) {
                photo = encode_image_value;
                showPhoto();
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        myLog.d(TAG, "onSaveInstanceState");
        EditText ev = (EditText)findViewById(R.id.encode_text_value);
        ImageView im = (ImageView)findViewById(R.id.encode_image_value);
        // the photo itself: the view's drawing cache is recycled when the view goes
        Bitmap bitmap = im.getVisibility() == View.VISIBLE ? photo : null;

        outState.putString("encode_text_value", ev.getText().toString());
        outState.putParcelable("encode_image_value", bitmap);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        myLog.d(TAG, "onSaveInstanceState");
    }

    /**
     * Wires listeners onto the current layout's views. onCreate and onConfigurationChanged both
     * call it after setContentView, because a new layout brings new, unwired views.
     */
    private void setUI() {
        final Button btn = (Button) findViewById(R.id.encode_text_okbtn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An image on screen is uploaded first, and only the returned path goes back as
                // "text"; plain text goes back as typed. Both carry the attached link as "url".
                if (isImageData() == true) {
                    // This handler acts only on what == 0, the success case from onPostExecute. On
                    // failure the screen stays open while the error alert shows.
                    new UploadTask(photo, new Handler() {
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            if (msg.what == 0 && messenger != null) {
                                try {
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("text", (String) msg.obj);
                                    bundle.putString("url", getAddURLString());
                                    message.setData(bundle);
                                    messenger.send(message);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                // Closing happens inside the success branch, so after an upload
                                // the screen closes only when a messenger was given.
                                myFinish();
                            }
                        }
                    }).execute();
                } else {
                    if (messenger != null) {
                        try {
                            Message message = new Message();
                            // Set to 0 like the upload path's message, whose what also stays 0, so
                            // the receiver sees the same shape of message for both.
                            message.what = 0;
                            Bundle bundle = new Bundle();
                            bundle.putString("text", getValue());
                            bundle.putString("url", getAddURLString());
                            message.setData(bundle);
                            messenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Finishes whether or not a messenger was given.
                    myFinish();
                }
            }
        });

        final Button imagebtn = (Button) findViewById(R.id.encode_image_setbtn);
        imagebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageView tv = (ImageView) findViewById(R.id.encode_image_value);
                // The button toggles. With a photo shown, it clears the photo and returns to the
                // text box; otherwise it offers camera or album.
                if (tv.isShown() == true) {
                    tv.setImageBitmap(null);
                    tv.setVisibility(View.GONE);

                    EditText et = (EditText) findViewById(R.id.encode_text_value);
                    et.setVisibility(View.VISIBLE);

                    imagebtn.setText(getResources().getString(R.string.enc_image_send_btn));
                    // OK is disabled here; the text watcher re-enables it on the next edit that
                    // leaves the box non-empty.
                    btn.setEnabled(false);
                    btn.setTextColor(Common.getColor(mContext, R.color.DarkGreyDisable));

                } else {
                    alert(getResources().getString(R.string.enc_image_howtoget));
                }
            }
        });

        final Button urlbtn = (Button) findViewById(R.id.encode_url_setbtn);
        urlbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Also toggles. With no link it opens the curation picker; with a link it clears
                // the link and hides its marker icon.
                if (TextUtils.isEmpty(addURLString)) {
                    openCuration();
                } else {
                    // remove the attached link
                    addURLString = "";
                    urlbtn.setText(getResources().getString(R.string.enc_url_send_btn));
                    ImageView iV = (ImageView) findViewById(R.id.encode_linkplus_add);
                    iV.setVisibility(View.GONE);
                }
            }
        });


        ImageView closeicon = (ImageView) findViewById(R.id.encode_text_close_btn);
        closeicon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myFinish();
            }
        });

        EditText et = (EditText) findViewById(R.id.encode_text_value);
        // Keeps OK enabled only while the box holds text. For example, deleting the last character
        // disables it, and typing one character enables it again.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("NewApi")
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    btn.setEnabled(false);
                    btn.setTextColor(Common.getColor(mContext, R.color.DarkGreyDisable));
                } else {
                    btn.setEnabled(true);
                    btn.setTextColor(Common.getColor(mContext, R.color.White));
                }
                btn.invalidate();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    public void setAddURLString(String url) {
        addURLString = url;
    }

    public String getAddURLString() {
        return addURLString;
    }

    /**
     * The picked link comes back in onActivityResult under PICK_CURATION_DATA as the "link" extra.
     */
    private void openCuration() {
        final Intent intent = new Intent(EncodeTextDialog.this, CurationFragmentActivity.class);
        startActivityForResult(intent, PICK_CURATION_DATA);
    }

    /**
     * Builds a focusable popup, 250 dp wide, that lists the display names in data. originalURLs
     * must be parallel to data, because a tap at position i attaches originalURLs[i].
     */
    public PopupWindow popupWindowLinks(String[] data, final String[] originalURLs) {
        // initialize a pop up window type
        final PopupWindow popupWindow = new PopupWindow(this);

        // the drop down list is a list view
        ListView listViewLinks = new ListView(this);

        // set our adapter and pass our pop up window contents
        listViewLinks.setAdapter(linksAdapter(data));

        // set the item click listener
        listViewLinks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                fadeIn.setDuration(10);
                view.startAnimation(fadeIn);

                String displayLinkName = (String) parent.getAdapter().getItem(position);
                // The display name read above is not what gets attached; the URL at the same
                // position is.
                setAddURLString(originalURLs[position]);

                Button tv = (Button) findViewById(R.id.encode_url_setbtn);
                tv.setText(mContext.getResources().getString(R.string.enc_durl_send_btn));

                // Sends at once if text is already typed; otherwise the link waits for OK.
                checkSubmit();

                // dismiss the pop up
                popupWindow.dismiss();
            }
        });

        // some other visual settings for popup window
        popupWindow.setFocusable(true);
        popupWindow.setWidth((int) Common.convertDpToPixel(mContext, 250));
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listViewLinks);

        return popupWindow;
    }

    /**
     * Each row is a new TextView with 18sp white text and 10 px padding, built on every getView
     * call.
     */
    private ArrayAdapter<String> linksAdapter(String[] data) {

        return new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, data) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // setting the text for every item in the list
                String item = getItem(position);

                // visual settings for the list item
                TextView listItem = new TextView(EncodeTextDialog.this);
                listItem.setText(item);
                listItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                listItem.setPadding(10, 10, 10, 10);
                listItem.setTextColor(Color.WHITE);
                return listItem;
            }

        };
    }


    /**
     * Submits by clicking OK programmatically, so all of the OK listener's send rules apply. With
     * an empty or null text box it does nothing.
     */
    public void checkSubmit() {
        EditText et = (EditText) findViewById(R.id.encode_text_value);
        String resultTXT = (et.getText() != null ? et.getText().toString() : null);

        if (!TextUtils.isEmpty(resultTXT)) {
            Button btn = (Button) findViewById(R.id.encode_text_okbtn);
            btn.performClick();
        }
    }

    /**
     * Called only when the activity handles orientation changes itself. The views are replaced, so
     * state is read from the old layout before setContentView and written into the new one after
     * setUI.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        myLog.d(TAG, "onConfigurationChanged! - " + newConfig.orientation);
        // the new layout shows what the old one did: the text, the picked photo and the link
        CharSequence text = ((EditText) findViewById(R.id.encode_text_value)).getText();
        boolean image = findViewById(R.id.encode_image_value).getVisibility() == View.VISIBLE;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.encode_text_dialog);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.encode_text_dialog_land);
        }
        // Listeners are attached before setText, so the text watcher sets OK's state for the
        // restored text; showPhoto then enables OK when a photo was shown.
        setUI();
        ((EditText) findViewById(R.id.encode_text_value)).setText(text);
        if (image) showPhoto();
        if (!TextUtils.isEmpty(addURLString)) {
            ((Button) findViewById(R.id.encode_url_setbtn)).setText(getResources().getString(R.string.enc_durl_send_btn));
            findViewById(R.id.encode_linkplus_add).setVisibility(View.VISIBLE);
        }
    }

    /** Shows photo in the text box's place, with the image button as "back" and OK enabled, as a crop result does. */
    private void showPhoto() {
        findViewById(R.id.encode_text_value).setVisibility(View.GONE);
        ImageView iV = (ImageView) findViewById(R.id.encode_image_value);
        iV.setVisibility(View.VISIBLE);
        iV.setImageBitmap(photo);
        ((Button) findViewById(R.id.encode_image_setbtn)).setText(getResources().getString(R.string.enc_image_back_btn));
        Button ok = (Button) findViewById(R.id.encode_text_okbtn);
        ok.setEnabled(true);
        ok.setTextColor(Common.getColor(mContext, R.color.White));
    }

    /**
     * Hiding passes the decor view's window token to hideSoftInputFromWindow. Showing passes the
     * same token to showSoftInputFromInputMethod with SHOW_FORCED.
     */
    public void handleSoftKeyboard(@NonNull final Activity activity, final boolean isShow) {
        myLog.d(TAG, "handleSoftKeyboard - " + isShow);

        View view = activity.getWindow().getDecorView().getRootView();
        IBinder token = view.getWindowToken();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (!isShow) {
            imm.hideSoftInputFromWindow(token, 0);
        } else {
            imm.showSoftInputFromInputMethod(token, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Shared close path for OK, the close icon and the upload's success handler.
     */
    public void myFinish() {
        handleSoftKeyboard(this, true);
        super.finish();
    }

    /**
     * Chooser with two buttons, camera first and then album. Each button dismisses the chooser
     * before launching its picker.
     */
    private void alert(String title) {
        final CustomAlertDialog myDialog = new CustomAlertDialog(this);
        myDialog.setCustomAlertDialog(null,
                new String[]{getResources().getString(R.string.enc_image_photo_text),
                        getResources().getString(R.string.enc_image_album_text)},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                        doTakePhotoAction();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        myDialog.dismiss();
                        doTakeAlbumAction();
                    }
                });

        myDialog.setTitle(title);
        myDialog.setButtonHeight(50);
        myDialog.show();
    }

    /**
     * Single-button alert that dialogHandler's key "2" uses to show an upload error or server
     * response.
     */
    private void alertMessage(String message) {
        final CustomAlertDialog myDialog = new CustomAlertDialog(this);
        myDialog.setCustomAlertDialog(message,
                new String[]{getResources().getString(R.string.btn_ok)},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                    }
                });
        myDialog.show();
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and the view is
     * attached to a window, so a GONE image view means text mode.
     */
    private boolean isImageData() {
        _inputValue = (EditText) findViewById(R.id.encode_text_value);
        _inputImageValue = (ImageView) findViewById(R.id.encode_image_value);

        if (_inputImageValue.isShown()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the typed text when the text box is shown, otherwise an empty string. In image mode
     * the "text" value comes from the upload instead.
     */
    public String getValue() {
        String retStr = "";
        _inputValue = (EditText) findViewById(R.id.encode_text_value);
        _inputImageValue = (ImageView) findViewById(R.id.encode_image_value);

        if (_inputValue.isShown()) {
            retStr = _inputValue.getText().toString();
        } else if (_inputImageValue.isShown()) {
        }

        return retStr;
    }

    /**
     * Both names share one millisecond timestamp, for example tmp_<ms>.jpg for the camera capture
     * and encimg_<ms>.jpg for the crop output, both in the external storage root. It is called
     * before each camera or album request, so each attempt gets fresh file names.
     */
    private void initDefaultPath() {
        String time = String.valueOf(System.currentTimeMillis()) + ".jpg";

        String url = "tmp_" + time;
        mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));

        String urlfind = "encimg_" + time;
        mProductPhotoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), urlfind));
    }

    /**
     * Builds the same encimg_ pattern as a plain path string with a new timestamp.
     */
    private String getImsiFileName() {
        String url = String.valueOf(System.currentTimeMillis()) + ".jpg";

        return Environment.getExternalStorageDirectory() + "/encimg_" + url;
    }

    /**
     * initDefaultPath runs first, so the camera has a target file and the crop step knows where to
     * read and write.
     */
    private void doTakePhotoAction() {
        initDefaultPath();

        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE); //카메라 앱 호출 하는 엑션

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri); //찍은 사진을 mImageCaptureUri 에 저장

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    private void doTakeAlbumAction() {
        initDefaultPath();

        // The album result replaces mImageCaptureUri in onActivityResult; from initDefaultPath
        // only the crop target is still used.
        Intent intent = new Intent(Intent.ACTION_PICK); //android.intent.action.PICK 동작을 하는 것
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result of any request is dropped, leaving the current text, photo
        // and link unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        myLog.d(TAG, "onActivityResult result... requestCode=" + requestCode + ", resultCode=" + resultCode);
        switch (requestCode) {
            case PICK_FROM_ALBUM:
                mImageCaptureUri = data.getData();
                // falls through to crop the picked image
            case PICK_FROM_CAMERA: {
                // Asks an external crop activity to read mImageCaptureUri and write a JPEG to
                // mProductPhotoUri; its result comes back under CROP_FROM_CAMERA.
                Intent intent = new Intent("com.android.camera.action.CROP"); //크롭 엑션 연동 하는 것.
                intent.setDataAndType(mImageCaptureUri, "image/*");

                intent.putExtra("scale", false);
                intent.putExtra("output", mProductPhotoUri);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra("noFaceDetection", "false");

                startActivityForResult(intent, CROP_FROM_CAMERA);

                break;
            }
            case CROP_FROM_CAMERA: {
                // a crop that wrote the output file may return no data
                final Bundle extras = data != null ? data.getExtras() : null;

                // The written file is preferred, and the "data" extra is used only when no file
                // exists. photo is overwritten only when one of these two sources is present.
                File imgFile = new File(mProductPhotoUri.getPath());
                if (imgFile.exists()) {
                    photo = BitmapFactory.decodeFile(mProductPhotoUri.getPath());
                    myLog.d(TAG, "CROP FILE=" + mProductPhotoUri.getPath());
                } else if (extras != null) {
                    photo = extras.getParcelable("data");
                }

                // Same view switch as showPhoto: image in place of the text box, the image button
                // relabeled as back, and OK enabled.
                if (photo != null) {
                    ImageView iV = (ImageView) findViewById(R.id.encode_image_value);

                    EditText et = (EditText) findViewById(R.id.encode_text_value);
                    et.setVisibility(View.GONE);

                    iV.setVisibility(View.VISIBLE);
                    iV.setImageBitmap(photo);

                    Button btn = (Button) findViewById(R.id.encode_image_setbtn);
                    btn.setText(getResources().getString(R.string.enc_image_back_btn));

                    Button btn2 = (Button) findViewById(R.id.encode_text_okbtn);
                    btn2.setEnabled(true);
                    btn2.setTextColor(Common.getColor(mContext, R.color.White));
                }
                // remove the temporary capture and crop files
                File f1 = new File(mImageCaptureUri.getPath());
                if (f1.exists()) f1.delete();

                f1 = new File(mProductPhotoUri.getPath());
                if (f1.exists()) f1.delete();
                break;
            }
            case PICK_CURATION_DATA: {
                // Reads the "link" extra into addURLString, relabels the link button and shows the
                // link marker.
                Bundle extras = data.getExtras();
                setAddURLString(extras.getString("link"));

                Button tv = (Button) findViewById(R.id.encode_url_setbtn);
                tv.setText(mContext.getResources().getString(R.string.enc_durl_send_btn));

                ImageView iV = (ImageView) findViewById(R.id.encode_linkplus_add);
                iV.setVisibility(View.VISIBLE);

                // After 500 ms on this thread's looper, checkSubmit sends at once if text was
                // already typed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkSubmit();
                    }
                }, 500);
                break;
            }
        }
    }

    /**
     * Compresses into memory, then encodes with Base64 DEFAULT flags, which wrap lines at 76
     * characters. quality follows Bitmap.compress, from 0 to 100, and PNG ignores it.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Scales so that the longer side is at most maxResolution while keeping the aspect ratio. For
     * example, 4000x3000 with 1024 gives rate 0.256 and 1024x768. A square image uses the height
     * branch, and an image already within the limit goes to createScaledBitmap at its own size.
     */
    public Bitmap resizeBitmapImage(Bitmap source, int maxResolution) {
        int width = source.getWidth();
        int height = source.getHeight();
        int newWidth = width;
        int newHeight = height;
        float rate = 0.0f;

        if (width > height) {
            if (maxResolution < width) {
                rate = maxResolution / (float) width;
                newHeight = (int) (height * rate);
                newWidth = maxResolution;
            }
        } else {
            if (maxResolution < height) {
                rate = maxResolution / (float) height;
                newWidth = (int) (width * rate);
                newHeight = maxResolution;
            }
        }

        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }

    /**
     * Writes dataScr as an AES-encrypted JPEG named fileDts inside the directory formed from the
     * external storage root plus the R.string.path string, and returns the full path. A plain file
     * at that directory path is deleted first; mkdir creates one level only, so the parent must
     * already exist.
     */
    public static String fileEncrypt(Context context, Bitmap dataScr, String fileDts, int qt) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        File file, save_file;

        file = Environment.getExternalStorageDirectory();
        file = new File(file.toString() + context.getResources().getString(R.string.path));

        if (file.isFile()) {
            file.delete();
        }
        if (!file.isDirectory()) {
            file.mkdir();
        }

        fileDts = file.toString() + "/" + fileDts;

        ByteArrayOutputStream fileStream = new ByteArrayOutputStream();
        dataScr.compress(Bitmap.CompressFormat.JPEG, qt, fileStream);

        InputStream fis = new ByteArrayInputStream(fileStream.toByteArray());
        OutputStream fos = new FileOutputStream(fileDts);

        myLog.d(TAG, "-- fileEncrypt - size : " + fileStream.size());

        String iv = SecureNetworkUtil.getIV(context);

        SecretKeySpec skeySpec;

        // The key is the raw bytes of the getIV string in the platform default charset. AES
        // accepts only 16, 24 or 32 bytes, so any other length fails at init with
        // InvalidKeyException.
        skeySpec = new SecretKeySpec(iv.getBytes(), "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        CipherOutputStream encryptStream = new CipherOutputStream(fos, cipher);

        int r;
        byte[] b = new byte[8];
        // Copies 8 bytes per read. Closing the CipherOutputStream finishes the cipher and writes
        // the final block into fos, so it has to close before fos does.
        while ((r = fis.read(b)) != -1) {
            encryptStream.write(b, 0, r);
        }
        encryptStream.flush();
        encryptStream.close();
        fis.close();
        fos.close();

        return fileDts;
    }

    /**
     * Reverses fileEncrypt with the same key source. It decrypts pathData into a sibling file
     * ending in _dec, decodes that file as ARGB_8888, then deletes both the encrypted file and the
     * _dec file. Returns null when pathData is not a regular file.
     */
    public static Bitmap decrypt(Context context, String pathData) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        SecretKeySpec skeySpec;

        File file = new File(pathData);
        if (!file.isFile()) {
            return null;
        }

        InputStream fis = new FileInputStream(file);

        OutputStream fos = new FileOutputStream(pathData + "_dec");

        String iv = SecureNetworkUtil.getIV(context);
        skeySpec = new SecretKeySpec(iv.getBytes(), "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        CipherInputStream unEncryptStream = new CipherInputStream(fis, cipher);

        int r;
        byte[] b = new byte[8];
        while ((r = unEncryptStream.read(b)) != -1) {
            fos.write(b, 0, r);
        }
        fos.flush();
        fos.close();
        unEncryptStream.close();
        fis.close();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap unSercuredBitmap = BitmapFactory.decodeFile(pathData + "_dec", options);

        file.delete();
        new File(pathData + "_dec").delete();

        return unSercuredBitmap;
    }

    /**
     * Packages a key and message for dialogHandler, which is how doInBackground raises and clears
     * dialogs outside onPreExecute and onPostExecute.
     */
    private void dialogMessage(String keyname, String message) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("key", keyname);
        bundle.putString("message", message);
        msg.setData(bundle);
        dialogHandler.sendMessage(msg);
    }

    /**
     * Memory taken by the pixels: getByteCount from HONEYCOMB on, otherwise row bytes times
     * height. For example, 100x50 ARGB_8888 gives 400 x 50 = 20000 bytes.
     */
    public static long getSizeInBytes(Bitmap bm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return bm.getByteCount();
        } else {
            return bm.getRowBytes() * bm.getHeight();
        }
    }

    /**
     * Left empty; dialog messages are handled by dialogHandler's own handleMessage override.
     */
    @Override
    public void handleMessage(Message msg) {
    }

    @SuppressLint("NewApi")
    private class UploadTask extends AsyncTask<String, String, String> {
        Bitmap compressedBitmap, photobitmap;
        String urlString, charset, fileName, encData, filePath;
        ProgressDialog pDialog;
        /**
         * JPEG quality, lowered by doInBackground until the compressed size fits; fileEncrypt uses
         * its final value.
         */
        int qt = 100;  //quality
        /**
         * Size in KB that the progress bar measures against; it matches limit in doInBackground.
         */
        float max_size  = 4096.0f;
        /**
         * prog_max is the first size overshoot above max_size and prog_cur the latest one; their
         * ratio drives the bar.
         */
        float prog_max = 0.0f, prog = 0.0f, prog_cur = 0.0f;
        int max;


        Handler handler;

        public UploadTask(Bitmap bitmapIn, Handler h) {
            photobitmap = bitmapIn;
            handler = h;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(mContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            if (Build.VERSION.SDK_INT >= 21 ) {
                pDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress, null));
            } else {
                pDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress));
            }
            pDialog.setMessage("Analyzing..");
            pDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // Two values mean message and size in KB. The first size above 4096 KB fixes the
            // overshoot: 6096 KB gives prog_max 2000 and 0%, and a later 5096 KB gives prog_cur
            // 1000 and (1 - 1000/2000) x 100 = 50%. Sizes at or below 4096 KB leave prog_cur and
            // the bar at their last values.
            if (progress.length == 2) {
                // update the progress
                prog = Float.parseFloat(progress[1]);
                if (prog_max == 0.0f  &&  prog > max_size) {
                    prog_max  = prog - max_size;
                    prog_cur  = prog - max_size;
                    pDialog.setMax(100);
                } else if (prog > max_size) {
                    prog_cur  = prog - max_size;
                }

                if (prog_max > 0.0f) {
                    float p = (1.0f - prog_cur / prog_max) * 100.0f;

                    pDialog.setProgress((int) p);
                }
            } else if (progress.length == 3) {
                prog_max  =  Float.parseFloat(progress[2]);
                float current  =  Float.parseFloat(progress[1]);

                pDialog.setMax((int) prog_max);
                pDialog.setProgress((int) current);
            }
            pDialog.setMessage(progress[0]);
        }

        protected String doInBackground(String... params) {
            StringBuffer responseText = new StringBuffer("");
            // Timestamp name, for example <ms>.dat, used both for the encrypted file on disk and
            // in the request parameters.
            fileName = String.valueOf(System.currentTimeMillis()) + ".dat";
            String userEmail64 = Common.getBase64encode(Common.getAccountEmailAddress(EncodeTextDialog.this));
            // Base64 output can contain '/'; it is replaced here so the e-mail value holds none
            // when joined with the file name.
            userEmail64 = userEmail64.replaceAll("/", "_");
            try {
                urlString = getResources().getString(R.string.url_domain) + "/makeEncData.php";
                // The parameters are the encoded e-mail and the file name joined by '|'.
                urlString = SecureNetworkUtil.getURLwithParams(EncodeTextDialog.this, urlString, 0, userEmail64 + "|" + fileName);

                ByteArrayOutputStream imgByte = new ByteArrayOutputStream();
                photobitmap.compress(Bitmap.CompressFormat.JPEG, qt, imgByte);
                compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imgByte.toByteArray()));

                final int limit = 4096;
                int length = imgByte.size() / 1024;  //kbyte
                // Two-value progress, the message plus the size in KB, which onProgressUpdate
                // turns into the bar.
                publishProgress("Analyzing.. " + String.format("%,dKB", (length)) + " " + qt + "%", String.valueOf(length));
                // lower the JPEG quality until the image fits the size limit
                while (length > limit) {
                    imgByte = new ByteArrayOutputStream();

                    // The first pass repeats quality 100, and qt drops after each measurement, so
                    // when the loop ends, length reflects quality qt + 1. The loop stops once qt
                    // reaches 50, after at most 50 passes, even if the size is still above 4096
                    // KB.
                    photobitmap.compress(Bitmap.CompressFormat.JPEG, qt, imgByte);
                    compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imgByte.toByteArray()));

                    length = imgByte.size() / 1024;  //kbyte
                    qt--;

                    publishProgress("Analyzing.. " + String.format("%,dKB", (length)) + " " + qt + "%", String.valueOf(length));
                    if (qt <= 50) break;
                }
                max = length;
                publishProgress("Analyzing.. " + String.format("%,dKB", (length)) + " " + qt + "%", String.valueOf(length));

                charset = "UTF-8";
                compressedBitmap = null;

                // fileEncrypt compresses photobitmap again at the final qt, so the encrypted file
                // holds a fresh JPEG rather than imgByte.
                filePath = fileEncrypt(mContext, photobitmap, fileName, qt);

            } catch (Exception e) {
                e.printStackTrace();
                // nothing to upload: the failure is shown
                if (pDialog != null) pDialog.dismiss();
                // The exception text becomes the result, which onPostExecute shows in the error
                // alert and passes to the handler with what 1.
                return e.toString();
            }

            if (pDialog != null) pDialog.dismiss();

            // Replaces the size bar with a default-style progress dialog during the upload;
            // onPostExecute dismisses it or replaces it with an alert.
            dialogMessage("0", "Processing..");
            try {
                MultipartUtility multipart = new MultipartUtility(urlString, charset, null);

                multipart.addHeaderField("User-Agent", "MayOrchard");
                multipart.addHeaderField("Test-Header", "Header-Value");

                myLog.d(TAG, "--- Encrypt filePath: " + filePath);

                // Uploads the encrypted file as the "userfile" part; finish sends the request and
                // returns the response lines.
                multipart.addFilePart("userfile", new File(filePath));

                List<String> response = multipart.finish();

                for (String line : response) {
                    responseText.append(line + "\n");
                }

            } catch (IOException ex) {
                // An IOException leaves the response empty, which onPostExecute treats as failure
                // and shows as an empty alert.
                ex.printStackTrace();
            }

            return responseText.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            myLog.d(TAG, "-- result: " + result);
            String uploadedPath = null;
            Message msg = new Message();
            Bundle bundle = new Bundle();

            // The encrypted file is deleted on either outcome.
            if (filePath != null) new File(filePath).delete();
            // Success is any response containing SUCCESS. The path is the piece after the first
            // colon, up to any next colon, so SUCCESS:abc followed by the appended newline gives
            // abc plus that newline.
            if (!TextUtils.isEmpty(result) && result.contains("SUCCESS")) {
                uploadedPath = result.split(":")[1];

                dialogMessage("1", "Processing encrypting...");
                msg.what = 0;
                msg.obj = uploadedPath;

            } else {
                dialogMessage("2", result); // 실패 또는 이미지가 깨질경우만 메세지
                msg.what = 1;
                msg.obj = result;
            }

            if (handler != null) handler.sendMessage(msg);
        }
    }
}
