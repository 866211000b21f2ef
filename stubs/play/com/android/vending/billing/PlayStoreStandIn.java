/*
 * Stand-in for Google Play's in-app billing service (the Play Store app), for Robolectric runs.
 * It takes no payment: getBuyIntent answers "user cancelled", so every purchase stays unpaid,
 * unless a test's own call to deliverPurchase() lets the next one through. register() makes it
 * the service that answers com.android.vending.billing.InAppBillingService.BIND.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Application application;
    private boolean deliverNext;
    private String pendingProductId;
    private final Set<String> ownedTokens = new HashSet<>();

    private PlayStoreStandIn(Application application) {
        this.application = application;
    }

    /** Registers a new stand-in with Robolectric as the billing service of this application. */
    public static PlayStoreStandIn register(Application application) {
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addServiceIfNotPresent(COMPONENT);
        packageManager.addIntentFilterForService(COMPONENT, new IntentFilter(BIND_ACTION));
        PlayStoreStandIn standIn = new PlayStoreStandIn(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(COMPONENT), COMPONENT, standIn);
        return standIn;
    }

    /** Test only: lets the next purchase through, as if the user paid. */
    public void deliverPurchase() {
        deliverNext = true;
    }

    /** Play's answer to the purchase screen, as Play gives it, after deliverPurchase(). */
    public Intent purchaseResult() throws JSONException {
        String token = UUID.randomUUID().toString();
        ownedTokens.add(token);
        JSONObject purchase = new JSONObject()
                .put("productId", pendingProductId)
                .put("purchaseToken", token)
                .put("purchaseState", 0);
        // Play also adds an INAPP_DATA_SIGNATURE extra and more purchase fields such as orderId,
        // packageName, purchaseTime and developerPayload; this result has neither.
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }

    /** Tokens bought and not yet consumed. */
    public Set<String> ownedTokens() {
        return ownedTokens;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with type inapp counts as supported here; Play also supports subs and
        // later API versions.
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        if (!deliverNext) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        deliverNext = false;
        pendingProductId = sku;
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0,
                new Intent(BIND_ACTION), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ownedTokens.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
