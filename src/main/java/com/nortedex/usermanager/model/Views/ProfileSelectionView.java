/*
 * Shows a four-row list of the current user's gender, age, weight and height, read from
 * LocalF22User, and lets the user edit each row through a dialog. init reads XML attributes,
 * inflates the layout and builds the adapter. setup then reads the user's unit preferences and
 * attaches the adapter, so no rows show until it runs. Each bind of a row re-reads LocalF22User
 * through setRowText. Each dialog's callback writes the new value back to LocalF22User with the
 * current time and refreshes only that row's text.
 */
package com.nortedex.usermanager.model.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortedex.usermanager.R;
import com.nortedex.usermanager.model.OnWeightSetListener;
import com.nortedex.usermanager.model.UserManagerUtils;
import com.nortedex.usermanager.model.usermanager.LocalF22User;

import java.util.ArrayList;
import java.util.Calendar;

/***
 * Displays a list of 4 rows: gender, age, weight, height
 */
public class ProfileSelectionView extends FrameLayout{
    /**
     * Fallback birth-date timestamp for the date picker, in epoch milliseconds, used when no
     * usable birth date is stored.
     */
    final private static long DEFAULT_DATE = 315576000000L;

    /**
     * Inflated on every init but added to the list only when fullProfile is true; getHeaderView
     * exposes it either way.
     */
    private View headerView;
    /**
     * Today's date, captured once in init and passed to the date picker's constructor; updateDate
     * replaces it before the picker is shown.
     */
    int mYear;
    int mMonth;
    int mDay;

    public void setProfileHelper(ProfileHelper profileHelper) {
        this.profileHelper = profileHelper;
    }

    public interface ProfileHelper{
        void alertNoInternet();
    }

    private ProfileHelper profileHelper;
    /**
     * Optional; only the weight dialog notifies it, after the new weight has been saved.
     */
    private OnWeightSetListener weightListener;

    public void setOnWeightSetListener(OnWeightSetListener weightListener) {
        this.weightListener = weightListener;
    }

    public ProfileSelectionView(Context context) {
        super(context);
        init(null);
    }

    public ProfileSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProfileSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Created in init but attached to listView only by setup.
     */
    private ProfileAdapter mAdapter;
    /**
     * Row titles in the order gender, age, weight, height, so index i matches the ROW_SET_*
     * constant with value i; getCount is this list's size.
     */
    private ArrayList<String> runnerFields = new ArrayList<>();
    /**
     * Adapter positions double as these row ids, so the values must stay 0 to 3 in the same order
     * as runnerFields.
     */
    private static final int ROW_SET_GENDER = 0;
    private static final int ROW_SET_AGE = 1;
    private static final int ROW_SET_WEIGHT = 2;
    private static final int ROW_SET_HEIGHT = 3;

    /**
     * From the setProfile XML attribute; when true, the header view is added above the rows.
     */
    private boolean fullProfile;

    private ListView listView;

    /**
     * Unit choices cached by setup and updated by the picker callbacks, so each picker opens in
     * the unit last chosen. Row text instead reads the unit from LocalF22User directly.
     */
    private boolean shouldUseMetricForHeight;
    private boolean shouldUseMetricForWeight;

    /**
     * All default to true. isClickEnable reads them on each bind, so a change only affects rows
     * bound after it.
     */
    private boolean mGenderEditEnable;
    private boolean mAgeEditEnable;
    private boolean mWeightEditEnable;
    private boolean mHeightEditEnable;

    /**
     * Takes effect the next time the adapter rebinds the gender row; rows already shown keep their
     * current click state.
     */
    public void setGenderEditEnable(boolean mGenderEditEnable) {
        this.mGenderEditEnable = mGenderEditEnable;
    }

    public void setAgeEditEnable(boolean mAgeEditEnable) {
        this.mAgeEditEnable = mAgeEditEnable;
    }

    public void setWeightEditEnable(boolean mWeightEditEnable) {
        this.mWeightEditEnable = mWeightEditEnable;
    }

    public void setHeightEditEnable(boolean mHeightEditEnable) {
        this.mHeightEditEnable = mHeightEditEnable;
    }

