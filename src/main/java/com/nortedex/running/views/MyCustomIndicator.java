/*
 * Draws a row of circles whose sizes pulse in a staggered wave. onCreateAnimators gives each
 * circle its own repeating animator that writes into scaleFloats, and draw reads those scales each
 * time it runs.
 */
package com.nortedex.running.views;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class MyCustomIndicator extends Indicator {

    private static final float SCALE = 1;

    //change height of the indicator here
    private float[] scaleFloats = new float[]{SCALE, SCALE, SCALE, SCALE,SCALE};

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // For example, a 100x100 view gives radius (100-8)/12 ≈ 7.67; the first centre is then at
        // x = 50 - (23 + 6) = 21, and each later one is 2*radius + 4 ≈ 19.33 further on, giving
        // about 21, 40.3, 59.7 and 79.
        float radius = (Math.min(getWidth(), getHeight()) - 8f) / 12f;
        //change the x to y if the orientation is vertical
        float x = (getWidth() / 2f) - (radius*3 + 6);
        float y = centerY();

        for (int i = 0; i < 4; i++) {
            canvas.save();
            float translateX = x + (radius * 2) * i + i * 4;
            canvas.translate(translateX, y);
            float scaleFloat = scaleFloats[i];
            // Scaling after the translate shrinks each circle around its own centre rather than
            // around the canvas origin.
            canvas.scale(scaleFloat, scaleFloat);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }



    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        int[] delays = new int[]{120, 240, 360, 480};
        for (int i = 0; i < 4; i++) {
            // Each circle shrinks to 30% and back over 750 ms and repeats forever (-1); the start
            // delays are 120 ms apart, which produces the wave.
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.3f, 1);
            scaleAnim.setDuration(750);
            scaleAnim.setRepeatCount(-1);
            scaleAnim.setStartDelay(delays[i]);
            final int index = i;
            addUpdateListener(scaleAnim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // index is a final copy of i, so each listener writes only its own circle's
                    // slot.
                    scaleFloats[index] = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animators.add(scaleAnim);
        }
        return animators;
    }
}
