/*
 * One product entry as parsed from the server's JSON by Gson. Fields match keys by name, except
 * trialDuration, which is read from "IAP_Trial_Duration". toString prints every field for logging.
 */
package com.nortedex.inappslib;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Object the server responds.
 * Keeps some basic information about the InApp.
 */
class IAServerItem {

    String IAPStoreID;
    String type;

    int daysDuration;
    @SerializedName("IAP_Trial_Duration")
    Number trialDuration;
    String[] features;

    @Override
    public String toString(){
        return "IAPStoreID = " + IAPStoreID + ", type = " + this.type + ", daysDuration = " + this.daysDuration +
                ", trialDuration = " + trialDuration + ", features = " + Arrays.toString(features);
    }
}
