/*
 * Brings up the app's shared managers either synchronously or in the background, and records
 * completion in the static isInitialized flag so later calls return at once. The foreground path
 * calls every init in order and sets the flag at the end. The background path creates one instance
 * that starts the same inits asynchronously and waits for three signals, data load, configuration
 * fetch and billing, each setting its own flag. checkProgress fires the callback only once all
 * three are set, and a 3-second timer caps the configuration wait.
 */
package com.nortedex.running.managers;

import android.content.Context;
import android.os.Handler;

import com.nortedex.configurationfetcher.ConfigurationFetcher;
import com.nortedex.rateusmanager.RateUsManager;
import com.nortedex.running.helpers.ConfigurationFetcherDefaults;
import com.nortedex.running.helpers.RunningRateUsManagerHelper;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.helpers.UserVoiceUtils;
import com.nortedex.running.managers.InApp.InAppManagerDelegate;
import com.nortedex.sharedutils.Log;
import com.nortedex.sharedutils.version.VersionTracking;
import com.google.android.gms.ads.MobileAds;

public class ManagerInitializer implements DataManager.DataManagerLoadingFinishListener,ConfigurationFetcher.DidFinishLoadingAndInBackgroundListener
{
	private static boolean isInitialized = false;
	
	public static boolean isInitialized()
	{
		return isInitialized;
	}

	public static void initializedInForeground(Context context)
	{
		if(isInitialized)
		{
			return;
		}
		// Uses initialLoad rather than initialLoadAsync, and sets isInitialized without waiting
		// for any billing or configuration callback.
		MobileAds.initialize(context);
		saveAppVersion(context);

		//init rate us analytics
		RateUsManager.init(new RunningRateUsManagerHelper());

		//init configuration fetcher
		ConfigurationFetcher.getInstance().initConfigurationFetcher(context, new ConfigurationFetcherDefaults());

		DataManager.getInstance().initialLoad();

		//start payment observer - START POINT
		LocalIAManager.makeInstance(context, new InAppManagerDelegate());

		//init user voice
		UserVoiceUtils.initializeUserVoice(context);


		//init remote component selection singleton
		LocalRemoteComponentSelection.getInstance().init(context);

		//preload premium popup
		LocalPremiumPopupLogic.getInstance().preLoad(context);
		isInitialized = true;
	}
	
	public static void initializedInBackground(Context context, OnAllManagersInitialized onAllManagersInitialized)
	{
		if(isInitialized)
		{
			// When already initialized, the callback runs immediately on the caller's thread.
			onAllManagersInitialized.onManagersInitialized();
		}
		else
		{
			new ManagerInitializer(context, onAllManagersInitialized).execute();
		}
	}

	private OnAllManagersInitialized onAllManagersInitialized;
	private Context context;
	/**
	 * Completion flags, each set by its own callback; configurationFetcherInitialized can also be
	 * set by the timeout.
	 */
	private boolean configurationFetcherInitialized;
	private boolean dataManagerInitialized;
	private boolean inAppsManagerInitialized;

	private ManagerInitializer(Context context, OnAllManagersInitialized onAllManagersInitialized)
	{
		this.context = context;
		this.onAllManagersInitialized = onAllManagersInitialized;
	}
	
	private void execute()
	{
		MobileAds.initialize(context);

		saveAppVersion(context);

		//init rate us analytics
		RateUsManager.init(new RunningRateUsManagerHelper());

		//init configuration fetcher
		ConfigurationFetcher.getInstance().initConfigurationFetcher(context, new ConfigurationFetcherDefaults());
		ConfigurationFetcher.getInstance().loadConfigurationWithCallbackInBackground(this);

		DataManager.getInstance().initialLoadAsync(this);

		//init remote component selection singleton
		LocalRemoteComponentSelection.getInstance().init(context);

		//preload premium popup
		LocalPremiumPopupLogic.getInstance().preLoad(context);

		Log.i("rate us analytics manager initialized");

		//start payment observer - START POINT
		LocalIAManager.makeInstance(context,new InAppManagerDelegate(){
			@Override
			public void onBillingInitialized()
			{
				super.onBillingInitialized();
				// The flag keeps repeated billing callbacks from counting twice, while UserVoice
				// is initialized on every callback.
				if(!inAppsManagerInitialized)
				{
					inAppsManagerInitialized = true;
					checkProgress();

				}
				//init user voice
				UserVoiceUtils.initializeUserVoice(context);
			}
		});
		
		//if configuration fetcher not loaded within 3 seconds then forget it
		Handler handler = new Handler();
		// new Handler() binds to the calling thread's Looper, so execute must run on a thread that
		// has one; the timer then marks configuration done even if the fetch has not answered.
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				if(!configurationFetcherInitialized)
				{
					configurationFetcherInitialized = true;
					checkProgress();
				}
			}
		}, 3000);
		
		
	}
	
	private void checkProgress()
	{
		// Example: data is loaded and billing is ready but the fetch is silent; at 3 seconds the
		// timer sets the third flag and this fires the callback.
		if(dataManagerInitialized && configurationFetcherInitialized && inAppsManagerInitialized)
		{
			isInitialized = true;
			if(onAllManagersInitialized != null)
			{
				onAllManagersInitialized.onManagersInitialized();
			}
		}
	}

	

	public interface OnAllManagersInitialized
	{
		public void onManagersInitialized();
	}

	@Override
	public void onLoadFinish() 
	{
		Log.i("data manager initialized");
		dataManagerInitialized = true;
		checkProgress();
	}

	@Override
	public void onLoadingDoneAndStillInBackground()
	{
		Log.i("configuration fetcher initialized");
		if(!configurationFetcherInitialized)
		{
			configurationFetcherInitialized = true;
			checkProgress();
		}
	}


	private static void saveAppVersion(Context context) {

		// Reads true when the app_install_event_tracked preference is absent or false, and passes
		// that to VersionTracking.makeInstance.
		boolean isAppInstalled = !RunningUtils.getSharedPreferences().getBoolean("app_install_event_tracked", false);

		VersionTracking.makeInstance(context, RunningUtils.getSharedPreferences(),new VersionUtilsDelegate(),isAppInstalled);

	}


}
