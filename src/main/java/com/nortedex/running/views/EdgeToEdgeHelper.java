/*
 * Static helpers that move a view clear of the system bars using window insets. Each does nothing
 * for a null view or below API level 35 (VANILLA_ICE_CREAM). The margin helper keeps its listener,
 * sets margins on every inset dispatch and consumes the insets. The three padding helpers remove
 * their listener on the first dispatch, add the inset to the view's current padding once and pass
 * the insets on unchanged. A view holds one such listener, so a later call on the same view
 * replaces an earlier listener that has not yet run.
 */
package com.nortedex.running.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class EdgeToEdgeHelper {

    public static void addBottomMarginApi35(View view){
        if (view != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Margins are set to the system bar insets, not added to existing margins, so
                // repeated dispatches settle on the same values. The view's layout params must be
                // MarginLayoutParams, or the cast throws.
                ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    mlp.leftMargin = systemBars.left;
                    mlp.bottomMargin = systemBars.bottom;
                    mlp.rightMargin = systemBars.right;
                    v.setLayoutParams(mlp);

                    // Returning CONSUMED stops these insets from reaching the view's children.
                    return WindowInsetsCompat.CONSUMED;
                });
            }
        }
    }

    public static void addTopAndBottomPaddingApi35(View view){
        if (view != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {

                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                        // The listener is removed first, which makes this a one-time adjustment.
                        // The new padding is built on getPaddingTop, so running again would add
                        // the inset a second time.
                        ViewCompat.setOnApplyWindowInsetsListener(v, null);
                        // Takes the larger of the status bar and cutout top insets and adds the
                        // existing padding. Example: status bar 63, cutout 80 and padding 16 give
                        // 96. The bottom value is built the same way from the navigation bar and
                        // cutout bottoms.
                        int topPadding = Math.max(windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top,windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout()).top) + v.getPaddingTop();
                        int bottomPadding = Math.max(windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout()).bottom) + v.getPaddingBottom();
                        v.setPadding(v.getPaddingLeft(), topPadding, v.getPaddingRight(), bottomPadding);
                        // The insets are returned unconsumed so children can still apply them.
                        return windowInsets;
                    }
                });
            }
        }
    }

    public static void addTopPaddingApi35(View view){
        if (view != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {

                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                        // Removed on first use like the listener in addTopAndBottomPaddingApi35;
                        // only the top padding changes.
                        ViewCompat.setOnApplyWindowInsetsListener(v, null);
                        int topPadding = Math.max(windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top,windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout()).top) + v.getPaddingTop();
                        v.setPadding(v.getPaddingLeft(), topPadding, v.getPaddingRight(), v.getPaddingBottom());
                        return windowInsets;
                    }
                });
            }
        }
    }

    public static void addBottomPaddingApi35(View view){
        if (view != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {

                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                        // Also one-shot; left, top and right padding stay as they are.
                        ViewCompat.setOnApplyWindowInsetsListener(v, null);
                        int bottomPadding = Math.max(windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout()).bottom) + v.getPaddingBottom();
                        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPadding);
                        return windowInsets;
                    }
                });
            }
        }
    }
}
