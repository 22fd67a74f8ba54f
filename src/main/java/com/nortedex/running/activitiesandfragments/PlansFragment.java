/*
 * Shows the running plans as a scrolling card list and routes taps: the freestyle plan becomes the
 * current plan and the host switches to its home tab, while any other plan opens PlanDaysActivity
 * for a result. The arguments from newInstance decide, in onCreateView, whether the freestyle plan
 * is hidden, which card to scroll to and which screen-origin label goes with the intent. Outside a
 * workout, a tagged premium button in the activity toolbar is wired to a LocalPremium popup. While
 * the popup loads, a BlockableView blocks input, and the LocalPremiumCallbacks methods release or
 * tear down that state.
 */
package com.nortedex.running.activitiesandfragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.LocalPremium;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.LocalRemoteComponentSelection;
import com.nortedex.running.model.RunPlan;
import com.nortedex.running.views.BlockableView;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;

public class PlansFragment extends Fragment implements LocalPremium.LocalPremiumCallbacks
{
    /**
     * Spaces the cards so the list starts and every card ends with the same gap; with a margin of
     * 8px, the first card gets 8px above and below, and each later card only 8px below, so gaps
     * between cards stay 8px instead of 16px.
     */
    private class BotPaddingDecoration extends RecyclerView.ItemDecoration
    {
        int margin = RunningUtils.getResources().getDimensionPixelSize(R.dimen.plan_cell_padding);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            int itemPosition = parent.getChildAdapterPosition(view);
            // Views that are being removed or are not yet bound report NO_POSITION and get no
            // offset.
            if (itemPosition == RecyclerView.NO_POSITION)
            {
                return;
            }

