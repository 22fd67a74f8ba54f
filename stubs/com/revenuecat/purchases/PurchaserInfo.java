/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.PurchaserInfo (the RevenueCat SDK is not served
 * here): what a user has bought. The stand-in never makes one, as no purchase is ever made through it.
 */
package com.revenuecat.purchases;

public class PurchaserInfo {
}
