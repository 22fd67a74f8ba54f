package com.nortedex.usermanager.model;

/**
 * Told the weight (in kg) the user has just set in the profile's weight picker.
 */
public interface OnWeightSetListener {
    void onSet(double weight);
}