            if (itemPosition == 0)
            {
                outRect.top = margin;
                outRect.bottom = margin;

            } else
            {
                outRect.bottom = margin;
            }
        }
    }

    /**
     * Pairs a plan with its decoded background so the drawable is fetched once per row and reused
     * on rebinding.
     */
    private class ListItem
    {
        RunPlan runPlan;
        BitmapDrawable drawable;
    }

    private class PlansAdapter extends RecyclerView.Adapter
    {
        private Context context;
        private ArrayList<ListItem> plans;

        /**
         * Loads backgrounds up front only for even positions; for five plans, positions 0, 2 and 4
         * are loaded here, and 1 and 3 are loaded the first time they are bound.
         */
        private PlansAdapter(Context context, ArrayList<RunPlan> runPlans)
        {
            this.context = context;
            plans = new ArrayList<>();
            int index = 0;
            for (RunPlan runPlan : runPlans)
            {
                ListItem li = new ListItem();
                li.runPlan = runPlan;
                if (index % 2 == 0)
                {
                    li.drawable = (BitmapDrawable) ContextCompat.getDrawable(context, getBackgroundRes(runPlan.getWorkoutPlanID()));
                }

                index++;

                plans.add(li);
            }
        }

        private class PlanHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            TextView title;
            TextView description;
            ImageView background;
            View border;
            ImageView icon;
            ImageView watermark;

            private PlanHolder(View itemView)
            {
                super(itemView);
                title = Utils.findView(itemView, R.id.plans_vh_title);
                description = Utils.findView(itemView, R.id.plans_vh_description);
                background = Utils.findView(itemView, R.id.plans_vh_bg);
                border = Utils.findView(itemView, R.id.plans_vh_border);
                icon = Utils.findView(itemView, R.id.plans_vh_icon);
                watermark = itemView.findViewById(R.id.plans_vh_watermark);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                // The name test ignores case here, while getList filters with an exact match. A
                // freestyle tap skips the plan-days screen entirely.
                if (FREESTYLE_PLAN.equalsIgnoreCase(plans.get(getAdapterPosition()).runPlan.getWorkoutPlanName()))
                {
                    // Marks the plan current before leaving; the home tab is opened only when the
                    // host is MainActivity, otherwise the selection is stored and the list stays
                    // shown.
                    DataManager.getInstance().setCurrentRunPlan(plans.get(getAdapterPosition()).runPlan.getWorkoutPlanID());
                    // redirect to home tab if freetyle
                    if(getActivity() instanceof MainActivity)
                    {
                        ((MainActivity)getActivity()).openHomeTab();
                    }

                    return;
                }

                onPlanClicked(plans.get(getAdapterPosition()).runPlan);

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new PlanHolder(LayoutInflater.from(this.context).inflate(R.layout.plans_view_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ListItem listItem = plans.get(position);
            // Fills in the backgrounds the constructor skipped and caches them on the item, so
            // later binds of the same row reuse them.
            if (listItem.drawable == null) {
                listItem.drawable = (BitmapDrawable) ContextCompat.getDrawable(context, getBackgroundRes(listItem.runPlan.getWorkoutPlanID()));
            }
            PlanHolder planHolder = (PlanHolder) holder;
            planHolder.background.setImageDrawable(listItem.drawable);
            planHolder.title.setTextColor(RunningUtils.PlansAppearanceHelper.getPlanTitleColor(listItem.runPlan.getWorkoutPlanID()));
            planHolder.title.setText(listItem.runPlan.getWorkoutPlanName());
            planHolder.description.setText(listItem.runPlan.getPlanDescription());
            planHolder.icon.setImageResource(RunningUtils.PlansAppearanceHelper.getPlanIconResID(listItem.runPlan.getWorkoutPlanID()));
            // The current plan gets a white border instead of its per-plan colour, through
            // getBorderDrawable.
            boolean isCurrent = listItem.runPlan.equals(DataManager.getInstance().getCurrentRunPlan());
            planHolder.border.setBackground(getBorderDrawable(holder.itemView.getContext(), listItem.runPlan.getWorkoutPlanID(), isCurrent));
            // The watermark appears only on plans that are not free.
            planHolder.watermark.setVisibility(listItem.runPlan.isFree() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount()
        {
            return plans.size();
        }
    }

    private final static int PLAN_DAYS_REQUEST_CODE = 56;
    private static final String FREESTYLE_PLAN = "Freestyle Running";
    /**
     * True when opened during a workout or with a suggested plan; getList then leaves out the
     * freestyle plan.
     */
    private boolean onPremiumProcess;

    private View premiumBtn;
    private BlockableView blockableView;
    private LocalPremium m_localPremium;
    /**
     * Label sent to PlanDaysActivity with each plan tap, set once in onCreateView from the
     * arguments.
     */
    private String screenOrigin;

    public static Fragment newInstance()
    {
        return newInstance(null, false);
    }

    public static Fragment newInstance(String planID, boolean isDuringWorkout)
    {
        Fragment f = new PlansFragment();
        Bundle b = new Bundle();
        b.putBoolean("during_workout", isDuringWorkout);
        // A null or empty plan ID is not stored, so onCreateView reads it back as null and treats
        // it the same as no suggestion.
        if (!TextUtils.isEmpty(planID))
        {
            b.putString("suggestedPlanID", planID);
        }

        f.setArguments(b);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        boolean isDuringWorkout = getArguments().getBoolean("during_workout", false);
        String suggestedPlanID = getArguments().getString("suggestedPlanID", null);
        // Must be set before getList is called below, because both the adapter contents and
        // getPlanIndexByPlanID depend on it.
        onPremiumProcess = (isDuringWorkout || !TextUtils.isEmpty(suggestedPlanID));
        View root = inflater.inflate(R.layout.fragment_plans, container, false);
        blockableView = (BlockableView) root.findViewById(R.id.plans_blockable_view);
        RecyclerView rv = Utils.findView(root, R.id.rv_plans_list);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(new PlansAdapter(root.getContext(), getList()));
        rv.setHasFixedSize(true);
        rv.addItemDecoration(new BotPaddingDecoration());
        if (!TextUtils.isEmpty(suggestedPlanID))
        {
            // The index comes from the same filtered list the adapter holds, so positions match;
            // an unknown ID scrolls to position 0.
            rv.smoothScrollToPosition(getPlanIndexByPlanID(suggestedPlanID));
            screenOrigin = "WorkoutSummary";
        } else
        {
            if (isDuringWorkout)
            {
                screenOrigin = "WorkoutScreen";
            } else
            {
                screenOrigin = "PlansTab";
            }
        }

        // During a workout the toolbar premium button is never wired, so premiumBtn stays null and
        // onResume and onPurchaseComplete skip it.
        if (!isDuringWorkout)
        {
            addPremiumButton();
        }

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // If the activity has its own blocker overlay, it replaces the fragment's view, so the
        // premium flow blocks the whole screen and not just the list.
        BlockableView overlay = (BlockableView) getActivity().findViewById(R.id.main_activity_blocker);
        if (overlay != null)
        {
            blockableView = overlay;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (premiumBtn != null)
        {
            // Hides the button after the user turns premium elsewhere; the button is never shown
            // again from here.
            if (LocalIAManager._isPremium())
            {
                premiumBtn.setVisibility(View.GONE);
            }
        }
    }

    private ArrayList<RunPlan> getList()
    {
        if (onPremiumProcess)
        {
            ArrayList<RunPlan> arrayList = new ArrayList<>();
            for (RunPlan runPlan : DataManager.getInstance().getPlansArray())
            {
                // Exact, case-sensitive name match; every other plan keeps its order from
                // DataManager.
                if (!runPlan.getWorkoutPlanName().equals(FREESTYLE_PLAN))
                {
                    arrayList.add(runPlan);
                }
            }

            return arrayList;
        }

        // Returns DataManager's list itself, not a copy, when nothing is filtered.
        return DataManager.getInstance().getPlansArray();
    }

    private int getPlanIndexByPlanID(String planID)
    {
        // Copies the list so the search runs over its own snapshot; the first match wins and a
        // missing ID gives 0.
        ArrayList<RunPlan> arrayList = new ArrayList<>(getList());

        for (int i = 0; i < arrayList.size(); i++)
        {
            if (arrayList.get(i).getWorkoutPlanID().equals(planID))
            {
                return i;
            }
        }

        return 0;
    }

    private int getBackgroundRes(String workoutPlanID)
    {
        // Looks up a drawable named after the plan ID, e.g. ID "5k" becomes "plans_bg_5k"; a
        // lookup result of -1 is mapped to 0.
        int result = RunningUtils.resourceIdForDrawableName(String.format("plans_bg_%s", workoutPlanID));
        if (result != -1)
        {
            return result;
        }

        return 0;
    }

    private int getBorderColor(String workoutPlanID)
    {
        // Same naming scheme for the border colour; when no resource exists, 0 is returned, which
        // as an ARGB int is fully transparent.
        int result = RunningUtils.resourceIdForColorName(String.format("plan_list_color_border_%s", workoutPlanID));

        if (result != -1)
        {
            return RunningUtils.getColor(result);
        }

        return 0;
    }

    /**
     * Builds a new rounded rectangle with a 1dp stroke for every bind instead of sharing one
     * drawable.
     */
    private Drawable getBorderDrawable(Context context, String workoutPlanId, boolean isCurrent)
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.plan_cell_corner_radius));

        shape.setStroke(Utils.dpToPix(getContext(), 1), isCurrent ? RunningUtils.getColor(R.color.white) : getBorderColor(workoutPlanId));

        return shape;
    }

    private void onPlanClicked(RunPlan plan)
    {
        openPlanDaysIntent(plan.getWorkoutPlanID());
    }

    private void openPlanDaysIntent(String runPlanID)
    {
        Intent intent = new Intent(getActivity(), PlanDaysActivity.class);
        intent.putExtra("com.nortedex.running.EXTRA_RUN_PLAN_ID", runPlanID);
        intent.putExtra("com.nortedex.running.EXTRA_SCREEN_ORIGIN", screenOrigin);
        // The request code lets onActivityResult tell this launch apart from others the fragment
        // might start.
        startActivityForResult(intent, PLAN_DAYS_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful plan-days result acts; a cancel keeps the list open.
        if (requestCode == PLAN_DAYS_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            // Inside MainActivity, switches to the home tab; in any other host, passes RESULT_OK
            // up to that activity's caller and closes it.
            if (getActivity() instanceof MainActivity)
            {
                ((MainActivity) getActivity()).openHomeTab();
            } else
            {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    private void addPremiumButton()
    {
        // Assumes the host activity's layout has the right-hand toolbar container; the button
        // itself is found by tag and may be absent.
        LinearLayout toolbar = Utils.findView(getActivity(), R.id.toolbar_right_buttons_container);
        premiumBtn = toolbar.findViewWithTag("premium_button");
        if (premiumBtn != null)
        {
            if (!LocalIAManager._isPremium())
            {
                // The click checks getActivity because the fragment may be detached when the
                // toolbar button is tapped.
                premiumBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            showPremiumPopup();
                        }
                    }
                });
            } else
            {
                premiumBtn.setVisibility(View.GONE);
            }
        }
    }

    private void showPremiumPopup()
    {
        // Tears down any earlier popup and remote component logic first, so only one LocalPremium
        // is alive at a time.
        stopAllRemoteComponentsLogics();
        if (blockableView != null)
        {
            // Blocks input and shows a spinner until the popup reports it has fully loaded or
            // failed.
            blockableView.setBlock(true);
            blockableView.showThinkCircle();
        }
        m_localPremium = new LocalPremium(getActivity(), this);
        // The final argument is passed as true; the two strings name this screen to LocalPremium.
        m_localPremium.decideShouldPop("PlansListGoPro", "PlansList", null, true);
    }

    /**
     * Also invoked by OnPopupFullyLoaded, which unblocks without killing the LocalPremium
     * instance.
     */
    @Override
    public void releaseBlockView()
    {
        if (blockableView != null)
        {
            blockableView.setBlock(false);
        }
    }

    @Override
    public void onDecision(boolean b, boolean b1)
    {

    }

    @Override
    public void onPurchaseComplete(boolean succeed, String s)
    {
        // Hides the premium button only after a successful purchase, and only if it was found in
        // the toolbar.
        if (premiumBtn != null && succeed)
        {
            premiumBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void OnPopupFullyLoaded(boolean b)
    {
        releaseBlockView();
    }

    @Override
    public void OnPopupDismissed()
    {
        stopAllRemoteComponentsLogics();
    }

    @Override
    public void onError(int i, boolean b)
    {
        stopAllRemoteComponentsLogics();
    }

    /**
     * Stops the shared remote component selection, unblocks input, and kills and clears the popup;
     * it is safe to call again because each part is null-checked or reset.
     */
    private void stopAllRemoteComponentsLogics()
    {
        LocalRemoteComponentSelection.getInstance().stop();
        if (blockableView != null)
        {
            blockableView.setBlock(false);
        }

        if (m_localPremium != null)
        {
            m_localPremium.kill();
            m_localPremium = null;
        }
    }


}
