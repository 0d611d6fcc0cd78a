// Stand-in for the 360 game SDK (not served): receives the account that a token belongs to.
package com.qihoo.gamecenter.sdk.demosp.utils;

public interface QihooUserInfoListener {
    void onGotUserInfo(QihooUserInfo userInfo);
}
