/*
 * Keeps one shared copy of a remote property-list configuration: it downloads it over HTTP when
 * the saved timestamp is missing or more than an hour old, caches it in a private file with Java
 * serialization, and turns its sections into typed settings objects. initConfigurationFetcher must
 * run before any load, because it stores the Context and defaults delegate and reads the cached
 * map and timestamp from disk. A load request starts a ConfigLoader task whose worker thread calls
 * loadData. loadData either downloads, saves and rebuilds the settings objects, or rebuilds them
 * from the cached map when the download fails. Getters build each settings object lazily from
 * whatever map is current.
 */
package com.nortedex.configurationfetcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.nortedex.configurationfetcher.ABTesting.ABTest;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class ConfigurationFetcher {

    private final static String LOG_TAG = "ConfigurationFetcher";
    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000, compared against the age of the saved
     * timestamp.
     */
    private static final long HOUR_INTERVAL = 1000 * 60 * 60;
    /**
     * Key under which the download time is stored inside the configuration map itself, so it is
     * saved and restored with the map.
     */
    private static final String keyLastDataUpdatedDate = "LastDateConfigurationDataUpdatedAt";

    private static final String KEY_CONFIGURATION_SHARE_KIT = "ShareKit";
    private static final String KEY_CONFIGURATION_AB_TESTS = "AB_Testing";
    private static final String KEY_CONFIGURATION_ANALYTICS = "Analytics";
    private static final String kConfigurationFacebookAppIDConfigurationDataKey = "FacebookAppID";
    private final static String DATA_DOWNLOAD_URL = "https://www.fitness22content.com/Components/CSConfigurationFetcher/Production/Android/CSInfrastructureSettings.plist";

    private static final String PRO_VIDEOS_KEY = "Detailed_Instructions_Exercise_Videos";

    /**
     * Set to true when a download was skipped for lack of a network, and reset to false after a
     * successful download; callers read it to decide whether to retry on connectivity changes.
     */
    private boolean shouldListenToNetworkChanges = false;

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * False while a ConfigLoader is running or a reload has started, and true once loadData has
     * returned, even if the download failed.
     */
    private boolean mInitialized;

    public boolean isShouldListenToNetworkChanges() {
        return shouldListenToNetworkChanges;
    }

    private String CONFIGURATION_FILE_NAME = "app_configuration.txt";

    private Context mContext;
    /**
     * Holds the section of the plist for this app ID, either read from the cache file or freshly
     * downloaded; it stays null if neither has happened.
     */
    private Map<String, Object> mConfiguration;

    /**
     * Read from the cache file in loadFileIfPossible; 0 means no saved time, which forces a server
     * update.
     */
    private long lastDataUpdateDate;

    private static ConfigurationFetcher INSTANCE;
    private DidFinishLoadingAndInBackgroundListener mBackgroundLoadingDoneListener;
    private ConfigurationFetcherDefaultsDelegate mDefaultsDelegate;

    private DidFinishLoadingListener mDidFinishLoadingListener;

    private ABTestingConfiguration abTestingConfiguration;
    private ShareKitConfiguration shareKitConfiguration;
    private AnalyticsConfiguration analyticsConfiguration;
    private FacebookAppPageData facebookAppPageData;
    private int[] exercisesWithProVideo;

    public void setDidFinishLoadingListener(DidFinishLoadingListener didFinishLoadingListener) {
        mDidFinishLoadingListener = didFinishLoadingListener;
    }

    public void setConfigurationReloadCallback(ConfigurationReloadCallback reloadCallback) {
        this.reloadCallback = reloadCallback;
    }

    private ConfigurationReloadCallback reloadCallback;

    /**
     * Lazily creates the single instance without any locking, so the first call should come from
     * one thread.
     */
    public static ConfigurationFetcher getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ConfigurationFetcher();
        }
        return INSTANCE;
    }

    /**
     * Must be called before any load or getter that reaches the delegate or the context, since
     * both are only stored here.
     */
    public void initConfigurationFetcher(Context context, ConfigurationFetcherDefaultsDelegate defaultsDelegate) {
        mContext = context;
        mDefaultsDelegate = defaultsDelegate;
        loadFileIfPossible();
    }

    public void setDefaultsDelegate(ConfigurationFetcherDefaultsDelegate defaultsDelegate) {
        mDefaultsDelegate = defaultsDelegate;
    }

    /**
     * Stores the listener in a shared field, so a later call replaces it; onPostExecute calls it
     * on the main thread after loading.
     */
    public void loadConfigurationWithCallbackOnForeground(DidFinishLoadingListener didFinishLoadingListener) {
        mDidFinishLoadingListener = didFinishLoadingListener;
        ConfigLoader configLoader = new ConfigLoader();
        configLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This listener is called on the worker thread and stays stored, so every later ConfigLoader
     * run, foreground ones included, calls it again.
     */
    public void loadConfigurationWithCallbackInBackground(DidFinishLoadingAndInBackgroundListener backgroundLoadingDoneListener) {
        mBackgroundLoadingDoneListener = backgroundLoadingDoneListener;
        ConfigLoader configLoader = new ConfigLoader();
        configLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronized so that overlapping ConfigLoader tasks run one after another. When the data is
     * still fresh, nothing is rebuilt here and the getters build lazily from the cached map. On a
     * successful download, updateDataFromServerWithURL has already rebuilt everything, so only the
     * failure path rebuilds from the existing map.
     */
    private synchronized void loadData() {
        if (isDataNeedsServerUpdate()) {
            Log.i(LOG_TAG, "Determined need data update from server - updating");
            if (!canUpdateDataFromServer()) {
                loadDataFromHashMap();
            }
        }
    }

    /**
     * Temporarily swaps in a wrapper listener that runs reloadCallback and then the caller's
     * previous listener, so the previous listener still fires exactly once for this load.
     */
    public void reloadData() {
        mInitialized = false;
        final DidFinishLoadingListener previousListener = mDidFinishLoadingListener;
        loadConfigurationWithCallbackOnForeground(new DidFinishLoadingListener() {
            @Override
            public void onLoadingDone() {
                // Restores the previous listener only if no one has installed another listener
                // during the load; otherwise the newer one is kept.
                if (mDidFinishLoadingListener == this) {
                    mDidFinishLoadingListener = previousListener;
                }
                if (reloadCallback != null) {
                    reloadCallback.reloadAdditionalData();
                }
                if (previousListener != null) {
                    previousListener.onLoadingDone();
                }
            }
        });
    }

    /**
     * A missing file raises FileNotFoundException, which is caught here, so on first launch
     * mConfiguration stays null and lastDataUpdateDate stays 0.
     */
    private void loadFileIfPossible() {
        FileInputStream fis = null;
        ObjectInputStream os = null;
        try {
            fis = mContext.openFileInput(CONFIGURATION_FILE_NAME);
            os = new ObjectInputStream(fis);
            mConfiguration = (HashMap) os.readObject();
            if (mConfiguration.containsKey(keyLastDataUpdatedDate)) {
                this.lastDataUpdateDate = (Long) mConfiguration.get(keyLastDataUpdatedDate);
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closes the object stream before the underlying file stream; closeQuietly ignores
            // whichever one was never opened.
            closeQuietly(os);
            closeQuietly(fis);
        }
    }

    public ABTestingConfiguration getABTestingConfiguration() {
        if (abTestingConfiguration == null) {
            buildABTestingConfiguration();
        }
        return abTestingConfiguration;
    }

    public ShareKitConfiguration getShareKitConfiguration() {
        if (shareKitConfiguration == null) {
            buildShareKitConfiguration();
        }

        return shareKitConfiguration;
    }

    public FacebookAppPageData getFacebookAppPageData() {
        if (facebookAppPageData == null) {
            buildFacebookAppData();
        }

        return facebookAppPageData;
    }

    public AnalyticsConfiguration getAnalyticsConfiguration() {
        if (analyticsConfiguration == null) {
            buildAnalyticsConfiguration();
        }

        return analyticsConfiguration;
    }

    /**
     * @return the app's store products (the defaults the app gives)
     */
    public ArrayList<InAppProduct> getInAppProducts() {
        // Returns a new list each call, so callers can modify it without changing the delegate's
        // list, although the InAppProduct objects themselves are shared.
        return new ArrayList<>(mDefaultsDelegate.getDefaultsInAppPackages());
    }

    public int[] getExercisesWithProVideo() {
        if (exercisesWithProVideo == null) {
            buildExercisesWithProVideo();
        }

        return exercisesWithProVideo;
    }

    /**
     * Example: a saved time 90 minutes ago gives 5,400,000 > 3,600,000, so it returns true; 30
     * minutes ago gives 1,800,000, so it returns false.
     */
    private boolean isDataNeedsServerUpdate() {
        if (lastDataUpdateDate == 0) {
            return true;
        }
        long currentTimestamp = System.currentTimeMillis();
        return currentTimestamp - lastDataUpdateDate > HOUR_INTERVAL;
    }

    private boolean canUpdateDataFromServer() {
        return updateDataFromServerForBundleId();
    }

    private boolean updateDataFromServerForBundleId() {
        return updateDataFromServerWithURL(DATA_DOWNLOAD_URL);
    }

    private boolean updateDataFromServerWithURL(String urlString) {
        // Needs mContext, so it throws if initConfigurationFetcher was never called.
        if (!isNetworkAvailable()) {
            // connection failed
            Log.i(LOG_TAG, "Tried to update configuration file from server but no internet connection was available.");
            shouldListenToNetworkChanges = true;
            return false;
        }
        Map<String, Object> configurationData;
        configurationData = getDataFromServer(urlString);

        // A failed or unusable download keeps the previous map and timestamp untouched.
        if (configurationData == null) {
            return false;
        }

        mConfiguration = configurationData;
        // The download time goes into the map before saving so that the next loadFileIfPossible
        // can restore it.
        mConfiguration.put(keyLastDataUpdatedDate, System.currentTimeMillis());
        saveConfigurationFile();
        loadDataFromHashMap();
        shouldListenToNetworkChanges = false;
        return true;
    }

    private Map<String, Object> getDataFromServer(String urlString) {
        HttpURLConnection connection = null;
        try {
            // redirects are followed manually until a final response arrives
            while (true) {
                if (connection != null) {
                    connection.disconnect();
                }
                URL usedSheetsURL = new URL(urlString);
                connection = (HttpURLConnection) usedSheetsURL.openConnection();
                // Automatic redirects are disabled so that each hop is handled by the loop below,
                // which follows only 301, 302 and 303.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(60 * 1000);
                int responseCode = connection.getResponseCode();

                // normally, 3xx is redirect
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Any other non-200 status, 307 and 308 included, ends the fetch with null.
                    // After a redirect, the loop restarts with the Location header as the new URL.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                        urlString = connection.getHeaderField("Location");
                    else
                        return null;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in =
                            new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so the lines are joined without separators
                    // before XML parsing.
                    while ((line = in.readLine()) != null)
                        builder.append(line);
                    in.close();
                    String fullFile = builder.toString();

                    if (TextUtils.isEmpty(fullFile)) {
                        return null;
                    }

                    // The plist's top level is keyed by app ID; only the entry for the delegate's
                    // app ID is returned, and a missing entry gives null.
                    Map<String, Object> config = Plist.fromXml(fullFile);
                    String appID = mDefaultsDelegate.getAppID();
                    if (config.containsKey(appID)) {
                        return (Map<String, Object>) config.get(appID);
                    }
                    return null;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlParseException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, so the last connection is always released, including after
            // an early return.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * MODE_PRIVATE overwrites any earlier file. Every value in the map must be serializable for
     * writeObject to succeed; a failure is only logged.
     */
    private void saveConfigurationFile() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        if (mConfiguration == null) {
            return;
        }
        try {
            fos = mContext.openFileOutput(CONFIGURATION_FILE_NAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(mConfiguration);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(oos);
            closeQuietly(fos);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every settings object from the current map at once, replacing any instances that
     * getters may have built earlier.
     */
    private void loadDataFromHashMap() {
        buildABTestingConfiguration();
        buildAnalyticsConfiguration();
        buildShareKitConfiguration();
        buildFacebookAppData();
        buildExercisesWithProVideo();
    }

    private void buildAnalyticsConfiguration() {
        // A null map or a missing section yields an empty map, so init keeps its defaults rather
        // than failing.
        Map<String, Object> analyticsData = mConfiguration != null && mConfiguration.containsKey(KEY_CONFIGURATION_ANALYTICS) ? (Map) mConfiguration.get(KEY_CONFIGURATION_ANALYTICS) : new HashMap<String, Object>();
        analyticsConfiguration = new AnalyticsConfiguration();
        analyticsConfiguration.init(analyticsData);
    }

    private void buildExercisesWithProVideo() {
        // A fixed list that is not read from the configuration map.
        exercisesWithProVideo = new int[]{109, 177, 1031, 1003, 235, 262, 259, 98, 281, 83, 92, 1047, 175};
    }

    private void buildABTestingConfiguration() {
        Map<String, Object> abTestingDict = mConfiguration != null && mConfiguration.containsKey(KEY_CONFIGURATION_AB_TESTS) ? (Map) mConfiguration.get(KEY_CONFIGURATION_AB_TESTS) : new HashMap<String, Object>();
        abTestingConfiguration = new ABTestingConfiguration();
        abTestingConfiguration.init(abTestingDict);
    }

    private void buildShareKitConfiguration() {
        Map<String, Object> shareKitData = mConfiguration != null && mConfiguration.containsKey(KEY_CONFIGURATION_SHARE_KIT) ? (Map) mConfiguration.get(KEY_CONFIGURATION_SHARE_KIT) : new HashMap<String, Object>();
        shareKitConfiguration = new ShareKitConfiguration();
        shareKitConfiguration.init(shareKitData);
    }

    private void buildFacebookAppData() {
        Map<String, Object> appData = mConfiguration != null && mConfiguration.containsKey(kConfigurationFacebookAppIDConfigurationDataKey) ? (Map) mConfiguration.get(kConfigurationFacebookAppIDConfigurationDataKey) : new HashMap<String, Object>();
        facebookAppPageData = new FacebookAppPageData();
        facebookAppPageData.init(appData);
    }

    public interface DidFinishLoadingAndInBackgroundListener {
        public void onLoadingDoneAndStillInBackground();
    }

    public interface DidFinishLoadingListener {
        public void onLoadingDone();
    }

    public interface ConfigurationReloadCallback {
        public void reloadAdditionalData();
    }

    /**
     * doInBackground runs on a pool thread and onPostExecute on the main thread, so the background
     * listener fires before the foreground one.
     */
    private class ConfigLoader extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            mInitialized = false;
            loadData();
            mInitialized = true;
            if (mBackgroundLoadingDoneListener != null) {
                mBackgroundLoadingDoneListener.onLoadingDoneAndStillInBackground();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (mDidFinishLoadingListener != null) {
                mDidFinishLoadingListener.onLoadingDone();
            }
        }
    }

    public class ABTestingConfiguration {
        private static final String TEST_OPTIONS = "Options";
        private static final String IS_TEST_ACTIVE = "IsTestActive";
        private static final String TEST_MULTIPLIER = "TestMultiplier";
        private ArrayList<ABTest> tests;

        /**
         * Each test needs an Options map whose values are Integers. Any cast failure ends the loop
         * silently and keeps the tests already added, in the map's key order.
         */
        private void init(Map<String, Object> abTestingData) {
            tests = new ArrayList<ABTest>();
            if (abTestingData == null || abTestingData.isEmpty()) {
                return;
            }

            try {
                Set<String> testNames = abTestingData.keySet();

                for (String testName : testNames) {
                    Map<String, Object> current = (Map<String, Object>) abTestingData.get(testName);
                    if (current != null) {
                        Map<String, Object> testOptions = (Map<String, Object>) current.get(TEST_OPTIONS);
                        if (testOptions != null) {
                            ArrayList<ABTest.TestOption> options = new ArrayList<ABTest.TestOption>();
                            Set<String> optionNames = testOptions.keySet();
                            for (String optionName : optionNames) {
                                ABTest.TestOption option = new ABTest.TestOption(optionName, (Integer) testOptions.get(optionName));
                                options.add(option);
                            }
                            ABTest test = new ABTest(testName,
                                    (Boolean) current.get(IS_TEST_ACTIVE),
                                    (Integer) current.get(TEST_MULTIPLIER),
                                    options);
                            tests.add(test);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        public ArrayList<ABTest> getTests() {
            return tests;
        }
    }

    public class AnalyticsConfiguration {
        private static final String DEEP_ANALYTICS_MULTIPLIER = "ExtendedAnalyticsIDMultiplier";
        private static final String DEEP_ANALYTICS_PERCENTAGE = "ExtendedAnalyticsPercentage";

        private int multiplier;

        public int getDeepAnalyticsPercentage() {
            return deepAnalyticsPercentage;
        }

        public int getMultiplier() {
            return multiplier;
        }

        private int deepAnalyticsPercentage;


        private void init(Map<String, Object> analyticsData) {
            if (analyticsData == null || analyticsData.isEmpty()) {
                return;
            }

            try {
                // Each value is read in its own try, so a missing or non-numeric multiplier leaves
                // it at 0 without blocking the percentage. Number accepts both Integer and Long
                // values.
                multiplier = ((Number) analyticsData.get(DEEP_ANALYTICS_MULTIPLIER)).intValue();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            try {
                deepAnalyticsPercentage = ((Number) analyticsData.get(DEEP_ANALYTICS_PERCENTAGE)).intValue();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    public class ShareKitConfiguration {
        private static final String KEY_SHARE_KIT_FLICKR_URL = "FlickrSearchString";
        private static final String KEY_SHARE_KIT_USER_INFO = "FlickrUserInfoGetString";

        private static final String KEY_SHARE_KIT_FACEBOOK_SHARE_TYPE = "FacebookShareType";
        private static final String KEY_SHARE_KIT_SHOW_LOCATION_CATEGORY = "ShowLocationCategory";

        private String flickrURL;
        private String userInfoGetString;
        private String facebookType;
        private boolean shouldShowLocationCategory;

        void init(Map<String, Object> shareKitData) {
            try {
                if (shareKitData == null || shareKitData.isEmpty()) {
                    return;
                }
                flickrURL = (String) shareKitData.get(KEY_SHARE_KIT_FLICKR_URL);
                userInfoGetString = (String) shareKitData.get(KEY_SHARE_KIT_USER_INFO);
                facebookType = (String) shareKitData.get(KEY_SHARE_KIT_FACEBOOK_SHARE_TYPE);
                // A missing value throws inside the try and leaves the flag false; only the number
                // 1 gives true. Strings read before a failure stay set.
                shouldShowLocationCategory = ((Number) shareKitData.get(KEY_SHARE_KIT_SHOW_LOCATION_CATEGORY)).intValue() == 1;
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        public String getFlickrURL() {
            return flickrURL;
        }

        public String getUserInfoGetString() {
            return userInfoGetString;
        }

        public String getFacebookType() {
            return facebookType;
        }

        public boolean isShouldShowLocationCategory() {
            return shouldShowLocationCategory;
        }
    }

    public class FacebookAppPageData {
        private String appID;

        public static final String FACEBOOK_APP_PAGE_DATA_ID_KEY = "appIdKey";
        public static final String FACEBOOK_APP_PAGE_DATA_WEB_SUFFIX_KEY = "WebPageSuffix";

        private String webPageSuffix;

        void init(Map<String, Object> facebookAppData) {
            try {
                if (facebookAppData == null || facebookAppData.isEmpty()) {
                    // An empty or missing section falls back to the delegate's default map for
                    // both fields.
                    facebookAppData = mDefaultsDelegate.getDefaultFacebookAppData();
                }
                appID = (String) facebookAppData.get(FACEBOOK_APP_PAGE_DATA_ID_KEY);
                webPageSuffix = (String) facebookAppData.get(FACEBOOK_APP_PAGE_DATA_WEB_SUFFIX_KEY);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        public String getAppID() {
            // Each getter falls back to the default on its own whenever its stored value is null
            // or empty.
            if (TextUtils.isEmpty(appID)) {
                return (String) mDefaultsDelegate.getDefaultFacebookAppData().get(FACEBOOK_APP_PAGE_DATA_ID_KEY);
            } else {
                return appID;
            }
        }

        public String getWebPageSuffix() {
            if (TextUtils.isEmpty(webPageSuffix)) {
                return (String) mDefaultsDelegate.getDefaultFacebookAppData().get(FACEBOOK_APP_PAGE_DATA_WEB_SUFFIX_KEY);
            } else {
                return webPageSuffix;
            }
        }
    }

    public class InAppConfiguration {
        ArrayList<InAppProduct> productIds;
        private final String KEY_IN_APP_CONFIG_PRODUCT_ID_MAP = "products";
        private final String KEY_IN_APP_CONFIG_PRODUCTS_TYPE = "type";
        private final String KEY_IN_APP_CONFIG_PRODUCTS_DAYS = "days";

        /**
         * Product keys are lowercased; type and days are optional per product. Without a products
         * key the delegate's defaults are used, and a null map leaves the list empty once the
         * exception is caught.
         */
        void init(Map<String, Object> inAppConfigData) {
            productIds = new ArrayList<>();
            try {
                if (inAppConfigData.containsKey(KEY_IN_APP_CONFIG_PRODUCT_ID_MAP)) {
                    Set<Map.Entry<String, HashMap>> products = ((HashMap<String, HashMap>) inAppConfigData.get(KEY_IN_APP_CONFIG_PRODUCT_ID_MAP)).entrySet();
                    for (Map.Entry<String, HashMap> product : products) {
                        InAppProduct inAppProduct = new InAppProduct();
                        inAppProduct.productId = product.getKey().toLowerCase();
                        HashMap<String, Object> productData = product.getValue();
                        if (productData.containsKey(KEY_IN_APP_CONFIG_PRODUCTS_TYPE)) {
                            inAppProduct.productType = (String) productData.get(KEY_IN_APP_CONFIG_PRODUCTS_TYPE);
                        }

                        if (productData.containsKey(KEY_IN_APP_CONFIG_PRODUCTS_DAYS)) {
                            inAppProduct.days = (int) productData.get(KEY_IN_APP_CONFIG_PRODUCTS_DAYS);
                        }
                        productIds.add(inAppProduct);
                    }
                } else {
                    productIds = new ArrayList<>(mDefaultsDelegate.getDefaultsInAppPackages());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as available, so the download may still fail
        // and return false.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }
}
