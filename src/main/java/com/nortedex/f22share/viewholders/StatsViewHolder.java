/*
 * Binds one stats option of a list. Its title comes from a fixed table of string resources, its
 * selected state is set on both the row and the title, and clicks reach the listener as stats
 * clicks with the adapter position.
 */
package com.nortedex.f22share.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.f22share.R;
import com.nortedex.f22share.callbacks.OnViewHolderClickListener;

/**
 * One stats option in the editor's bottom list.
 */
public class StatsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Indexed by statsId, so valid ids run from 0 to 5; any other id throws
     * ArrayIndexOutOfBoundsException in reset.
     */
    private static final int[] STATS_NAMES = {R.string.stats_option_none, R.string.stats_option_distance,
            R.string.stats_option_weight, R.string.stats_option_reps, R.string.stats_option_distance_calories_duration,
            R.string.stats_option_weight_reps_duration};

    private final TextView title;
    private final OnViewHolderClickListener listener;

    public StatsViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView);
        this.listener = listener;
        title = itemView.findViewById(R.id.viewholder_item_stats_title);
        itemView.setOnClickListener(this);
    }

    public void reset(boolean selected, int statsId) {
        // Both views get the state, so selector drawables or colours on either one follow the
        // selection.
        itemView.setSelected(selected);
        title.setSelected(selected);
        title.setText(STATS_NAMES[statsId]);
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onViewHolderClick(OnViewHolderClickListener.ITEM_TYPE_STATS, position);
        }
    }
}
