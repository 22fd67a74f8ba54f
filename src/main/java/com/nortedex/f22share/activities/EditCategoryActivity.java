/*
 * Lets the user adjust one share category before sharing it. The category arrives as a Parcelable
 * intent extra, renders a preview bitmap into the main image, and exposes optional abilities
 * through interfaces: elements as backgrounds, stats, text, a user photo and delayed rendering.
 * The bottom bar switches a single container between a horizontal list of elements, a list of
 * stats, or a text editor, and each pick re-renders the preview. Image categories first ask for
 * camera permission, then let the user pick a gallery or camera photo before any layout is built.
 */
package com.nortedex.f22share.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.nortedex.f22share.ImageUtils;
import com.nortedex.f22share.Permissions;
import com.nortedex.f22share.R;
import com.nortedex.f22share.Utils;
import com.nortedex.f22share.callbacks.OnElementsReadyListener;
import com.nortedex.f22share.callbacks.OnImageReadyListener;
import com.nortedex.f22share.callbacks.OnViewHolderClickListener;
import com.nortedex.f22share.categories.AbstractCategory;
import com.nortedex.f22share.categories.IDelayable;
import com.nortedex.f22share.categories.IElement;
import com.nortedex.f22share.categories.IImageable;
import com.nortedex.f22share.categories.IStatsable;
import com.nortedex.f22share.categories.ITextable;
import com.nortedex.f22share.categories.Location;
import com.nortedex.f22share.categories.PhotoFilter;
import com.nortedex.f22share.model.Element;
import com.nortedex.f22share.viewholders.ElementItemViewHolder;
import com.nortedex.f22share.viewholders.StatsViewHolder;
import com.nortedex.f22share.views.BottomBar;
import com.nortedex.f22share.views.ShareTextView;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class EditCategoryActivity extends BaseActivity implements View.OnClickListener, OnImageReadyListener, BottomBar.OnItemClickCallback, OnViewHolderClickListener, Permissions.PermissionCheckCallback {

    /**
     * View-type keys passed to setBottomView to choose which content fills the container under the
     * preview.
     */
    private static final int VIEW_TYPE_BACKGROUND = 101;
    private static final int VIEW_TYPE_STATS = 103;
    private static final int VIEW_TYPE_TEXT = 104;

    static {
        // Runs once when the class is loaded, before any instance is created, so a missing library
        // only lands in the catch below.
        try {
            System.loadLibrary("NativeImageProcessor");
        } catch (UnsatisfiedLinkError e) {
            // ImageFilter draws its filters in Java; the native image processor is not shipped
        }
    }
    /**
     * Set once some bottom view has been shown, so the later, lower-priority checks in
     * initLayoutsWithCategory leave that view in place.
     */
    private boolean defaultViewSet = false;
    private AbstractCategory mAbstractCategory;
    private BottomBar bottomBar;
    private Element[] mElements;
    private ImageView mainImage;
    private FrameLayout container, cameraIcon;
    private RecyclerViewAdapter recyclerViewAdapter;
    private EditText etUserText;
    private String userText;
    private String photoPath;
    /**
     * Stays true until buildLayouts first runs, so cancelling the first photo choice closes the
     * screen, while cancelling a later one keeps the current image.
     */
    private boolean finishActivity = true;
    /**
     * Both indices survive switching between bottom views, so a rebuilt list scrolls back to the
     * last pick and highlights it.
     */
    private int lastSelectedBackgroundIndex;
    private int lastSelectedStatsIndex;
    /**
     * Glide signature used for element thumbnails; a fresh random key after a new photo makes
     * Glide load the thumbnails again instead of reusing cached ones under the old key.
     */
    private RequestOptions fileSignature = RequestOptions.signatureOf(new ObjectKey(UUID.randomUUID().toString()));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_category);
        initToolbar(true, true);
        initViews();

        // The category extra is what the rest of the class works on; most methods dereference it
        // without a null check.
        if (getIntent() != null) mAbstractCategory = getIntent().getParcelableExtra("com.nortedex.f22share.EXTRA_CATEGORY");

        // Image categories build nothing yet: the permission result opens the photo chooser, and
        // buildLayouts runs only after a photo comes back in onActivityResult.
        if(mAbstractCategory instanceof IImageable){
            Permissions.requestCameraPermission(this, this);
        }else{
            buildLayouts();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the current list so the selection highlight matches lastSelectedBackgroundIndex
        // or lastSelectedStatsIndex after returning to the screen.
        if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        container = (FrameLayout) Utils.findView(this, R.id.f22share_edit_category_container);
        mainImage = (ImageView) Utils.findView(this, R.id.f22share_edit_category_main_image);
        cameraIcon = (FrameLayout) Utils.findView(this, R.id.f22share_edit_category_camera_icon);
        bottomBar = (BottomBar) Utils.findView(this, R.id.f22share_edit_category_bottom_bar);
    }

    /**
     * Called from onCreate for non-image categories and again after each photo result, so it must
     * tolerate repeated calls on the same views.
     */
    private void buildLayouts(){
        if (finishActivity) {
            finishActivity = false;
        }

        ProgressBar progressBar = (ProgressBar) Utils.findView(this, R.id.f22share_edit_category_progressBar);
        progressBar.setVisibility(View.VISIBLE);
        bottomBar.setClickCallback(this);
        // The bar stays locked until elements load, or until initLayoutsWithCategory finds the
        // category has no elements.
        bottomBar.lockView(true);
        // setCanvas produces the first preview bitmap; later changes replace it with bitmaps
        // returned by setElement, setStats, generateImage or the delayed listener.
        mainImage.setImageBitmap(mAbstractCategory.setCanvas(this));
        if (mAbstractCategory instanceof ITextable) {
            // Text passed in from the app wins; an empty value falls back to the category's
            // default text, so userText is never empty for text categories.
            userText = mAbstractCategory.getParamsObject().getTextFromApp();
            if (TextUtils.isEmpty(userText)) userText = ((ITextable) mAbstractCategory).getDefaultText(this);
        }

        if (mAbstractCategory instanceof IImageable) {
            setCameraIcon();
        }
        initLayoutsWithCategory();
        bottomBar.setCategory(mAbstractCategory);
    }

    private void setCameraIcon() {
        cameraIcon.setVisibility(View.VISIBLE);
        cameraIcon.setOnClickListener(this);
    }

    /**
     * Picks the default bottom view in priority order: element backgrounds, then stats, then text.
     */
    private void initLayoutsWithCategory() {
        if (mAbstractCategory instanceof IElement) {
            ((IElement) mAbstractCategory).getElementsAsync(new OnElementsReadyListener() {
                @Override
                public void onElementsReady(Element[] elements) {
                    bottomBar.lockView(false);
                    // A null result shows an alert whose every close path finishes the activity;
                    // the background view is still set, with no adapter because mElements is null.
                    if(elements == null) showNoFlickrPicturesAlert();
                    mElements = elements;
                    setBottomView(VIEW_TYPE_BACKGROUND);
                    defaultViewSet = true;
                }
            });
        } else {
            bottomBar.lockView(false);
        }

        if (mAbstractCategory instanceof IStatsable && !defaultViewSet) {
            // A stats list only becomes the default with more than one option: with exactly one
            // there is nothing to choose, so a text category falls through to the text view.
            if (((IStatsable) mAbstractCategory).getStatsOptions() != null && ((IStatsable) mAbstractCategory).getStatsOptions().length > 1) {
                setBottomView(VIEW_TYPE_STATS);
                defaultViewSet = true;
            }
        }
        if (mAbstractCategory instanceof ITextable && !defaultViewSet) {
            setBottomView(VIEW_TYPE_TEXT);
            defaultViewSet = true;
        }

        // Delayed categories call onImageReady when a render finishes, which replaces the preview.
        if(mAbstractCategory instanceof IDelayable) {
            ((IDelayable) mAbstractCategory).setOnImageReadyListener(this);
        }
    }

    @Override
    public void onImageReady(Bitmap bitmap) {
        mainImage.setImageBitmap(bitmap);
    }

    // ** UI AND SCROLL VIEW ** //

    private void setBottomView(int pageIndex) {
        // Clears the previous child first, so the container only ever holds the view for the
        // current page.
        resetContainer();
        switch (pageIndex) {
            case VIEW_TYPE_BACKGROUND:
                // The ints 1 and 2 match the adapter's TYPE_ELEMENT and TYPE_STATS values.
                container.addView(addScrollView(1));
                break;
            case VIEW_TYPE_STATS:
                container.addView(addScrollView(2));
                break;
            case VIEW_TYPE_TEXT:
                container.addView(addUserTextView());
                break;
        }
    }

    private void resetContainer() {
        container.removeAllViewsInLayout();
    }

    /**
     * Builds a new horizontal RecyclerView on each switch and replaces the shared
     * recyclerViewAdapter field, so notifications elsewhere always reach the list on screen.
     */
    private RecyclerView addScrollView(int viewType) {
        RecyclerView imagesRecyclerView = new RecyclerView(this);
        imagesRecyclerView.setLayoutParams(getPrivateLayoutParams());
        imagesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Without loaded elements, or for a non-stats category, the list comes back with no
        // adapter and shows nothing.
        if (viewType == 1 && mElements != null) {
            recyclerViewAdapter= new RecyclerViewAdapter(this, mElements);
            imagesRecyclerView.setAdapter(recyclerViewAdapter);
            imagesRecyclerView.getLayoutManager().scrollToPosition(lastSelectedBackgroundIndex);

        } else if (viewType == 2 && mAbstractCategory instanceof IStatsable) {
            recyclerViewAdapter = new RecyclerViewAdapter(this, (IStatsable) mAbstractCategory);
            imagesRecyclerView.setAdapter(recyclerViewAdapter);
            imagesRecyclerView.getLayoutManager().scrollToPosition(lastSelectedStatsIndex);
        }
        return imagesRecyclerView;
    }
    /**
     * Inflates a label showing the current userText plus a pencil icon; the icon's click goes to
     * onClick, which opens the edit dialog.
     */
    private View addUserTextView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.edit_user_text_layout, null);
        TextView userText = (TextView) Utils.findView(view, R.id.scrollView_item_text_tv);
        userText.setText(this.userText);
        ImageView pencilIcon = (ImageView) Utils.findView(view, R.id.scrollView_item_text_iv_pencil);
        pencilIcon.setOnClickListener(this);

        return view;
    }

    private FrameLayout.LayoutParams getPrivateLayoutParams(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // Half the bottom-bar item padding above and below, for example 16px padding gives 8px
        // margins, centring the list in the container.
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_default_padding)/2;
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_default_padding)/2;
        return params;
    }

    @Override
    String getScreenTitle() {
        return getString(R.string.sharekit_toolbar_title_edit);
    }

    @Override
    void setLeftAction(ShareTextView textView) {
        textView.setText(getString(R.string.sharekit_toolbar_title_share_styles));
        textView.setOnClickListener(this);
    }

    @Override
    void setRightAction(ShareTextView textView) {
        textView.setText(getString(R.string.sharekit_toolbar_share));
        textView.setOnClickListener(this);
    }

    /**
     * Several views share this listener and are told apart by id; the camera icon only gets the
     * listener for image categories.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.share_toolbar_left_action) {
            finish();
        }
        if (view.getId() == R.id.share_toolbar_right_action) {
            // Sharing starts only when the category can generate a final bitmap; a null result
            // leaves the user on this screen.
            if(mAbstractCategory.generateImage() != null) openShareView(mAbstractCategory);
        }
        if (view.getId() == R.id.scrollView_item_text_iv_pencil) {
            showUserTextDialog();
        }
        if(view.getId() == R.id.f22share_edit_category_camera_icon){
            showPhotoSelectionAlert();
        }
    }

    @Override
    protected void onOpenShareViewIntentIsReady(Intent intent) {
        if(mAbstractCategory instanceof IElement){
            intent.putExtra("com.nortedex.f22share.EXTRA_ELEMENT_ID",((IElement) mAbstractCategory).getSelectedElementID());
        }
        if(mAbstractCategory instanceof IStatsable){
            intent.putExtra("com.nortedex.f22share.EXTRA_STAT_ID",((IStatsable) mAbstractCategory).getSelectedStatsID());
        }
    }

    @Override
    public void itemCLicked(int buttonID) {
        switch (buttonID) {
            case 1001:
                setBottomView(VIEW_TYPE_BACKGROUND);
                break;
            case 1002:
                setBottomView(VIEW_TYPE_STATS);
                break;
            case 1003:
                setBottomView(VIEW_TYPE_TEXT);
                break;
        }
    }

    @Override
    public void onViewHolderClick(int itemType, int itemSelectedIndex) {
        if (itemType == 102) { //this is background
            lastSelectedBackgroundIndex = itemSelectedIndex;
            // Rebinding lets onBindViewHolder move the highlight, since it compares each position
            // with the stored index.
            recyclerViewAdapter.notifyDataSetChanged();
            if (mAbstractCategory instanceof IElement) {
                // The index comes from the list built over mElements, so it is in range for that
                // array.
                Bitmap bitmap = ((IElement) mAbstractCategory).setElement(mElements[itemSelectedIndex].getElementID());
                mainImage.setImageBitmap(bitmap);
            }
        } else if (itemType == 103) { //this is stats
            lastSelectedStatsIndex = itemSelectedIndex;
            recyclerViewAdapter.notifyDataSetChanged();
            if (mAbstractCategory instanceof IStatsable && ((IStatsable) mAbstractCategory).getStatsOptions() != null) {
                // The index is mapped to a stats id through the same options array the adapter
                // binds from.
                int statID = ((IStatsable) mAbstractCategory).getStatsOptions()[itemSelectedIndex];
                Bitmap bitmap = ((IStatsable) mAbstractCategory).setStats(statID);
                mainImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Only reachable through the pencil icon in the text view, which is shown only for ITextable
     * categories, so the casts below hold.
     */
    private void showUserTextDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        etUserText = new EditText(this);
        etUserText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etUserText.setSingleLine();
        etUserText.setGravity(Gravity.CENTER);
        // append rather than setText puts the cursor after the current text; select-all-on-focus
        // then marks it for replacing.
        etUserText.append(userText);
        etUserText.setSelectAllOnFocus(true);
        InputFilter[] FilterArray = new InputFilter[1];
        // The category sets the limit; the length filter blocks typing past it rather than
        // trimming afterwards.
        FilterArray[0] = new InputFilter.LengthFilter(((ITextable)mAbstractCategory).getTextableCharLimit());
        etUserText.setFilters(FilterArray);

        dialog.setView(etUserText);
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etUserText.getWindowToken(), 0);
                // An empty entry restores the default text rather than rendering an empty caption.
                if (TextUtils.isEmpty(etUserText.getText().toString())) {
                    userText = ((ITextable)mAbstractCategory).getDefaultText(EditCategoryActivity.this);
                } else {
                    userText = etUserText.getText().toString();
                }
                // Rebuilding the text view makes its label show the new userText.
                setBottomView(VIEW_TYPE_TEXT);
                if (mAbstractCategory instanceof ITextable) {
                    ((ITextable) mAbstractCategory).setText(userText);
                    mainImage.setImageBitmap(mAbstractCategory.generateImage());
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.sharekit_toolbar_cancel), null);
        AlertDialog alertDialog = dialog.create();
        // Opens the keyboard together with the dialog; the OK handler hides it again.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location categories hold listeners that must be released when the screen goes away.
        if (mAbstractCategory instanceof Location)
            ((Location) mAbstractCategory).clearListeners();
        // Clears the image library's cache after the activity ends.
        Utils.resetImagesCacheLibrary(this);
    }

    /**
     * Serves both lists; the constructor fixes the mode, so one instance only ever binds elements
     * or stats.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter {

        static final int TYPE_ELEMENT = 1;
        static final int TYPE_STATS = 2;

        private Context context;
        private Element[] elements;
        private IStatsable category;
        int type;

        RecyclerViewAdapter(Context context, Element[] elements) {
            this.context = context;
            this.elements = elements;
            this.type = TYPE_ELEMENT;
        }

        RecyclerViewAdapter(Context context, IStatsable category) {
            this.context = context;
            this.category = category;
            this.type = TYPE_STATS;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View view;
            if (type == TYPE_STATS) {
                view = LayoutInflater.from(context).inflate(R.layout.viewholder_item_stats, parent, false);
                viewHolder = new StatsViewHolder(view,EditCategoryActivity.this);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.viewholder_item_element, parent, false);
                viewHolder = new ElementItemViewHolder(view, EditCategoryActivity.this);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            boolean selected = false;
            if (type == TYPE_STATS) {
                int statsID = category.getStatsOptions()[position];
                // A row is highlighted when its position equals the last picked index kept by the
                // activity.
                selected = position == lastSelectedStatsIndex;
                ((StatsViewHolder) holder).reset(selected, statsID);
            } else if (type == TYPE_ELEMENT) {
                // Thumbnails are loaded with the current fileSignature, so a new signature forces
                // fresh loads.
                String thumbUrl = elements[position].getPathToThumbnail();
                selected = position == lastSelectedBackgroundIndex;
                ((ElementItemViewHolder) holder).reset(selected, thumbUrl, fileSignature);
            }
        }

        @Override
        public int getItemCount() {
            if (type == TYPE_STATS) {
                return category.getStatsOptions().length;
            } else if (type == TYPE_ELEMENT) {
                return elements.length;
            }

            // Unreachable for instances built by the two constructors, which always set one of the
            // two modes.
            return 0;
        }
    }

    // ** Permissions ** //

    @Override
    public void permissionGranted() {
       // With the camera granted, the chooser opens straight away.
       showPhotoSelectionAlert();
    }

    @Override
    public void permissionDenied() {
        showCameraDeniedAlert();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to Permissions, which reports back through permissionGranted or
        // permissionDenied.
        Permissions.requestPermissionsResult(requestCode,grantResults,this);
    }

    private void showCameraDeniedAlert() {
        // The dismiss listener runs for the OK button as well as for back, so any way of closing
        // this alert ends the activity.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.camera_permission_alert_title))
                .setMessage(getString(R.string.camera_permission_alert_msg))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void showNoFlickrPicturesAlert() {
        // Same structure as the camera alert: any close path finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.no_flickr_alert_title))
                .setMessage(getString(R.string.no_flickr_alert_msg))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }


    // ** Image Selection ** //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 101 is the gallery pick; its Uri is resolved to a file path through the
        // MediaStore DATA column.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // Stays empty when the cursor is null, has no row or lacks the column, in which case
            // nothing changes.
            String picturePath="";
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0) picturePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            if (!TextUtils.isEmpty(picturePath)) {
                if (mAbstractCategory instanceof IImageable) {
                    Bitmap bitmap = ImageUtils.getResizedBitmap(picturePath);
                    // A file that cannot be decoded leaves the screen as it was.
                    if(bitmap == null) return;
                    if (mAbstractCategory instanceof IImageable) {
                        //change file signature of the picture thumbnail
                        fileSignature =  RequestOptions.signatureOf(new ObjectKey(UUID.randomUUID().toString()));
                        ((IImageable) mAbstractCategory).setImage(this, bitmap.copy(Bitmap.Config.ARGB_8888, false));
                        // The category gets an immutable ARGB_8888 copy, and the uncopied bitmap
                        // goes to the filter step below.
                        mainImage.setImageBitmap(mAbstractCategory.setCanvas(this));

                        //save filtered bitmap if needed
                        if (mAbstractCategory instanceof PhotoFilter) {
                            ((PhotoFilter) mAbstractCategory).applyAndSaveFilters(this, bitmap);
                        }
                    }
                    // Builds the bottom views and clears finishActivity, so later cancelled picks
                    // no longer close the screen.
                    buildLayouts();
                }
            }
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            // Request 102 is the camera; the photo is read from the path saved in openCamera, not
            // from the returned intent.
            if (photoPath != null) {
                 Bitmap bitmap = ImageUtils.getResizedBitmap(photoPath);
                if(bitmap == null) return;
                if (mAbstractCategory instanceof IImageable) {
                    //change file signature of the picture thumbnail
                    fileSignature =  RequestOptions.signatureOf(new ObjectKey(UUID.randomUUID().toString()));
                    ((IImageable) mAbstractCategory).setImage(this, bitmap.copy(Bitmap.Config.ARGB_8888, false));
                    mainImage.setImageBitmap(mAbstractCategory.setCanvas(this));

                    //save filtered bitmap if needed
                    if (mAbstractCategory instanceof PhotoFilter) {
                        ((PhotoFilter) mAbstractCategory).applyAndSaveFilters(this, bitmap);
                    }
                }
                // Same follow-up as the gallery branch.
                buildLayouts();
            }
        } else {
            // Covers cancelled results and a gallery result with no data: before any image has
            // loaded, for example backing out of the camera on first launch, the screen closes.
            if (finishActivity)
                finish();
        }
    }

    /**
     * The result comes back to onActivityResult with request code 101.
     */
    private void openPhotoGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 101);
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can take pictures, nothing starts and the chooser is already closed.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // Kept in a field because the camera result is read from this file path when
                // request 102 returns.
                photoPath = photoFile.getPath();
                // The camera app writes into this content Uri, which the FileProvider grants for
                // the temp file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(photoFile));
                startActivityForResult(takePictureIntent, 102);
            }
        }


    }

    /**
     * Always goes through FileProvider.
     */
    private Uri getUri(File file){
        return getUriApi24(file.getPath());
    }

    /**
     * The authority is the package name plus ".fileprovider" and must match a provider declared
     * for the app; an empty path gives null.
     */
    private Uri getUriApi24(String path) {
        if (TextUtils.isEmpty(path)) return null;
        return FileProvider.getUriForFile(
                this,
                ((getPackageName() + ".fileprovider")),
                new File(path));
    }

    /**
     * Builds a plain file Uri from the file.
     */
    private Uri getUriApi23(File file) {
        return Uri.fromFile(file);
    }

    private File createImageFile() throws IOException {
        // Create a temp image file in the external cache
        String imageFileName = "shareableImage";
        // createTempFile adds a unique part between prefix and suffix, so each capture gets its
        // own file in the external cache directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                new File(getExternalCacheDir().getAbsolutePath())      /* directory */
        );

       return image;
    }

    private void showPhotoSelectionAlert(){
        // Item order fixes the indices handled below: 0 opens the gallery, 1 the camera.
        String[] items = new String[] {getResources().getString(R.string.edit_category_gallery), getResources().getString(R.string.edit_category_camera)};

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                openPhotoGallery();
                                break;
                            case 1:
                                openCamera();
                                break;
                            default:
                                break;
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (finishActivity)
                            finish();
                    }
                }).create();
        dialog.setTitle(getResources().getString(R.string.add_picture_from));
        // Outside taps are ignored, so only back or a choice can close the chooser.
        dialog.setCanceledOnTouchOutside(false);
        // Shows the chooser at the bottom of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();


    }
}
