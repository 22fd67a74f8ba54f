/*
 * Lists the text-to-speech languages from SoundManager and lets the user pick one, or start a
 * voice-data install for a language that still needs an update. The list and its adapter are
 * rebuilt on every onResume, so the rows reflect changes made outside the app, such as voice data
 * installed from system settings. A broadcast receiver is registered in onResume and unregistered
 * in onPause, and shows a dialog when SoundManager reports that no languages are available or that
 * the Google TTS engine is missing. Row clicks go from the view holder to onRowClick, which either
 * starts an install or changes the selection and redraws all rows.
 */
package com.nortedex.running.activitiesandfragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningApplication;
import com.nortedex.running.managers.SoundManager;
import com.nortedex.running.views.EdgeToEdgeHelper;
import com.nortedex.running.views.RunningGeneralDialog;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class TTSSelectionActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    /**
     * Replaced in every onResume; the adapter and onRowClick read this field directly instead of
     * holding their own copy.
     */
    private ArrayList<Locale> languages;

    private MyAdapter myAdapter;
    private OnNoLanguagesReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tts_selection);

        setTitle(R.string.settings_audio_language);

        mRecyclerView = (RecyclerView) Utils.findView(this, R.id.tts_selection_activity_list);

        mReceiver = new OnNoLanguagesReceiver();

        setNavigationBackButton();
        EdgeToEdgeHelper.addTopPaddingApi35(findViewById(R.id.toolbar));
    }

    private void onRowClick(int position) {

        // A language that needs an update is never selected directly; the voice-data install is
        // started instead, and the fresh list is picked up in the next onResume.
        if (SoundManager.getInstance().isLanguageNeedUpdate(languages.get(position))) {
            SoundManager.getInstance().installVoiceData(this);
        } else {
            SoundManager.getInstance().onNewLanguageSelected(languages.get(position));
            // A full refresh is needed because both the newly selected row and the previously
            // selected row change their check mark.
            myAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        // The receiver is registered before the list is fetched, so a broadcast that SoundManager
        // sends while getLanguages runs is caught; onPause removes it, keeping the pair balanced.
        SoundManager.registerReceiver(this, mReceiver);

        languages = SoundManager.getInstance().getLanguages();

        myAdapter = new MyAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(myAdapter);

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SoundManager.unregisterReceiver(this, mReceiver);
    }

    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.row_audio_language, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            // Each row shows one of three states: selected (check mark, even if an update is
            // pending), needs update (download action), or neither.
            boolean isLanguageNeedUpdate = SoundManager.getInstance().isLanguageNeedUpdate(languages.get(position));

            if (SoundManager.getInstance().isSoundSelected(languages.get(position))) {
                holder.action.setVisibility(View.GONE);
                holder.selectedImage.setVisibility(View.VISIBLE);
            } else if (isLanguageNeedUpdate) {
                holder.action.setVisibility(View.VISIBLE);
                holder.selectedImage.setVisibility(View.GONE);
            } else {
                holder.action.setVisibility(View.GONE);
                holder.selectedImage.setVisibility(View.GONE);
            }

            holder.title.setText(languages.get(position).getDisplayName());

        }

        @Override
        public int getItemCount() {
            return languages.size();
        }
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView action;
        ImageView selectedImage;

        MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) Utils.findView(itemView, R.id.tv_audio_language_title);
            action = (TextView) Utils.findView(itemView, R.id.tv_audio_language_download);
            selectedImage = (ImageView) Utils.findView(itemView, R.id.iv_audio_language_selected);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position as the adapter sees it now, which can differ from the
                    // position the row was bound at.
                    onRowClick(getAdapterPosition());
                }
            });
        }
    }

    private class OnNoLanguagesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action names are compared without regard to case.
            if ("no_languages_available_in_google_tts".equalsIgnoreCase(intent.getAction())) {

                final RunningGeneralDialog dialogFragment = new RunningGeneralDialog(TTSSelectionActivity.this);
                dialogFragment.setTitleCustom(R.string.tts_error_no_languages_available_in_google_engine_title)
                        .setMessage(R.string.tts_error_no_languages_available_in_google_engine_message)
                        .setBottomButtonClickListener(null, getString(R.string.tts_error_no_languages_available_in_google_engine_cancel))
                        .setOnClickListener(R.string.tts_error_no_languages_available_in_google_engine_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the dialog only closes it; only the main button
                                // starts the voice-data install.
                                SoundManager.getInstance().installVoiceData(TTSSelectionActivity.this);
                            }
                        });

                dialogFragment.show();

            } else if ("google_tts_not_found".equalsIgnoreCase(intent.getAction())) {

                final RunningGeneralDialog dialogFragment = new RunningGeneralDialog(TTSSelectionActivity.this);
                // This dialog cannot be cancelled or dismissed by touching outside it, so the only
                // way out is the button that opens the Google TTS engine's Play Store page.
                dialogFragment.setTitleCustom(R.string.tts_error_google_engine_not_found_title)
                        .setMessage(R.string.tts_error_google_engine_not_found_message)
                        .hideCancelButton()
                        .setCancelableOnTouchOutside(false)
                        .setOnClickListener(R.string.tts_error_google_engine_not_found_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
                                // Starting the activity from the application context rather than
                                // an activity requires FLAG_ACTIVITY_NEW_TASK.
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                RunningApplication.getContext().startActivity(myIntent);

                            }
                        });
                dialogFragment.show();
            }
        }
    }

    @Override
    protected void backPressed() {
        // The toolbar back action follows the same path as the system back button.
        onBackPressed();
    }
}
