/*
 * Shows a single-choice list of strings in a dialog whose width is 80% of the real screen width.
 * Callers construct it with a listener and the initially selected index, then call setItemsList so
 * the list has rows to render and click; setTitleCustom returns the dialog so calls can be
 * chained. A tap on a row or on its radio button goes through holderClick, which records the new
 * selection, rebinds the rows, reports the index to the listener and dismisses. The inner adapter
 * and holder read the dialog's selected field to decide which radio is checked.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.interfaces.OnViewHolderClickListener;
import com.nortedex.sharedutils.Utils;
import com.nortedex.usermanager.model.UserManagerUtils;

/**
 * Renders an alert dialog with a list of options
 */
public class RunningSelectionDialog extends BaseDialog implements OnViewHolderClickListener {

	private RecyclerView mRecycler;
	private TextView tvTitle;
	private MyAdapter mAdapter;
	/**
	 * Index of the checked row, compared with each bound position; a value outside 0..n-1, such as
	 * -1, leaves every radio unchecked.
	 */
	private int selected;

	public RunningSelectionDialog(Context context, final SelectionDialogOnItemClickListener selectionDialogOnItemClickListener, int selected) {
		super(context, R.style.myDialog);
		this.selected = selected;
		this.selectionDialogOnItemClickListener = selectionDialogOnItemClickListener;
		View view = getLayoutInflater().inflate(R.layout.dialog_selection, null);
		setContentView(view);

		// Example: a real screen width of 1080 px gives an 864 px content width; the height wraps
		// the content.
		int contentWidth = (int) (UserManagerUtils.getRealScreenSize(getContext())[0] * 0.8);

		Window window = getWindow();
		if (window != null) {
			// A transparent window background means only the inflated layout's own drawable is
			// visible.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getWindow().setLayout(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		tvTitle = (TextView) Utils.findView(view, R.id.dialog_selection_tv_title);

		mRecycler = (RecyclerView) Utils.findView(view, R.id.dialog_selection_container);

		mRecycler.setLayoutManager(new LinearLayoutManager(context));

		setCanceledOnTouchOutside(true);
	}

	/**
	 * Each call replaces the adapter; an empty call gives an empty list.
	 */
	public void setItemsList(String... values) {
		mAdapter = new MyAdapter(values);
		mRecycler.setAdapter(mAdapter);
	}

	public RunningSelectionDialog setTitleCustom(CharSequence title) {
		tvTitle.setText(title);
		return this;
	}

	public RunningSelectionDialog setTitleCustom(int titleResID) {
		return setTitleCustom(getContext().getString(titleResID));
	}

	@Override
	public void holderClick(int position) {
		// The selection is stored before the rows are refreshed because binding reads selected to
		// set each radio's state.
		selected = position;
		mAdapter.notifyDataSetChanged();
		if (selectionDialogOnItemClickListener != null) {
			selectionDialogOnItemClickListener.itemClicked(position);
		}
		// The dialog closes only after the listener has received the position.
		dismiss();
	}

	public interface SelectionDialogOnItemClickListener {
		void itemClicked(int position);
	}

	private SelectionDialogOnItemClickListener selectionDialogOnItemClickListener;


	/**
	 * Binds each string to one row, so the row count equals the array length.
	 */
	private class MyAdapter extends RecyclerView.Adapter<MyHolder> {

		String[] strings;

		MyAdapter(String... strings) {
			this.strings = strings;
		}

		@NonNull
		@Override
		public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new MyHolder(LayoutInflater.from(getContext()).inflate(R.layout.row_single_chioce_selection, parent, false), RunningSelectionDialog.this);
		}

		@Override
		public void onBindViewHolder(@NonNull MyHolder holder, int position) {
			holder.textView.setText(strings[position]);
			holder.setRadioChecked(selected == position);
			// The divider is hidden only on the last row: with 3 items, position 2 gives 2 + 1 ==
			// 3, so it is GONE.
			holder.divider.setVisibility(position + 1 == strings.length ? View.GONE : View.VISIBLE);
		}

		@Override
		public int getItemCount() {
			return strings.length;
		}
	}

	private class MyHolder extends RecyclerView.ViewHolder {

		TextView textView;
		RadioButton radioButton;
		OnViewHolderClickListener onViewHolderClickListener;
		View divider;

		MyHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
			super(itemView);
			this.onViewHolderClickListener = onViewHolderClickListener;
			textView = itemView.findViewById(R.id.row_single_choice_text);
			radioButton = itemView.findViewById(R.id.row_single_choice_radio);
			divider = itemView.findViewById(R.id.row_single_choice_divider);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getAdapterPosition is read at click time, so the reported index matches the
					// row's current position rather than the position it was first bound at.
					onViewHolderClickListener.holderClick(getAdapterPosition());
				}
			});
		}
		void setRadioChecked(boolean isChecked){
			// The listener is removed before setChecked so that checking the radio during binding
			// does not fire holderClick and dismiss the dialog. It is attached again afterwards so
			// a tap on the radio itself selects the row.
			radioButton.setOnCheckedChangeListener(null);
			radioButton.setChecked(isChecked);
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					onViewHolderClickListener.holderClick(getAdapterPosition());
				}
			});

		}
	}

}
