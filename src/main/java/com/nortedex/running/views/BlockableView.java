/*
 * Frame layout that can block input and show a centered progress spinner over its area, built
 * around one ProgressBar child. showThinkCircle reveals the spinner and a background tint;
 * setBlock(false) hides both and may be called from any thread.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.nortedex.running.interfaces.IBlockable;
import com.nortedex.sharedutils.Utils;

public class BlockableView extends FrameLayout implements IBlockable {

    private ProgressBar progressBar;
    private boolean isBlock;
    private Handler handler;

    public BlockableView(Context context) {
        super(context);
        init();
    }

    public BlockableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BlockableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        removeAllViews();
        handler = new Handler(Looper.getMainLooper());
        progressBar = new ProgressBar(getContext());
        addView(progressBar);
        // addView gave the spinner default FrameLayout params, so the cast holds; they are edited
        // in place to a centered 48dp square.
        FrameLayout.LayoutParams frameLayoutParams = (LayoutParams) progressBar.getLayoutParams();
        frameLayoutParams.gravity = Gravity.CENTER;
        progressBar.getLayoutParams().width = Utils.dpToPix(getContext(),48);
        progressBar.getLayoutParams().height = Utils.dpToPix(getContext(),48);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns the block flag without dispatching to children: true consumes the event here,
        // and false reports it unhandled to the parent.
        return isBlock;
    }

    @Override
    public void setBlock(boolean block) {
        // Blocking alone does not show the spinner; showThinkCircle does that.
        isBlock = block;
        if (!block){
            // View changes must happen on the main thread, so off-thread calls post the hide
            // through the main-looper handler.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()){
                progressBar.setVisibility(View.GONE);
                setBackgroundColor(Color.TRANSPARENT);
            }else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        BlockableView.this.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
            }
        }
    }

    /**
     * Makes no thread switch, so call it on the main thread.
     */
    public void showThinkCircle(){
        this.setBackgroundColor(Color.parseColor("#3dffffff"));
        progressBar.setVisibility(View.VISIBLE);
    }


}
