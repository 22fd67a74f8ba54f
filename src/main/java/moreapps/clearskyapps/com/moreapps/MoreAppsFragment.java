package moreapps.clearskyapps.com.moreapps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import moreapps.clearskyapps.com.moreapps.Views.MoreAppsScrollView;

public class MoreAppsFragment extends Fragment {

	private final String IMAGE_URL_PREFIX = MoreAppsManager.sharedInstance().getImageURLPrefix();
	private ViewPager mPager;
	private MoreAppsScrollView mScroller;
	private DisplayImageOptions options;
	private MoreAppsScrollerAdapter mScrollAdapter;
	private ArrayList<MoreAppsItem> appsList;
	private ArrayList<MoreAppsItem> appsWithActiveBadges;
	private int currentLockedPosition = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout;
		options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.moreapps_loadingimage).showImageOnFail(R.drawable.moreapps_loadingimage)
				.showImageForEmptyUri(R.drawable.moreapps_loadingimage).build();

		buildMoreAppsList();
		if (!Utils.isNetworkAvailable(getActivity())) {
			layout = inflater.inflate(R.layout.more_app_layout_no_internet, container, false);

		} else {
			if (!Utils.isValidArrayListAndHasValue(appsList)) {
				layout = inflater.inflate(R.layout.more_app_layout_no_plist, container, false);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MoreAppsManager.sharedInstance().openGooglePlayFitnessPage(getActivity());
					}
				});
			} else {
				layout = inflater.inflate(R.layout.fragment_more_apps, container, false);
				// Create ViewPager
				mPager = (ViewPager) layout.findViewById(R.id.more_app_pager);
				AppsPagerAdapter adapter = new AppsPagerAdapter(this, appsList);
				mPager.setAdapter(adapter);

				// Create ScrollView
				mScroller = (MoreAppsScrollView) layout.findViewById(R.id.more_app_pager_indicator);
				mScrollAdapter = new MoreAppsScrollerAdapter(getActivity(), appsList);
				mScroller.setOrientation(RecyclerView.HORIZONTAL);
				mScroller.setAdapter(mScrollAdapter);
				mScroller.setViewPager(mPager);
				mScroller.setOnItemLockedListener(new MoreAppsScrollView.OnItemLockedListener() {
					@Override
					public void onItemLocked(View view, int adapterPosition, boolean isUserAction) {
						mPager.setCurrentItem(adapterPosition, true);
						mScrollAdapter.updateBadgeByPosition(adapterPosition);
					}
				});
				setSelectionToFirstBadgeIfAvailable();
			}

		}
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void buildMoreAppsList() {
		appsList = new ArrayList<>();
		appsList = MoreAppsManager.sharedInstance().getListOfMoreAppsItemsForBundleID();
		appsWithActiveBadges = new ArrayList<>();
		appsWithActiveBadges = MoreAppsManager.sharedInstance().createMoreAppsItemArrayWithBadgesForDisplay();
	}

	/**
	 * The method with search the grid cells in {@link #appsList} and compared it to the {@link #appsWithActiveBadges}.<br/>
	 * <p>If we found the correct item we set the index inside {@link #appsList} as grids row selection.</p>
	 */
	private void setSelectionToFirstBadgeIfAvailable() {
		if (Utils.isValidArrayListAndHasValue(appsWithActiveBadges) == true) {
			for (int i = 0; i < appsList.size(); i++) {
				MoreAppsItem item1 = appsList.get(i);
				for (int j = 0; j < appsWithActiveBadges.size(); j++) {
					MoreAppsItem item2 = appsWithActiveBadges.get(j);
					if (item1.getAppID().equalsIgnoreCase(item2.getAppID())) {
						mScroller.setSelection(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * Adapter for the grid + bottom pager {@link #mScroller}, this adapter will display a list of App logos.
	 */
	public class MoreAppsScrollerAdapter extends RecyclerView.Adapter<MoreAppsScrollerAdapter.ViewHolder> {

		/**
		 * List of app that the adapter extract logo urls from.
		 */
		private ArrayList<MoreAppsItem> mList;
		/**
		 * Holds the current Context
		 */
		private Context mContext;
		private int prevLockedPosition;

		/**
		 * Simple custom constructor, the {@link #mContext} is the context that the activity is running on.
		 */
		public MoreAppsScrollerAdapter(Context context, ArrayList<MoreAppsItem> list) {
			mContext = context;
			mList = list;
		}

		private boolean isCellWithActiveBadge(MoreAppsItem appItem) {
			if (Utils.isValidArrayListAndHasValue(appsWithActiveBadges) == true) {
				for (MoreAppsItem item : appsWithActiveBadges) {
					if (item.getAppID().equalsIgnoreCase(appItem.getAppID())) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(mContext).inflate(R.layout.more_app_custom_tab_item, parent, false);
			return new ViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.badgeText.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(IMAGE_URL_PREFIX + mList.get(holder.getAdapterPosition()).getIconURL(),
					holder.image, new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build());

            boolean isActiveBadgeCell = isCellWithActiveBadge(getItem(holder.getAdapterPosition()));
            if (isActiveBadgeCell == true) {
                holder.badgeText.setMinWidth(Utils.dpToPix(getActivity(), TextUtils.isEmpty(getItem(holder.getAdapterPosition()).getUpsell().getText()) ? 20 : 40));
                holder.badgeText.setVisibility(View.VISIBLE);
                holder.badgeText.setText(getItem(holder.getAdapterPosition()).getUpsell().getText());
            }
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}

		public void updateBadgeByPosition(int adapterPosition) {
			prevLockedPosition = currentLockedPosition;
			currentLockedPosition = adapterPosition;
			if (isCellWithActiveBadge(getItem(currentLockedPosition)) == true) {
				MoreAppsManager.sharedInstance().updateBadgeCounter(getItem(currentLockedPosition));
			}
			if (prevLockedPosition > -1 && appsWithActiveBadges.remove(getItem(prevLockedPosition)) == true) {
				notifyItemChanged(prevLockedPosition);
			}
		}

		public MoreAppsItem getItem(int adapterPosition) {
			return mList.get(adapterPosition);
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			ImageView image;
			TextView badgeText;

			public ViewHolder(final View itemView) {
				super(itemView);
				image = (ImageView) itemView.findViewById(R.id.tab_layout_icon);
				badgeText = (TextView) itemView.findViewById(R.id.tab_layout_badge_text);
			}
		}
	}

	/*
	 * Pager adapter showing the content image of each app.
	 */
	private class AppsPagerAdapter extends PagerAdapter {

		/**
		 * Holds the current Context
		 */
		private Context mContext;

		/**
		 * List of app that the adapter extract logo urls from.
		 */
		private ArrayList<MoreAppsItem> mList;

		/**
		 * Simple custom constructor, the {@link #mContext} is the context that the activity is running on.
		 */
		public AppsPagerAdapter(MoreAppsFragment fragment, ArrayList<MoreAppsItem> list) {
			mContext = fragment.getActivity();
			mList = list;
		}

		/**
		 * @return int, number of pages (apps in grid).
		 */
		@Override
		public int getCount() {
			return mList.size();
		}

		/**
		 * Return true if the view is the object itself.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		/**
		 * @param container
		 *            , ViewGroup
		 * @param position
		 *            , of the object requested in the ViewPager.
		 * @return Object, view holding the content from the relevant position.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Now just add ImageView to ViewPager and return it
			final ImageView view = new ImageView(mContext);
			container.addView(view);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Image url
			ImageLoader.getInstance().displayImage(IMAGE_URL_PREFIX + mList.get(position).getContentURL(), view, options);
			view.setTag(position);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onImageTap((Integer) v.getTag());
				}
			});
			return view;
		}

		/**
		 * @param position
		 *            , position of the app that the user tapped on.<br/>
		 *            <p>
		 *            MoreApps menu will not exit, this functionality will pop the app to be displayed on Google Play or check if the app is exists on the device an open it.
		 */
		private void onImageTap(int position) {
			if (mList.get(position).isWebLink()) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mList.get(position).getLink())));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String packageName = mList.get(position).getPackageName();
				String appID = mList.get(position).getAppID();
				boolean isAppInstalled = MoreAppsManager.sharedInstance().isAppInstalled(mList.get(position).getPackageName(), mList.get(position).getAppID());
				if (isAppInstalled) {
					MoreAppsManager.sharedInstance().openApp(mContext, packageName, appID);
				} else {
					MoreAppsManager.sharedInstance().openGooglePlayForApp(mContext, packageName + appID, "more_apps", Utils.getBundleId(mContext), mList.get(position).getContentURL());
				}
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}
	}

}
