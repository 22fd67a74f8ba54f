package com.nortedex.f22share.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.nortedex.f22share.ImageUtils;
import com.nortedex.f22share.R;
import com.nortedex.f22share.Utils;
import com.nortedex.f22share.categories.AbstractCategory;
import com.nortedex.f22share.views.ShareTextView;

import java.io.File;

/**
 * The share kit's screens: a toolbar with a title and a text action on each side, and the
 * final step that shares a category's image.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String SHARE_IMAGE_NAME = "share_image.png";

    abstract String getScreenTitle();

    abstract void setLeftAction(ShareTextView textView);

    abstract void setRightAction(ShareTextView textView);

    protected void initToolbar(boolean showLeftAction, boolean showRightAction) {
        TextView title = (TextView) Utils.findView(this, R.id.share_toolbar_title);
        title.setText(getScreenTitle());

        ShareTextView leftAction = (ShareTextView) Utils.findView(this, R.id.share_toolbar_left_action);
        leftAction.setVisibility(showLeftAction ? View.VISIBLE : View.INVISIBLE);
        if (showLeftAction) setLeftAction(leftAction);

        ShareTextView rightAction = (ShareTextView) Utils.findView(this, R.id.share_toolbar_right_action);
        rightAction.setVisibility(showRightAction ? View.VISIBLE : View.INVISIBLE);
        if (showRightAction) setRightAction(rightAction);
    }

    /**
     * Writes the category's image to the share cache folder and offers it to the apps that
     * receive images, through the app's FileProvider.
     */
    protected void openShareView(AbstractCategory category) {
        Bitmap image = category.generateImage();
        String path = ImageUtils.writeImageToCache(this, image, SHARE_IMAGE_NAME);
        if (path == null) return;

        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        String text = category.getParamsObject().getTextFromApp();
        if (!TextUtils.isEmpty(text)) intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        onOpenShareViewIntentIsReady(intent);
        startActivity(Intent.createChooser(intent, getString(R.string.sharekit_toolbar_share)));
    }

    /**
     * Lets a screen add its own extras to the share intent before it is sent.
     */
    protected void onOpenShareViewIntentIsReady(Intent intent) {
    }
}
