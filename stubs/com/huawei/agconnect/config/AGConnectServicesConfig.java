// Stand-in for Huawei AppGallery Connect's configuration reader, which no registry serves. It
// holds no configuration, as when agconnect-services.json is not packaged.
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {
    /** Read by the app only to load this class. */
    public static int i;

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig();
    }

    public String getString(String path) {
        return null;
    }
}
