/*
 * Builds the profile screen from its layout, wires the header photo and name field to
 * LocalF22User, and hands alerts, denied permissions, the background, the placeholder and the
 * bottom slot to the subclass through abstract hooks. The name is saved through saveName on the
 * keyboard's Done action, on losing focus and in onPause. A photo goes from a tap, through the
 * source chooser and PermissionsDispatch, to showCamera or showGallery, then back through
 * onActivityResult to saveUserImage, which scales and stores it and refreshes the image.
 * onCreateView must run first, since the other methods use the views it assigns.
 */
package com.nortedex.usermanager.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nortedex.usermanager.R;
import com.nortedex.usermanager.model.Views.ProfileSelectionView;
import com.nortedex.usermanager.model.permissions.PermissionsDispatch;
import com.nortedex.usermanager.model.usermanager.LocalF22User;

import java.io.InputStream;

/**
 * The profile screen: the user's photo (from the camera or the gallery) and name above the
 * gender, age, weight and height rows of a {@link ProfileSelectionView}, and a slot below them
 * that the app may fill. Every change is saved in {@link LocalF22User}; a weight set in its picker
 * is also passed to {@link #onSet(double)}.
 */
public abstract class ProfileFragment extends Fragment implements OnWeightSetListener {

    /**
     * The two request codes must differ, because onActivityResult uses them to tell a camera
     * result from a gallery result.
     */
    private static final int REQUEST_CODE_CAMERA = 1101;
    private static final int REQUEST_CODE_GALLERY = 1102;
    /**
     * Width and height in pixels of the stored square profile image.
     */
    private static final int PROFILE_IMAGE_SIZE = 512;

    private ProfileSelectionView profileSelectionView;
    private ImageView profileImage;
    private EditText nameEditText;

    //region Hooks for the app
    protected abstract int setBackgroundRes();

    /**
     * Shown by showUserImage whenever LocalF22User has no image.
     */
    protected abstract int getPicPlaceholderResId();

    protected abstract void showNoInternetAlert();

    protected abstract void galleryDenied();

    protected abstract void cameraDenied();

    /**
     * Called at the end of onCreateView with the empty slot below the profile rows, for the
     * subclass to fill.
     */
    protected abstract void getCollectionContainer(FrameLayout collectionContainer);
    //endregion

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        // The subclass hook runs while the view is being created, so it must not depend on the
        // view.
        root.setBackgroundResource(setBackgroundRes());

        profileSelectionView = root.findViewById(R.id.profile_selection_view);
        // This class implements OnWeightSetListener but not onSet, so each concrete subclass
        // supplies what happens to a newly set weight.
        profileSelectionView.setOnWeightSetListener(this);
        profileSelectionView.setProfileHelper(new ProfileSelectionView.ProfileHelper() {
            @Override
            public void alertNoInternet() {
                showNoInternetAlert();
            }
        });

        View header = profileSelectionView.getHeaderView();
        profileImage = header.findViewById(R.id.profile_header_image);
        // One listener serves both the image and the change-photo control, so either opens the
        // same chooser.
        View.OnClickListener photoClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhotoSource();
            }
        };
        profileImage.setOnClickListener(photoClick);
        header.findViewById(R.id.profile_header_change_photo).setOnClickListener(photoClick);
        // Must follow the profileImage assignment, because showUserImage writes into that view.
        showUserImage();

        nameEditText = header.findViewById(R.id.profile_header_name);
        nameEditText.setTypeface(UserManagerUtils.getFont(inflater.getContext(), UserManagerUtils.FONT_TYPE_SEMI_BOLD, false));
        nameEditText.setText(LocalF22User.get().getUserName());
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveName();
                    // Clearing focus also fires the focus listener, which calls saveName again;
                    // the unchanged-name check in saveName makes that second call do nothing.
                    v.clearFocus();
                }
                // Returning false leaves the Done action unconsumed, so the editor's default
                // handling still runs.
                return false;
            }
        });
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveName();
                }
            }
        });

        getCollectionContainer((FrameLayout) root.findViewById(R.id.profile_collection_container));
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves a name the user typed but never confirmed with Done or left by moving focus.
        saveName();
    }

    private void saveName() {
        String name = nameEditText.getText().toString().trim();
        // Empty input is ignored, so clearing the field keeps the stored name: "   " trims to ""
        // and nothing is written.
        if (!TextUtils.isEmpty(name) && !name.equals(LocalF22User.get().getUserName())) {
            LocalF22User.get().setUserName(name);
        }
    }

    private void showUserImage() {
        Bitmap userImage = LocalF22User.get().getUserImage();
        if (userImage != null) {
            profileImage.setImageBitmap(userImage);
        } else {
            profileImage.setImageResource(getPicPlaceholderResId());
        }
    }

    //region Photo
    private void choosePhotoSource() {
        // The dialog maps index 0 to the camera and any other index to the gallery, so this order
        // must match the check below.
        CharSequence[] items = {getString(R.string.profile_take_photo), getString(R.string.profile_choose_from_gallery)};
        new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            PermissionsDispatch.showCameraWithCheck(ProfileFragment.this);
                        } else {
                            PermissionsDispatch.showGalleryWithCheck(ProfileFragment.this);
                        }
                    }
                })
                .show();
    }

    public void showCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    public void showGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    public void onCameraDenied() {
        cameraDenied();
    }

    public void onGalleryDenied() {
        galleryDenied();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsDispatch.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result with no data leaves the current image as it is.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bitmap picked = null;
        if (requestCode == REQUEST_CODE_CAMERA && data.getExtras() != null) {
            // The camera intent gets no output Uri, so it returns its picture as a Bitmap under
            // the "data" extra.
            picked = (Bitmap) data.getExtras().get("data");
        } else if (requestCode == REQUEST_CODE_GALLERY && data.getData() != null) {
            // The gallery returns a content Uri, which is decoded through the content resolver.
            picked = readBitmap(data.getData());
        }
        if (picked != null) {
            saveUserImage(picked);
        }
    }

    private Bitmap readBitmap(Uri uri) {
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void saveUserImage(Bitmap picked) {
        UserManagerUtils.showProgressDialog(getActivity());
        Bitmap square = UserManagerUtils.createScaledBitmap(picked, PROFILE_IMAGE_SIZE, PROFILE_IMAGE_SIZE,
                UserManagerUtils.CROP, Bitmap.CompressFormat.JPEG, 90);
        // The image is refreshed only when scaling produced a bitmap and LocalF22User reported a
        // successful save; the dialog is hidden below in either case.
        if (square != null && LocalF22User.get().setUserImage(square)) {
            showUserImage();
        }
        UserManagerUtils.hideProgressDialog();
    }
    //endregion
}
