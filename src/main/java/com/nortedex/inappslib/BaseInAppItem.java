/*
 * Holds one in-app product's store identifier, price text and values, currency, type, duration,
 * trial length and the features it unlocks. Identity rests on the identifier alone, compared
 * without case. An item also compares equal to a plain String holding that identifier.
 */
package com.nortedex.inappslib;

/**
 * Base in App item object to be used with the IAManager.
 */
public class BaseInAppItem {

    private String identifier;
    private String productPriceText;
    private String currencyCode;
    private String currencySymbol;
    private String type;
    private int days;
    private Number trialDuration;
    /**
     * A boxed Boolean that stays null until setIsPurchased is called, so isPurchased() returns
     * null for a fresh item.
     */
    private Boolean isPurchased;
    private double productPriceValue;
    private double oldPriceValue;
    private String[] featuresToUnlock;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getProductPriceText() {
        return productPriceText;
    }

    public void setProductPriceText(String productPriceText) {
        this.productPriceText = productPriceText;
    }

    public Boolean isPurchased() {
        return isPurchased;
    }

    public void setIsPurchased(boolean isPurchased) {
        this.isPurchased = isPurchased;
    }

    public double getProductPriceValue() {
        return productPriceValue;
    }

    public void setProductPriceValue(double productPriceValue) {
        this.productPriceValue = productPriceValue;
    }

    public double getOldPriceValue() {
        return oldPriceValue;
    }

    public void setOldPriceValue(double oldPriceValue) {
        this.oldPriceValue = oldPriceValue;
    }

    @Override
    public String toString() {
        // Lists only the identifier, purchase flag, the two prices and the currency code. The
        // symbol, type, days, trial and features are left out.
        return  "identifier: " + identifier +
                ", isPurchase: " + isPurchased +
                ", productPriceText: " + productPriceText +
                ", productPriceValue:" + productPriceValue +
                ", oldPriceValue: " + oldPriceValue +
                ", currencyCode:" + currencyCode;
    }

    /**
     * Compare to another InApp Item, or a string which might
     * represent an identifier for the InApp item.
     * @param o - either a String or another BaseInAppItem to compare against.
     */
    @Override
    public boolean equals(Object o) {

        // With no identifier, equality falls back to Object identity.
        if(identifier == null) return super.equals(o);

        // For example, an item whose identifier is "Premium_Monthly" equals the String
        // "premium_monthly".
        if (o instanceof String){
            return identifier.equalsIgnoreCase((String) o);
        }else if(o instanceof BaseInAppItem){
            BaseInAppItem item = (BaseInAppItem) o;
            return identifier.equalsIgnoreCase(item.identifier);
        }else{
            return false;
        }
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String[] getFeaturesToUnlock() {
        // Returns a copy, so changing the returned array leaves the item unchanged. A null or
        // empty field gives a new empty array, never null.
        if(featuresToUnlock != null && featuresToUnlock.length > 0){
            String[] ret = new String[featuresToUnlock.length];
            System.arraycopy(featuresToUnlock, 0, ret, 0, featuresToUnlock.length);
            return ret;
        }else{
            return new String[0];
        }

    }

    public void setFeaturesToUnlock(String[] featuresToUnlock) {
        // Stores the caller's array itself, so later changes to that array show in the next copy
        // from getFeaturesToUnlock.
        this.featuresToUnlock = featuresToUnlock;
    }

    public Number getTrialDuration() {
        return trialDuration;
    }

    public void setTrialDuration(Number trialDuration) {
        this.trialDuration = trialDuration;
    }
}
