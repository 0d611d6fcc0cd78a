/*
 * Hosts the Cocos2d-x game as its Android activity and offers static helpers for device facts,
 * memory, URLs, package install and image saving, each reaching the activity through the static
 * sInstance set in onCreate. Payments run through the Matrix SDK: buyIPA builds the request, and
 * mPayCallback parses the result and reports it to native code via LibClient.nativeOnPurcharseEnd.
 * Login runs doSdkLogin, mLoginCallback extracts the token, getUserInfo fetches the user and
 * onGotUserInfoCallback stores its id; an empty token or invalid user info restarts doSdkLogin.
 */
package com.zenletec.yun;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.sharesdk.ShareSDKUtils;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.demosp.utils.ProgressUtil;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoListener;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoTask;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectX extends Cocos2dxActivity{
	public final static  String ACCESS_TOKEN = "token";
	public final static String QIHOO_USER_ID = "qid";
	
    /**
     * Maps purchasable product ids to the price string buyIPA sends as the payment amount; a
     * product id missing here makes buyIPA do nothing.
     */
    public HashMap<String,String> m_products = new HashMap<String,String>();
    /**
     * Holds the id of the payment in progress, or the empty literal when none; buyIPA sets it and
     * mPayCallback resets it, so a second buyIPA call while a payment is open is ignored.
     */
    private String mCurProtuctId = "";
    /**
     * User id and token start from the launching intent's qid and token extras (the keys named by
     * the constants above), are replaced by the login flow, and go into every payment request.
     */
    private String m_uid = "";
    private String m_token = "";
	
	/**
	 * Total RAM in MB, static so it survives activity recreation; read from /proc/meminfo only on
	 * a first launch.
	 */
	private static int iTotalMem = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		Log.i("ProjectX_Activity","onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Static helpers reach the activity only through sInstance, so the newest instance
		// replaces any older one here.
		if(null != sInstance)
			Log.i("ProjectX_Activity","There should be only one ProjectX activity!");
		
		sInstance = this;
		
        Matrix.init(this);
        
        // One-time setup skipped when the activity is recreated from saved state: registers the
        // sellable product, caches total memory, keeps the screen on and prepares ShareSDK.
        if (savedInstanceState == null) {
        	m_products.put("com.zenletec.yun.token0", "600");
			iTotalMem = readAndroidDeviceTotalMemory();
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			ShareSDKUtils.prepare();
        }
        
        // getStringExtra yields null for a missing extra, so m_uid and m_token can be null until
        // login completes.
        Intent intent = getIntent();
		m_uid = intent.getStringExtra("qid");
		m_token = intent.getStringExtra("token");
		
	} 
	@Override
	protected void onDestroy() { 
		super.onDestroy();
		
	}
	
	private static ProjectX sInstance = null;
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static Context getContext() {
		return sInstance;
	}
	
	/**
	 * finish() closes the activity, then System.exit(0) ends the whole process, native game
	 * included.
	 */
	public void exitGame() {
		this.finish();
		System.exit(0);
	}


	/**
	 * Back always quits the game outright; every other key goes to Cocos2dxActivity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	exitGame();
            bRet = true;
        }
        else
        {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

	@Override
	public void onLowMemory() {
		// Forwards the system's low-memory signal to native code.
		LibClient.nativeLowMemory();
	}
	
	static {
		// Runs once when the class is loaded, ahead of any activity instance, loading the C++
		// runtime library first and then projectx.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("projectx");
	}
	
    /**
     * Returns the telephony device id; requires onCreate to have set sInstance.
     */
    public static String getAndroidDeviceIdentifierForVendor(){
    	TelephonyManager tm = (TelephonyManager) sInstance.getSystemService(
                Context.TELEPHONY_SERVICE);
    	String tmDevice = tm.getDeviceId();
        return tmDevice;
    }
    
    /**
     * Returns the intent's qid extra until onGotUserInfoCallback replaces it with the logged-in
     * user's id.
     */
    public static String getAppUserID(){
    	return sInstance.m_uid;
    }
    
    public static String getAndroidDeviceModel(){
    	return Build.MODEL;
    }
    
    public static String getAndroidDeviceSysVersion(){
    	return Build.VERSION.RELEASE;
    }
    
	/**
	 * Returns the value cached by onCreate, or 0 if that never ran in this process.
	 */
	public static int getAndroidDeviceTotalMemory() {
		return iTotalMem;
	}
	
	/**
	 * Parses the first /proc/meminfo line: for "MemTotal:  2048000 kB" the text between ':' and
	 * the first 'k' trims to 2048000, and 2048000/1024 gives 2000 MB.
	 */
	private static int readAndroidDeviceTotalMemory() {
		String memInfoPath = "/proc/meminfo";    
        String firstLine = null;
        BufferedReader reader = null;        
        try {            
            reader = new BufferedReader(new FileReader(memInfoPath), 8);    
            firstLine=reader.readLine();
        }catch (FileNotFoundException e){
            e.printStackTrace();    
        }catch (IOException e){
            e.printStackTrace();    
        }
        finally {
        	if(reader != null){
        		try {
        			reader.close();
        		}catch(IOException e){
        			e.printStackTrace();
        		}
        	}
        }
            
        // first line looks like "MemTotal:  123456 kB"
        int begin = firstLine.indexOf(':');    
        int end = firstLine.indexOf('k');    
        firstLine = firstLine.substring(begin + 1, end).trim();    
        return Integer.parseInt(firstLine)/1024;  
	}
	
	
	/**
	 * Asks ActivityManager for available memory in bytes and converts to MB, e.g. 536870912 /
	 * 1048576 = 512.
	 */
	public static int getAndroidDeviceFreeMemory() {
	    ActivityManager activityManager = 
	            (ActivityManager) sInstance.getSystemService(Context.ACTIVITY_SERVICE);           
	    ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();  
	    activityManager.getMemoryInfo( outInfo );
	    return (int)(outInfo.availMem/1048576);
	}
	
	/**
	 * Launches the system installer for an APK path; a missing file is logged and ignored.
	 */
	public static void installPackage(String fileName) {
        File file = new File(fileName); 
        if (!file.exists()) {
        	Log.i("ProjectX_Activity","!file.exists()");
            return;
        }  
        
        String filePath = fileName;
		try {
			// The canonical path resolves links and relative parts; on failure the given name is
			// used as is.
			filePath = file.getCanonicalPath();
		} catch (Exception e) {}
        
  
        // Makes the file world-readable so the installer, which runs as another app, can open it.
        chmod("644", filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");  
        
        if(null == sInstance)
        	Log.i("ProjectX_Activity","null == sInstance");
        
        sInstance.startActivity(intent); 
	}
    
    /**
     * Runs the chmod binary through Runtime.exec without waiting for it to finish; launch errors
     * are only logged.
     */
    public static void chmod(String permission, String path) {  
        try {
            String[] command = {"chmod", permission, path};  
            Runtime runtime = Runtime.getRuntime();  
            runtime.exec(command);  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    }
    
	/**
	 * Tries the stock browser component first; if it is absent, the ActivityNotFoundException
	 * branch clears the component so the system picks any app that handles the URL. Does nothing
	 * before onCreate.
	 */
	public static void openAndroidWebsite( String url){
		if( null != sInstance ){
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			it.setClassName("com.android.browser","com.android.browser.BrowserActivity");
			try {
				sInstance.startActivity(it);
			} catch (ActivityNotFoundException e) {
				sInstance.startActivity(it.setComponent(null));
			}
		}
	}
	
	/**
	 * Same browser-first logic as openAndroidWebsite.
	 */
	public static void openAndroidBBS(String url){
		if( null != sInstance ){
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			it.setClassName("com.android.browser","com.android.browser.BrowserActivity");
			try {
				sInstance.startActivity(it);
			} catch (ActivityNotFoundException e) {
				sInstance.startActivity(it.setComponent(null));
			}
		}
	}
	
	/**
	 * Decodes the image file at url, saves it as a PNG under Pictures/yun and opens it in a
	 * viewer, all posted to the UI thread.
	 */
	public static  void SaveImageToPhotosAlbum(String url){
		 sInstance.runOnUiThread(new Runnable(){
             @Override
             public void run() {
            	 	if( null != sInstance ){
            	        Bitmap bitmap = BitmapFactory.decodeFile( url );
            	        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "yun");
            	        path.mkdirs();
            	        /* 创建文件 */
            	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            	        java.util.Date date=new java.util.Date();
            	        String fileName = sdf.format(date);
            	        File file = new File(path, fileName +".png");
            	        // Avoids overwriting: the name is the current date as yyyy-MM-dd, and if
            	        // that .png exists the loop tries -1, -2 and so on, so a third save on one
            	        // day becomes <date>-2.png.
            	        for (int i = 1; file.exists(); i++)
            	        	file = new File(path, fileName + "-" + i + ".png");
            	        FileOutputStream fOut = null;
            	        try {
            	            fOut = new FileOutputStream(file);
            	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            	            fOut.flush();
            	            fOut.close();
            	        }catch (Exception e) {
            	        	e.printStackTrace();
            	        	try { if (fOut != null) fOut.close(); } catch (IOException e2) {}
            	        	// On a write failure the stream is closed and the viewer is not
            	        	// opened.
            	        	return;
            	        }
            	        
            	        Intent intent = new Intent(Intent.ACTION_VIEW);  
            	        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);  
            	        intent.setDataAndType(Uri.fromFile(file), "image/png");  
            	        sInstance.startActivity(intent);  
            	 	}
             }
		 });
	}
	
	/**
	 * Reads cpu0's current scaling frequency; if the file cannot be read, curFreq keeps the
	 * notAvailable reference and 0 is returned, otherwise e.g. 1512000 kHz gives 1.512 GHz.
	 */
	public static float getAndroidDeviceCPUFrequency() {
		String notAvailable = "N/A";
		String curFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
 
		String curFreq = notAvailable;
  		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(curFreqPath));
			try {
				curFreq = reader.readLine();
				curFreq = curFreq.trim();
			} finally {
				reader.close();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	      // the file holds kHz, the result is GHz
	      return curFreq == notAvailable ? 0.0f : Float.valueOf(curFreq)/1000F/1000F ;
	}

	/**
	 * Starts a payment for a product listed in m_products unless another is still open; unknown
	 * ids do nothing and get no callback.
	 */
	public static void buyIPA(String product_id,boolean nonconsumable) {
		
		if( sInstance.mCurProtuctId == ""){
			String price = sInstance.m_products.get(product_id);
			if( price != null ){
				sInstance.mCurProtuctId = product_id;
		        Bundle bundle = new Bundle();   
		        bundle.putBoolean("screen_orientation", false);   
		        bundle.putString("ui_background_pictrue", "");  
		                           
		        bundle.putString("access_token", sInstance.m_token);   
		        bundle.putString("qihoo_user_id", sInstance.m_uid);   
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		        java.util.Date date=new java.util.Date();
		        // Order id is product id, user id and a 14-digit timestamp concatenated, e.g.
		        // product p and user 42 give p42 followed by yyyyMMddHHmmss.
		        bundle.putString("app_order_id", product_id+sInstance.m_uid+sdf.format(date));   
		        bundle.putString("amount", price);   
		        bundle.putString("product_name", product_id);   
		        bundle.putString("product_id", product_id);   
		        bundle.putString("notify_uri", "https://openapi.360.cn/status.html");      
		        bundle.putString("app_name", "单机赵云传");    
		                           
		        bundle.putString("app_user_id",sInstance.m_uid);   
		        bundle.putString("app_user_name", sInstance.m_uid);   
		           
		        Intent intent = new Intent(sInstance, ContainerActivity.class);   
		        intent.putExtras(bundle);   
		        // 支付功能
		        intent.putExtra("function_code", 1025);   
		        //背景图
		        intent.putExtra("ui_background_pictrue", "");  
		        // Hands the intent to the SDK, which reports back through mPayCallback.
		        Matrix.invokeActivity(sInstance, intent, sInstance.mPayCallback);  
			}
		}
	}
	
	/**
	 * Turns the payment result into one nativeOnPurcharseEnd call with status 1 for success and 2
	 * for failure, cancel or pending; the reported order id is a fresh yyyyMMddHHmmss timestamp,
	 * not the app_order_id sent by buyIPA.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {   
	    @Override   
	    public void onFinished(String data) {   
	        Log.d(TAG, "mPayCallback, data is " + data);   
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	        java.util.Date date=new java.util.Date();
	        final String order_id = sdf.format(date);
	        
	        // An empty result ends the payment without telling native code.
	        if (TextUtils.isEmpty(data)) {   
	        	mCurProtuctId = "";
	        	return;   
	        }   	        
	        try {   
	        	 
	            JSONObject jsonRes = new JSONObject(data);   
	            // error_code 状态码：0 支付成功， -1 支付取消， 1 支付失败， -2 支付进行中   
	            int errorCode = jsonRes.optInt("error_code");   
	            	            
	            // Success and failure post the native call to the UI thread, while cancel and
	            // pending call it directly on the callback's thread; unlisted codes and JSON
	            // errors send no native call.
	            switch (errorCode) {   
	            case 0:  
	                final String product_id = mCurProtuctId;
	                
	                runOnUiThread(new Runnable() {
						@Override
						public void run() {
			                LibClient.nativeOnPurcharseEnd(product_id,order_id,m_uid,1);
						}
	                });
	                
	   
	                break;   
	            case 1:   
	                String errorMsg = jsonRes.optString("error_msg");   
	                showDialog("购买失败", errorMsg); 
	                final String product_id2 = mCurProtuctId;
	                
	                runOnUiThread(new Runnable() {
						@Override
						public void run() {
			                LibClient.nativeOnPurcharseEnd(product_id2,order_id,m_uid,2);
						}
	                });
	            	
	                break;   
	            case -1:   
	                // 支付取消   
	                
	                isAccessTokenValid = true;
	                String message = jsonRes.optString("error_msg"); 
	                final String product_id3 = mCurProtuctId;
	                
	                LibClient.nativeOnPurcharseEnd(product_id3,order_id,m_uid,2);
	                break;   
	            case -2:   
	                // 支付进行中   
	                isAccessTokenValid = true;
	                final String product_id4 = mCurProtuctId;
	                
	                LibClient.nativeOnPurcharseEnd(product_id4,order_id,m_uid,2);
	                	                
	                break;   
	            // Both codes restart login through doSdkLogin instead of reporting to native code.
	            case 4009911:   
	                // 重新拉起登录流程   
	                doSdkLogin();   
	                break;   
	            case 4010201:   
	                // 重新拉起登录流程   
	                doSdkLogin();   
	                break;   
	            default:   
	                break;   
	            }   
	        } catch (JSONException e) {   
	            e.printStackTrace();   
	        }   
	        // Reached after every parsed or unparsable result, so the next buyIPA can start.
	        mCurProtuctId = "";
	    }   
	};   

	/**
	 * Stores the logged-in user's id; a null or invalid result restarts login.
	 */
	public void onGotUserInfoCallback(QihooUserInfo userInfo) {   
	    if (userInfo != null && userInfo.isValid()) {   
	        m_uid = userInfo.getId();  	        
	    } else {   
	        // 获取用户信息出错   
	    	doSdkLogin();   
	    }   
	}   

	/**
	 * Both background getters return null, so the login intent carries null picture extras.
	 */
	private String getUiBackgroundPicPath() {
		return null;
	}
	
	private String getUiBackgroundPathInAssets() {
		return null;
	}
	
	protected boolean isQTValid;
	protected boolean isAccessTokenValid;
	/**
	 * A cancelled login is dropped; otherwise the parsed token is stored in m_token, then a
	 * non-empty token leads to getUserInfo and an empty one to another doSdkLogin.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {   
        @Override   
        public void onFinished(String data) {   
            if (!isCancelLogin(data)) {   
            	m_token = parseAccessTokenFromLoginResult(data);   
                if (!TextUtils.isEmpty(m_token)) {   
                	// 根据token获取用户信息   
                    getUserInfo();   
                } else {   
                    // 重新拉起sdk登录   
                    doSdkLogin();   
                }   
            }   
        }   
    };   
    
    /**
     * Treats a missing or -1 errno as a cancel, so "{}" counts as cancelled; unparsable data is
     * not a cancel, goes on to token parsing, yields null there and restarts login.
     */
    private boolean isCancelLogin(String data) {
    	try {
    		JSONObject jsonRes = new JSONObject(data);
    		int errno = jsonRes.optInt("errno", -1);
    		if (-1 == errno) {
    			// 取消登录不做处理
    			return true;
    		}
    	} catch (Exception e) {
    		return false;    		
    	}
    	return false;
    }
    
    /**
     * Expects {"data":{"access_token":...}}; any missing key or bad JSON is logged and yields
     * null.
     */
    private String parseAccessTokenFromLoginResult(String loginRes) {   
    	try {
    		JSONObject jsonRes = new JSONObject(loginRes);
    		JSONObject dataJson = jsonRes.getJSONObject("data");
    		return dataJson.getString("access_token");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;   
    	} 
    }  
    
	private static final String TAG = "ProjectX";
	/**
	 * Always requests the portrait login screen and routes its result to mLoginCallback.
	 */
	protected void doSdkLogin() {   
		Intent intent = getLoginIntent(false);   
	    Matrix.execute(ProjectX.this, intent, mLoginCallback);   
	}   
	
	private Intent getLoginIntent(boolean isLandScape) {   
        // 使用登录界面   
        Intent intent = new Intent(ProjectX.this, ContainerActivity.class);   
        // 设置是否为横屏显示, true为横屏显示, false为竖屏显示   
        intent.putExtra("screen_orientation", isLandScape);   
        // 设置功能为登录功能   
        intent.putExtra("function_code", 257);   
        // 设置登录界面是否显示关闭按钮   
        intent.putExtra("login_show_close_icon", false);   
        // 是否支持离线登录
        intent.putExtra("support_offline", false);   
        // 是否显示自动登录开关  
        intent.putExtra("show_autologin_switch", true);  
        // 是否隐藏欢迎语句 
        intent.putExtra("hide_wellcom", true);  

        // 设置SDK 登录界面的背景图片   
        intent.putExtra("ui_background_pictrue", getUiBackgroundPicPath()); 
        intent.putExtra("ui_background_picture_in_assets", getUiBackgroundPathInAssets()); 
        intent.putExtra("need_activation_code", false);      
           
        intent.putExtra("autologin_noui", true); 
        // 自动登录失败后是否弹框
        intent.putExtra("show_dlg_on_failed_autologin", false);
        
        return intent;   
    }   
	
	/**
	 * Fetches user info for m_token while a cancellable progress dialog is shown; cancelling the
	 * dialog cancels the request.
	 */
	private void getUserInfo() {   
	    final QihooUserInfoTask userInfoTask = QihooUserInfoTask.newInstance();   
	    final ProgressDialog progress= ProgressUtil.show(this, R.string.get_user_title, R.string.get_user_message, new DialogInterface.OnCancelListener() {   
	  
	        @Override   
	        public void onCancel(DialogInterface dialog) {   
	            if (userInfoTask != null) {
	                userInfoTask.doCancel();   
	            }
	        }   
	    });   
	  
	    QihooUserInfoListener userInfoListener = new QihooUserInfoListener() {   
	  
	        @Override   
	        public void onGotUserInfo(QihooUserInfo userInfo) {   
	            // The dialog is dismissed first whatever the outcome; a valid user goes to
	            // onGotUserInfoCallback, anything else restarts login.
	            progress.dismiss();   
	            if (userInfo != null && userInfo.isValid()) {   
	            	onGotUserInfoCallback(userInfo);   
	            } else {   
	                // 获取用户信息出错   
	            	doSdkLogin();   
	            }   
	        }   
	    };   
	    // The request needs m_token and the SDK's app key, so it runs only after mLoginCallback
	    // stored a non-empty token.
	    userInfoTask.doRequest(ProjectX.this, m_token, Matrix.getAppKey(this), userInfoListener);   
	
	}
}
