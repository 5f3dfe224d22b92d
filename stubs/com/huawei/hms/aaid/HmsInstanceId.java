// Stand-in for Huawei HMS's HmsInstanceId, which no registry serves. It answers as a device
// without HMS Core does: a token request fails.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws Exception {
        throw new Exception("HMS Core is not available on this device");
    }
}
