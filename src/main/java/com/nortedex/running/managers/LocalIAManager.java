/*
 * Creates the app's in-app purchase manager as the shared IAManager instance and decides premium
 * status from its purchases.
 */
package com.nortedex.running.managers;

import android.content.Context;

import com.nortedex.inappslib.IAManager;
import com.nortedex.inappslib.IiaManagerDelegate;
import com.nortedex.sharedutils.version.VersionTracking;

/**
 * app specific IAManager with a premium check and a null instance check
 */
public class LocalIAManager extends IAManager  {
	private static final int FIRST_VERSION_WITH_IN_APPS_GROUPING = 60;

	private LocalIAManager(Context context,IiaManagerDelegate delegate)
	{
		super(context,delegate);
	}

	public static void makeInstance(Context context,IiaManagerDelegate delegate)
	{
		// instance is the static field shared with IAManager; a second call keeps the first object
		// and its delegate but still calls IAManager.makeInstance.
		if ( instance == null )
		{
			instance = new LocalIAManager(context,delegate);
		}
		IAManager.makeInstance();
	}
	
	public static IAManager getInstance()
	{
		if ( null == instance )
		{
			throw new RuntimeException( "You must call makeInstance() before using this method" );
		}
		
		return instance;
	}

	public static boolean _isPremium()
	{
		// When VersionTracking reports a version below 60, any active purchase or subscription
		// counts as premium; otherwise only the all_plans_running feature does. Returns false
		// instead of throwing when no instance exists.
		if(VersionTracking.getInstance().isLowerVersionAvailable(FIRST_VERSION_WITH_IN_APPS_GROUPING)){
			return instance != null && (instance.listActiveInApp().size() > 0 || instance.listActiveSubscription().size() > 0);
		} else {
			return instance != null && ((LocalIAManager) instance).isPremiumForFeature("all_plans_running");
		}
	}
}
