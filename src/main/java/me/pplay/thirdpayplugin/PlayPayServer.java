/*
 * Public payment entry point that drives the "me.pplay.thirdpay" plugin through PlayEngine using
 * numbered commands. Command 1 carries the app id at startup, 2 the caller's Handler, 3 the order
 * data and merchant id. getMcc and getCurrencyLocal return the results of commands 5 and 6 as
 * Strings. startUp must come first, since every other public method checks mInitResult before
 * calling the plugin.
 */
package me.pplay.thirdpayplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import me.pplay.thirdpayplugin.service.PluginCallBack;

public class PlayPayServer{
	private static PlayPayServer playPayServer;
	private Context mContext;
	
	private PlayEngine mEngine;
	
	/**
	 * -1 before any startUp, 0 while starting or after a failure, and 1 once the startup command
	 * has been sent.
	 */
	private int mInitResult = -1;
	private String mStartUpInfo;

	/**
	 * Sent as "merchantid" with every pay command (3).
	 */
	private static final int MERCHANT_ID = 9990000;

	//成功:0, 正在支付中返回1， 没有startUp返回2
	public static final int PAY_RETURN_SUCCESS = 0;//支付成功
	public static final int  PAY_RETURN_FAILED  = -1;//支付失败
	public static final int PAY_RETURN_PAYING_ERROR = 1;
	public static final int PAY_RETURN_UNINIT_ERROR = 2;//先startUp
	public static final int PLAYPAY_SDK_VERSION = 100;
	
	public static final String PARAM_NAME_PAY_STATUS = "pay_status";
	public static final String PARAM_NAME_ERROR_CODE = "error_code";
	public static final String PARAM_NAME_PAY_CURRENCY = "currency";
	public static final String PARAM_NAME_PAY_RESERVED = "reserved";
	
	public static final String PARAM_NAME_PAY_PRICE = "pay_price";
	public static final String PARAM_NAME_PAY_USERID = "userid";
	public static final String PARAM_NAME_MSG_CODE = "msg_code";
	
	public static final int PAY_STATUS_SUCCESS = 1;
	public static final int PAY_STATUS_FAIL = 0;
	public static final int PAY_STATUS_USER_CANCEL = -3;
	
	public static final int MSG_WHAT_TO_APP = 1000;
	public static final int MSG_CODE_PAY_RESULT = 100;
	
	public static final String PAY_SYMBOLIC_NAME = "me.pplay.thirdpay";
	private static final String PAY_APK_NAME = "me.pplay.thirdpay.apk";

	private static Handler sHandler = null;
	
	private PlayPayServer() {
		mEngine = PlayEngine.getInstance(); 
	}
	
	/**
	 * Creating the instance also fetches the PlayEngine singleton.
	 */
	public static PlayPayServer getInstance(){
		if(playPayServer == null){
			playPayServer = new PlayPayServer();
		}
		
		return playPayServer;
	}
	
	public interface PlayPayCallback {
		void callBack(int code, Object obj);
	}
	
