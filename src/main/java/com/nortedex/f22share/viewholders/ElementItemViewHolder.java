/*
 * Binds one item of a horizontal element list. It shows the item's thumbnail, which is either an
 * image file on disk or a drawable resource named by a string, and marks the item with a selection
 * overlay. Clicks reach the listener as element clicks with the item's adapter position.
 */
package com.nortedex.f22share.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nortedex.f22share.R;
import com.nortedex.f22share.callbacks.OnViewHolderClickListener;

import java.io.File;

/**
 * A thumbnail of one element (background, layout or filter) in the editor's bottom list.
 */
public class ElementItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView thumbnail;
    private final View selection;
    private final OnViewHolderClickListener listener;

    public ElementItemViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView);
        this.listener = listener;
        thumbnail = itemView.findViewById(R.id.viewholder_item_element_thumbnail);
        selection = itemView.findViewById(R.id.viewholder_item_element_selection);
        itemView.setOnClickListener(this);
    }

    /**
     * @param thumb a drawable name, or the path of a cached image file
     */
    public void reset(boolean selected, String thumb, RequestOptions glideSignature) {
        // INVISIBLE rather than GONE keeps the overlay's space in the layout while it is hidden.
        selection.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        if (thumb == null) {
            thumbnail.setImageDrawable(null);
            return;
        }
        Context context = itemView.getContext();
        File file = new File(thumb);
        // A path to an existing regular file wins, and anything else is taken as a drawable name
        // in this package. The request options are applied only to file loads.
        if (file.isFile()) {
            Glide.with(context).load(file).apply(glideSignature).into(thumbnail);
        } else {
            int resId = context.getResources().getIdentifier(thumb, "drawable", context.getPackageName());
            Glide.with(context).load(resId).into(thumbnail);
        }
    }

    @Override
    public void onClick(View view) {
        // NO_POSITION means the item is being removed or its position is not yet known, so such
        // clicks are dropped.
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onViewHolderClick(OnViewHolderClickListener.ITEM_TYPE_ELEMENT, position);
        }
    }
}
