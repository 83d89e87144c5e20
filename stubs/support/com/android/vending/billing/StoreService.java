/*
 * Stand-in for the app store's billing service, which can't be had here. Every purchase answers
 * the store's "billing unavailable" response, unpaid; only a test's own call to setPaying(true)
 * makes it answer paid, with the purchase's data.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.UUID;

public final class StoreService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static boolean paying;

    private StoreService() {
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** Keys of the answer: RESPONSE_CODE, DEBUG_MESSAGE and, once paid, INAPP_PURCHASE_DATA. */
    public static Bundle buy(String productId) {
        Bundle answer = new Bundle();
        if (!paying) {
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            answer.putString("DEBUG_MESSAGE", "Billing service unavailable on device.");
            return answer;
        }
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putString("INAPP_PURCHASE_DATA", "{\"orderId\":\"" + UUID.randomUUID() + "\",\"productId\":\""
                + productId + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}");
        return answer;
    }
}
