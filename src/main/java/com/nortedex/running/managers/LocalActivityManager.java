/*
 * Lazily created singleton that supplies the base AppActivityManager with this app's fixed package
 * name, version name and version code.
 */
package com.nortedex.running.managers;

import com.nortedex.sharedpopups.AppActivityManager;

public class LocalActivityManager extends AppActivityManager {

    private static LocalActivityManager instance;

    private LocalActivityManager() {
        super();
    }

    /**
     * The first call creates the instance; every later call returns that same object.
     */
    public static LocalActivityManager getInstance() {
        if (instance == null) {
            instance = new LocalActivityManager();
        }
        return instance;
    }

    @Override
    public String getAppPackageName() {
        return "com.nortedex.running";
    }

    @Override
    public String getAppVersionName() {
        return "3.9100";
    }

    @Override
    public int getAppVersionCode() {
        return 692;
    }

}
