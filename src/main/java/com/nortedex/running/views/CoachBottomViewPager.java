/*
 * Builds a vertical layout holding a ViewPager of fixed coach pages with a row of dot indicators
 * under it. init creates the pager to fill the space above the dots, then adds the dots. It
 * registers itself as page listener before setting the adapter, then marks the first dot. Each
 * dot's view id is its page index, which is how updateIndicator picks the selected one. Pages are
 * inflated fresh and take their texts from the string arrays by position.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nortedex.running.R;
import com.nortedex.sharedutils.Utils;

/**
 * Coach view pager with a dot indicator below it.
 * Page titles and descriptions are read from the string arrays
 * page_titles and page_descriptions.
 * NUM_OF_PAGES sets the number of pages shown in the ViewPager.
 */

public class CoachBottomViewPager extends LinearLayout implements ViewPager.OnPageChangeListener{

    /**
     * Also sets the dot count; both string arrays need at least this many entries, or the lookups
     * throw.
     */
    private static final int NUM_OF_PAGES = 5;
    private LinearLayout bottomIndicator;

    public CoachBottomViewPager(Context context) {
        this(context, null);
    }

    public CoachBottomViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoachBottomViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        ViewPager mPager = new ViewPager(context);
        // Zero height with weight 1 gives the pager all space left after the dot row.
        mPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mPager);
        addView(getIndicatorView(context));
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(new Adapter());
        // The first dot is marked directly, since selecting the page that is already current need
        // not trigger onPageSelected.
        mPager.setCurrentItem(0);
        updateIndicator(0);
    }

    private View getIndicatorView(Context context){
        bottomIndicator = new LinearLayout(context);
        bottomIndicator.setOrientation(LinearLayout.HORIZONTAL);
        bottomIndicator.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Leaves a 24dp gap below the dots.
        params.bottomMargin = Utils.dpToPix(context, 24);
        bottomIndicator.setLayoutParams(params);
        for (int i = 0; i < NUM_OF_PAGES; i++){
            View indicator = new View(context);
            // The id equals the page index; updateIndicator relies on this to match dot to page,
            // so page 3 selects the fourth dot.
            indicator.setId(i);
            indicator.setLayoutParams(getIndicatorParams(context));
            indicator.setBackgroundResource(R.drawable.indicator_shape);
            bottomIndicator.addView(indicator);
        }
        return bottomIndicator;
    }

    private void updateIndicator(int pageNumber){
        if (bottomIndicator != null) {
            for (int i = 0; i < bottomIndicator.getChildCount(); i++) {
                View indicator = bottomIndicator.getChildAt(i);
                // Exactly one dot is selected when pageNumber is from 0 to NUM_OF_PAGES - 1; any
                // other number clears them all.
                boolean selected = (indicator.getId() == pageNumber);
                indicator.setSelected(selected);
            }
        }
    }

    private LinearLayout.LayoutParams getIndicatorParams(Context context){
        // Dots are 7dp squares with 2dp margins on each side, so neighbours sit 4dp apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new LayoutParams(Utils.dpToPix(context, 7), Utils.dpToPix(context, 7)));
        params.gravity = Gravity.CENTER;
        params.leftMargin = Utils.dpToPix(context, 2);
        params.rightMargin = Utils.dpToPix(context, 2);
        return params;
    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    private class Adapter extends PagerAdapter{

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a root, so the ViewPager supplies the layout params when the page
            // is added.
            View page = LayoutInflater.from(getContext()).inflate(R.layout.coach_bottom_page_layout, null);
            container.addView(page);
            TextView title = (TextView)page.findViewById(R.id.coach_page_layout_title);
            TextView description = (TextView)page.findViewById(R.id.coach_page_layout_description);
            title.setText(getTitleForPosition(position));
            description.setText(getDescriptionForPosition(position));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private String getTitleForPosition(int position){
            // Reloads the array on each call; position indexes it directly.
            String[] titles = getResources().getStringArray(R.array.page_titles);
            return titles[position];
        }

        private String getDescriptionForPosition(int position){
            String[] descriptions = getResources().getStringArray(R.array.page_descriptions);
            return descriptions[position];
        }

        @Override
        public int getCount() {
            return NUM_OF_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object, so identity is the test.
            return view == object;
        }
    }
}
