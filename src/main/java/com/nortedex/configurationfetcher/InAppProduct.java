/*
 * A plain data holder for one store product: its ID, its type string, and its day count.
 */
package com.nortedex.configurationfetcher;

public class InAppProduct {
    public String productId;
    public String productType;
    public int days;

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public int getDays() {
        return days;
    }
}
