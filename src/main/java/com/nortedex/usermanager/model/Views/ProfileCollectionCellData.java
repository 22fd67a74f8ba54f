/*
 * Holds the title, value text, icon resource and click listener that ProfileCollectionView turns
 * into one cell.
 */
package com.nortedex.usermanager.model.Views;

import android.view.View;

public class ProfileCollectionCellData
{
    public String title;
    public String value;
    public int cellPosition;
    public int imageResId;
    View.OnClickListener mClickListener;

    public void setOnClickListener(View.OnClickListener clickListener)
    {
        mClickListener = clickListener;
    }
}
