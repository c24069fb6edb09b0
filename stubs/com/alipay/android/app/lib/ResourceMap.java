/*
 * Stand-in for the Alipay SDK's ResourceMap: keeps the Application for the SDK.
 */
package com.alipay.android.app.lib;

import android.app.Application;

public class ResourceMap {

    private static Application sApplication;

    public static void setApplication(Application application) {
        sApplication = application;
    }
}
