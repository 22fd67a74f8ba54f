package moreapps.clearskyapps.com.moreapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Keeps the list of the maker's other apps shown by {@link MoreAppsFragment}, the badges of the
 * apps whose promotion the user has not looked at yet, and opens an app or its store page.
 * Nothing in this app hands it a list, so the list stays empty and the fragment shows its
 * "no list" page, which leads to the store.
 */
public class MoreAppsManager {

	public interface OnBadgeUpdateListener {
		void onBadgeUpdate();
	}

	private static final String PREFERENCES_NAME = "MoreAppsPreferences";
	private static final String KEY_SEEN_BADGE_PREFIX = "seen_badge_";
	private static final String FITNESS_STORE_PAGE = "https://play.google.com/store/apps/category/HEALTH_AND_FITNESS";

	private static MoreAppsManager instance;

	private Context context;
	private String imageURLPrefix = "";
	private final ArrayList<MoreAppsItem> items = new ArrayList<>();
	private OnBadgeUpdateListener onBadgeUpdateListener;

	public static synchronized MoreAppsManager sharedInstance() {
		if (instance == null) {
			instance = new MoreAppsManager();
		}
		return instance;
	}

	public String getImageURLPrefix() {
		return imageURLPrefix;
	}

	/**
	 * The apps to show, without this app itself.
	 */
	public ArrayList<MoreAppsItem> getListOfMoreAppsItemsForBundleID() {
		ArrayList<MoreAppsItem> list = new ArrayList<>();
		String ownPackage = context != null ? context.getPackageName() : null;
		for (MoreAppsItem item : items) {
			String itemPackage = item.getPackageName() + item.getAppID();
			if (ownPackage == null || !ownPackage.equalsIgnoreCase(itemPackage)) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * The apps with a promotion the user has not looked at yet.
	 */
	public ArrayList<MoreAppsItem> createMoreAppsItemArrayWithBadgesForDisplay() {
		ArrayList<MoreAppsItem> list = new ArrayList<>();
		for (MoreAppsItem item : getListOfMoreAppsItemsForBundleID()) {
			if (item.getUpsell() != null && !isBadgeSeen(item)) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * The user has looked at this app's promotion: its badge goes.
	 */
	public void updateBadgeCounter(MoreAppsItem item) {
		if (item == null || item.getUpsell() == null) {
			return;
		}
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			preferences.edit().putBoolean(badgeKey(item), true).apply();
		}
		notifyBadgeUpdate();
	}

	public void setOnBadgeUpdateListener(OnBadgeUpdateListener onBadgeUpdateListener) {
		this.onBadgeUpdateListener = onBadgeUpdateListener;
	}

	public boolean isAppInstalled(String packageName, String appID) {
		if (context == null) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName + appID, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void openApp(Context context, String packageName, String appID) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName + appID);
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	public void openGooglePlayForApp(Context context, String packageName, String medium, String sourceBundleId, String contentURL) {
		com.nortedex.sharedutils.Utils.openGooglePlayForApp(context, packageName, medium, sourceBundleId);
	}

	public void openGooglePlayFitnessPage(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FITNESS_STORE_PAGE)));
	}

	private void notifyBadgeUpdate() {
		if (onBadgeUpdateListener != null) {
			onBadgeUpdateListener.onBadgeUpdate();
		}
	}

	private boolean isBadgeSeen(MoreAppsItem item) {
		SharedPreferences preferences = getPreferences();
		return preferences != null && preferences.getBoolean(badgeKey(item), false);
	}

	private String badgeKey(MoreAppsItem item) {
		return KEY_SEEN_BADGE_PREFIX + item.getAppID() + "_" + item.getUpsell().getText();
	}

	private SharedPreferences getPreferences() {
		return context != null ? context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
	}
}
