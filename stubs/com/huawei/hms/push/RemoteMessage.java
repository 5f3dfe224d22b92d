// Stand-in for Huawei HMS Push Kit's RemoteMessage, which no registry serves: the data as a JSON
// string, its map form and the sent time.
package com.huawei.hms.push;

import java.util.Map;

public class RemoteMessage {
    private final String data;
    private final Map<String, String> dataOfMap;
    private final long sentTime;

    public RemoteMessage(String data, Map<String, String> dataOfMap, long sentTime) {
        this.data = data;
        this.dataOfMap = dataOfMap;
        this.sentTime = sentTime;
    }

    public String getData() {
        return data;
    }

    public Map<String, String> getDataOfMap() {
        return dataOfMap;
    }

    public long getSentTime() {
        return sentTime;
    }
}
