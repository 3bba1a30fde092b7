package com.dranerex.vision;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.dranerex.vision.util.IabBroadcastReceiver;
import com.dranerex.vision.util.IabHelper;
import com.dranerex.vision.util.IabResult;
import com.dranerex.vision.util.Inventory;
import com.dranerex.vision.util.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class to manage all subscription functions
 * */
public class Subscription implements IabBroadcastReceiver.IabBroadcastListener {

    // Debug tag, for logging
    final String TAG = getClass().getCanonicalName();

    // Is the user subscribed?
    boolean mSubscribed = false;

    Context context;

    // Is the subscription set to auto-renew?
    boolean mAutoRenewEnabled = false;

    // SKUs for our products: the subscription plan ("standard")
    final String SKU_BASIC_DRANEREX_VISION_MONTHLY = "standard_vision_subscription";


    String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY_PART_1";

    private List<SubscriptionChangeListener> mListeners = new ArrayList<>();
    boolean isReady = false;

    static final Subscription mInstance = new Subscription();

    IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;

    public Subscription() {
        base64EncodedPublicKey += "YOUR_BASE64_PUBLIC_KEY_PART_2";
    }

    public static Subscription getInstance() {
        return mInstance;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public void setup(Context cxt) {
        context = cxt.getApplicationContext();

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(Subscription.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                context.registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                isReady = true;

                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Do we have the subscription? An auto-renewing purchase counts without a payload check.
            Purchase monthlyPurchase = inventory.getPurchase(SKU_BASIC_DRANEREX_VISION_MONTHLY);
            boolean sub = false;
            if (monthlyPurchase != null && monthlyPurchase.isAutoRenewing()) {
                sub = true;
                mAutoRenewEnabled = true;
            } else {
                sub = monthlyPurchase != null && verifyDeveloperPayload(monthlyPurchase);
                mAutoRenewEnabled = false;
            }

            setSubscriptionStatus(sub);
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.e(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            if (purchase.getSku().equals(SKU_BASIC_DRANEREX_VISION_MONTHLY)) {
                // bought the subscription
                Log.d(TAG, "Dranerex vision monthly subscription purchased.");
                setSubscriptionStatus(true);
                mAutoRenewEnabled = purchase.isAutoRenewing();
            }
        }
    };

    // The payload is read but not checked; every purchase is accepted.
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

    public void subscribe(Activity activity){
        try {
            mHelper.flagEndAsync();
            String payload = "";
            mHelper.launchPurchaseFlow(activity, SKU_BASIC_DRANEREX_VISION_MONTHLY, "subs",
                    null, 10001, mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Subscribed failed: "+e.getLocalizedMessage());
        }
    }

    public void reload(){
        if (isReady && mHelper != null) {
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error querying inventory. Another async operation in progress.");
            } catch (IllegalStateException e) {
                complain("Error querying inventory. IAB probably not setup yet");
            }
        }
    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    void setSubscriptionStatus(boolean status) {
        mSubscribed = status;
        for (SubscriptionChangeListener listener : mListeners) {
            listener.onSubscriptionStatusChanged(isSubscribed());
        }
    }

    synchronized void addListener(SubscriptionChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        listener.onSubscriptionStatusChanged(isSubscribed());
    }

    synchronized void removeListener(SubscriptionChangeListener listener) {
        mListeners.remove(listener);
    }

    public interface SubscriptionChangeListener {
        void onSubscriptionStatusChanged(boolean status);
    }

}
