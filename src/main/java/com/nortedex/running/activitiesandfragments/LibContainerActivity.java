/*
 * Hosts one fragment chosen by the integer FRAGMENT_ID extra, and only FRAGMENT_ID_PROFILE maps to
 * a fragment (the profile screen). It also sets up a toolbar with a back icon, and both the icon
 * and the system back press end the screen through finish(true). The profile id additionally sends
 * a screen-entry analytics event.
 */
package com.nortedex.running.activitiesandfragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.nortedex.running.R;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.views.EdgeToEdgeHelper;
import com.nortedex.sharedutils.Utils;

public class LibContainerActivity extends BaseActivity {

    public static final String FRAGMENT_ID= "fragment_id";
    public static final int FRAGMENT_ID_PROFILE = 102;
    private int fragmentID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_container);
        // Without an intent, fragmentID stays 0, so no fragment is added and the toolbar shows
        // only the back icon.
        if(getIntent() != null){
            fragmentID = getIntent().getExtras().getInt(FRAGMENT_ID);
        }

        Fragment fragment = getFragmentByID(fragmentID);
        if(fragment != null){
            // replace rather than add, so the container holds exactly this fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.lib_fragment_container,fragment).commit();
        }
        setToolbarForFragmentID(fragmentID);
        if (fragmentID == FRAGMENT_ID_PROFILE) {
            trackEnterScreenDeepAnalytics();
        }
        // Runs after the toolbar is configured, padding its top for edge-to-edge layouts.
        EdgeToEdgeHelper.addTopPaddingApi35(findViewById(R.id.toolbar));
    }

    private void trackEnterScreenDeepAnalytics() {
        RunningAnalyticsManager.getInstance(this).trackEnterProfileScreenEvent();
    }

    private Fragment getFragmentByID(int id){
        Fragment fragment = null;
        if(id == FRAGMENT_ID_PROFILE){
            fragment = new RunningProfileFragment();
        }
        return fragment;
    }

    private void setToolbarForFragmentID(int fragmentID) {
        Toolbar toolbar = Utils.findView(this, R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            // The built-in title is hidden; the layout's own title TextView is filled in below.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            RelativeLayout clickableArea = Utils.findView(toolbar, R.id.toolbar_clickable_area);

            ImageView leftIcon = Utils.findView(toolbar,R.id.toolbar_left_icon);
            leftIcon.setImageResource(R.drawable.settings_back);
            // The whole clickable area, not just the icon, triggers the exit.
            clickableArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LibContainerActivity.this.exit();
                }
            });

            if(fragmentID == FRAGMENT_ID_PROFILE){
                TextView toolbarTitle = Utils.findView(toolbar,R.id.tv_toolbar_title);
                toolbarTitle.setTextColor(ContextCompat.getColor(this,R.color.white));
                toolbarTitle.setText(getString(R.string.title_profile));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through exit so the toolbar and the system back button leave the same way.
        exit();
    }

    private void exit(){
        finish(true);
    }
}
