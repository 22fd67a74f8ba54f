/*
 * Fits the shared profile screen to this app. It supplies the background and placeholder images
 * and shows the app's own popups for no internet and for a denied camera or gallery permission. It
 * adds nothing to the collection slot and saves calories set on the profile into history.
 */
package com.nortedex.running.activitiesandfragments;

import android.widget.FrameLayout;

import com.nortedex.running.R;
import com.nortedex.running.helpers.HealthUtils;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.usermanager.model.ProfileFragment;

public class RunningProfileFragment extends ProfileFragment {
    @Override
    protected int setBackgroundRes() {
        return R.drawable.gps_blur_bg;
    }

    @Override
    protected int getPicPlaceholderResId() {
        return R.drawable.profile_place_holder;
    }

    @Override
    protected void showNoInternetAlert() {
        RunningUtils.showNoInternetAlert(getActivity());
    }

    @Override
    protected void galleryDenied() {
        // hideCancelButton leaves OK as the popup's only button; the camera case below is built
        // the same way.
        RunningUtils.showPopup(getActivity(),
                getString(R.string.gallery_permission_denied_dialog_title),
                getString(R.string.gallery_permission_denied_dialog_msg),
                getString(R.string.ok),
                null)
                .hideCancelButton();
    }

    @Override
    protected void cameraDenied() {
        RunningUtils.showPopup(getActivity(),
                getString(R.string.camera_permission_denied_dialog_title),
                getString(R.string.camera_permission_denied_dialog_msg),
                getString(R.string.ok),
                null)
                .hideCancelButton();
    }

    /**
     * The container is left untouched, so nothing appears in that slot.
     */
    @Override
    protected void getCollectionContainer(FrameLayout collectionContainer) {
        // nothing
    }

    @Override
    public void onSet(double calories) {
        // The calories are appended to the history array first, and saveHistory is then called to
        // save that change.
        HealthUtils.addCaloriesToHistoryArray(calories);
        DataManager.getInstance().saveHistory();
    }
}
