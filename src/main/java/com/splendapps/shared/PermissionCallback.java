/*
 * Callback for a runtime permission request's outcome.
 */
package com.splendapps.shared;

public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
