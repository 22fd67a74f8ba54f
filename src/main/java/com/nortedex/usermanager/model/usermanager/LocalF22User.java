/*
 * A process-wide singleton that stores one user's profile (name, gender, birth date, weight,
 * height, unit choices and picture) in SharedPreferences and a file. It also keeps a history of
 * profile snapshots keyed by time. makeInstance must run before get(); on first launch it sets
 * unit defaults from the locale, then loads the history from JSON. Each timestamped setter writes
 * its value to preferences, then copies all current values into a snapshot keyed by epoch millis.
 * That snapshot overwrites any existing one within 30 seconds, and the whole map is saved back as
 * JSON. getUserWeightForDate searches this history for the weight in effect at a given time.
 */
package com.nortedex.usermanager.model.usermanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.nortedex.usermanager.model.UserManagerUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class LocalF22User {

    //==============================================================================================
    //region Constants
    //==============================================================================================
    private static LocalF22User instance;
    /**
     * These keys name the entries that addProfileParamsToGivenJson puts into the caller's map.
     */
    public static final String KEY_AGE = "Age";
    public static final String KEY_GENDER = "Gender";
    public static final String KEY_WEIGHT = "Weight";
    public static final String GENDER_FEMALE = "f";
    public static final String GENDER_MALE = "m";

    //endregion

    //==============================================================================================
    //region PreferenceKeys
    //==============================================================================================
    private static final String KEY_F22U_NAME = "user.preferences.user_name";
    private static final String KEY_F22U_GENDER = "user.preferences.gender";
    private static final String KEY_F22U_BIRTH_DATE = "user.preferences.birthdate";
    private static final String KEY_F22U_WEIGHT = "user.preferences.weight";
    private static final String KEY_F22U_IS_METRIC_WEIGHT = "user.preferences.ShouldUseMetricForWeight";
    private static final String KEY_F22U_HEIGHT = "user.preferences.height";
    private static final String KEY_F22U_IS_METRIC_HEIGHT = "user.preferences.ShouldUseMetricForHeight";
    /**
     * This preference holds the JSON of the whole snapshot history map.
     */
    private static final String KEY_F22U_ARRAY = "user.preferences.array";

    //endregion

    private SharedPreferences mPrefs;
    /**
     * Snapshots are keyed by epoch millis as decimal strings and ordered newest first by
     * KeyMapComparator(false); getUserTreeMap reloads the map when it is null.
     */
    private TreeMap<String, PHealthData> healthDataMap;
    /**
     * makeInstance sets this before initUserMap, which needs it to parse and write the history
     * JSON.
     */
    private Gson gson;
    private Context mContext;
    //==============================================================================================
    //region Common
    //==============================================================================================
    public static void makeInstance(Context context, SharedPreferences prefs) {
        // Only the first call builds the instance; later calls ignore their arguments.
        if (instance == null) {
            // instance must be set before initUserMap runs, because its seeding calls setters
            // whose getUserObject reads through get(), and get() throws while instance is null.
            instance = new LocalF22User(context, prefs);
            instance.gson = new Gson();
            instance.initUserMap();
        }
    }

    public static LocalF22User get() {
        if (instance == null) {
            throw new RuntimeException("you must call LocalF22User.makeInstance() before you call LocalF22User.get()");
        }

        return instance;
    }

    private LocalF22User(Context context, SharedPreferences prefs) {
        mContext = context;
        mPrefs = prefs;

        // Set initial profile values from the defaults. (Use metric units if
        // the locale is not US or GB)
        if (!mPrefs.getBoolean("did_set_profile_defaults", false)) {
            // Example: country "US" or "GB" gives shouldUseMetric false; any other country,
            // including an empty one, gives true.
            String country = Locale.getDefault().getCountry();
            boolean shouldUseMetric = !("US".equals(country) || "GB".equals(country));
            // An existing unit choice is kept; only an absent key receives the locale default.
            if (mPrefs.getAll().get(KEY_F22U_IS_METRIC_WEIGHT) == null) {
                setMetricWeight(shouldUseMetric);
            }
            if (mPrefs.getAll().get(KEY_F22U_IS_METRIC_HEIGHT) == null) {
                setMetricHeight(shouldUseMetric);
            }

            // The flag makes this block run once per preferences file, even when neither key was
            // absent.
            mPrefs.edit().putBoolean("did_set_profile_defaults", true).apply();
        }

    }

    //==============================================================================================
    //region Name
    //==============================================================================================
    private static final String DEFAULT_NAME = "Awesome Me";

    public String getUserName() {
        // Returns DEFAULT_NAME until a name is stored; setting a name records no snapshot.
        return mPrefs.getString(KEY_F22U_NAME, DEFAULT_NAME);
    }

    public void setUserName(String userName) {
        writeToPreference(KEY_F22U_NAME, userName);
    }

    //endregion

    //==============================================================================================
    //region Gender
    //==============================================================================================
    public String getUserGender() {
        return mPrefs.getString(KEY_F22U_GENDER, "");
    }

    /**
     * Unlike the other single-argument setters, this one also records a snapshot, stamped with the
     * current time.
     */
    public void setUserGender(String gender) {
        setUserGender(gender, System.currentTimeMillis());
    }

    public void setUserGender(String gender, long timeMillis) {
        // The preference is written first, so the snapshot that getUserObject builds already holds
        // the new gender; a snapshot within 30 seconds of timeMillis is overwritten, otherwise a
        // new one is added.
        writeToPreference(KEY_F22U_GENDER, gender);
        String key = getKeyToUpdate(timeMillis);
        if (TextUtils.isEmpty(key)) {
            addToUserObjectArray(timeMillis);
        } else {
            updateMapValueByKey(key);
        }
    }

    //region BIRTHDATE
    public long getUserBirthDate() {
        // 0 means no birth date; addProfileParamsToGivenJson reports it as "none".
        return mPrefs.getLong(KEY_F22U_BIRTH_DATE, 0);
    }

    public void setUserBirthDate(long userBirthDate) {
        // Updates the preference only; no snapshot is recorded.
        writeToPreference(KEY_F22U_BIRTH_DATE, userBirthDate);
    }

    public void setUserBirthDate(long userBirthDate, long timeMillis) {
        // Uses the same write-then-snapshot steps as setUserGender(String, long).
        writeToPreference(KEY_F22U_BIRTH_DATE, userBirthDate);
        String key = getKeyToUpdate(timeMillis);
        if (TextUtils.isEmpty(key)) {
            addToUserObjectArray(timeMillis);
        } else {
            updateMapValueByKey(key);
        }
    }

    //endregion

    //region WEIGHT
    public double getUserWeight() {
        // Legacy support: weight used to be stored as long
        long weightInLong = mPrefs.getLong(KEY_F22U_WEIGHT, 0);
        // New values are stored as raw double bits and older ones as a plain long. Example: a
        // legacy long 70 decodes to a subnormal below 1, so the long 70 is returned, while a new
        // 70.0 decodes to 70.0. The default 0 yields 0.
        double weight = Double.longBitsToDouble(weightInLong);
        return (weight < 1) ? weightInLong : weight;
    }

    public double getUserWeightForDate(long date) {
        // Reads the snapshot history, not the current preference.
        return getWeightValueFromMap(date);
    }

    public void setUserWeight(double userWeight) {
        // Stored as raw bits by the double overload, matching the decoding in getUserWeight.
        writeToPreference(KEY_F22U_WEIGHT, userWeight);
    }

    public void setUserWeight(double userWeight, long timeMillis) {
        writeToPreference(KEY_F22U_WEIGHT, userWeight);
        String key = getKeyToUpdate(timeMillis);
        if (TextUtils.isEmpty(key)) {
            addToUserObjectArray(timeMillis);
        } else {
            updateMapValueByKey(key);
        }
    }

    //endregion

    //region HEIGHT
    public double getUserHeight() {
        // Legacy support: height used to be stored as long
        long heightInLong = mPrefs.getLong(KEY_F22U_HEIGHT, 0);
        // Uses the same legacy decoding as getUserWeight.
        double height = Double.longBitsToDouble(heightInLong);
        return (height < 1) ? heightInLong : height;
    }

    public void setUserHeight(double height) {
        writeToPreference(KEY_F22U_HEIGHT, height);
    }

    public void setUserHeight(double height, long timeMillis) {
        writeToPreference(KEY_F22U_HEIGHT, height);
        String key = getKeyToUpdate(timeMillis);
        if (TextUtils.isEmpty(key)) {
            addToUserObjectArray(timeMillis);
        } else {
            updateMapValueByKey(key);
        }
    }

    //endregion

    //region METRIC WEIGHT
    public boolean isMetricWeight() {
        // Defaults to metric when the key has never been written.
        return mPrefs.getBoolean(KEY_F22U_IS_METRIC_WEIGHT, true);
    }

    public void setMetricWeight(boolean isMetricWeight) {
        writeToPreference(KEY_F22U_IS_METRIC_WEIGHT, isMetricWeight);
    }

    public void setMetricWeight(boolean isMetricWeight, long timeMillis) {
        writeToPreference(KEY_F22U_IS_METRIC_WEIGHT, isMetricWeight);
        String key = getKeyToUpdate(timeMillis);
        if (TextUtils.isEmpty(key)) {
            addToUserObjectArray(timeMillis);
        } else {
            updateMapValueByKey(key);
        }
    }

    //endregion

    //region METRIC HEIGHT
    public boolean isMetricHeight() {
        return mPrefs.getBoolean(KEY_F22U_IS_METRIC_HEIGHT, true);
    }

    public void setMetricHeight(boolean isMetricHeight) {
        writeToPreference(KEY_F22U_IS_METRIC_HEIGHT, isMetricHeight);
    }

    public void setMetricHeight(boolean isMetricHeight, long timeMillis) {
        writeToPreference(KEY_F22U_IS_METRIC_HEIGHT, isMetricHeight);
        String key = getKeyToUpdate(timeMillis);
        if (TextUtils.isEmpty(key)) {
            addToUserObjectArray(timeMillis);
        } else {
            updateMapValueByKey(key);
        }
    }

    //endregion

    //region IMAGE
    private static final String IMAGE_FILE_NAME = "profile_user_image.jpg";

    public Bitmap getUserImage() {
        // decodeFile returns null when the file is absent or cannot be decoded.
        return BitmapFactory.decodeFile(mContext.getFilesDir() + File.separator + IMAGE_FILE_NAME);
    }

    /**
     * Returns whether the JPEG was written; any exception, including a failure to open the file,
     * is logged and reported as false.
     */
    public boolean setUserImage(Bitmap bitmap) {
        // Save profile picture
        File profileImageFile = new File(mContext.getFilesDir() + File.separator + IMAGE_FILE_NAME);
        try {
            FileOutputStream out = new FileOutputStream(profileImageFile);
            boolean saved;
            try {
                // Quality is 85 on the 0-100 JPEG scale, and compress's own result becomes the
                // return value.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                // Closing in finally releases the file even if compress throws.
                out.close();
            }

            return saved;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    //endregion

    //==============================================================================================
    //endregion

    //==============================================================================================
    //region utilities
    //==============================================================================================
    private void writeToPreference(String key, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void writeToPreference(String key, double value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // SharedPreferences has no double type, so the raw long bits are stored; getUserWeight and
        // getUserHeight reverse this.
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.apply();
    }

    private void writeToPreference(String key, boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void writeToPreference(String key, long value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Serializes the whole map with Gson and replaces the stored JSON, so every snapshot change
     * rewrites the full history.
     */
    private void writeObjectAsJsonToPreference(String key, TreeMap<String, PHealthData> dataMap) {
        SharedPreferences.Editor editor = mPrefs.edit();
        String valueAsString = gson.toJson(dataMap);
        editor.putString(key, valueAsString);
        editor.apply();
    }


    //==============================================================================================
    //region Three Dates Implementation
    //==============================================================================================
    private TreeMap<String, PHealthData> getUserTreeMap() {
        if (healthDataMap == null) {
            initUserMap();
        }
        return healthDataMap;
    }

    private void initUserMap() {
        // The descending comparator keeps the newest timestamp first, which getKeyToUpdate and
        // getPriorWeightValue rely on.
        healthDataMap = new TreeMap<>(new KeyMapComparator(false));
        String fromSP = mPrefs.getString(KEY_F22U_ARRAY, "");
        if (!TextUtils.isEmpty(fromSP)) {

            try {
                // Gson builds a TreeMap in plain string order; copying it into healthDataMap
                // re-sorts the keys numerically, so "10" comes before "9".
                TreeMap<String, PHealthData> returnMap = gson.fromJson(fromSP,
                        new TypeToken<TreeMap<String, PHealthData>>() {}.getType());
                healthDataMap.putAll(returnMap);
            } catch (JsonSyntaxException e) {
                // Malformed JSON is logged and the history starts empty.
                e.printStackTrace();
            }
        }
        // Seeds one snapshot from existing preferences when there is no history but a weight is
        // stored. All six calls share one timestamp: the first finds no key within 30 seconds and
        // adds an entry, and the other five find that entry and overwrite it, leaving a single
        // snapshot of all values.
        if (healthDataMap.size() == 0 && getUserWeight() > 0) {
            long currentTimeMillis = System.currentTimeMillis();
            setUserWeight(getUserWeight(), currentTimeMillis);
            setUserHeight(getUserHeight(), currentTimeMillis);
            setUserGender(getUserGender(), currentTimeMillis);
            setUserBirthDate(getUserBirthDate(), currentTimeMillis);
            setMetricWeight(isMetricWeight(), currentTimeMillis);
            setMetricHeight(isMetricHeight(), currentTimeMillis);
        }
    }

    private void addToUserObjectArray(long givenDate) {
        // The key is the epoch-millis value as a decimal string, for example 1000 becomes "1000".
        getUserTreeMap().put(String.valueOf(givenDate), getUserObject());
        writeObjectAsJsonToPreference(KEY_F22U_ARRAY, getUserTreeMap());
    }

    private void updateMapValueByKey(String key) {
        // Replaces the snapshot under an existing key with a fresh copy of all current values.
        getUserTreeMap().put(key, getUserObject());
        writeObjectAsJsonToPreference(KEY_F22U_ARRAY, getUserTreeMap());
    }

    private String getKeyToUpdate(long givenDate) {
        // Scans newest first and returns the first key within 30 seconds of givenDate, or an empty
        // string when none is close enough.
        for (Map.Entry<String, PHealthData> entry : getUserTreeMap()
                .entrySet()) {
            if (isIn30SecondsFilter(Long.valueOf(entry.getKey()), givenDate)) {
                return entry.getKey();
            }
        }
        return "";
    }


    private double getWeightValueFromMap(long date) {
        double value;
        // The weight at or before date is preferred; only a result of 0 (nothing earlier, or a
        // stored weight of 0) falls back to the nearest later snapshot.
        value = getPriorWeightValue(date);
        if (value == 0) {
            value = getFollowingWeightValue(date);
        }
        return value;
    }

    /**
     * return the prior Value of weight according to the date desired
     */
    private double getPriorWeightValue(long date) {
        // Walks from newest to oldest. Example: with keys 300000 and 100000 and date 200000, key
        // 300000 is neither within 30 seconds nor earlier, so 100000 is the first earlier key and
        // its weight is returned.
        long currentKey = 0;
        for (Map.Entry<String, PHealthData> entry : getUserTreeMap().entrySet()) {
            try {
                currentKey = Long.valueOf(entry.getKey());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A snapshot up to 30 seconds after date also counts, since the match works on either
            // side of date.
            if (isIn30SecondsFilter(currentKey, date)) {
                return entry.getValue().getWeight();
            } else if (currentKey != 0 && currentKey < date) {
                return entry.getValue().getWeight();
            }
        }
        // Returns 0 when the map is empty or every snapshot is more than 30 seconds after date.
        return 0;
    }

    /**
     * return the following Value of weight according to the date desired
     */
    private double getFollowingWeightValue(long date) {
        // The ascending copy makes the first later key found the earliest one after date.
        TreeMap<String, PHealthData> followingMap = new TreeMap<>(new KeyMapComparator(true));
        followingMap.putAll(getUserTreeMap());
        long currentKey = 0;
        for (Map.Entry<String, PHealthData> entry : followingMap.entrySet()) {
            try {
                currentKey = Long.valueOf(entry.getKey());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (isIn30SecondsFilter(currentKey, date)) {
                return entry.getValue().getWeight();
            } else if (currentKey != 0 && currentKey > date) {
                return entry.getValue().getWeight();
            }
        }
        // Returns 0 when no snapshot is within 30 seconds of date or later than it.
        return 0;
    }

    private boolean isIn30SecondsFilter(long key, long givenDate) {
        // The bound is strict: 29,999 ms apart matches, 30,000 ms does not.
        return Math.abs(key - givenDate) < TimeUnit.SECONDS.toMillis(30);
    }

    /**
     * Orders string keys by numeric value; ascend false sorts the largest first, ascend true the
     * smallest first.
     */
    private class KeyMapComparator implements Comparator<String> {
        private boolean ascend;

        KeyMapComparator(boolean ascend) {
            this.ascend = ascend;
        }

        @Override
        public int compare(String o1, String o2) {
            long o1Key = 0, o2Key = 0;
            try {
                // Swapping the operands for ascending order reverses the descending comparison
                // below.
                o1Key = Long.valueOf(ascend ? o2 : o1);
                o2Key = Long.valueOf(ascend ? o1 : o2);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Example with ascend false: "200" against "100" gives -1, so 200 sorts before 100.
            return o1Key > o2Key ? -1 : (o1Key < o2Key) ? 1 : 0;
        }
    }

    /**
     * Gson serializes this snapshot record, and its field names become the property names in the
     * stored history JSON.
     */
    private class PHealthData {
        private long birthdate;
        private String gender;
        private double weight;
        private boolean shouldUseMetricForWeight;
        private boolean shouldUseMetricForHeight;
        private double height;

        public long getBirthdate() {
            return birthdate;
        }

        public void setBirthdate(long birthdate) {
            this.birthdate = birthdate;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public double getWeight() {
            return weight;
        }

        public void setWeight(double weight) {
            this.weight = weight;
        }

        public boolean isShouldUseMetricForWeight() {
            return shouldUseMetricForWeight;
        }

        public void setShouldUseMetricForWeight(boolean shouldUseMetricForWeight) {
            this.shouldUseMetricForWeight = shouldUseMetricForWeight;
        }

        public boolean isShouldUseMetricForHeight() {
            return shouldUseMetricForHeight;
        }

        public void setShouldUseMetricForHeight(boolean shouldUseMetricForHeight) {
            this.shouldUseMetricForHeight = shouldUseMetricForHeight;
        }

        public double getHeight() {
            return height;
        }

        public void setHeight(double height) {
            this.height = height;
        }
    }

    /**
     * Reads every value back from preferences, so each setter must call it after its preference
     * write; the reads go through get(), which needs instance to be set already.
     */
    private PHealthData getUserObject() {
        PHealthData object = new PHealthData();
        object.setBirthdate(get().getUserBirthDate());
        object.setGender(get().getUserGender());
        object.setHeight(get().getUserHeight());
        object.setWeight(get().getUserWeight());
        object.setShouldUseMetricForHeight(get().isMetricHeight());
        object.setShouldUseMetricForWeight(get().isMetricWeight());
        return object;
    }

    //endregion

    public void addProfileParamsToGivenJson(Map<String, Object> jsonObject) {
        // An unset value is reported as the string "none": a birth date of 0, an empty gender or a
        // weight of 0.
        long birthDate = getUserBirthDate();
        jsonObject.put(KEY_AGE, birthDate == 0 ? "none" : UserManagerUtils.getDisplayedAgeFromTimestamp(getUserBirthDate()));
        jsonObject.put(KEY_GENDER, getUserGender().isEmpty() ? "none" : getUserGender());
        jsonObject.put(KEY_WEIGHT, getUserWeight() == 0 ? "none" : getUserWeight());
    }
}
