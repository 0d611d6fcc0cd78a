// Stand-in for the 360 game SDK's account (not served).
package com.qihoo.gamecenter.sdk.demosp.utils;

public class QihooUserInfo {
    private final String id;

    public QihooUserInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isValid() {
        return id != null && id.length() > 0;
    }
}
