/*
 * Lets the user pick an installed launcher app to act as the music player and saves its package
 * name in shared preferences. onCreate lists every launcher activity except this app's own, sorted
 * by label, in a three-column grid whose first item is a full-width title. Tapping an app saves
 * its package and finishes; when the activity was opened with the launch extra, it first starts
 * that app. The static helpers read the saved package back. startMusicApp opens the saved app,
 * else the system music selector, else this chooser in launch mode. startChooserOnlyForSelection
 * opens the chooser for saving only, and isSelectMusicApp reports whether a choice exists.
 */
package com.nortedex.running.activitiesandfragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.sharedutils.Utils;

import java.util.Collections;
import java.util.List;

public class MusicChooserActivity extends Activity {

    /**
     * Preference key that holds the chosen package name. It is written in onListItemClick and read
     * by the static helpers.
     */
    private static final String KEY_MUSIC_APP_PACKAGE_NAME = "music_app_package";
    /**
     * When true, picking an app also starts it before the choice is saved.
     */
    private static final String EXTRA_WITH_APP_LAUNCH = "launch_music_app_ones_selected";
    AppAdapter adapter = null;
    /**
     * Stays false unless the launch extra is set, so a plain start only records the choice.
     */
    boolean withLaunch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser_layout);
        Bundle extras = getIntent().getExtras();
        // getExtras is null when the intent carries no extras at all; withLaunch then keeps its
        // false default.
        if (extras != null) {
            withLaunch = getIntent().getBooleanExtra(EXTRA_WITH_APP_LAUNCH, false);
        }
        PackageManager pm = getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);

        Collections.sort(launchables,
                new ResolveInfo.DisplayNameComparator(pm));

        ResolveInfo currentApp = null;
        // Removes this app's own launcher entry. The loop stops at the first match, so only one
        // entry with this package is removed.
        for (int i = 0; i < launchables.size(); i++) {
            if (launchables.get(i).activityInfo.applicationInfo.packageName.equalsIgnoreCase(getPackageName())) {
                currentApp = launchables.get(i);
                break;
            }
        }
        if (currentApp != null) {
            launchables.remove(currentApp);
        }
        // The adapter holds this same sorted list, so its indexes match the ones stored as row
        // tags.
        adapter = new AppAdapter(pm, launchables);

        RecyclerView recyclerView = Utils.findView(this, R.id.chooser_list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 is the title and spans all three columns. Every app cell takes one
                // column, so the apps fill rows of three beneath it.
                return position == 0 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void onListItemClick(int position) {
        // position is the app index read from the row tag, already shifted past the title, so it
        // indexes apps directly.
        ResolveInfo info = adapter.apps.get(position);
        ActivityInfo activity = info.activityInfo;

        if (withLaunch) {
            startActivity(getIntent(info));
        }
        // Only the package name is stored, not the activity; getMusicIntent looks up the launcher
        // activity again when it is needed.
        RunningUtils.getSharedPreferences().edit().putString(KEY_MUSIC_APP_PACKAGE_NAME, activity.applicationInfo.packageName).apply();
        finish();
    }

    class AppAdapter extends RecyclerView.Adapter {

        private static final int HOLDER_TYPE_TITLE = 1;
        private static final int HOLDER_TYPE_NORMAL_ROW = 2;
        List<ResolveInfo> apps;
        private PackageManager pm;

        AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            this.apps = apps;
            this.pm = pm;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            if (viewType == HOLDER_TYPE_TITLE) {
                View titleRow = LayoutInflater.from(MusicChooserActivity.this).inflate(R.layout.chooser_title, parent, false);
                viewHolder = new TitleHolder(titleRow);
            } else {
                View row = LayoutInflater.from(MusicChooserActivity.this).inflate(R.layout.chooser_row, parent, false);
                viewHolder = new RowHolder(row);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == HOLDER_TYPE_NORMAL_ROW) {
                // position 0 is the title row, so apps are shifted by one
                int appIndex = position - 1;
                RowHolder rowHolder = (RowHolder) holder;
                rowHolder.label.setText(apps.get(appIndex).loadLabel(pm));
                rowHolder.icon.setImageDrawable(apps.get(appIndex).loadIcon(pm));
                // Tagging the row with the app index lets the click listener report it without
                // redoing the offset. For example, position 4 binds apps[3] and tags the row with
                // 3.
                rowHolder.itemView.setTag(appIndex);
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the title row at position 0.
            return apps.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HOLDER_TYPE_TITLE : HOLDER_TYPE_NORMAL_ROW;
        }
    }

    private class TitleHolder extends RecyclerView.ViewHolder {

        public TitleHolder(View itemView) {
            super(itemView);
        }
    }

    private class RowHolder extends RecyclerView.ViewHolder {

        TextView label;
        ImageView icon;

        public RowHolder(View itemView) {
            super(itemView);
            label = Utils.findView(itemView, R.id.label);
            icon = Utils.findView(itemView, R.id.icon);
            // The listener is set once per holder and reads the tag written on each bind, so a
            // recycled row reports the app it shows now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onListItemClick((int) v.getTag());
                }
            });
        }
    }

    /**
     * Returns an explicit launch intent for the first launcher activity whose package matches the
     * saved name, ignoring case. It returns null when nothing is saved or when the saved package
     * no longer has a launcher activity, and startMusicApp then falls back.
     */
    private static Intent getMusicIntent(Context context) {
        Intent launchIntent = null;
        if (RunningUtils.getSharedPreferences().contains(KEY_MUSIC_APP_PACKAGE_NAME)) {
            String packageName = RunningUtils.getSharedPreferences().getString(KEY_MUSIC_APP_PACKAGE_NAME, "");
            PackageManager pm = context.getPackageManager();
            Intent main = new Intent(Intent.ACTION_MAIN, null);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
            for (int i = 0; i < launchables.size(); i++) {
                if (launchables.get(i).activityInfo.applicationInfo.packageName.equalsIgnoreCase(packageName)) {
                    return getIntent(launchables.get(i));
                }
            }
        }
        return launchIntent;

    }

    /**
     * Builds an explicit MAIN/LAUNCHER intent for the resolved activity. FLAG_ACTIVITY_NEW_TASK
     * lets it start from a context that is not an activity, and RESET_TASK_IF_NEEDED matches how a
     * home-screen launch brings an existing task forward.
     */
    private static Intent getIntent(ResolveInfo info) {
        ActivityInfo activity = info.activityInfo;
        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
        Intent i = new Intent(Intent.ACTION_MAIN);

        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.setComponent(name);
        return i;
    }

    public static void startMusicApp(Context context) {
        Intent intent = getMusicIntent(context);
        if (intent == null) {

            // With nothing saved, asks the system to open its default music app through the
            // CATEGORY_APP_MUSIC selector.
            intent = Intent.makeMainSelectorActivity(
                    Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                intent = new Intent(context, MusicChooserActivity.class);
                intent.putExtra(EXTRA_WITH_APP_LAUNCH, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Opens the chooser without the launch extra, so the pick is only saved.
     */
    public static void startChooserOnlyForSelection(Context context) {
        Intent intent = new Intent(context, MusicChooserActivity.class);
        context.startActivity(intent);
    }

    /**
     * The default of "" covers a missing key, so this stays false until a non-empty package has
     * been saved.
     */
    public static boolean isSelectMusicApp() {
       return !RunningUtils.getSharedPreferences().getString(KEY_MUSIC_APP_PACKAGE_NAME,"").isEmpty();
    }
}
