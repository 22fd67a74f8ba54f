/*
 * Shows the GPS strength layout in a dialog whose window is transparent, sized to its content and
 * closed by a touch outside. The dialog's container gets a minimum width of 80% of the real screen
 * width. This is set at once if the container is already laid out, or otherwise after the first
 * layout pass.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.sharedutils.Utils;

public class GPSSignalDialog extends BaseDialog {

	//FIELDS

	private View mView;
	
	//CONSTRUCTORS
	public GPSSignalDialog(Context context) {
		super(context, R.style.myDialog);
		
		// init the layout inflater for the class
		LayoutInflater li=getLayoutInflater();
		
		// get the layout
		mView= li.inflate(R.layout.dialog_gps_strength, null);
		
		setContentView(mView);
	
		// A transparent background lets the layout's own shape show without the default window
		// frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		this.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		
		setCanceledOnTouchOutside(true);

		tryToSetMinimumWidth();
	}

	/**
	 * Called from the constructor, where the container has usually not been laid out yet. Its
	 * width is then 0 and the listener path runs, and the listener removes itself so the width is
	 * set once.
	 */
	protected void tryToSetMinimumWidth(){
		final LinearLayout container = (LinearLayout) Utils.findView(mView, R.id.ll_general_dialog_layout_container);
		if (container.getWidth() > 0) {
			setMinimumWidth(container);
		} else {
			container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					setMinimumWidth(container);
				}
			});
		}
	}
	private void setMinimumWidth(LinearLayout container){
		// Example: a screen 1080 pixels wide gives a minimum width of 864.
		container.setMinimumWidth((int)(RunningUtils.getRealScreenSize()[0] * .8));
	}
}
