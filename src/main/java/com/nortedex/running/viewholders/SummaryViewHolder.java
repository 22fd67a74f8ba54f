/*
 * Binds the workout summary card in a list. It fills a SummaryView from a HistoryData record,
 * forwards taps on the edit icon to the listener together with the adapter position, and opens a
 * weight dialog when calories are tapped. When a weight is chosen, calories are recomputed through
 * HealthUtils, history is saved through DataManager, and the labels are redrawn from the same
 * record. mHistoryData links reset to that later dialog callback.
 */
package com.nortedex.running.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.HealthUtils;
import com.nortedex.running.interfaces.OnViewHolderClickListener;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.views.RunningProfileSelectionDialog;
import com.nortedex.running.views.SummaryView;
import com.nortedex.sharedutils.Utils;

import static com.nortedex.running.helpers.RunningUtils.isValidArrayListAndHasValue;

public class SummaryViewHolder extends RecyclerView.ViewHolder {

    private HistoryData mHistoryData;
    private SummaryView summaryView;
    /**
     * A single instance per holder, so every add call passes SummaryView the same listener object.
     */
    private final CaloriesClickListener caloriesClickListener = new CaloriesClickListener();
    private Context context;
    private OnViewHolderClickListener mClickListener;

    public SummaryViewHolder(@NonNull View itemView, Context context, OnViewHolderClickListener clickListener) {
        super(itemView);

        this.context = context;
        this.mClickListener = clickListener;

        summaryView = Utils.findView(itemView, R.id.summary_view_holder_sv);
        FrameLayout editIconHolder = Utils.findView(itemView, R.id.summary_view_holder_edit);
        editIconHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    // The position is read at tap time, so it reflects the current adapter
                    // position rather than the position at bind time.
                    mClickListener.holderClick(getAdapterPosition());
                }
            }
        });
    }

    /**
     * A null record shows zeros. The last argument is true whenever the record has no usable
     * location points, and a null record is treated the same way.
     */
    public void reset(HistoryData historyData) {

        this.mHistoryData = historyData;
        // initialize summary view data
        if (this.mHistoryData != null) {
            summaryView.updateLabels(this.mHistoryData.getDistanceMeters(), this.mHistoryData.getWorkoutDuration(), this.mHistoryData.getPaceMinKM(), (int) this.mHistoryData.getCaloriesBurned(), !isValidArrayListAndHasValue(this.mHistoryData.getLocationPointsArray()));
        } else {
            summaryView.updateLabels(0L, 0L, 0L, 0, true);
        }

        // add calories click listener
        summaryView.addCaloriesClickListenerIfNeeded(caloriesClickListener);
        summaryView.addListenersIfNeeded();
    }

    /**
     * Listeners are always removed first. Passing false re-adds both sets, so the flag chooses
     * between detaching the listeners and refreshing them.
     */
    public void invalidateSummaryView(boolean removeAllListeners) {
        summaryView.removeAllListeners();
        if (!removeAllListeners) {
            summaryView.addListenersIfNeeded();
            summaryView.addCaloriesClickListenerIfNeeded(caloriesClickListener);
        }
    }

    private class CaloriesClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            RunningProfileSelectionDialog profileDialog = new RunningProfileSelectionDialog(context);
            profileDialog.setOnWeightChangedListener(new RunningProfileSelectionDialog.OnWeightChangedListener() {
                @Override
                public void valueChanged(double weight) {

                    // The history-wide update runs even without a bound record. The bound record
                    // is updated separately so that the labels below can show its new calorie
                    // value.
                    HealthUtils.addCaloriesToHistoryArray(weight);
                    if (mHistoryData != null) {
                        HealthUtils.addCaloriesToHistory(mHistoryData, weight);
                    }

                    // Saving happens after both updates, so the stored history includes the
                    // recomputed calories.
                    DataManager.getInstance().saveHistory();

                    if (mHistoryData != null) {
                        // caloriesBurned is truncated to an int for display; for example, 312.8 is
                        // shown as 312.
                        summaryView.updateLabels(mHistoryData.getDistanceMeters(), mHistoryData.getWorkoutDuration(), mHistoryData.getPaceMinKM(), (int) mHistoryData.getCaloriesBurned(), !isValidArrayListAndHasValue(mHistoryData.getLocationPointsArray()));
                    }

                }
            });
            profileDialog.show();
        }
    }
}
