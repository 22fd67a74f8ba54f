/*
 * Shows the user's run history as one scrolling list grouped by month, with a plus button in the
 * host toolbar for adding a record and a long press for deleting one. The RecyclerView is backed
 * by a single ArrayList<Object>, and each element's runtime class picks its row type: an Integer
 * header, a HistoryMonthCollection month header, a HistoryData run row, or the AD_ITEM String
 * banner. For non-premium users the list gets a banner slot, or, when no records exist, a bottom
 * ad slot. Both hosts share one cached AdView and one BannerHandler. Returning from the create or
 * edit screen rebuilds the adapter, while a deletion edits the list in place with notify calls.
 */
package com.nortedex.running.activitiesandfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.ads.BannerHandler;
import com.nortedex.running.ads.MyInterstitialAd;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.viewholders.HistoryMonthHeaderViewHolder;
import com.nortedex.running.viewholders.HistoryRowViewHolder;
import com.nortedex.running.views.HistoryListItemDecoration;
import com.nortedex.sharedutils.Utils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    /**
     * Request codes only need to differ from each other so onActivityResult can tell an edit
     * result from a create result.
     */
    private final static int EDIT_ENTRY_REQUEST_CODE = 68;
    private final static int CREATE_NEW_ENTRY_REQUEST_CODE = 69;

    private RecyclerView mRecyclerView;
    private RunListAdapter  runListAdapter;
    /**
     * Created once by whichever ad host appears first, and released in onDestroy.
     */
    private BannerHandler mBanner;
    private FrameLayout adPlace;
    /**
     * Cached AdView that is moved between the bottom slot and the in-list banner, never
     * duplicated.
     */
    private AdView adView;
    /**
     * Sentinel for the banner row; getItemViewType treats any String element as a banner.
     */
    private static final String AD_ITEM = "ad_item";


    public HistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        mRecyclerView = Utils.findView(view,R.id.history_fragment_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new HistoryListItemDecoration());
        mRecyclerView.setHasFixedSize(true);
        adPlace = view.findViewById(R.id.history_fragment_ad_place);
        setListAdapter();
        // Modifies a container in the host activity's toolbar, so the activity layout must provide
        // that view.
        addPlusButton();
        trackEnterScreenDeepAnalytics();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A count of 1 means the list holds only the header and has no records, so the ad goes in
        // the bottom slot instead of inside the list. The adapter already exists because
        // onCreateView runs first.
        if (runListAdapter.getItemCount() == 1) {
            showAdAtBottom();
        }
    }

    private void showAdAtBottom() {
        // Premium users get no ad view at all.
        if (!LocalIAManager._isPremium()) {
            final AdView adView = getRefreshedAdView(getActivity());
            adPlace.addView(adView);
            // Because getRefreshedAdView hands back the same cached AdView, an existing handler
            // already drives it.
            if (mBanner == null) {
                mBanner = new BannerHandler();
                mBanner.onCreate(adView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBanner != null) {
            mBanner.onDestroy();
        }
    }

    private void setListAdapter() {
        // A new adapter is built on each call, so the list always reflects the current DataManager
        // state; this is also how results from other screens refresh it.
        runListAdapter = new RunListAdapter(loadHistoryCollection());
        mRecyclerView.setAdapter(runListAdapter);
    }

    private void addPlusButton() {
        ImageView button = new ImageView(getActivity());
        button.setImageDrawable(Utils.getDrawable(getActivity(), R.drawable.history_plus_icon));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = Utils.dpToPix(getActivity(), 10);
        button.setLayoutParams(params);
        LinearLayout layoutParent = Utils.findView(getActivity(), R.id.toolbar_right_buttons_container);
        // Clears buttons left by other screens before adding this one; the click listener sits on
        // the container, so the whole area responds.
        layoutParent.removeAllViewsInLayout();
        layoutParent.addView(button);
        layoutParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateNewHistory();
            }
        });
    }

    private void openCreateNewHistory() {
        // The click can arrive after the fragment is detached, when startActivityForResult would
        // fail.
        if (getActivity() != null && isAdded()) {
            Intent intent = new Intent(getActivity(), ExtraOptionsActivity.class);
            intent.putExtra("settings.extra.options", 4);
            startActivityForResult(intent, CREATE_NEW_ENTRY_REQUEST_CODE);
        }
    }

    /**
     * Builds the adapter's backing list, and index 0 is always the header (only its Integer type
     * matters). Months follow the TreeMap's key order. Only the first month gets a banner, and
     * only for non-premium users. With 5 runs the result is [header, month, r0, r1, r2, AD, r3,
     * r4, nextMonth, ...]; with 2 runs it is [header, month, r0, r1, AD, nextMonth, ...].
     */
    private ArrayList<Object> loadHistoryCollection() {
        ArrayList<Object> list = new ArrayList<>();
        list.add(1); //header
        TreeMap<String, ArrayList<HistoryData>> map = DataManager.getInstance().getSortedByMonthHistoryMap();
        if (RunningUtils.isValidMapAndHasValue(map)) {
            int i = 0;
            for (Map.Entry<String, ArrayList<HistoryData>> entry : map.entrySet()) {
                ArrayList<HistoryData> thisMonthHistoryList = entry.getValue();
                HistoryMonthCollection monthCollection = new HistoryMonthCollection();
                monthCollection.setDate(DataManager.getInstance().getFormattedDateForKey(entry.getKey()));
                monthCollection.setThisMonthHistoryList(thisMonthHistoryList);
                list.add(monthCollection);
                if(i == 0 && !LocalIAManager._isPremium()){
                    // With three or fewer runs the banner follows the whole month; otherwise it is
                    // inserted before the fourth run, so at most three rows precede it.
                    if(thisMonthHistoryList.size() <= 3){
                        list.addAll(thisMonthHistoryList);
                        list.add(AD_ITEM);
                    }
                    else{
                        for(int ii = 0; ii < thisMonthHistoryList.size(); ii++){
                            if(ii == 3){
                                list.add(AD_ITEM);
                            }
                            list.add(thisMonthHistoryList.get(ii));
                        }
                    }
                }
                else{
                    list.addAll(thisMonthHistoryList);
                }
                i++;
            }
        }
        return list;
    }

    /**
     * Counts records with a null plan ID or plan ID "1" as the user's own, and all others as plan
     * records. Three records with IDs null, "1" and "7" give 2 personal and 1 plan.
     */
    private void trackEnterScreenDeepAnalytics() {
        int countPersonal = 0;
        int countPlans = 0;

        JSONObject dataByEnum = new JSONObject();
        for (HistoryData historyData : DataManager.getInstance().getHistoryArray()) {
            final String workoutPlanID = historyData.getWorkoutPlanID();
            if (workoutPlanID == null || "1".equalsIgnoreCase(workoutPlanID)) {
                countPersonal++;
            } else {
                countPlans++;
            }
        }

        try {
            dataByEnum.put("Number of user records", countPersonal);
            dataByEnum.put("Number of plans records", countPlans);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RunningAnalyticsManager.getInstance(getActivity()).trackEnterHistoryScreenEvent(dataByEnum);
    }

    /**
     * Passes only the record's ID; the result returns under EDIT_ENTRY_REQUEST_CODE.
     */
    private void openWorkoutDetails(HistoryData historyData) {
        Intent intent = new Intent(getActivity(), WorkoutEntryActivity.class);
        intent.putExtra("workout.entry.mode", 1);
        intent.putExtra("workout.entry.history.data.id", historyData.getHistoryID());
        startActivityForResult(intent, EDIT_ENTRY_REQUEST_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and unrelated request codes leave the list unchanged.
        if (resultCode == Activity.RESULT_OK && (requestCode == CREATE_NEW_ENTRY_REQUEST_CODE || requestCode == EDIT_ENTRY_REQUEST_CODE)) {
            setListAdapter();
            if (requestCode == CREATE_NEW_ENTRY_REQUEST_CODE) {
                RunningAnalyticsManager.getInstance(getActivity()).trackAddNewHistoryRecordEvent();
                // The interstitial and the analytics event fire only after a new record is
                // created, not after an edit.
                MyInterstitialAd.getInstance(getActivity()).showInterstitial(getActivity(), "history_custom_record_interstitial");
            }
        }
    }

    /**
     * Maps the mixed list onto four view types; items is mutated directly by the delete flow and
     * replaced by swapList.
     */
    private class RunListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        private static final int TYPE_BANNER = 666;

        private static final int TYPE_ITEM_MONTH = 777;
        /**
         * Must only stay distinct from the other three type values.
         */
        private static final int TYPE_LIST_HEADER = 555 - 342;
        private static final int TYPE_ITEM = 555;

        /**
         * Set only when the header is bound while records exist; the delete flow later uses it to
         * reveal the empty-state text.
         */
        private ListHeaderViewHolder emptyView;
        private ArrayList<Object> items;

        private RunListAdapter(ArrayList<Object> items) {
            this.items = items;
        }

        private void swapList(ArrayList<Object> list) {
            // Replaces the whole list; its size may differ, so every row is rebound.
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {

            return super.getItemId(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_LIST_HEADER) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.history_list_header, parent,false);
                return new ListHeaderViewHolder(v);
            } else if (viewType == TYPE_ITEM_MONTH) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.history_month_header, parent,false);
                return new HistoryMonthHeaderViewHolder(v);
            } else if(viewType == TYPE_BANNER) {
                FrameLayout view = new FrameLayout(parent.getContext());
                return new HistoryListBannerViewHolder(view);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.history_row, parent,false);
                return new ItemViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_LIST_HEADER) {
                // With only the header present, the header keeps the visibility its layout gives
                // the no-records text.
                if (this.items.size() > 1) { // We check greater than 1 because the counter is counting the header, therefore if it is 1 it will give the impression that the list is empty
                    ListHeaderViewHolder headerViewHolder = (ListHeaderViewHolder) holder;
                    headerViewHolder.noRecords.setVisibility(View.GONE);
                    emptyView = headerViewHolder;
                }
            } else if(getItemViewType(position)== TYPE_ITEM_MONTH){
                // Reads through the holder's adapter position rather than the bind argument.
                HistoryMonthCollection monthCollection = (HistoryMonthCollection)items.get(holder.getAdapterPosition());
                HistoryMonthHeaderViewHolder  viewHolder = (HistoryMonthHeaderViewHolder) holder;
                // Totals are recomputed from the month's live list on every bind, so
                // notifyItemChanged on a header refreshes them after a deletion.
                viewHolder.reset(monthCollection.getDate(), monthCollection.getTotalDistanceMeters(), monthCollection.getTotalCalories());
            } else if (getItemViewType(position) == TYPE_ITEM) {
                HistoryData data = (HistoryData) items.get(holder.getAdapterPosition());
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.reset(data);
            }

        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The checks follow the element classes loadHistoryCollection inserts; any other class
            // falls through to TYPE_ITEM and would be cast to HistoryData when bound.
            if (this.items.get(position) instanceof Integer) {
                return TYPE_LIST_HEADER;
            } else if(this.items.get(position) instanceof HistoryMonthCollection){
                return TYPE_ITEM_MONTH;
            } else if((this.items.get(position) instanceof String)){
                return TYPE_BANNER;
            }
            return TYPE_ITEM;
        }

        class ListHeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView noRecords;
            private View divider;
            private TextView tvRecent;

            ListHeaderViewHolder(View itemView) {
                super(itemView);
                noRecords = Utils.findView(itemView, R.id.history_list_header_tv_records);
                divider = Utils.findView(itemView,R.id.history_list_header_divider);
                tvRecent = Utils.findView(itemView,R.id.history_list_header_tv_recent);
                // The divider and the recent label are always hidden in this list.
                divider.setVisibility(View.GONE);
                tvRecent.setVisibility(View.GONE);
            }

            private void setHeaderForEmptyList() {
                noRecords.setVisibility(View.VISIBLE);
            }

        }

        class ItemViewHolder extends HistoryRowViewHolder {

            ItemViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time so it follows earlier insertions and
                        // removals.
                        HistoryData historyData = (HistoryData) items.get(getAdapterPosition());
                        openWorkoutDetails(historyData);
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Captured when the dialog opens; the delete callback relies on the list
                        // not changing while the dialog is up.
                        final int position = getAdapterPosition();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(date.getText());
                        builder.setMessage(R.string.delete_this_record);
                        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //remove from database
                                if (DataManager.getInstance().removeHistory((HistoryData) items.get(position))) {
                                    // The list is only touched after DataManager reports the
                                    // removal succeeded, and the change is saved immediately.
                                    DataManager.getInstance().saveHistory();
                                    //update list
                                    int historyPosition = position;
                                    // Walks backward to the owning month header. For [H, M, r0,
                                    // r1, AD, r2], deleting r1 at 3 stops at M (1). It drops r1
                                    // from M's list, refreshes M's totals, then removes index 3.
                                    for(int i = historyPosition; i >= 0; i--){
                                        Object o = items.get(i);
                                        if(o instanceof HistoryMonthCollection){
                                            HistoryMonthCollection monthCollection = (HistoryMonthCollection)o;
                                            monthCollection.removeHistoryObject((HistoryData)items.get(historyPosition));
                                            //Check if month collection still has some records inside it, if not, then delete it from the adapter and the list
                                            if(RunningUtils.isValidArrayListAndHasValue(monthCollection.getThisMonthHistoryList())){
                                                notifyItemChanged(i);
                                            }
                                            else{
                                                 // When the month becomes empty, its header is
                                                 // removed too, and historyPosition drops by one
                                                 // because the run row moved up. For [H, M, r0, AD],
                                                 // deleting r0 ends as [H, AD].
                                                 items.remove(o);
                                                 historyPosition -= 1;
                                                notifyItemRemoved(i);
                                            }
                                            break;
                                        }
                                    }
                                    items.remove(historyPosition);
                                    notifyItemRemoved(historyPosition);

                                    // Only the banner remains after the header, so it is removed
                                    // and the ad moves to the bottom slot.
                                    if (items.size() == 2 && items.get(1) instanceof String && AD_ITEM.equalsIgnoreCase((String)items.get(1))) {
                                        items.remove(1);
                                        notifyItemRemoved(1);
                                        showAdAtBottom();
                                    } else {
                                        if (!LocalIAManager._isPremium()) {
                                            // Keeps the banner after the third row. For [H, M, r0,
                                            // r1, r2, AD, r3], deleting r0 gives [H, M, r1, r2,
                                            // AD, r3], and the move makes it [H, M, r1, r2, r3,
                                            // AD].
                                            if (items.size() > 4 && runListAdapter.getItemViewType(4) == TYPE_BANNER && items.size() > 5 && runListAdapter.getItemViewType(5) == TYPE_ITEM) {
                                                items.add(5, items.remove(4));
                                                runListAdapter.notifyItemMoved(4, 5);
                                            } else {
                                                // A banner right after the header means the first
                                                // month disappeared, so the list is rebuilt from
                                                // DataManager so the banner moves to the new first
                                                // month.
                                                if (items.size() > 1 && items.get(1) instanceof String) {
                                                    runListAdapter.swapList(loadHistoryCollection());
                                                    // The rebuild held nothing but the header, so the ad
                                                    // goes to the bottom slot.
                                                    if (runListAdapter.getItemCount() == 1) {
                                                        showAdAtBottom();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // The list always holds the header item, so a size of 1 means there are no records
                                if ((items.size() == 1) && emptyView != null) {
                                    emptyView.setHeaderForEmptyList();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // No action; the dialog just closes.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog ad = builder.create();
                        ad.show();
                        // Returning true consumes the long press, so no ordinary click also opens
                        // the details screen.
                        return true;
                    }
                });
            }
        }

        /**
         * Wraps the shared AdView in a new FrameLayout; getRefreshedAdView first detaches it from
         * its previous host.
         */
        class HistoryListBannerViewHolder extends RecyclerView.ViewHolder {

            HistoryListBannerViewHolder(FrameLayout view) {
                super(view);
                AdView adView = getRefreshedAdView(view.getContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                view.setLayoutParams(layoutParams);
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white_3_alpha));
                view.addView(adView);
                if (mBanner == null) {
                    mBanner = new BannerHandler();
                    mBanner.onCreate(adView);
                }
            }
        }

    }


    /**
     * Creates the medium-rectangle AdView on first use and returns the same instance afterwards. A
     * view can have only one parent, so later calls empty the current parent before the caller
     * adds it elsewhere. Both hosts are FrameLayouts, which the cast depends on.
     */
    private AdView getRefreshedAdView(Context context) {
        if (adView == null) {
            AdSize adSize = AdSize.MEDIUM_RECTANGLE;
            adView = new AdView(context);
            adView.setAdSize(adSize);
            adView.setAdUnitId(getString(R.string.ad_view_history_list_medium_unit_id));
            adView.setBackgroundColor(ContextCompat.getColor(context, R.color.medium_ad_view_background));
            // Fixed pixel size taken from the AdSize for this context, centred horizontally in its
            // host.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adSize.getWidthInPixels(context), adSize.getHeightInPixels(context));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            adView.setLayoutParams(params);
        } else {
            if (adView.getParent() != null) {
                ((FrameLayout)adView.getParent()).removeAllViews();
            }
        }
        return adView;
    }

    /**
     * Month header model whose totals are derived on demand from the run list it holds, never
     * cached.
     */
    private class HistoryMonthCollection{
        private String date;
        private ArrayList<HistoryData> thisMonthHistoryList;

        String getDate() {
            return date;
        }

        void setDate(String date) {
            this.date = date;
        }

        long getTotalDistanceMeters(){
            return getTotalDistanceMetersForHistoryList(getThisMonthHistoryList());
        }

        int getTotalCalories(){
            return getTotalCaloriesForHistoryList(getThisMonthHistoryList());
        }

        void setThisMonthHistoryList(ArrayList<HistoryData> thisMonthHistoryList) {
            this.thisMonthHistoryList = thisMonthHistoryList;
        }

        ArrayList<HistoryData>getThisMonthHistoryList(){
            return this.thisMonthHistoryList;
        }

        boolean removeHistoryObject(HistoryData historyData) {
            // Returns false for a null list, a null record, or a record not in this month, and
            // removes nothing.
            if (this.getThisMonthHistoryList() != null && historyData != null && getThisMonthHistoryList().contains(historyData)) {
                getThisMonthHistoryList().remove(historyData);
                return true;
            }
            return false;
        }

        /**
         * Sums distances as a long, and a null list yields 0.
         */
        long getTotalDistanceMetersForHistoryList(ArrayList<HistoryData> historyList){
            long distance = 0;
            if(historyList == null){
                return 0;
            }
            for(HistoryData data : historyList){
                distance += data.getDistanceMeters();
            }
            return distance;
        }

        int getTotalCaloriesForHistoryList(ArrayList<HistoryData> historyList){
            if(historyList == null){
                return 0;
            }

            // Sums in double and truncates only the final total, so 120.6 + 80.7 = 201.3 becomes
            // 201.
            double calories = 0;
            for(HistoryData data : historyList){
                calories += data.getCaloriesBurned();
            }

            return (int)calories;
        }


    }

}
