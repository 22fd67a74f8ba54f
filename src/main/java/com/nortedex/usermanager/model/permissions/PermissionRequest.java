/*
 * Contract for continuing or abandoning a pending permission request.
 */
package com.nortedex.usermanager.model.permissions;

public interface PermissionRequest {

    void proceed();

    void cancel();
}
