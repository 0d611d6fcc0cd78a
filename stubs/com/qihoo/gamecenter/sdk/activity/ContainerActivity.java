// Stand-in for the 360 game SDK's own screen (not served). Launched, it answers the held callback
// once and finishes, by the intent's function_code: 257 signs in a stand-in account, issuing it a
// new token; 1025 answers unpaid. Only a test's own call to setNextAnswer gives other JSON.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ContainerActivity extends Activity {
    public static final String STAND_IN_ACCOUNT = "100000001";
    private static final Map<String, String> accounts = new HashMap<String, String>();
    private static IDispatcherCallback held;
    private static String nextAnswer;

    public static void hold(IDispatcherCallback callback) {
        held = callback;
    }

    public static void setNextAnswer(String json) {
        nextAnswer = json;
    }

    /** The account signed in with the token, or null for a token never issued. */
    public static String accountOf(String token) {
        return accounts.get(token);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IDispatcherCallback callback = held;
        String answer = nextAnswer;
        held = null;
        nextAnswer = null;
        if (answer == null) {
            if (getIntent().getIntExtra("function_code", 0) == 257) {
                String token = UUID.randomUUID().toString();
                accounts.put(token, STAND_IN_ACCOUNT);
                answer = "{\"errno\":0,\"data\":{\"access_token\":\"" + token + "\"}}";
            } else {
                answer = "{\"error_code\":-1,\"error_msg\":\"unpaid\"}";
            }
        }
        if (callback != null) {
            callback.onFinished(answer);
        }
        finish();
    }
}