    public ListView getListView() {
        return listView;
    }

    public View getHeaderView() {
        return headerView;
    }

    /**
     * Called from every constructor; attrs is null only for the code-only constructor, which
     * leaves fullProfile and setIt false and every edit flag true.
     */
    private void init(AttributeSet attrs){
        boolean setIt = false;
        mGenderEditEnable = true;
        mAgeEditEnable = true;
        mWeightEditEnable = true;
        mHeightEditEnable = true;

        // Each enable flag defaults to true when its attribute is absent; setProfile and setUp
        // default to false.
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProfileSelectionView);

            fullProfile = a.getBoolean(R.styleable.ProfileSelectionView_setProfile, false);
            setIt = a.getBoolean(R.styleable.ProfileSelectionView_setUp, false);
            mGenderEditEnable = a.getBoolean(R.styleable.ProfileSelectionView_enable_genderEdit, true);
            mAgeEditEnable = a.getBoolean(R.styleable.ProfileSelectionView_enable_ageEdit, true);
            mWeightEditEnable = a.getBoolean(R.styleable.ProfileSelectionView_enable_weightEdit, true);
            mHeightEditEnable = a.getBoolean(R.styleable.ProfileSelectionView_enable_heightEdit, true);

            a.recycle();
        }
        // Inflates profile_selector_view directly into this FrameLayout and returns the root used
        // to find the list.
        View root = inflate(getContext(),R.layout.profile_selector_view,this);
        // Inflated without a parent so ListView.addHeaderView can take it.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.profile_list_header, null, false);

        final Calendar c = Calendar.getInstance();

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Titles are added in row-constant order; reordering them would mislabel rows whose text
        // and dialog are still chosen by position.
        runnerFields.add(getResources().getString(R.string.gender));
        runnerFields.add(getResources().getString(R.string.age));
        runnerFields.add(getResources().getString(R.string.weight));
        runnerFields.add(getResources().getString(R.string.height));

        listView = (ListView) root.findViewById(R.id.profile_listView);

        // A header added with isSelectable false, so tapping the header selects nothing.
        if (fullProfile){
            listView.addHeaderView(headerView,null,false);
        }

        mAdapter = new ProfileAdapter(getContext(),runnerFields);

        // With setUp true in XML the adapter is attached at once; otherwise the owner must call
        // setup when LocalF22User is ready.
        if (setIt){
            setup();
        }
    }

    /**
     * Units must be read before the adapter is attached, because the pickers take their starting
     * unit from these fields. Calling it again re-reads the units and reattaches the same adapter.
     */
    public void setup(){
        initHealthDataUnits();
        listView.setAdapter(mAdapter);
    }

    /**
     * Switches the adapter into a mode where rows are returned without updated text or click
     * handling.
     */
    public void getLoggedOut(){

        mAdapter.isLoggingOut();
    }

    /**
     * Reads both unit preferences from the LocalF22User singleton, which must already be
     * available.
     */
    private void initHealthDataUnits(){

        shouldUseMetricForHeight = LocalF22User.get().isMetricHeight();
        shouldUseMetricForWeight = LocalF22User.get().isMetricWeight();

    }



    private String displayAgeByDateOfBirth(long timestamp){
        return UserManagerUtils.getDisplayedAgeFromTimestamp(timestamp);
    }

    /**
     * Converts epoch milliseconds to a Calendar in the device's default time zone, so the picker
     * shows the local calendar day.
     */
    private Calendar getDateForDatePicker(long timestamp){
        Calendar calendarWithDeviceTimeZone = Calendar.getInstance();
        calendarWithDeviceTimeZone.setTimeInMillis(timestamp);
        return calendarWithDeviceTimeZone;
    }


    /**
     * Only weight and height have a stored number to start a picker from; every other row gives 0.
     */
    private double getExistingValues(int row){
        switch (row){
            case ROW_SET_WEIGHT:
                return LocalF22User.get().getUserWeight();
            case ROW_SET_HEIGHT:
                return LocalF22User.get().getUserHeight();
            default:
                return 0;
        }
    }

    /**
     * Builds a row's right-hand text from the current LocalF22User values, using the set string
     * whenever a value is missing. For example, a metric weight of 70.0 gives "70.0 kg", and a
     * weight of 0 gives the set string.
     */
    private StringBuilder setRowText(int row){

        StringBuilder result = new StringBuilder();
        switch (row){
            case ROW_SET_GENDER:
                String gender = LocalF22User.get().getUserGender();
                // Only "m" and "f" map to a word; any other stored value shows the set string.
                String genderWord = gender.equals("m") ? getContext().getString(R.string.male) : gender.equals("f") ? getContext().getString(R.string.female) : getContext().getString(R.string.set);
                result.append(genderWord);
                return result;
            case ROW_SET_AGE:
                // A birth date of 0 means none is stored. A date whose displayed age is "0" is
                // also treated as unset.
                if(LocalF22User.get().getUserBirthDate() != 0) {
                    if(!displayAgeByDateOfBirth(LocalF22User.get().getUserBirthDate()).equals("0")) {
                        result.append(displayAgeByDateOfBirth(LocalF22User.get().getUserBirthDate()));
                    } else {
                        result.append(getContext().getString(R.string.set));
                    }
                } else {
                    result.append(getContext().getString(R.string.set));
                }
                return result;
            case ROW_SET_WEIGHT:
                // Zero weight counts as unset whatever the unit. Otherwise the stored kilogram
                // value is shown as is in metric, or converted with calculateKgToLbs and suffixed
                // " lbs".
                if (LocalF22User.get().getUserWeight() == 0) {
                    result.append(getContext().getString(R.string.set));
                } else if (LocalF22User.get().isMetricWeight()) {
                    result.append(LocalF22User.get().getUserWeight()).append(" kg");
                } else {
                    result.append(UserManagerUtils.calculateKgToLbs(LocalF22User.get().getUserWeight(), true)).append(" lbs");
                }
                return result;
            case ROW_SET_HEIGHT:
                if (LocalF22User.get().getUserHeight() == 0) {
                    result.append(getContext().getString(R.string.set));
                } else if (LocalF22User.get().isMetricHeight()) {
                    result.append(LocalF22User.get().getUserHeight()).append(" cm");
                } else {
                    // Imperial height is split into whole feet at index 0 and inches at index 1.
                    // For example, a result of {5, 11} reads "5 ft 11 in".
                    int[] height = UserManagerUtils.calculateCmToFoot(LocalF22User.get().getUserHeight());
                    result.append(String.valueOf(height[0])).append(" ft ").append(String.valueOf(height[1])).append(" in");
                }
                return result;
            default:
                return result;
        }
    }

    /**
     * Binds the four profile rows and opens the matching edit dialog when a row's value is tapped.
     * Each row's value comes from setRowText, and its dialog from the position.
     */
    private class ProfileAdapter extends BaseAdapter{

        private Context mContext;

        private ArrayList<String> fieldNames;
        /**
         * Once set by isLoggingOut it is never cleared, so from then on getView skips binding.
         */
        private boolean isOffline = false;

        public ProfileAdapter(Context mContext, ArrayList<String> fieldNames) {
            this.mContext = mContext;
            this.fieldNames = fieldNames;
        }

        public void isLoggingOut(){
            isOffline = true;
        }

        @Override
        public int getCount() {
            return fieldNames.size();
        }

        @Override
        public Object getItem(int position) {
            // The position itself is the item; callers get the row index rather than the title.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        /**
         * Returns false only for the row whose edit flag is off. For example, position 2 with
         * mWeightEditEnable false is not clickable, while positions 0, 1 and 3 still are.
         */
        private boolean isClickEnable(int position) {
            return !(position == ROW_SET_GENDER && !mGenderEditEnable) &&
                    !(position == ROW_SET_AGE && !mAgeEditEnable) &&
                    !(position == ROW_SET_WEIGHT && !mWeightEditEnable) &&
                    !(position == ROW_SET_HEIGHT && !mHeightEditEnable);
        }
        /**
         * Caches the two text views in the row's tag so recycled rows skip findViewById and font
         * setup.
         */
        public class ViewHolder{
            TextView tvTitle;
            TextView tvSet;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final View rowView ;

            // Fonts are set only when a row is first inflated; recycled rows keep the typeface set
            // then.
            if (convertView == null){
                holder = new ViewHolder();
                rowView = LayoutInflater.from(mContext).inflate(R.layout.profile_list_row,parent,false);
                holder.tvTitle = (TextView) rowView.findViewById(R.id.profile_row_title_tv);
                holder.tvTitle.setTypeface(UserManagerUtils.getFont(mContext,"Light",false));
                holder.tvSet = (TextView) rowView.findViewById(R.id.profile_row_set_tv);
                holder.tvSet.setTypeface(UserManagerUtils.getFont(mContext,"Light",false));
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            // In logged-out mode a recycled row keeps whatever text and listener it had, and a new
            // row is returned unbound.
            if (isOffline){
                return rowView;
            }

            final String rowTitle = fieldNames.get(position);

            holder.tvTitle.setText(rowTitle);
            // Text is rebuilt from LocalF22User on every bind, so rows reflect values changed
            // elsewhere once the list redraws.
            holder.tvSet.setText(setRowText(position));
            // A recycled row may carry a click listener from an earlier bind, so the enabled
            // branch always installs a new listener for the current position.
            if (isClickEnable(position)) {
                holder.tvSet.setEnabled(true);
                final ViewHolder finalHolder = holder;
                holder.tvSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Row and value are marked activated while a dialog is open. Every
                        // dialog's dismiss listener clears this again.
                        rowView.setActivated(true);
                        finalHolder.tvSet.setActivated(true);
                        switch (position){
                            case ROW_SET_GENDER: {
                                // The list holds male then female, so the dialog's item index 0 or
                                // 1 selects the stored code "m" or "f".
                                final CharSequence[] items = {getResources().getString(R.string.male), getResources().getString(R.string.female)};
                                // builder used to create the dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                // set the items of builder
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        switch (item) {
                                            case 0:
                                                LocalF22User.get().setUserGender("m", System.currentTimeMillis());

                                                break;
                                            case 1:
                                                LocalF22User.get().setUserGender("f", System.currentTimeMillis());
                                                break;
                                        }
                                        // Refreshes only this row's text from the saved value
                                        // instead of rebinding the whole list.
                                        finalHolder.tvSet.setText(setRowText(position));
                                    }
                                });

                                final AlertDialog dialog = builder.create();

                                // Runs whether an item was picked or the dialog was cancelled, so
                                // the activated highlight never stays on.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        rowView.setActivated(false);
                                        finalHolder.tvSet.setActivated(false);
                                    }
                                });

                                dialog.show();
                            }

                            break;

                            case ROW_SET_AGE: {
                                // Picking a date saves it as the birth date and shows the new age
                                // right away.
                                final MyDatePickerDialog datePickerDialog = new MyDatePickerDialog(getContext(),
                                        new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                                // Starts from the current time and replaces only
                                                // year, month and day, so the saved timestamp keeps
                                                // the current time of day.
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.set(Calendar.YEAR, year);
                                                calendar.set(Calendar.MONTH, monthOfYear);
                                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                                LocalF22User.get().setUserBirthDate(calendar.getTimeInMillis(), System.currentTimeMillis());

                                                rowView.setActivated(false);
                                                finalHolder.tvSet.setActivated(false);
                                                finalHolder.tvSet.setText(displayAgeByDateOfBirth(calendar.getTimeInMillis()));
                                            }
                                        }, mYear, mMonth, mDay);

                                // Caps the picker at the current moment so a future birth date
                                // cannot be chosen.
                                datePickerDialog.setMaxDate(System.currentTimeMillis());

                                datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        finalHolder.tvSet.setActivated(false);
                                        rowView.setActivated(false);
                                    }
                                });

                                // Starts the picker on the stored birth date when it gives a
                                // non-zero age, and otherwise on DEFAULT_DATE, the same two cases
                                // setRowText treats as unset.
                                Calendar cal;
                                if (LocalF22User.get().getUserBirthDate() != 0) {
                                    if (displayAgeByDateOfBirth(LocalF22User.get().getUserBirthDate()).equals("0")) {
                                        cal = getDateForDatePicker(DEFAULT_DATE);
                                    } else {
                                        cal = getDateForDatePicker(LocalF22User.get().getUserBirthDate());
                                    }
                                } else {
                                    cal = getDateForDatePicker(DEFAULT_DATE);
                                }
                                // Overrides the constructor's starting date (today) with the
                                // chosen birth date.
                                datePickerDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                                // A title built in code, centred and padded, replaces the dialog's
                                // default date header.
                                TextView title = new TextView(getContext());
                                title.setGravity(Gravity.CENTER);
                                title.setPadding(0, 15, 0, 15);
                                title.setTextSize(18);
                                title.setText(R.string.select_birth_date);

                                datePickerDialog.setCustomTitle(title);
                                datePickerDialog.show();
                            }
                            break;

                            case ROW_SET_WEIGHT: {
                                int purpose = ROW_SET_WEIGHT;
                                boolean isUserMetricWeight = shouldUseMetricForWeight;
                                double existValue = getExistingValues(ROW_SET_WEIGHT);


                                // The cast needs this view's context to be an Activity; any other
                                // context throws ClassCastException when the row is tapped.
                                PickerDialog pickerDialog = new PickerDialog((Activity) getContext(),
                                        purpose, isUserMetricWeight,existValue);

                                pickerDialog.setOnSetValueListener(new PickerDialog.OnPickerSetValueListener() {

                                    @Override
                                    public void notifyCallback(int which, int whichLbs, boolean shouldUseMetric, double value) {

                                        // The weight and its unit are both saved with the same
                                        // kind of timestamp. The row text is built after these
                                        // writes so it uses the new unit.
                                        LocalF22User.get().setUserWeight(value, System.currentTimeMillis());
                                        LocalF22User.get().setMetricWeight(shouldUseMetric, System.currentTimeMillis());
                                        finalHolder.tvSet.setText(setRowText(position));
                                        // Caching the unit makes the next weight picker open in
                                        // the unit just chosen.
                                        shouldUseMetricForWeight = shouldUseMetric;
                                        if (weightListener != null){
                                            weightListener.onSet(value);
                                        }
                                    }
                                });

                                pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finalHolder.tvSet.setActivated(false);
                                        rowView.setActivated(false);
                                    }
                                });

                                pickerDialog.show();
                            }

                            break;

                            case ROW_SET_HEIGHT: {
                                int purpose = ROW_SET_HEIGHT;
                                boolean isUserMetricHeight = shouldUseMetricForHeight;
                                double existValue = getExistingValues(ROW_SET_HEIGHT);


                                // Opens in the cached height unit with the stored height; as with
                                // weight, the context must be an Activity.
                                PickerDialog pickerDialog = new PickerDialog((Activity) getContext(),
                                        purpose, isUserMetricHeight,existValue);

                                pickerDialog.setOnSetValueListener(new PickerDialog.OnPickerSetValueListener() {
                                    @Override
                                    public void notifyCallback(int which,int whichLbs ,boolean shouldUseMetric, double value) {

                                        LocalF22User.get().setUserHeight(value, System.currentTimeMillis());
                                        LocalF22User.get().setMetricHeight(shouldUseMetric, System.currentTimeMillis());
                                        finalHolder.tvSet.setText(setRowText(position));
                                        // Unlike the weight callback, no listener is notified when
                                        // a new height is saved.
                                        shouldUseMetricForHeight = shouldUseMetric;
                                    }
                                });

                                pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        finalHolder.tvSet.setActivated(false);
                                        rowView.setActivated(false);
                                    }
                                });

                                pickerDialog.show();
                            }

                            break;
                        }
                    }
                });
            } else {
                // Non-editable rows are disabled and lose their background, so they look inert; no
                // click listener is installed on this bind.
                holder.tvSet.setEnabled(false);
                holder.tvSet.setBackground(null);
            }
            return rowView;
        }
    }
}
