/*
 * Contract through which a caller supplies a directory path for writing files.
 */
package com.nortedex.usermanager.model.permissions;

public interface UserManagerHelperCallback {

    String getWritableDirectory();
}
