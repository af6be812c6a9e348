/*
 * Shows a dimmed in-app purchase screen that lists store products and lets the user buy one or
 * close the screen. onCreate builds an InAppBilling object with a listener. The listener records
 * SKUs reported as subscribing or purchased, and when billing reports ready it runs setUI on the
 * UI thread. setUI turns each SkuDetails in productIds into a row through addItem and adds the
 * rows whose SKU is not recorded. Billing errors go through alert, a one-button dialog that can
 * end the activity, and on destroy lastMessage is sent through messenger when one is set.
 */
package com.torrotix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.SkuDetails;
import com.torrotix.inapp.InAppBilling;
import com.torrotix.inapp.InAppBillingData;
import com.torrotix.inapp.InAppBillingListener;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.myLog;

import java.util.ArrayList;
import java.util.List;

public class InAppMainActivity extends Activity {

    public String TAG = InAppMainActivity.class.getSimpleName();

    Context mContext;

    Messenger messenger;
    boolean isOnce = false;
    String lastMessage = null;

    public static final String SKU_TYPE = "inapp";

    /**
     * The values 0 and 1 match the two positions of SKU_PRODUCT_IMAGE.
     */
    public static final int SKU_INFINITE_KEY = 0;
    public static final int SKU_INFINITE_BOX = 1;

    public static final int[] SKU_PRODUCT_IMAGE = new int[]{
            R.drawable.icon_lockkey_btn_red,
            R.drawable.inapp_product_enc_window
    };

    private InAppBilling inAppBilling;
    /**
     * SKUs reported through onSubscribing(String) or onPurchasedProduct. The list is created on
     * the first report and keeps duplicates; setUI reads it to leave those products off the
     * screen.
     */
    private ArrayList<String> subscribingProducts;

    /**
     * Store product details that setUI turns into rows; setUI adds nothing while this is null.
     */
    private List<SkuDetails> productIds;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh LayoutParams replaces the window attributes so whatever is behind the activity
        // is dimmed by 0.7, giving a dialog-like look.
        WindowManager.LayoutParams lpLayout = new WindowManager.LayoutParams();
        lpLayout.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpLayout.dimAmount = 0.7f;
        getWindow().setAttributes(lpLayout);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        setContentView(R.layout.inapp_billing);

        mContext = getBaseContext();

        // The listener is the only path from billing back to this screen; its callbacks fill
        // subscribingProducts and trigger setUI and alerts.
        inAppBilling = new InAppBilling(this, new InAppBillingListener() {
            @Override
            public void onSubscribing() {
                myLog.e(TAG, "*** onSubscribing");

                InAppMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onSubscribing(String sku) {
                myLog.e(TAG, "*** onSubscribing: " + sku);

                if (subscribingProducts == null) {
                    subscribingProducts = new ArrayList<>();
                }

                // Recorded so setUI skips this SKU's row.
                subscribingProducts.add(sku);
            }

            @Override
            public void onUnSubscribed() {
                myLog.e(TAG, "*** onUnSubscribed");
            }

            @Override
            public void onReady(InAppBilling billing, boolean subscribed, boolean autoRenewing, boolean billingOk) {
                myLog.e(TAG, "*** onReady: isSubscribed:" + subscribed + ", isAutoRenewing:" + autoRenewing + ", existProducts: " + billingOk);
                // setUI changes views, so it is handed to runOnUiThread whatever thread onReady is
                // called on.
                InAppMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setUI();
                    }
                });
            }

            @Override
            public void onPurchaseProduct(InAppBillingData info) {
            }

