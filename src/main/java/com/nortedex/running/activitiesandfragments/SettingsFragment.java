/*
 * Shows the running app's settings as a RecyclerView list whose rows are rebuilt from AppSettings
 * whenever a setting changes. SettingsAdapter turns the current settings into an ordered list of
 * SettingsCellData and binds each entry to either a generic row or a dedicated speed/pace row. It
 * also builds segmented radio controls whose listeners write straight back to AppSettings and then
 * refresh the affected positions. Taps on plain rows go through CellClickListener, which
 * identifies a row by its displayed title and opens the matching activity or dialog. The map and
 * cue dialogs, and a return from the speech language screen, run the same rebuild-and-notify
 * cycle, so several methods rely on the positions in the cell list.
 */
package com.nortedex.running.activitiesandfragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.rateusmanager.RateUsManager;
import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.helpers.UserVoiceUtils;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.managers.SoundManager;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.views.RunningSelectionDialog;
import com.nortedex.running.views.RunningTextView;
import com.nortedex.running.views.SettingsNumberPickerDialog;
import com.nortedex.sharedutils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsFragment extends Fragment {
	

	/**
	 * Routes a tap by comparing the title captured when the listener was made against the
	 * adapter's cell title strings, ignoring case. A title that matches none of them does nothing,
	 * which keeps separators and the version row inert.
	 */
	private class CellClickListener implements View.OnClickListener {

		private String title;

		CellClickListener(String title) {
			super();
			this.title = title;

		}

		@Override
		public void onClick(View v) {
			if (title.equalsIgnoreCase(mAdapter.CELL_CUE_EVERY)) {
				SettingsFragment.this.openCuePicker();
			} else if (title.equalsIgnoreCase(mAdapter.CELL_AUDIO_FEEDBACK)) {
				// Modes go to ExtraOptionsActivity in the "settings.extra.options" extra: 1 is
				// used here for audio feedback and 2 for workout customization.
				mAdapter.openExtraOptionsScreenWithMode(1);
			} else if (title.equalsIgnoreCase(mAdapter.CELL_CUSTOMIZE)) {
				mAdapter.openExtraOptionsScreenWithMode(2);
			} else if (title.equalsIgnoreCase(mAdapter.CELL_REMINDERS)) {

				Intent intent = new Intent(getActivity(), SettingsReminders.class);
				startActivity(intent);

			} else if (title.equalsIgnoreCase(mAdapter.CELL_MAP)) {
				openMapDialog();
			} else if (title.equalsIgnoreCase(mAdapter.CELL_QNA)) {

				UserVoiceUtils.launchContactUs(getActivity());

			} else if (title.equalsIgnoreCase(mAdapter.CELL_RATE_US)) {
				RateUsManager.sharedInstance().buttonWithIdentifierClicked(getActivity(), "rateUsGiveRatingButton");
			} else if (title.equalsIgnoreCase(mAdapter.CELL_CHANGE_MUSIC_APP)) {
				MusicChooserActivity.startChooserOnlyForSelection(getActivity());
			} else if (title.equalsIgnoreCase(mAdapter.CELL_AUDIO_LANGUAGE)) {
				// Set before leaving so that onResume rebuilds the list and the language row shows
				// what was picked on the other screen.
				refreshListOnResume = true;
				startActivity(new Intent(getActivity(),TTSSelectionActivity.class));
			} else if(title.equalsIgnoreCase(mAdapter.CELL_HEART_RATE)){
				// Devices without Bluetooth Low Energy get a short toast instead of the device
				// selection screen.
				if (!v.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					Toast.makeText(mAdapter.mContext, R.string.bluetooth_error_bluetooth_low_energy_not_supported, Toast.LENGTH_SHORT).show();
				}else{
					startActivity(new Intent(getActivity(), HeartRateDeviceSelectionActivity.class));
				}
			}
		}
	}

	/**
	 * Created in onCreateView, so it is null before the view exists; onResume checks for that.
	 */
	private SettingsAdapter mAdapter;
	/**
	 * Raised only by the audio language tap and cleared by the first onResume that sees it.
	 */
	private boolean refreshListOnResume;

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them.
	 */
	public SettingsFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		RecyclerView mRecyclerView = (RecyclerView) Utils.findView(v, R.id.rv_settings_list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter resolves its strings with getString when constructed, so it is created here
		// while the fragment is attached.
		mAdapter = new SettingsAdapter(getActivity());
		mRecyclerView.setAdapter(mAdapter);
		RunningAnalyticsManager.getInstance(getActivity()).trackEnterSettingsScreenEvent();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (refreshListOnResume) {
			// coming from background make sure we reload data if needed (this is mostly done for the Text To Speech thing)
			refreshListOnResume = false;
			if (mAdapter != null) {
				// The full notify is used because the rebuild may change any row.
				mAdapter.reloadList();
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Owns the cell list, picks the row type for each position and binds rows. Positions are fixed
	 * by the build order in getSettingsCellsData. Several callbacks refresh rows by hard-coded
	 * index: 3 is speed/pace, 6 to 10 are the sound-dependent rows, 9 is cue every and 16 is the
	 * map.
	 */
	private class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	 {

		/**
		 * View type 2 is used only for the speed/pace cell; every other cell, separators included,
		 * uses type 1.
		 */
		private static final int CELL_TYPE_COMMON_ITEM = 1;
		private static final int CELL_TYPE_SPEED_PACE = 2;
		/**
		 * The CELL_ strings are both the shown row titles and the keys compared in
		 * getItemViewType, onBindViewHolder, CellClickListener and the radio listener. If two of
		 * them resolved to the same text, those rows could not be told apart.
		 */
		private final String CELL_UNIT = getString(R.string.settings_distance_unit);
		private final String CELL_SPEED_PACE = getString(R.string.settings_speed_pace);
		private final String CELL_SOUNDS = getString(R.string.settings_sounds);
		private final String CELL_AUDIO_LANGUAGE = getString(R.string.settings_audio_language);
		private final String CELL_AUDIO_CUES = getString(R.string.settings_audio_cues);
		private final String CELL_CUE_EVERY = getString(R.string.settings_cue_every);
		 private final String CELL_AUDIO_FEEDBACK = getString(R.string.settings_audio_feedback);
		private final String CELL_CUSTOMIZE = getString(R.string.settings_workout_customize);
		private final String CELL_REMINDERS = getString(R.string.settings_workout_reminders);
		private final String CELL_MAP = getString(R.string.settings_map);
		private final String CELL_QNA = getString(R.string.settings_qnc);
		private final String CELL_RATE_US = getString(R.string.settings_rate_us);
		private final String CELL_CHANGE_MUSIC_APP = getString(R.string.settings_title_change_music_app);
		 private final String CELL_HEART_RATE = getString(R.string.settings_heart_rate);
		/**
		 * Segment labels. Their order in each buttonsArray fixes the index the radio listener
		 * reads back, e.g. miles is 0 and metric is 1.
		 */
		private final String s_Mil = getString(R.string.settings_english);
		private final String s_Km = getString(R.string.settings_metric);
		private final String s_Speed = getString(R.string.settings_speed);
		private final String s_Pace = getString(R.string.settings_pace);
		private final String s_Off = getString(R.string.settings_off);
		private final String s_On = getString(R.string.settings_on);
		private final String s_Distance = getString(R.string.settings_distance);
		private final String s_Time = getString(R.string.settings_time);

		private Context mContext;
		/**
		 * Replaced wholesale by reloadList; holders read from it by adapter position.
		 */
		private ArrayList<SettingsCellData> mList;
		
		
		 /**
		  * One generic row layout. Its optional parts (icon, right button, segment group, arrow,
		  * divider, line) are switched on per cell in onBindViewHolder.
		  */
		 private class ItemViewHolder extends RecyclerView.ViewHolder {
			 private RelativeLayout rootLayout;
			 private LinearLayout rowLayout;
			 private TextView rowTitle;
			 private TextView rowSubTitle;
			 private ImageView rowLeftIcon;
			 private TextView rowButton;
			 private RadioGroup rowRadioGroup;
			 private View divider;
			 private View line;
			 private ImageView arrow;

			 ItemViewHolder(View view) {
				 super(view);
				 rootLayout = (RelativeLayout) Utils.findView(view, R.id.settings_row_root);
				 rowLayout = (LinearLayout) Utils.findView(view, R.id.settings_row_ll);
				 rowTitle = (TextView) Utils.findView(view, R.id.settings_row_tv_title);
				 rowSubTitle = (TextView) Utils.findView(view, R.id.settings_row_tv_title_description);
				 rowLeftIcon = (ImageView) Utils.findView(view, R.id.settings_row_iv_leftIcon);
				 rowButton = (TextView) Utils.findView(view, R.id.settings_row_single_button);
				 rowRadioGroup = (RadioGroup) Utils.findView(view, R.id.settings_row_rg_segment);
				 divider = Utils.findView(view, R.id.settings_row_divider);
				 line = Utils.findView(view, R.id.settings_row_line);
				 arrow = (ImageView) Utils.findView(view, R.id.settings_row_arrow);
			 }

			  /**
			   * Clears both click listeners so a recycled holder does not keep the action of the
			   * row it showed before.
			   */
			  private void removeListeners() {
				  rootLayout.setOnClickListener(null);
				  rowButton.setOnClickListener(null);
			  }

			  /**
			   * Reads the title from rowTitle, so it must run after this binding has set the title
			   * text.
			   */
			  void setClickListener() {
				  rootLayout.setOnClickListener(new CellClickListener(rowTitle.getText().toString()));
			  }

			  void setRightButtonClickListener() {
				  rowButton.setOnClickListener(new CellClickListener(rowTitle.getText().toString()));
			  }
		 }

			 /**
			  * Holder for the single speed/pace row, which shows two labels with unit text under
			  * them and its own radio group.
			  */
			 private class SpeedPaceRowViewHolder extends RecyclerView.ViewHolder {
				 TextView speed;
				  TextView pace;
				  TextView speedUnit;
				  TextView paceUnit;
				  RadioGroup radioGroup;

				 SpeedPaceRowViewHolder(View view) {
					 super(view);
					 speed = (TextView) view.findViewById(R.id.settings_speed_pace_row_speed);
					 pace = (TextView) view.findViewById(R.id.settings_speed_pace_row_pace);
					 speedUnit = (TextView) view.findViewById(R.id.settings_speed_pace_row_speed_unit);
					 paceUnit = (TextView) view.findViewById(R.id.settings_speed_pace_row_pace_unit);
					 radioGroup = (RadioGroup) view.findViewById(R.id.settings_speed_pace_row_radio_group);
				 }
			 }
		
		 SettingsAdapter(Context context) {
            mContext = context;
			mList = getSettingsCellsData();
		}

		/**
		 * Empties the old list when it has items and swaps in a freshly built one. Callers must
		 * still notify the adapter themselves.
		 */
		private void reloadList() {
			if (RunningUtils.isValidArrayListAndHasValue(mList)) {
				mList.clear();
			}
			mList = getSettingsCellsData();
		}

		 @Override
		 public int getItemViewType(int position) {
			 SettingsCellData mSettingsCellData = mList.get(position);
			 // A cell without a title, such as a separator, falls through to the common type.
			 if (!TextUtils.isEmpty(mSettingsCellData.title)) {
				 if (mSettingsCellData.title.equalsIgnoreCase(CELL_SPEED_PACE)) {
					 return CELL_TYPE_SPEED_PACE;
				 } else {
					 return CELL_TYPE_COMMON_ITEM;
				 }
			 }

			 return CELL_TYPE_COMMON_ITEM;
		 }

		 @Override
		 public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			 View view;
			 if (CELL_TYPE_SPEED_PACE == viewType) {
				 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_speed_pace_row, parent, false);
				 return new SpeedPaceRowViewHolder(view);
			 } else {
				 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_row, parent, false);
				 return new ItemViewHolder(view);
			 }
		 }

		 @Override
		public void onBindViewHolder(RecyclerView.ViewHolder holderBase, int position) {
			final SettingsCellData mSettingsCellData = mList.get(position);
			if (CELL_TYPE_COMMON_ITEM == getItemViewType(position)) {
				ItemViewHolder holder = (ItemViewHolder) holderBase;
				// Every optional part is hidden and the listeners removed first because holders
				// are reused. Each branch below then turns on only what its cell needs.
				holder.rootLayout.setBackgroundColor(Utils.getColor(getContext(), R.color.transparent));
				holder.rowLayout.setVisibility(View.GONE);
				holder.rowLeftIcon.setVisibility(View.GONE);
				holder.rowButton.setVisibility(View.GONE);
				holder.rowSubTitle.setVisibility(View.GONE);
				holder.rowRadioGroup.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
				holder.line.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.GONE);
				holder.removeListeners();

				if (!TextUtils.isEmpty(mSettingsCellData.title)) {
					holder.rowLayout.setVisibility(View.VISIBLE);
					// Titled cells get the row layout with 20dp vertical padding. The question and
					// rate-us rows reduce this to 10dp and show a left icon.
					holder.rowLayout.setPadding(Utils.dpToPix(getContext(), 10), Utils.dpToPix(getContext(), 20), Utils.dpToPix(getContext(), 10), Utils.dpToPix(getContext(), 20));

					holder.rowTitle.setText(mList.get(position).title);

					if (mSettingsCellData.title.equalsIgnoreCase(CELL_QNA)) {
						holder.rowLayout.setPadding(Utils.dpToPix(getContext(), 10), Utils.dpToPix(getContext(), 10), Utils.dpToPix(getContext(), 10), Utils.dpToPix(getContext(), 10));
						holder.rowLeftIcon.setVisibility(View.VISIBLE);
						holder.rowLeftIcon.setBackgroundResource(R.drawable.settings_qnc);
						holder.setClickListener();
					}
					if (mSettingsCellData.title.equalsIgnoreCase(CELL_RATE_US)) {
						holder.rowLayout.setPadding(Utils.dpToPix(getContext(), 10), Utils.dpToPix(getContext(), 10), Utils.dpToPix(getContext(), 10), Utils.dpToPix(getContext(), 10));
						holder.rowLeftIcon.setVisibility(View.VISIBLE);
						holder.rowLeftIcon.setBackgroundResource(R.drawable.settings_rate_us);
						holder.setClickListener();
					}
					if (mSettingsCellData.title.equalsIgnoreCase(CELL_AUDIO_FEEDBACK) || mSettingsCellData.title.equalsIgnoreCase(CELL_CUSTOMIZE) ||
							mSettingsCellData.title.equalsIgnoreCase(CELL_AUDIO_LANGUAGE) || mSettingsCellData.title.equalsIgnoreCase(CELL_REMINDERS)) {
						holder.arrow.setVisibility(View.VISIBLE);
						holder.setClickListener();
						// The audio language row reuses the right button as a plain text label
						// showing the current speech language, with no background and no padding.
						if (mSettingsCellData.title.equalsIgnoreCase(CELL_AUDIO_LANGUAGE)) {
							holder.rowButton.setBackground(null);
							holder.rowButton.setVisibility(View.VISIBLE);
							holder.rowButton.setText(SoundManager.getInstance().getCurrentLanguage());
							holder.rowButton.setPadding(0,0,0,0);
						}
					}
					// For the cue interval and map rows, the tap target is the right-hand button
					// rather than the whole row.
					if (mSettingsCellData.title.equalsIgnoreCase(CELL_CUE_EVERY) || mSettingsCellData.title.equalsIgnoreCase(CELL_MAP)) {
						holder.setRightButtonClickListener();
					}
					if (mSettingsCellData.title.equalsIgnoreCase(CELL_CHANGE_MUSIC_APP)) {
						holder.setClickListener();
					}
					if (mSettingsCellData.title.equalsIgnoreCase(CELL_HEART_RATE)){
						holder.arrow.setVisibility(View.VISIBLE);
						holder.setClickListener();
					}
				}
				else {
					// Untitled cells are separators and show only the line.
					holder.line.setVisibility(View.VISIBLE);
				}

				// Cells that never set a background type keep 0, which getBackgroundColorForType
				// turns into transparent.
				holder.rootLayout.setBackgroundColor(getBackgroundColorForType(mSettingsCellData.backgroundType));
				if (!mSettingsCellData.isDividerHidden) {
					holder.divider.setVisibility(View.VISIBLE);
				}
				// One entry gives a single button (cue interval, map); two or more give a
				// segmented control (unit, speed/pace, sounds, cues).
				if (mSettingsCellData.buttonsArray != null) {
					if (mSettingsCellData.buttonsArray.size() == 1) {
						holder.rowButton.setVisibility(View.VISIBLE);
						styleButton(holder.rowButton, mSettingsCellData);
					} else {
						styleSegmentedControl(holder.rowRadioGroup, mSettingsCellData, mContext);
					}
				}
				// Runs after the listeners are attached. setOnClickListener makes the root
				// clickable, and this call must be able to turn that off again for disabled cells.
				styleRow(holder.rootLayout, mSettingsCellData);
			} else {
				// The speed/pace title must contain "/" and its description ":", as built by
				// getLabelForSpeedPace. Each is split into two parts: a title "Speed/Pace" gives
				// "Speed / " and "Pace", and the two unit labels go beneath them.
				String[] tempArray = CELL_SPEED_PACE.split("/");
				SettingsCellData mSettingsSpeedPaceCellData = mList.get(position);
				String[] tempArray1 = mSettingsSpeedPaceCellData.titleDescription.split(":");
				SpeedPaceRowViewHolder holder = (SpeedPaceRowViewHolder) holderBase;
				holder.speed.setText(tempArray[0] + " / ");
				holder.pace.setText(tempArray[1]);
				holder.speedUnit.setText(tempArray1[0]);
				holder.paceUnit.setText(tempArray1[1]);
				styleSegmentedControl(holder.radioGroup, mSettingsCellData, mContext);
			}
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}

		/**
		 * Builds the cells in display order from current AppSettings values. The resulting
		 * positions are 0 separator, 1 unit, 3 speed/pace, 5 sounds, 6 audio language, 8 cues, 9
		 * cue every, 10 audio feedback, 12 customize, 14 reminders, 16 map and 18 heart rate. The
		 * optional music app row comes after these, so its presence does not shift them.
		 */
		private ArrayList<SettingsCellData> getSettingsCellsData() {
			ArrayList<SettingsCellData> mArrayList = new ArrayList<>();
			boolean isSoundsOn = AppSettings.isSoundsOn();
			// Cue rows are enabled only when sounds are on and the cue status is not 0.
			boolean areCuesOn = AppSettings.getAudioQuesStatus() != 0 && isSoundsOn;

			// One separator instance is added at every gap, so changing its fields changes every
			// separator.
			SettingsCellData mSeparatorCell = new SettingsCellData();
			mSeparatorCell.enabled = true;
			mSeparatorCell.isDividerHidden = true;
			mArrayList.add(mSeparatorCell);

			SettingsCellData mUnitCell = new SettingsCellData();
			mUnitCell.title = CELL_UNIT;
			mUnitCell.buttonsArray = Arrays.asList(s_Mil, s_Km);
			mUnitCell.enabled = true;
			// Index into the s_Mil, s_Km pair: 1 when metric.
			mUnitCell.selectedButton = AppSettings.isUnitMetric() ? 1 : 0;
			mUnitCell.isDividerHidden = true;
			mUnitCell.backgroundType = SettingsCellData.BG_TYPE_HEADER;
			mArrayList.add(mUnitCell);
			mArrayList.add(mSeparatorCell);

			SettingsCellData mSpeedPace = new SettingsCellData();
			mSpeedPace.title = CELL_SPEED_PACE;
			mSpeedPace.titleDescription = getLabelForSpeedPace();
			mSpeedPace.buttonsArray = Arrays.asList(s_Speed, s_Pace);
			mSpeedPace.enabled = true;
			mSpeedPace.isDividerHidden = true;
			mSpeedPace.backgroundType = SettingsCellData.BG_TYPE_HEADER;
			mSpeedPace.selectedButton = AppSettings.getSpeedOrPace();
			mArrayList.add(mSpeedPace);
			mArrayList.add(mSeparatorCell);

			SettingsCellData mSoundsCell = new SettingsCellData();
			mSoundsCell.title = CELL_SOUNDS;
			mSoundsCell.enabled = true;
			mSoundsCell.isDividerHidden = true;
			mSoundsCell.backgroundType = SettingsCellData.BG_TYPE_HEADER;
			mSoundsCell.buttonsArray = Arrays.asList(s_Off, s_On);
			mSoundsCell.selectedButton = isSoundsOn ?  1 : 0;
			mArrayList.add(mSoundsCell);

			SettingsCellData mAudioLanguage = new SettingsCellData();
			mAudioLanguage.title = CELL_AUDIO_LANGUAGE;
			mAudioLanguage.buttonsArray = null;
			// Disabled when sounds are off, which greys and locks the row through styleRow.
			mAudioLanguage.enabled = isSoundsOn;
			mAudioLanguage.isDividerHidden = true;
			mAudioLanguage.backgroundType = SettingsCellData.BG_TYPE_SUB;
			mArrayList.add(mAudioLanguage);
			mArrayList.add(mSeparatorCell);

			SettingsCellData mCuesCell = new SettingsCellData();
			mCuesCell.title = CELL_AUDIO_CUES;
			mCuesCell.buttonsArray = Arrays.asList(s_Off, s_Distance, s_Time);
			mCuesCell.enabled = isSoundsOn;
			mCuesCell.isDividerHidden = true;
			mCuesCell.backgroundType = SettingsCellData.BG_TYPE_HEADER;
			// Stored statuses 0, 1 and 2 line up with the off, distance and time segment indexes.
			mCuesCell.selectedButton = AppSettings.getAudioQuesStatus();
			mArrayList.add(mCuesCell);

			SettingsCellData mCueEveryCell = new SettingsCellData();
			mCueEveryCell.title = CELL_CUE_EVERY;
			// A single entry, so the row shows one button holding the current interval label.
			mCueEveryCell.buttonsArray = Collections.singletonList(getValueAndLabelForCue());
			mCueEveryCell.enabled = areCuesOn;
			mCueEveryCell.isDividerHidden = false;
			mCueEveryCell.backgroundType = SettingsCellData.BG_TYPE_SUB;
			mArrayList.add(mCueEveryCell);

			SettingsCellData mAudioFeedbackCell = new SettingsCellData();
			mAudioFeedbackCell.title = CELL_AUDIO_FEEDBACK;
			mAudioFeedbackCell.buttonsArray = null;
			mAudioFeedbackCell.enabled = areCuesOn;
			mAudioFeedbackCell.isDividerHidden = true;
			mAudioFeedbackCell.backgroundType = SettingsCellData.BG_TYPE_SUB;
			mArrayList.add(mAudioFeedbackCell);
			mArrayList.add(mSeparatorCell);

			SettingsCellData mCustomizeCell = new SettingsCellData();
	 		mCustomizeCell.title = CELL_CUSTOMIZE;
			mCustomizeCell.buttonsArray = null;
			mCustomizeCell.enabled = true;
			mCustomizeCell.isDividerHidden = true;
	 		mCustomizeCell.backgroundType = SettingsCellData.BG_TYPE_HEADER;
			mArrayList.add(mCustomizeCell);
			mArrayList.add(mSeparatorCell);

	 		SettingsCellData mRemindersCell = new SettingsCellData();
			mRemindersCell.title = CELL_REMINDERS;
			mRemindersCell.buttonsArray = null;
			mRemindersCell.enabled = true;
			mRemindersCell.isDividerHidden = true;
			mRemindersCell.backgroundType = SettingsCellData.BG_TYPE_HEADER;
			mArrayList.add(mRemindersCell);
			mArrayList.add(mSeparatorCell);

			SettingsCellData mMapCell = new SettingsCellData();
			mMapCell.title = CELL_MAP;
			// The stored map type indexes the options resource array, so it has to stay within
			// that array's length.
			mMapCell.buttonsArray = Collections.singletonList(Utils.getStringArrayFromResForName(getContext(), "settings_map_type_options")[AppSettings.getMapType()]);
			mMapCell.enabled = true;
			mMapCell.isDividerHidden = true;
			mMapCell.backgroundType = SettingsCellData.BG_TYPE_HEADER;
			mArrayList.add(mMapCell);
			mArrayList.add(mSeparatorCell);

			SettingsCellData mHeartRateCell = new SettingsCellData();
			mHeartRateCell.title = CELL_HEART_RATE;
			mHeartRateCell.buttonsArray = null;
			mHeartRateCell.enabled = true;
			mHeartRateCell.isDividerHidden = true;
			mHeartRateCell.backgroundType = SettingsCellData.BG_TYPE_HEADER;
			mArrayList.add(mHeartRateCell);
			mArrayList.add(mSeparatorCell);


			// Added only when MusicChooserActivity.isSelectMusicApp returns true.
			if (MusicChooserActivity.isSelectMusicApp()) {
				SettingsCellData mMusicAppCell = new SettingsCellData();
				mMusicAppCell.title = CELL_CHANGE_MUSIC_APP;
				mMusicAppCell.buttonsArray = null;
				mMusicAppCell.enabled = true;
				mMusicAppCell.isDividerHidden = true;
				mMusicAppCell.backgroundType = SettingsCellData.BG_TYPE_HEADER;
				mArrayList.add(mMusicAppCell);
			}

			// No background type is set, so this row and the rate-us row render on transparent.
			SettingsCellData mQAndACell = new SettingsCellData();
	 		mQAndACell.title = CELL_QNA;
			mQAndACell.buttonsArray = null;
			mQAndACell.enabled = true;
			mQAndACell.isDividerHidden = true;
			mArrayList.add(mQAndACell);

			SettingsCellData mRateUsCell = new SettingsCellData();
			mRateUsCell.title = CELL_RATE_US;
			mRateUsCell.buttonsArray = null;
			mRateUsCell.enabled = true;
			mRateUsCell.isDividerHidden = true;
			mArrayList.add(mRateUsCell);
			mArrayList.add(mSeparatorCell);

			SettingsCellData mVersionCell = new SettingsCellData();
			// Has no buttons and a title that matches no cell constant, so it renders as a plain
			// label with no click action.
			mVersionCell.title = String.format("v%s.%s", "3.9100", 692);
			mVersionCell.isDividerHidden = true;
			mArrayList.add(mVersionCell);

			return mArrayList;
		}



		/**
		 * Builds the cue interval label. Status 1 divides getCueEveryKm by 1000, formats it with
		 * at most two decimals and no grouping, then appends the unit name: 1500 gives "1.5" and
		 * 2000 gives "2". Status 2 converts getCueEveryPeriod from milliseconds to whole minutes,
		 * truncating, so 330000 gives "5" plus the minutes label. Status 0 or any other value
		 * gives "--".
		 */
		private String getValueAndLabelForCue() {
			DecimalFormat df = new DecimalFormat("0.##");
			df.setDecimalSeparatorAlwaysShown(false);
			df.setGroupingUsed(false);
			String labelString;
			switch (AppSettings.getAudioQuesStatus()) {
				case 0:
				default:
					labelString = "--";
					break;
				case 1:
					labelString = String.format("%s %s", df.format(AppSettings.getCueEveryKm() / 1000f),
							AppSettings.isUnitMetric() ? getString(R.string.settings_metric) : getString(R.string.settings_english));
					break;
				case 2:
					long minutes = TimeUnit.MILLISECONDS.toMinutes(AppSettings.getCueEveryPeriod());
					labelString = String.format("%s %s", minutes, getString(R.string.history_list_min));
					break;
			}
			return labelString;
		}

		 /**
		  * Returns the speed and pace unit labels joined as "speed:pace" for the current unit
		  * system. The binder splits on the colon, so neither label may contain one.
		  */
		 private String getLabelForSpeedPace() {
			 String speedLabel = AppSettings.isUnitMetric() ? getString(R.string.settings_row_speed_km) : getString(R.string.settings_row_speed_mil);
			 String paceLabel = AppSettings.isUnitMetric() ? getString(R.string.settings_row_pace_km) : getString(R.string.settings_row_pace_mil);
			 return String.format("%s:%s", speedLabel, paceLabel);
		 }

		/**
		 * Text always comes from the first buttonsArray entry. Disabled cells show "-" at half
		 * opacity and cannot be clicked.
		 */
		private void styleButton(TextView button, SettingsCellData mSettingsCellData) {
			String titleString = mSettingsCellData.buttonsArray.get(0);
			button.setText(mSettingsCellData.enabled ? titleString : "-");
			button.setPadding(0, Utils.dpToPix(getContext(), 6), 0, Utils.dpToPix(getContext(), 6));
			button.setBackgroundResource(R.drawable.settings_single_btn);
			button.setClickable(mSettingsCellData.enabled);
			button.setAlpha(mSettingsCellData.enabled ? 1.0f : 0.5f);

		}

		/**
		 * Disabled rows drop to 30% opacity and stop taking clicks.
		 */
		private void styleRow(RelativeLayout rowLayout, SettingsCellData mSettingsCellData) {
			rowLayout.setClickable(mSettingsCellData.enabled);
			rowLayout.setAlpha(mSettingsCellData.enabled  ? 1.0f : 0.3f);
		}

		/**
		 * Rebuilds the group from scratch. Old buttons and the old listener are removed first so a
		 * recycled group neither piles up buttons nor fires another cell's listener while the
		 * initial selection is checked. Each button's tag holds its index in buttonsArray, which
		 * the listener reads back.
		 */
		void styleSegmentedControl(final RadioGroup group, final SettingsCellData cellData, Context context) {
			group.setVisibility(View.VISIBLE);
			group.setBackgroundColor(Color.argb(0, 0, 0, 0));
			group.setOrientation(RadioGroup.HORIZONTAL);
			group.removeAllViews();
			group.setOnCheckedChangeListener(null);
			int count = 0;
			int padding = Utils.dpToPix(getContext(), 15);


			for (String titleString : cellData.buttonsArray) {
				final RadioButton button  = new RadioButton(context);
				button.setGravity(Gravity.CENTER);
				button.setPadding(10,padding, 10, 0);
				button.setText(titleString);
				button.setTypeface(RunningTextView.getFont("gps_regular"));
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				button.setEnabled(cellData.enabled);
				button.setTextColor(ContextCompat.getColor(context, R.color.white));
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.settings_radio_btn, 0, 0);
				// 2dp gap between text and drawable, computed from the system display density.
				button.setCompoundDrawablePadding((int)(2 * Resources.getSystem().getDisplayMetrics().density));
				button.setButtonDrawable(null);
				button.setTag(count);
				group.addView(button);
				// Layout params exist only after addView, so the -5dp top margin is applied after
				// the button is added.
				RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) button.getLayoutParams();
				params.topMargin = -Utils.dpToPix(getContext(), 5);
				button.setWidth((int) (54 * Resources.getSystem().getDisplayMetrics().density));
				// Checked before the listener is attached, so the initial selection does not write
				// to AppSettings.
				if (count == cellData.selectedButton) {
					button.setChecked(true);
				}

				count++;
			}

			// Stores the chosen segment in AppSettings according to the cell title, rebuilds the
			// list, then refreshes only the positions whose content depends on that setting.
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group1, int checkedId) {
					int checkedButton = (int) group1.findViewById(checkedId).getTag();
					String cellPlaceHolder = "";
					if (!TextUtils.isEmpty(cellData.title)) {
						cellPlaceHolder = cellData.title;
					}

					if (cellPlaceHolder.equalsIgnoreCase(CELL_UNIT)) {
						// If metric selected then isUnitMetric is set to True
						boolean isUnitMetric = checkedButton != 0;
						AppSettings.setIsUnitMetric(isUnitMetric);
						reloadList();
						// Position 3 is the speed/pace row, whose unit labels depend on the unit
						// system.
						notifyItemRangeChanged(3,1);
						if (AppSettings.getAudioQuesStatus() == 1){
							// Distance cues show the unit, so refresh the cue every cell
							notifyItemRangeChanged(9,1);
						}
					} else if (cellPlaceHolder.equalsIgnoreCase(CELL_SPEED_PACE)) {
						// Any non-zero index is stored as 1.
						AppSettings.setSpeedOrPace(checkedButton != 0 ? 1 : 0);
					} else if (cellPlaceHolder.equalsIgnoreCase(CELL_AUDIO_CUES)) {
						AppSettings.setAudioQuesStatus(getAudioQueueStatusForIndex(checkedButton));
						reloadList();
						// Refreshes positions 9 and 10, the cue interval label and the audio
						// feedback enabled state.
						notifyItemRangeChanged(9,2);
					} else if (cellPlaceHolder.equalsIgnoreCase(CELL_SOUNDS)) {
						// If on is selected then isSoundsOn is set to True
						boolean isSoundsOne = checkedButton == 1;
						AppSettings.setIsSoundsOn(isSoundsOne);
						reloadList();
						// Refreshes positions 6 through 10 (language, separator, cues, cue
						// interval, feedback), which are all enabled or disabled from isSoundsOn.
						notifyItemRangeChanged(6,5);
					}
				}

			});
		}

		/**
		 * Passes 0, 1 and 2 through unchanged and maps any other index to 0.
		 */
		private int getAudioQueueStatusForIndex(int index) {
			int retVal;
			 switch (index) {
			 case 0:
			 default:
			 retVal = 0;
			 break;
			 case 1:
			 retVal = 1;
			 break;
			 case 2:
			 retVal = 2;
			 break;
			 }
			return retVal;
		}

		/**
		 * The mode value is passed to ExtraOptionsActivity under "settings.extra.options".
		 */
		private void openExtraOptionsScreenWithMode(int mode) {
			Intent xintent = new Intent(getActivity(),ExtraOptionsActivity.class);
			xintent.putExtra("settings.extra.options", mode);
			startActivity(xintent);
		}

	}

	/**
	 * Plain holder for one row. A backgroundType of 0 means transparent, selectedButton indexes
	 * buttonsArray, and a null title marks a separator.
	 */
	private class SettingsCellData {

		private int backgroundType;
		private boolean enabled;
		private String title;
		private String titleDescription;
		private List<String> buttonsArray;
		private int selectedButton;
		private boolean isDividerHidden;

		private static final int BG_TYPE_HEADER = 1;
		private static final int BG_TYPE_SUB = 2;
	}


	/**
	 * The header and sub types map to their own colors; any other value, including the default 0,
	 * gives transparent.
	 */
	private int getBackgroundColorForType(int type) {
		switch (type) {
			case SettingsCellData.BG_TYPE_HEADER:
				return Utils.getColor(getContext(), R.color.settings_cell_bg);
			case SettingsCellData.BG_TYPE_SUB:
				return Utils.getColor(getContext(), R.color.settings_sub_cell_bg);
		}

		return Utils.getColor(getContext(), R.color.transparent);
	}


	/**
	 * The callback ignores selectedValue and rebuilds from AppSettings, then refreshes only
	 * position 9, the cue interval row.
	 */
	private void openCuePicker() {
		SettingsNumberPickerDialog numberPicker = new SettingsNumberPickerDialog(getActivity(), new SettingsNumberPickerDialog.NumberPickerItemSetListener() {
			@Override
			public void itemSet(String selectedValue) {
				//Reloading cell with index 9
				mAdapter.reloadList();
				mAdapter.notifyItemChanged(9);
			}
		});

		numberPicker.setTitleCustom(Utils.getStringFromResForName(getContext(), "settings_cue_every"));
		numberPicker.show();
	}

	/**
	 * Opens a selection dialog preselected with the current map type. It lists the same options
	 * array used for the map row's label.
	 */
	private void openMapDialog() {
		RunningSelectionDialog selectionDialog = new RunningSelectionDialog(getActivity(), new RunningSelectionDialog.SelectionDialogOnItemClickListener() {
			@Override
			public void itemClicked(int position) {
				mapDialogItemSelected(position);
			}
		}, AppSettings.getMapType());
		selectionDialog.setTitleCustom(Utils.getStringFromResForName(getContext(), "settings_map_dialog_title"));
		selectionDialog.setItemsList(Utils.getStringArrayFromResForName(getContext(), "settings_map_type_options"));
		selectionDialog.show();
	}

	/**
	 * Only positions 0 to 2 change the stored map type. Any other position leaves it unchanged,
	 * but the list is still rebuilt and position 16, the map row, is refreshed.
	 */
	private void mapDialogItemSelected(int position){
		switch (position){
			case 0:
				AppSettings.setMapType(0);
				break;
			case 1:
				AppSettings.setMapType(1);
				break;
			case 2:
				AppSettings.setMapType(2);
				break;
		}
		mAdapter.reloadList();
		mAdapter.notifyItemRangeChanged(16,1);

	}
}
