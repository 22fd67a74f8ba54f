/*
 * Deprecated listener for a purchase: onCompleted receives the purchase token and purchaser info,
 * and onError receives a PurchasesError.
 */
package com.revenuecat.purchases.interfaces;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

@Deprecated
public interface PurchaseCompletedListener {

    void onCompleted(@NonNull String purchaseToken, @NonNull PurchaserInfo purchaserInfo);

    void onError(@NonNull PurchasesError error);
}