            @Override
            public void onError(int error, String message) {
                myLog.e(TAG, "*** onBillingError: " + message + ", error: " + message);

                // error codes 1 and 7 are not shown to the user
                if (error != 1 && error != 7) {
                    // Example: error 3 with message "busy" is shown as "(3) busy"; the Handler
                    // given to alert only does default handling when OK is pressed.
                    final String msg = String.format("(%d) %s", error, message);
                    alert(msg, false, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                        }
                    });
                }
            }

            @Override
            public void showToast(String msg) {
                Toast.makeText(InAppMainActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void listProducts(List<String> products) {
                // Logs a count of 0 for a null list and then skips the loop.
                myLog.d(TAG, "*** listProducts - " + (products != null ? products.size() : 0));

                if (products != null) {
                    for (String product : products) {
                        myLog.d(TAG, "*** listProducts: " + product);
                    }
                }
            }

            @Override
            public void onPurchasedProduct(String productId) {
                myLog.e(TAG, "*** onPurchasedProduct: " + productId);

                if (subscribingProducts == null) {
                    subscribingProducts = new ArrayList<>();
                }

                // Purchased products are kept in the same list as subscriptions, so setUI hides
                // them as well.
                subscribingProducts.add(productId);
            }
        });
    }

    private void setUI() {
        if (productIds != null && inAppBilling != null) {
            // Weight 1.0 lets rows share leftover space evenly.
            LinearLayout.LayoutParams t = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);

            for (SkuDetails product : productIds) {
                View addItemView = addItem(product.productId, product.title, product.description, product.priceText);

                // Any product whose SKU is in subscribingProducts is built but never shown.
                if(subscribingProducts.contains(product.productId)) {
                    continue;
                }
                // addContentView adds the row as an extra content view of the window, next to the
                // inapp_billing layout rather than inside it.
                addContentView(addItemView, t);
            }
        }
    }

    private View addItem(String sku, String name, String desc, String price) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the row takes its size from the params setUI passes to
        // addContentView.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.inapp_billing_row, null);

        TextView productName = (TextView) linearLayout.findViewById(R.id.inapp_product_name);
        TextView productDesc = (TextView) linearLayout.findViewById(R.id.inapp_product_descript);
        TextView productprice = (TextView) linearLayout.findViewById(R.id.inapp_product_price);

        // An empty price shows as 0; a non-empty priceText must be a plain integer string for
        // Integer.parseInt.
        int mPrice = 0;
        if (!TextUtils.isEmpty(price))
            mPrice = Integer.parseInt(price);

        productName.setText(name);
        productDesc.setText(desc);
        // The "%,d" pattern groups digits, e.g. 12000 becomes "12,000" in locales that use a
        // comma.
        productprice.setText(String.format("%,d", mPrice));

        Button cancel = (Button) linearLayout.findViewById(R.id.inapp_product_cancel);
        Button buy = (Button) linearLayout.findViewById(R.id.inapp_product_buy);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons: buy starts a purchase for this row's sku,
                // cancel closes the activity.
                switch (v.getId()) {
                    case R.id.inapp_product_buy:
                        inAppBilling.actionPurchse(sku);
                        break;
                    case R.id.inapp_product_cancel:
                        finish();
                        break;
                }
            }
        };
        buy.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);

        linearLayout.invalidate();
        return linearLayout;
    }

    private void notConnectMarket() {
        // Passes isFinish true, so pressing OK also closes the purchase screen.
        alert(getResources().getString(R.string.inapp_not_connect), true, null);
    }

    /**
     * Builds a dialog with a single OK button; pressing it dismisses the dialog, then sends an
     * empty message 0 to handler when one is given, then finishes the activity when isFinish is
     * true.
     */
    private void alert(String message, final boolean isFinish, final Handler handler) {
        final CustomAlertDialog myDialog = new CustomAlertDialog(this);
        myDialog.setCustomAlertDialog(null, new String[]{getResources().getString(R.string.btn_ok)}, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                myDialog.dismiss();
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }

                if (isFinish) {
                    InAppMainActivity.this.finish();
                }
            }
        });
        myDialog.setTitle(getResources().getString(R.string.app_name));
        myDialog.setMessage(message);
        myDialog.setButtonHeight(40);
        myDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hands lastMessage back to whoever supplied messenger, as message 0; a RemoteException is
        // only printed.
        if (messenger != null) {
            try {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = lastMessage;

                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
