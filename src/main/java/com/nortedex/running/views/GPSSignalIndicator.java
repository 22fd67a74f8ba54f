/*
 * Shows GPS signal strength as a layered button, with a status-dependent background image under a
 * fixed foreground icon inside this FrameLayout. init picks the starting image from the bound GPS
 * service's current status. When the service isn't bound yet, it falls back to status 0, the
 * no-signal image. After setGPSManagerCallback registers the view as the service's delegate,
 * gpsSignalDidChange swaps the background through getIndicatorResIdForStatus. A tap goes to the
 * CheckPermissionOnClick callback when one is set, and otherwise to a signal-strength alert.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.GPSManagerBindHelper;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.GPSManagerService;
import com.nortedex.running.model.F22LocationPoint;

public class GPSSignalIndicator extends FrameLayout implements GPSManagerService.GPSManagerCallbacksListener, View.OnClickListener{

    private CheckPermissionOnClick checkPermissionOnClick;
    /**
     * Kept as a field because it is the only layer whose image changes after init; the foreground
     * image is set once.
     */
    private ImageView background;

    public GPSSignalIndicator(Context context) {
        super(context);
        init();
    }

    public GPSSignalIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GPSSignalIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Replaces whatever delegate the service had with this view; until this is called, the
     * background stays at the image chosen in init.
     */
    public void setGPSManagerCallback(GPSManagerService manager) {
        manager.setDelegate(this);
    }

    public void setCheckPermissionOnClick(CheckPermissionOnClick checkPermissionOnClick) {
        this.checkPermissionOnClick = checkPermissionOnClick;
    }

    public void init() {
        background = new ImageView(getContext());
        ImageView foreground = new ImageView(getContext());

        foreground.setBackgroundResource(R.drawable.navigation_bar_gps_btn);

        setOnClickListener(this);

        // Default
        if(GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
            // The status is read only when the bind helper reports a bound service, since
            // otherwise there is no service to query.
            int gpsState = GPSManagerBindHelper.getInstance().getGpsManagerService().getGpsStatus();
            background.setBackgroundResource(getIndicatorResIdForStatus(gpsState));
        } else {
            background.setBackgroundResource(getIndicatorResIdForStatus(0));
        }

        // Adding the background first puts it behind the foreground, because FrameLayout draws
        // children in the order added; getLayoutParams is read only after addView, which is when
        // the children get the FrameLayout params that the casts below adjust.
        addView(background);
        addView(foreground);

        ((FrameLayout.LayoutParams)background.getLayoutParams()).gravity = Gravity.CENTER;
        ((FrameLayout.LayoutParams)foreground.getLayoutParams()).gravity = Gravity.CENTER;

        ((FrameLayout.LayoutParams)foreground.getLayoutParams()).width = FrameLayout.LayoutParams.WRAP_CONTENT;
        ((FrameLayout.LayoutParams)foreground.getLayoutParams()).height = FrameLayout.LayoutParams.WRAP_CONTENT;

        // Reapply padding
        int padding = getResources().getDimensionPixelSize(R.dimen.toolbar_gps_indicator_padding);
        setPadding(padding, padding, padding, padding);
    }

    @Override
    public void didUpdateLocationPoints(F22LocationPoint lastPoint) {

    }

    @Override
    public void gpsSignalDidChange(int gpsStatus) {
        updateIndicatorColor(gpsStatus);
    }

    @Override
    public void onNotAccurateLocation(F22LocationPoint lastPoint) {

    }

    private void updateIndicatorColor(int gpsStatus) {
        background.setBackgroundResource(getIndicatorResIdForStatus(gpsStatus));
    }

    @Override
    public void onClick(View v) {
        // A set callback takes the tap entirely; the strength alert appears only when none was
        // given.
        if (checkPermissionOnClick != null) {
            checkPermissionOnClick.onGPSIndicatorClick();
        } else {
            RunningUtils.showGPSStrengthAlert(getContext());
        }
    }

    // 1 = weak, 2 = okay, 3 = strong, anything else = no signal
    private int getIndicatorResIdForStatus(int status) {
        switch (status) {
            case 1:
                return R.drawable.gps_indicator_weak;
            case 2:
                return R.drawable.gps_indicator_okay;
            case 3:
                return R.drawable.gps_indicator_strong;
            default:
                return R.drawable.gps_indicator_no_signal;
        }
    }
    public interface CheckPermissionOnClick {
        void onGPSIndicatorClick();
    }
}
