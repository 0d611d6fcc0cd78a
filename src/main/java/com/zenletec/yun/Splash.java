/*
 * Runs a startup login flow: it shows the splash layout, opens the SDK login screen through
 * Matrix, reads an access token from the JSON login result, fetches the user's info with that
 * token and then starts ProjectX with the token and user id. Control passes from onResume to
 * doSdkLogin, then mLoginCallback, getUserInfo, onGotUserInfoCallback and startGameActivity.
 * mAccessToken and mQihooUserInfo hold the state shared between these steps. A missing token or
 * invalid user info sends the flow back to doSdkLogin, while a cancelled login simply stops.
 */
package com.zenletec.yun;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.demosp.utils.ProgressUtil;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoListener;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoTask;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONObject;

public class Splash extends Activity {
    private final static String TAG = "Splash";

	private final int SPLASH_DISPLAY_LENGTH = 3000;

	protected String mAccessToken = null;
	/**
	 * Starts true so the first onResume counts as a fresh resume; onPause sets it back, so each
	 * return to the foreground checks the login again.
	 */
	private boolean isPaused = true;
	private Handler handler = new Handler();
	protected QihooUserInfo mQihooUserInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("Splash_Activity","onCreate");
        super.onCreate(savedInstanceState);
        // Matrix is initialized here so that it is ready before onResume reaches Matrix.execute in
        // doSdkLogin.
        Matrix.init(this);
        setContentView(R.layout.splash);
    }

	@Override
	protected void onPause() {
		Log.i("Splash_Activity","onPause");
		isPaused = true;
		super.onPause();
	}

    @Override
	protected void onResume() {
	    Log.i("Splash_Activity","onResume");
		if (isPaused) {
			isPaused = false;

			// Login runs only while no token is held; once mLoginCallback stores a token, later
			// resumes skip the login screen.
			if (null == mAccessToken) {
				doSdkLogin();
			}
		}
		super.onResume();
	}

    private void startGameActivity(QihooUserInfo userInfo) {
		Intent intent = new Intent(this, ProjectX.class);
		intent.putExtra("token", mAccessToken);
		// The user info id is sent as "qid"; userInfo must not be null here, which
		// onGotUserInfoCallback checks before calling.
		intent.putExtra("qid", userInfo.getId());
		startActivity(intent);
	}

	public void onGotUserInfoCallback(QihooUserInfo userInfo) {
		// Rechecks the info, so a null or invalid result restarts login instead of launching the
		// game.
		if (userInfo == null || !userInfo.isValid()) {
			doSdkLogin();
		} else {
			mQihooUserInfo = userInfo;
			startGameActivity(mQihooUserInfo);
		}
	}

  	private String getUiBackgroundPicPath() {
		return null;
	}

	private String getUiBackgroundPathInAssets() {
		return null;
	}

	private Intent getLoginIntent(boolean isLandScape) {
		Intent intent = new Intent(this, ContainerActivity.class);

		// The isLandScape flag is forwarded as "screen_orientation"; doSdkLogin passes false.
		intent.putExtra("screen_orientation", isLandScape);

		intent.putExtra("function_code", 257);
		intent.putExtra("login_show_close_icon", false);
		intent.putExtra("support_offline", true);
		intent.putExtra("show_autologin_switch", true);
		intent.putExtra("hide_wellcom", true);
		// Both background helpers return null, so these two extras carry null values.
		intent.putExtra("ui_background_pictrue", getUiBackgroundPicPath());
		intent.putExtra("ui_background_picture_in_assets", getUiBackgroundPathInAssets());
		intent.putExtra("need_activation_code", false);

		intent.putExtra("autologin_noui", false);
		intent.putExtra("show_dlg_on_failed_autologin", true);

		return intent;
	}

	protected void doSdkLogin() {
	    Intent intent = getLoginIntent(false);
		Matrix.execute(this, intent, mLoginCallback);
	}

	// 获取用户信息
	private void getUserInfo() {
		final QihooUserInfoTask userInfoTask = QihooUserInfoTask.newInstance();
		final ProgressDialog progress = ProgressUtil.show(this,
				R.string.get_user_title, R.string.get_user_message,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (null != userInfoTask) {
							userInfoTask.doCancel();
						}
					}
				});
		userInfoTask.doRequest(Splash.this, mAccessToken, Matrix.getAppKey(Splash.this),
				new QihooUserInfoListener() {
					@Override
					public void onGotUserInfo(QihooUserInfo userInfo) {
						// The dialog is dismissed before any branch, so it closes whether login
						// restarts or the game starts.
						progress.dismiss();

						if (null == userInfo || !userInfo.isValid()) {
							doSdkLogin();
						} else {
							onGotUserInfoCallback(userInfo);
						}
					}
				});
	}

	/**
	 * Reports a cancel when "errno" is missing or equals -1: {"errno":-1} gives true and
	 * {"errno":0} gives false. Text that is not JSON throws and yields false, so the callback goes
	 * on to parse it.
	 */
	private boolean isCancelLogin(String loginRes) {
		 try {
			 JSONObject jsonRes = new JSONObject(loginRes);
			 int errno = jsonRes.optInt("errno", -1);
			 if (-1 == errno) {
				 return true;
			 }
		 } catch (Exception e) {
		 }

		 return false;
	 }

    /**
     * Returns the string at data.access_token, or null when the text is not JSON or either key is
     * absent.
     */
    private String parseAccessTokenFromLoginResult(String loginRes) {
		String token = null;

		try {
			JSONObject jsonRes = new JSONObject(loginRes);
			JSONObject data = jsonRes.getJSONObject("data");
			token = data.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return token;
	}

    private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			if (isCancelLogin(data)) {
				return;
			}

			// Clears any earlier user info before the new token is used to fetch fresh info.
			mQihooUserInfo = null;
			mAccessToken = parseAccessTokenFromLoginResult(data);

			// A null or empty token reopens the login screen, so login repeats until a token
			// arrives or the user cancels.
			if (!TextUtils.isEmpty(mAccessToken)) {
				getUserInfo();
			} else {
				doSdkLogin();
			}
		}
	};
}
