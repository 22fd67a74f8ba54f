/*
 * Lays out a horizontal row of profile cells, one for each ProfileCollectionCellData item, each
 * sized to an equal share of the screen width. setUpData stores the list, styles this layout and
 * builds the cells, and every cell gets its data's position as its tag and its data's click
 * listener.
 */
package com.nortedex.usermanager.model.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.usermanager.R;
import com.nortedex.usermanager.model.UserManagerUtils;

import java.util.ArrayList;

public class ProfileCollectionView extends LinearLayout
{
    private ArrayList<ProfileCollectionCellData> mCells;

    public ProfileCollectionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public ProfileCollectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ProfileCollectionView(Context context)
    {
        super(context);
    }

    /**
     * Each call appends a new set of cells, since existing children are not removed first. A null
     * list sets the styling and adds no cells.
     */
    public void setUpData(ArrayList<ProfileCollectionCellData> cells)
    {
        mCells = cells;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Existing layout params are adjusted in place so that any other parameters they carry are
        // kept.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null)
        {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);
        }
        else
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.halftransparent));
        buildView();
    }

    private void buildView()
    {
        if(mCells != null)
        {
            for (int i = 0; i < mCells.size(); i++)
                addCell(i);
        }
    }

    /**
     * Writes the index back into the data and the view tag, so click handlers can tell which cell
     * was pressed.
     */
    private void addCell(int cellPosition)
    {
        // Inflating with this layout as the root but without attaching gives the view
        // LinearLayout.LayoutParams, which makes the later cast valid.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.profile_collection_cell, this, false);

        ProfileCollectionCellData data = mCells.get(cellPosition);
        data.cellPosition = cellPosition;
        view.setTag(cellPosition);

        ImageView icon = view.findViewById(R.id.profile_cv_image);
        TextView title = view.findViewById(R.id.profile_cv_title);
        title.setTypeface(UserManagerUtils.getFont(getContext(), "Semi_Bold", false));
        TextView value = view.findViewById(R.id.profile_cv_value);
        value.setTypeface(UserManagerUtils.getFont(getContext(), "Semi_Bold", false));

        icon.setBackgroundResource(data.imageResId);
        title.setText(data.title);
        value.setText(data.value);

        addView(view);
        // Click listeners must be set on the data before setUpData runs, because they are copied
        // only here.
        view.setOnClickListener(data.mClickListener);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

        params.gravity = Gravity.CENTER;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = getWidthForCell();
    }

    /**
     * Uses the full screen width rather than this view's width. For example, 1080 px across 3
     * cells gives 360 px each. It is only reached when the list has at least one cell, so it never
     * divides by zero.
     */
    private int getWidthForCell()
    {
        int screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;

        return screenWidth / mCells.size();
    }
}
