/*
 * Holds a callback that receives the request code of a granted permission.
 */
package com.renralio.nettools.utils;

public class PermissionUtils {

    public interface PermissionGrant {
        void permissionGranted(int requestCode);
    }
}
