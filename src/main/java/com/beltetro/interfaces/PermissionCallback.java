package com.beltetro.interfaces;

/**
 * The Interface PermissionCallback.
 */
public interface PermissionCallback
{

    /**
     * On permission granted.
     *
     * @param requestCode
     * 		the request code
     */
    void onPermissionGranted(int requestCode);

    /**
     * On permission rejected.
     *
     * @param requestCode
     * 		the request code
     */
    void onPermissionRejected(int requestCode);

    /**
     * On permission result.
     *
     * @param requestCode
     * 		the request code
     */
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);

} // end interface PermissionCallback
