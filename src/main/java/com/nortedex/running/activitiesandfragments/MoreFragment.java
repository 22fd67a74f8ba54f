/*
 * Builds the More tab as a vertical list of tappable rows created in code: profile and help rows
 * with arrows, an optional medium-rectangle ad for non-premium users, then contact, rating,
 * community and privacy policy rows, and a logo at the bottom. onCreateView only finds the row
 * container and logs an analytics event. onResume rebuilds every child each time, so the list
 * follows the current premium state whenever the screen comes back. Each row's clickable
 * LinearLayout gets one of the ROW_ID constants as its view id, and the single onClick switches on
 * that id to route the tap. The ad view and its BannerHandler are kept in fields, so they are
 * created once and reused across rebuilds.
 */
package com.nortedex.running.activitiesandfragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.nortedex.configurationfetcher.ConfigurationFetcher;
import com.nortedex.rateusmanager.RateUsManager;
import com.nortedex.running.R;
import com.nortedex.running.ads.BannerHandler;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.helpers.UserVoiceUtils;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.views.RunningTextView;
import com.nortedex.sharedutils.Utils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MoreFragment extends Fragment implements View.OnClickListener {
    /**
     * View ids given to the generated rows. onClick dispatches on them, so each value must stay
     * unique among the rows.
     */
    private static final int ROW_ID_PROFILE = 20002;
    private static final int ROW_ID_HELP = 20003;
    private static final int ROW_ID_QUESTIONS = 20005;
    private static final int ROW_ID_RATE = 20006;
    private static final int ROW_ID_FACEBOOK = 20007;
    private static final int ROW_ID_PRIVACY_POLICY = 20009;
    /**
     * Only set as the ad view's id. onClick has no case for it, so it falls to the default branch.
     */
    private static final int ROW_ID_BANNER = 20008;

    /**
     * Created on the first rebuild for a non-premium user and then kept, so returning to the
     * screen reuses the same ad view instead of making a new one.
     */
    private AdView adView;
    /**
     * Created once, right after the ad view is first added, and bound to that view. Later rebuilds
     * leave it as is.
     */
    private BannerHandler bannerHandler;

    /**
     * Assigned in onCreateView, then cleared and refilled by buildLayout on every resume. onResume
     * relies on onCreateView having run first.
     */
    private LinearLayout rowContainer;

    public MoreFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        rowContainer = Utils.findView(view, R.id.more_fragment_row_container);
        // Fires when the view is created, not on each resume, so coming back from a launched
        // activity does not log this by itself.
        trackEnterScreenDeepAnalytics();
        return view;
    }

    private void trackEnterScreenDeepAnalytics() {
        RunningAnalyticsManager.getInstance(getActivity()).trackEnterMoreScreenEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume means a change in _isPremium between visits adds or drops the
        // ad section.
        buildLayout();
    }

    private void openProfile() {
        Intent intent = new Intent(getActivity(), LibContainerActivity.class);
        intent.putExtra("fragment_id", 102);
        startActivity(intent);
    }

    private void joinFitnessCommunity() {
        // Connectivity is checked first; when offline, the tap only shows the no-internet alert
        // and no intent is built.
        if(Utils.isNetworkAvailable(getContext())){
            Intent intent = null;
            boolean isFacebookAppOpened;
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // and that is how the catch below picks the web fallback.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                int versionNumber = 0;
                if (pInfo != null) {
                    versionNumber = pInfo.versionCode;
                }
                if (versionNumber >= 3002850) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUriForJoinFBCommunity(true, true)));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUriForJoinFBCommunity(false, true)));
                }
                // Records that an app-scheme URI was chosen, so the failure handler below knows a
                // web retry is still possible.
                isFacebookAppOpened = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                isFacebookAppOpened = false;
                // Not installed: go straight to the web page built from the configured suffix.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUriForJoinFBCommunity(false, false)));
            }
            // startActivity throws when no activity handles the URI. If an app-scheme URI was
            // tried, the handler retries with the web address; if the web address itself failed,
            // it only shows a toast.
            try {
            startActivity(intent);
        } catch (Exception e) {
            if (!isFacebookAppOpened)
                Toast.makeText(getActivity(), "Can't open Facebook app", Toast.LENGTH_LONG).show();
            else
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getUriForJoinFBCommunity(false, false))));
        }
        } else {
            RunningUtils.showNoInternetAlert(getActivity());
        }
    }

    private String getUriForJoinFBCommunity(boolean modalModel, boolean isFacebookAppInstalled) {
        if(isFacebookAppInstalled) {
            String facebookAppID = ConfigurationFetcher.getInstance().getFacebookAppPageData().getAppID();
            return modalModel ? "fb://facewebmodal/f?href=" + facebookAppID : "fb://page/123456789012345";
        } else {
            return "https://www.facebook.com/" + ConfigurationFetcher.getInstance().getFacebookAppPageData().getWebPageSuffix();
        }
    }

    /**
     * Hands the fixed privacy policy address to whatever app handles ACTION_VIEW for it.
     */
    private void openPrivacyPolicyLink() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.running-app.example/privacy-policy"));
        startActivity(intent);
    }

    private void buildLayout() {

        AdSize medium_ad_view_size = AdSize.MEDIUM_RECTANGLE;

        // Removes every child, including the reused ad view, so repeated resumes never stack
        // duplicate rows.
        rowContainer.removeAllViewsInLayout();

        rowContainer.addView(addRow(ROW_ID_PROFILE, RunningUtils.getResources().getString(R.string.title_profile), 0,true));
        rowContainer.addView(addDivider());

        rowContainer.addView(addRow(ROW_ID_HELP, RunningUtils.getResources().getString(R.string.title_help), 0 ,true));
        rowContainer.addView(addDivider());

        // A gap of one row-padding height that separates the first group of arrow rows from what
        // follows.
        Space space = new Space(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RunningUtils.getResources().getDimensionPixelSize(R.dimen.more_fragment_row_vertical_padding));
        space.setLayoutParams(params);

        rowContainer.addView(space);

        // Premium users get no ad and no second spacer, so the contact row follows the first
        // spacer directly.
        if (!LocalIAManager._isPremium()) {
            if (adView == null) {
                adView = new AdView(rowContainer.getContext());
                adView.setAdSize(medium_ad_view_size);
                adView.setAdUnitId(getString(R.string.ad_view_more_screen_medium_banner_unit_id));
                adView.setId(ROW_ID_BANNER);
                adView.setBackgroundColor(ContextCompat.getColor(rowContainer.getContext(), R.color.medium_ad_view_background));
                // Sizes the view to the medium rectangle's exact pixel dimensions for this context
                // and centers it inside the full-width container.
                params = new LinearLayout.LayoutParams(medium_ad_view_size.getWidthInPixels(rowContainer.getContext()), medium_ad_view_size.getHeightInPixels(rowContainer.getContext()));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                adView.setLayoutParams(params);
            } else {
                // A view can have only one parent, and addView throws otherwise. So if the kept ad
                // view is still attached somewhere, its parent is cleared before it is added here.
                if (adView.getParent() != null){
                    ((LinearLayout) adView.getParent()).removeAllViews();
                }
            }
            rowContainer.addView(adView);
            // Created only on the first pass, after the ad view is in the container. Later passes
            // keep the same handler bound to the same ad view.
            if (bannerHandler == null) {
                bannerHandler = new BannerHandler();
                bannerHandler.onCreate(adView);
            }

            space = new Space(getActivity());
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RunningUtils.getResources().getDimensionPixelSize(R.dimen.more_fragment_row_vertical_padding));
            space.setLayoutParams(params);

            rowContainer.addView(space);
        }

        // These rows pass an icon and no arrow, so addRow gives them the item padding instead of
        // the row padding.
        rowContainer.addView(addRow(ROW_ID_QUESTIONS, RunningUtils.getResources().getString(R.string.settings_qnc), R.drawable.settings_qnc ,false));

        rowContainer.addView(addRow(ROW_ID_RATE, RunningUtils.getResources().getString(R.string.settings_rate_us), R.drawable.settings_rate_us ,false));

        rowContainer.addView(addRow(ROW_ID_FACEBOOK, RunningUtils.getResources().getString(R.string.join_our_community), R.drawable.menu_facebook_icon ,false));

        // Passes 0 as the icon, so this row has neither icon nor arrow and uses the row padding.
        rowContainer.addView(addRow(ROW_ID_PRIVACY_POLICY, RunningUtils.getResources().getString(R.string.privacy_policy), 0 ,false));

        // The logo is 15 dp tall with wrap-content width. FIT_CENTER scales the drawable into that
        // height, centered horizontally with a 50 dp gap above it.
        int fitness22IconHeight = Utils.dpToPix(rowContainer.getContext(), 15);
        int fitness22IconPadding = rowContainer.getContext().getResources().getDimensionPixelSize(R.dimen.more_fragment_fitness22logo_margin);
        ImageView fitness22IconImage = new ImageView(rowContainer.getContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, fitness22IconHeight);
        layoutParams.bottomMargin = fitness22IconPadding;
        layoutParams.topMargin = Utils.dpToPix(rowContainer.getContext(), 50);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;


        fitness22IconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fitness22IconImage.setImageResource(R.drawable.fitness22logo_nav_drawer);
        fitness22IconImage.setLayoutParams(layoutParams);
        rowContainer.addView(fitness22IconImage);
    }

    /**
     * Returns a FrameLayout so the optional arrow can sit over the right edge of the full-width
     * LinearLayout. The LinearLayout, not the frame, carries rowId and the click listener, so
     * onClick receives it and reads that id. An icon of 0 means no icon. The arrow is a plain
     * image with no listener of its own.
     */
    private FrameLayout addRow(int rowId, String title, @DrawableRes int icon, boolean addArrow) {

        FrameLayout frameLayout = new FrameLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(params);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setId(rowId);
        layout.setOnClickListener(this);

        // Resolves the theme's selectableItemBackground to a drawable resource id so the row shows
        // the platform touch feedback. 0 is used if the theme lacks it, and recycle releases the
        // TypedArray.
        int[] attrs = {R.attr.selectableItemBackground};
        TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
        int itemBackground = typedArray.getResourceId(0, 0);
        layout.setBackgroundResource(itemBackground);
        typedArray.recycle();

        if (icon > 0) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(getIconParams());
            imageView.setImageResource(icon);
            layout.addView(imageView);
        }

        RunningTextView textView = new RunningTextView(getActivity());
        textView.setLayoutParams(getTextParams());
        int white = Utils.getColor(getContext(), R.color.white);
        textView.setTextColor(white);
        textView.setFont("gps_regular");
        // The size is passed in px because getDimension already returns pixels; the default sp
        // unit would scale it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, RunningUtils.getResources().getDimension(R.dimen.more_fragment_row_text_size));

        textView.setText(title);
        layout.addView(textView);
        // Padding depends on the icon, not the arrow: icon rows use the item vertical padding,
        // plain rows use the row vertical padding, and both share the same side padding.
        int verticalPadding = icon > 0 ? RunningUtils.getResources().getDimensionPixelSize(R.dimen.more_fragment_item_vertical_padding) : RunningUtils.getResources().getDimensionPixelSize(R.dimen.more_fragment_row_vertical_padding);
        layout.setPadding(RunningUtils.getResources().getDimensionPixelSize(R.dimen.more_fragment_side_padding),
                verticalPadding, RunningUtils.getResources().getDimensionPixelSize(R.dimen.more_fragment_side_padding), verticalPadding);

        frameLayout.addView(layout);

        if (addArrow) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(R.drawable.history_arrow_icon);
            imageView.setLayoutParams(getArrowParams());
            imageView.setAlpha(0.45f);
            frameLayout.addView(imageView);
        }

        return frameLayout;
    }

    /**
     * Returns a one-pixel line inset by the side padding at both ends and dimmed to the same 0.45
     * alpha as the row arrows.
     */
    private View addDivider() {
        View divider = new View(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.rightMargin = RunningUtils.getResources().getDimensionPixelSize(R.dimen.more_fragment_side_padding);
        layoutParams.leftMargin = RunningUtils.getResources().getDimensionPixelSize(R.dimen.more_fragment_side_padding);
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(Utils.getColor(getContext(),R.color.grey_147));
        divider.setAlpha(0.45f);
        return divider;
    }

    /**
     * Fixed dp margins around a row icon; getTextParams builds the same margins for the title.
     */
    private LinearLayout.LayoutParams getIconParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Utils.dpToPix(getContext(), 5);
        params.rightMargin = Utils.dpToPix(getContext(), 10);
        return params;
    }

    private LinearLayout.LayoutParams getTextParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Utils.dpToPix(getContext(), 5);
        params.rightMargin = Utils.dpToPix(getContext(), 10);
        return params;
    }

    /**
     * Right gravity with vertical centering pins the arrow to the frame's right edge, over the
     * LinearLayout, inside the 10 dp right margin.
     */
    private FrameLayout.LayoutParams getArrowParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Utils.dpToPix(getContext(), 5);
        params.rightMargin = Utils.dpToPix(getContext(), 10);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        return params;
    }

    // ------------- onClick -------------------------
    @Override
    public void onClick(View view) {
        // Ids come from the setId calls in addRow. The ad view's id and any other view fall
        // through to default and do nothing.
        switch (view.getId()) {
            case ROW_ID_PROFILE:
                openProfile();
                break;
            case ROW_ID_HELP:
                UserVoiceUtils.launchUserVoice(getActivity());
                break;
            case ROW_ID_QUESTIONS:
                UserVoiceUtils.launchContactUs(getActivity());
                break;
            case ROW_ID_RATE:
                RateUsManager.sharedInstance().buttonWithIdentifierClicked(getActivity(), "rateUsGiveRatingButton");
                break;
            case ROW_ID_FACEBOOK:
                joinFitnessCommunity();
                break;
            case ROW_ID_PRIVACY_POLICY:
                openPrivacyPolicyLink();
                break;
            default:
                break;
        }
    }
}