	/**
	 * Returns 0 on success or when startup already finished, and -1 for a null context or an
	 * exception.
	 */
	public int startUp(Context context, String appid) {
		
		System.out.println("startUp start.playpay sdk ver: " + PLAYPAY_SDK_VERSION + ", mInitResult = " + mInitResult);
	
		if(1 == mInitResult) {
			System.out.println("startUp has done.");
			return 0;
		}
		
		mInitResult = 0;
		
		if(context == null){
			System.out.println("context is null, return!");
			return -1;
		}
		
		try {
			
			mContext = context;
			mStartUpInfo = appid;
			
		
			// Null apks makes HostProperty.AutoStart return null, so no asset is auto-started.
			mEngine.init(context, null);
			// The install outcome is only printed; startUp goes on to command 1 whatever code it
			// reports.
			mEngine.install(PAY_APK_NAME, new PluginCallBack() {
				
				@Override
				public void result(int code, Object obj) {
					System.out.println(PAY_APK_NAME + " install result code = " + code + ", obj = " + obj);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mInitResult = 0;
			return -1;
		}
	
		try {
			Map<String, Object> startupData = new HashMap<String, Object>();
			startupData.put("startupinfo", appid);
			
			mEngine.platEx(PAY_SYMBOLIC_NAME, mContext, 1, startupData, new PluginCallBack() {
				@Override
				public void result(int code, Object obj) {
					
					mInitResult = 1;
					
					System.out.println(PAY_SYMBOLIC_NAME + " startup result code = " + code + ", obj = " + obj);
					// The && guards the cast. When platEx reports code 0 with a null obj because
					// the bundle is missing, the cast is never reached. Code 1 with obj 1 triggers
					// a second install of the same APK.
					if (1 == code && 1 == (Integer)obj) {
						try {
							mEngine.install(PAY_APK_NAME, new PluginCallBack() {
								
								@Override
								public void result(int code, Object obj) {
									System.out.println(PAY_APK_NAME + " update." + "install result code = " + code + ", obj = " + obj);
								}
							});
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}} );
			// Set as soon as platEx returns, so startup counts as done even when platEx reported 0
			// or -1 through the callback.
			mInitResult = 1;
		} catch (Exception e) {
			e.printStackTrace();
			mInitResult = 0;
			return -1;
		}
			
		System.out.println("startUp end.");
		
		return 0;
	}

	/**
	 * Returns -1 with a toast when startup is not done, hd is null, or orderInfo is empty or
	 * malformed. Otherwise returns 0 once commands 2 and 3 were sent, and their results are only
	 * printed.
	 */
	public int startActivityAndPay(Activity context, Handler hd, String orderInfo) {
		
		System.out.println("startActivityAndPay mInited = " + mInitResult + ", orderInfo = " + orderInfo);
		
		if(1 != mInitResult) {
			showToast("Please wait... Try again later.");
			return PAY_RETURN_FAILED;
		}
		
		if (hd == null) {
			showToast("Error! startActivityAndPay hd is null.");
			return PAY_RETURN_FAILED;
		}
		
		if (orderInfo == null|| orderInfo.equals("")) {
			showToast("Error! startActivityAndPay orderInfo is null.");
			return PAY_RETURN_FAILED;
		}

		try {
			// Every "&" piece needs a value after "=". "id=7&sum=" fails, because
			// "sum=".split("=") yields ["sum"] and keyValue[1] throws. "a=b=c" passes, since only
			// the first two parts are read.
			String[] orders = orderInfo.split("&");
			for(String order : orders){
				
				String[] keyValue = order.split("=");
				String key = keyValue[0];
				String value = keyValue[1];
				System.out.println(key + "=" + value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast("Error! Please check the parameter:" + orderInfo);
			return PAY_RETURN_FAILED;
		}
		
		// do init for pay data, then do callPay.
		
		sHandler = hd;
		
		try {
			
			// Command 2 receives the Handler object itself.
			mEngine.platEx(PAY_SYMBOLIC_NAME, context, 2, hd, new PluginCallBack() {
				
				@Override
				public void result(int code, Object obj) {
					System.out.println("init code=" + code + " obj=" + obj);
					
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
			return PAY_RETURN_FAILED;
		}
		
		try {
			
			Map<String, Object> payData = new HashMap<String, Object>();
			payData.put("orderinfo", orderInfo);
			payData.put("merchantid", MERCHANT_ID);
			
			mEngine.platEx(PAY_SYMBOLIC_NAME, context, 3, payData, new PluginCallBack() {
				
				@Override
				public void result(int code, Object obj) {
					
					System.out.println("startActivityAndPay code=" + code + " obj=" + obj);
					
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
			return PAY_RETURN_FAILED;
		}
		
		return PAY_RETURN_SUCCESS;
	}
	
	public String getMcc() {
		
		System.out.println("getMcc start.mInitResult = " + mInitResult);
		
		String result = "";
		
		// Returns "" unless startup is done.
		if(1 != mInitResult){
			System.out.println("getMcc Initialization fail.");
		}else {
			
			try {			
				System.out.println("getMcc init completed");
				// Null when the bundle or its service is missing. If the plugin returns a
				// non-String, the cast throws and result stays "".
				result = (String) mEngine.platEx(PAY_SYMBOLIC_NAME, mContext, 5, null, new PluginCallBack() {
					
					@Override
					public void result(int code, Object obj) {
						System.out.println("getMcc result: code = " + code + ", obj = " + obj);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			System.out.println("getMcc mcc = " + result);
		}
		
		return result;
	}
	
	public String getCurrencyLocal() {
		String result = "";
		
		if(1 != mInitResult){
			System.out.println("getCurrencyLocal Initialization fail.");
		}else {
			
			try {			
				// Same as getMcc but with command 6: null from a missing bundle or service, ""
				// after a failed cast.
				result = (String) mEngine.platEx(PAY_SYMBOLIC_NAME, mContext, 6, null, new PluginCallBack() {
					
					@Override
					public void result(int code, Object obj) {
						System.out.println("getCurrencyLocal result: code = " + code + ", obj = " + obj);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			System.out.println("getCurrencyLocal currency = " + result);
		}
		
		return result;
	}
	
	private void showToast(String message){
		// Before startUp stores a context nothing is shown. For example, calling
		// startActivityAndPay first returns -1 with no toast.
		if(mContext != null){
			try {
				// Toast creation throws on a thread without a Looper; the catch absorbs it.
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
