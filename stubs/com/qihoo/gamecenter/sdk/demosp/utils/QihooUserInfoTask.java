// Stand-in for the 360 game SDK's account request (not served): it answers on the main thread
// after ANSWER_DELAY_MS, as a network answer would come, with the account that ContainerActivity
// signed in with the token, or null for a token it never issued.
package com.qihoo.gamecenter.sdk.demosp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;

public class QihooUserInfoTask {
    public static final long ANSWER_DELAY_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static QihooUserInfoTask newInstance() {
        return new QihooUserInfoTask();
    }

    public void doRequest(Context context, final String token, String appKey,
            final QihooUserInfoListener listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String id = ContainerActivity.accountOf(token);
                listener.onGotUserInfo(id == null ? null : new QihooUserInfo(id));
            }
        }, ANSWER_DELAY_MS);
    }

    /** Drops an answer still pending. */
    public void doCancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
