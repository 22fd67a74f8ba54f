/*
 * Shows a heart-rate sensor icon that switches between on and off images based on Bluetooth LE
 * broadcasts. The receiver is registered while the view is attached and removed on detach,
 * together with any pending timer. A data-available broadcast marks the sensor connected and
 * restarts a 60-second timer. If no further data arrives before the timer fires,
 * noCharacteristicsRunnable marks the sensor disconnected, just as a disconnect broadcast does.
 */
package com.nortedex.running.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nortedex.running.R;
import com.nortedex.running.managers.BluetoothHeartRateService;

public class HeartRateIndicator extends FrameLayout {

    // Handler
    private Handler mHandler;
    /**
     * 60 * 1000 ms, so the icon turns off one minute after the last data broadcast.
     */
    private static final int CONNECTION_CHECK_TIMER_DELAY = 60 * 1000;
    private Runnable noCharacteristicsRunnable = new Runnable() {
        @Override
        public void run() {
            onStateChange(false);
        }
    };

    // View
    private ImageView image;
    /**
     * Starts false, matching the off image set in init, so the first connected event is the first
     * that changes the image.
     */
    private boolean connected;

    public HeartRateIndicator(Context context) {
        super(context);
        init();
    }

    public HeartRateIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeartRateIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        image = new ImageView(getContext());
        // Created without a Looper argument, so it posts to the looper of the thread running the
        // constructor.
        mHandler = new Handler();

        // Default
        image.setBackgroundResource(R.drawable.navigation_bar_heart_rate_off);

        addView(image);

        ((FrameLayout.LayoutParams)image.getLayoutParams()).gravity = Gravity.CENTER;

        ((FrameLayout.LayoutParams)image.getLayoutParams()).width = FrameLayout.LayoutParams.WRAP_CONTENT;
        ((FrameLayout.LayoutParams)image.getLayoutParams()).height = FrameLayout.LayoutParams.WRAP_CONTENT;

        // Reapply padding
        int padding = getResources().getDimensionPixelSize(R.dimen.toolbar_heart_rate_indicator_padding);
        setPadding(padding, padding, padding, padding);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registration here is paired with the unregister in onDetachedFromWindow;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
        super.onAttachedToWindow();
        // Register
        getContext().registerReceiver(mGattUpdateReceiver, BluetoothHeartRateService.makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer is cleared before unregistering, so a pending runnable cannot change the image
        // after detach.
        super.onDetachedFromWindow();
        // Handler
        dismissTimer();
        // Unregister
        getContext().unregisterReceiver(mGattUpdateReceiver);
    }

    private void onStateChange(boolean connected) {
        // Repeated events with the same state return without touching the image, so each data
        // packet does not reset the drawable.
        if (connected != this.connected) {
            this.connected = connected;
            if (connected) {
                image.setBackgroundResource(R.drawable.navigation_bar_heart_rate_on);
            } else {
                image.setBackgroundResource(R.drawable.navigation_bar_heart_rate_off);
            }
        }
    }



    // BroadcastReceiver for handling heart rate ble events.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.nortedex.running.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                onStateChange(false);
            } else if ("com.nortedex.running.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Every data packet pushes the timeout back by a full delay; for example, packets
                // every second keep the icon on, and it goes off 60 s after the last one.
                onStateChange(true);
                scheduleTimer();
            }
        }
    };

    // Marks the sensor as disconnected if no data arrives within the delay.
    private void scheduleTimer() {
        dismissTimer();
        mHandler.postDelayed(noCharacteristicsRunnable, CONNECTION_CHECK_TIMER_DELAY);
    }

    private void dismissTimer() {
        // A null token removes every pending callback and message on this handler, and the only
        // thing posted to it is noCharacteristicsRunnable.
        mHandler.removeCallbacksAndMessages(null);
    }
}
