// Stand-in for the 360 game SDK (not served): the callback that the SDK's screens answer.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
