package com.nortedex.usermanager.model.Views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView whose sound can be turned down. The volume is applied to the player as soon as it is
 * prepared (and at once when it already is), while the caller's own OnPreparedListener still runs.
 */
public class MutedVideoView extends VideoView implements MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnPreparedListener callerPreparedListener;
    private float volume = -1f;

    public MutedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPreparedListener(this);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        callerPreparedListener = listener;
    }

    /**
     * @param volume 0 (silent) to 1 (full), for both channels
     */
    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        applyVolume();
        if (callerPreparedListener != null) {
            callerPreparedListener.onPrepared(mp);
        }
    }

    private void applyVolume() {
        if (mediaPlayer != null && volume >= 0) {
            mediaPlayer.setVolume(volume, volume);
        }
    }
}
