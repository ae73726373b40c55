/*
 * Holds the price string the billing service gave for one sku.
 */
package com.braranex.iab;

public class SkuDetails {
    String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
