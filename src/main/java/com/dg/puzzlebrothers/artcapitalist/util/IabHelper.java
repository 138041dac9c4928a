/*
 * Wraps the billing service's binder interface for one context. startSetup binds the service and
 * keeps its stub in mService; every later query or purchase call goes through that field, so those
 * calls must come after setup has reported success. An inventory query pages through the owned
 * purchases and keeps only those whose signature verifies. It then fetches product details if
 * asked, and posts one answer to the main looper. A purchase spans two calls: launchPurchaseFlow
 * stores the request code and listener, and the activity's result, handed to handleActivityResult,
 * is matched against them, checked and reported once. dispose unbinds and forgets both the service
 * and any pending purchase.
 */
package com.dg.puzzlebrothers.artcapitalist.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3): setup, inventory query, purchase flow.
 * A purchase counts only when its signature verifies against the publisher's public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own failure codes are negative, which keeps them apart from the service's
     * codes; only 0 counts as success in IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed on every service call; isBillingSupported answers for this version.
     */
    private static final int API_VERSION = 3;
    /**
     * Every call uses this type, so only one-time in-app products are ever queried or bought.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Null until onServiceConnected runs, and null again after a disconnection or dispose; the
     * query and purchase methods call through it directly.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Never reset after a purchase ends, so it means something only while mPurchaseListener is
     * non-null.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase started by launchPurchaseFlow waits for its activity result;
     * handleActivityResult, the send failure path and dispose clear it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds Play's billing service and reports whether it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection object is kept so that dispose can unbind the very same object. Its
        // callbacks arrive later on the main thread, so when binding succeeds, setup always
        // answers asynchronously.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The generated asInterface returns null for a null binder; that case is reported
                // as billing unavailable (3).
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "no billing service");
                } else {
                    try {
                        // Example: a response of 3 becomes IabResult(3, "in-app billing not
                        // supported"), whose isFailure is true; a response of 0 reports success.
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK) ? "setup successful" : "in-app billing not supported");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "remote exception during setup");
                    }
                }
                // Runs on every connection, so if the system reconnects after
                // onServiceDisconnected, the listener is called again.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the stub is dropped; the binding stays, so dispose still unbinds it.
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The package makes the bind intent explicit, naming the store app as its only target.
        intent.setPackage("com.android.vending");
        // When bindService refuses, there is no binding. mServiceConn is cleared so that dispose
        // doesn't unbind it, and the failure is reported at once on the calling thread.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing service unavailable"));
        }
    }

    /**
     * A second call does nothing, since mServiceConn is already null. Clearing mPurchaseListener
     * makes a later activity result return false from handleActivityResult.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Queries the owned purchases and, when asked, the details of moreSkus; answers later on the main thread. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Both queries fill this inventory. If one fails part way, the listener still gets the
        // partly filled inventory along with the failing code.
        final Inventory inv = new Inventory();
        IabResult result;
        try {
            // Both queries run here on the calling thread and wait on the service; only the
            // listener call is posted.
            int response = queryPurchases(inv);
            // Details are fetched only after the purchase query answered OK, so a failing code
            // from the first query skips the second.
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                response = querySkuDetails(inv, moreSkus);
            }
            result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK) ? "inventory refreshed" : "error refreshing inventory");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "remote exception while refreshing inventory");
        } catch (JSONException e) {
            // A JSONException comes from Purchase or SkuDetails when a product's JSON lacks a
            // field they read.
            result = new IabResult(IABHELPER_BAD_RESPONSE, "bad response while refreshing inventory");
        }

        final IabResult finalResult = result;
        // Because the answer is posted, the listener never runs inside this call, even when the
        // caller is on the main thread; the tests see it only after the looper idles.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(finalResult, inv);
            }
        });
    }

    /** Asks for a buy intent and starts it; the answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE reads as 0, so it is treated as OK.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A nonzero code goes to the listener unchanged, with a null purchase, and no
                // activity is started.
                listener.onIabPurchaseFinished(new IabResult(response, "unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both are stored before the sender starts, so the result, which can only come back
            // later through the activity, finds them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result comes back to act's onActivityResult with requestCode; that activity has
            // to pass it to handleActivityResult, or the listener never hears back.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener was already stored above, so it is cleared here; otherwise a stray
            // activity result could report the purchase a second time.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "failed to send the buy intent"), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "remote exception while starting the purchase"), null);
        }
    }

    /** Returns false for a result that is not the pending purchase's; else reports the purchase's outcome. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Because mRequestCode keeps its last value, it is the listener check that rejects results
        // after a purchase has been reported. Example: once a purchase with code 42 has been
        // reported, another result with code 42 returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the purchase is reported only once, and a new
        // purchase that the listener starts keeps its own listener.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A cancellation is checked first and wins whatever data holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "purchase cancelled");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "unknown purchase response");
        } else {
            // A missing RESPONSE_CODE counts as OK, and the outcome then rests on the data and
            // signature alone.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "problem purchasing item");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "purchase data or signature missing");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "signature verification failed");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "purchase successful");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "bad purchase data");
                }
            }
        }
        // Runs on the thread that delivered the activity result; purchase is non-null only on
        // success.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Pages through the owned purchases. The first call passes a null token, and each later call
     * passes the token from the page before; the loop stops when the token is absent or empty. A
     * failing page returns its code at once, keeping the purchases already added.
     */
    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are read by index in step, so entry i of each belongs to the same
            // purchase.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // A purchase that fails verification is left out of the inventory and only logged;
                // the query still answers OK.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    Log.w(TAG, "purchase signature does not verify: " + purchaseDataList.get(i));
                }
            }
            // getString gives null when the key is absent, and isEmpty(null) is true, so a missing
            // token ends the loop.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // All the SKUs go in one call; the list is copied into the ArrayList type that the Bundle
        // takes.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Only the entries the service returns in DETAILS_LIST reach the inventory; a requested
        // SKU without an entry is simply absent from getSkuMap.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** True only when the signature verifies against the public key (X.509, Base64) with SHA1withRSA. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and rebuilt on every call. A malformed Base64 key or signature
            // makes Base64.decode throw IllegalArgumentException, and a bad key spec throws a
            // GeneralSecurityException; both count as not verified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact bytes of the purchase JSON, so the string must arrive
            // here unaltered.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "signature verification failed: " + e);
            return false;
        }
    }
}
