/*
 * Pairs a sku with the purchase token that consumeAsync hands to the billing service.
 */
package com.braranex.iab;

public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String sku, String token) {
        mSku = sku;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
