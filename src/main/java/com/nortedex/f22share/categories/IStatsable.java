package com.nortedex.f22share.categories;

import android.graphics.Bitmap;

/**
 * A category that can print workout stats on its image.
 * Stats ids: 0 none, 1 distance, 2 weight, 3 reps, 4 distance + calories + duration,
 * 5 weight + reps + duration.
 */
public interface IStatsable {
    int[] getStatsOptions();

    int getSelectedStatsID();

    Bitmap setStats(int statsID);
}
