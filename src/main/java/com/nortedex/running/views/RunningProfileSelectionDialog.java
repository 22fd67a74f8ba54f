/*
 * Shows a dimmed, content-sized dialog holding a ProfileSelectionView and a close image that
 * dismisses it. The constructor sets the view up and forwards each weight it reports to the
 * OnWeightChangedListener, which is the only path by which the chosen weight reaches the caller.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nortedex.running.R;
import com.nortedex.sharedutils.Utils;
import com.nortedex.usermanager.model.OnWeightSetListener;
import com.nortedex.usermanager.model.Views.ProfileSelectionView;

public class RunningProfileSelectionDialog extends BaseDialog {
    //region Variables

    private OnWeightChangedListener mListener;

    //endregion

    //region Life Cycle

    public RunningProfileSelectionDialog(Context context) {
        super(context, R.style.myDialog);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_main_fragment_profile_selection, null);

        ProfileSelectionView profileSelectionView = (ProfileSelectionView) Utils.findView(view, R.id.dialog_profile_view);
        profileSelectionView.setup();
        ImageView buttonOk = (ImageView) Utils.findView(view, R.id.profile_pop_up_dialog_close);

        setContentView(view);

        // Sizes the window to its content and, with FLAG_DIM_BEHIND, dims the screen behind it by
        // 0.7.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(layoutParams);

        layoutParams.dimAmount = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setCanceledOnTouchOutside(true);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Add the weight listener
        profileSelectionView.setOnWeightSetListener(new OnWeightSetListener() {
            @Override
            public void onSet(double weight) {
                // mListener is called without a null check, so setOnWeightChangedListener must be
                // called before the view can report a weight.
                mListener.valueChanged(weight);
            }
        });

    }


    //endregion

    //region Listeners

    public interface OnWeightChangedListener {
        /**
         * Receives each weight set in the profile view, passed through unchanged.
         */
        void valueChanged(double weight);
    }

    /**
     * Replaces any earlier listener; only the latest one is notified.
     */
    public void setOnWeightChangedListener(OnWeightChangedListener listener) {
        this.mListener = listener;
    }

    //endregion
}
