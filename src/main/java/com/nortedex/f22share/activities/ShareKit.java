/*
 * Opens the share kit's first screen. shareWithEditor stores the delegate in a static field and
 * starts this activity with the ParamsObject as an extra. onCreate makes one of each of seven
 * categories and keeps those whose shouldAppear returns true. It then lists their names, and
 * tapping a name starts EditCategoryActivity with that category parcelled into the intent.
 */
package com.nortedex.f22share.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortedex.f22share.R;
import com.nortedex.f22share.Utils;
import com.nortedex.f22share.callbacks.ConfigurationFetcherDelegate;
import com.nortedex.f22share.categories.AbstractCategory;
import com.nortedex.f22share.categories.Location;
import com.nortedex.f22share.categories.MapSelfie;
import com.nortedex.f22share.categories.PhotoFilter;
import com.nortedex.f22share.categories.ShoutMyThoughts;
import com.nortedex.f22share.categories.Superheroes;
import com.nortedex.f22share.categories.TextCategory;
import com.nortedex.f22share.categories.ThatStrong;
import com.nortedex.f22share.model.ParamsObject;
import com.nortedex.f22share.views.ShareTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The share kit's entry: lists the share styles that fit the app's data and opens the editor
 * on the one the user picks.
 */
public class ShareKit extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_PARAMS = "com.nortedex.f22share.EXTRA_PARAMS";
    private static final String EXTRA_CATEGORY = "com.nortedex.f22share.EXTRA_CATEGORY";

    /**
     * This static field is shared by the whole process and is set only in shareWithEditor. Later
     * screens read it through getConfigurationDelegate, and it stays null if this activity is
     * started any other way.
     */
    private static ConfigurationFetcherDelegate configurationDelegate;

    private final List<AbstractCategory> categories = new ArrayList<>();

    public static void shareWithEditor(Context context, ParamsObject paramsObject, ConfigurationFetcherDelegate delegate) {
        configurationDelegate = delegate;
        Intent intent = new Intent(context, ShareKit.class);
        intent.putExtra(EXTRA_PARAMS, paramsObject);
        context.startActivity(intent);
    }

    public static ConfigurationFetcherDelegate getConfigurationDelegate() {
        return configurationDelegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_kit);
        // Only the left (cancel) action is shown, so setRightAction is never called from here.
        initToolbar(true, false);

        ParamsObject paramsObject = getIntent().getParcelableExtra(EXTRA_PARAMS);
        // The order of this array fixes the order of the listed styles.
        AbstractCategory[] candidates = {new Superheroes(paramsObject), new TextCategory(paramsObject),
                new PhotoFilter(paramsObject), new MapSelfie(paramsObject), new ShoutMyThoughts(paramsObject),
                new ThatStrong(paramsObject), new Location(paramsObject)};
        for (AbstractCategory category : candidates) {
            if (category.shouldAppear()) categories.add(category);
        }
        showStyles();
    }

    private void showStyles() {
        LinearLayout list = (LinearLayout) Utils.findView(this, R.id.share_kit_styles_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < categories.size(); i++) {
            TextView item = (TextView) inflater.inflate(R.layout.item_share_style, list, false);
            item.setText(categories.get(i).getCategoryName(this));
            // The tag is the index into categories that onClick uses. For example, if TextCategory
            // is left out, tag 1 is PhotoFilter.
            item.setTag(i);
            item.setOnClickListener(this);
            list.addView(item);
        }
    }

    @Override
    public void onClick(View view) {
        // The cancel action shares this listener, so the view id is checked first and only then
        // the Integer tag.
        if (view.getId() == R.id.share_toolbar_left_action) {
            finish();
        } else if (view.getTag() instanceof Integer) {
            Intent intent = new Intent(this, EditCategoryActivity.class);
            // The category goes in as a Parcelable, together with its ParamsObject, so the editor
            // gets its own copy.
            intent.putExtra(EXTRA_CATEGORY, categories.get((Integer) view.getTag()));
            startActivity(intent);
        }
    }

    @Override
    String getScreenTitle() {
        return getString(R.string.sharekit_toolbar_title_share_styles);
    }

    @Override
    void setLeftAction(ShareTextView textView) {
        textView.setText(getString(R.string.sharekit_toolbar_cancel));
        textView.setOnClickListener(this);
    }

    @Override
    void setRightAction(ShareTextView textView) {
    }
}
