/*
 * Connects the game's SDK message layer to LoginService for Facebook and Twitter sign-in and to
 * PlayPayServer for payments, through one shared MWPack instance. HandlerMsg dispatches message
 * codes to the login, pay, role and external-login methods. init must run first, since it starts
 * the pay server and builds the static handler that pay gives to the pay screen. Social logins set
 * fbState or twState, and LoginService callbacks pass through update, which shows or hides one
 * shared wait dialog and posts a JSON login string through PostSdkPackMsg. Pay results come back
 * on the handler as an '&'-joined key=value string and end in a toast.
 */
package com.milania.newhh.mw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.milania.newhh.SdkPack;
import com.milania.newhh.utils.MD5;
import com.ixsatro.login.LoginService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import me.pplay.thirdpayplugin.PlayPayServer;

import org.json.JSONException;
import org.json.JSONObject;

public class MWPack extends SdkPack {
    /**
     * Eagerly created singleton: sharedInstance and getInstance both return this one object, so
     * every caller shares the flags, dialog and cached values below.
     */
    private static MWPack instance = new MWPack();
	public static SdkPack sharedInstance() {
        return getInstance();
    }
    public static MWPack getInstance() {
        return instance;
    }
    
    /**
     * The base class handles the message first, then this switch dispatches on msg.what; codes not
     * listed here do nothing further. Codes 11, 14 and 15 call toString on msg.obj, so those
     * messages need a non-null obj or a NullPointerException is thrown.
     */
    public void HandlerMsg(Message msg){
    	super.HandlerMsg(msg);
    	switch (msg.what) {
            case 3:
            	login();
            	break;

            case 4:
            	logout();
            	break;

            case 11:
                pay(msg.obj.toString());
                break;
            case 12:
                fblogin();
                break;
            case 13:
                twlogin();
                break;
            case 14:
            	createRole(msg.obj.toString());
            	break;
            case 15:
                loginEx(msg.obj.toString());
                break;
        }
    }
    
    /**
     * initSdk runs only after the base init, so a pack is ready to pay only once init has been
     * called.
     */
    public void init(Activity in_act,Handler in_handler){
    	super.init(in_act, in_handler);
    	initSdk();
    }
    
    
    
	private void initSdk() {
        LoginService.getInstance().debugOpen(false);

        System.out.println("PayApplication onCreate start");
        int ret = PlayPayServer.getInstance().startUp(activity, "");
        System.out.println("PayApplication ret = " + ret);
        // The handler must exist before pay, which passes sHandler to the pay screen as its result
        // target. new Handler() binds to the calling thread's Looper, so init has to run on a
        // thread that has one, such as the main thread.
        initHandler();
        getMccAndUnit();
        
        // log the key hash of each signing certificate
        try {
            // A missing package or an absent SHA algorithm is only printed, and init still
            // completes. Each certificate's SHA digest is Base64 encoded with DEFAULT flags, which
            // appends a newline.
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
           }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
	
	public void login(){
		
	}
	
	public void logout(){
		
	}

    public void pay(String paystr) {
        try {
            // A malformed paystr throws JSONException, which is caught below, so the user sees the
            // error toast and no order starts.
            JSONObject  json= new JSONObject(paystr);
            String strUserId =json.optString("userId");
            String strserverid =json.optString("serverid");
            // The server id goes out as "reserved", and the pay callback echoes it back under the
            // "reserved" key.
            // Example: userId "42", serverid "s3" gives
            // "currency=USD&googleonly=0&userid=42&reserved=s3". optString yields "" for absent
            // keys, so the order is still sent with empty fields.
            String orderInfo = "currency=USD&googleonly=0&userid="+strUserId+"&reserved="+strserverid;

            System.out.println("Check:"+orderInfo);
            PlayPayServer.getInstance().startActivityAndPay(activity, sHandler, orderInfo);
        } catch (Exception e) {
        	Toast.makeText(activity, "Pay Error!", Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Re-posts a login result obtained elsewhere in the same JSON shape the social logins use.
     * Example: sessionid "abc", account "u1", accid "7", time "100" gives
     * {"sessionid":"abc","uid":"u1&accid=7&time=100"}. getString throws on any absent key, so
     * partial input posts nothing and only prints the trace.
     */
    public void loginEx(String loginstr){


        try
        {
            JSONObject jsonObject = new JSONObject(loginstr);
            String sessionid = jsonObject.getString("sessionid");
            String uid = jsonObject.getString("account");
            String accid = jsonObject.getString("accid");
            String time = jsonObject.getString("time");
            String loginSucStr  = "{\"sessionid\":"  + "\""+sessionid+"\""+ ",\"uid\":"  + "\"" +uid+"&accid="+accid+"&time="+time + "\""+"}";

            PostSdkPackMsg(6,1,loginSucStr);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }
    
    
    
    private void initHandler() {
        // sHandler is static, so it is built once per process and later init calls keep the first
        // handler.
        if(sHandler == null){
            sHandler = new Handler(){//playpay
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    System.out.println("msg = " + msg);
                        try{
                            // Other message kinds are ignored. Any parse failure, such as a
                            // non-numeric pay_price, jumps to the catch and drops the whole result
                            // without a toast. Example: "pay_status=1&pay_price=4.99&currency=USD"
                            // sets payStatus 1, payPrice 4.99 and currency "USD", and leaves the
                            // other values at their defaults.
                            if (msg.what == PlayPayServer.MSG_WHAT_TO_APP) {
                                String retInfo = (String) msg.obj;
                                String[] strList = retInfo.split("&"); // the result is splited by '&'.
                                int msgCode = 0;
                                int payStatus = 0;
                                double payPrice = 0;
                                int errorCode = 0;
                                String currency = "";
                                String reserved = "";
                                String userid = "";
                                for (String str : strList) {
                                    // A part without '=' or with an empty value leaves paramStr
                                    // with one element and is skipped. A value containing '='
                                    // keeps only the text before its second '='.
                                    String[] paramStr = str.split("="); // the param is splited by '='.
                                    if (paramStr.length < 2) {
                                        continue;
                                    }
                                    if (paramStr[0].equals("msg_code")) { // the value of the "msg_code" is the return code.
                                        msgCode = Integer.parseInt(paramStr[1]);
                                    }else if (paramStr[0].equals("pay_status")) { // the value of the "pay_status" is the result of payment. -3: user cancel the pay; 0: pay fail; 1: pay success.
                                        payStatus = Integer.parseInt(paramStr[1]);
                                    }else if (paramStr[0].equals("pay_price")) { // the value of the "pay_price" is the price of the order.
                                        payPrice = Double.parseDouble(paramStr[1]);
                                    }else if (paramStr[0].equals("error_code")) { // the value of the "error_code" is the error code.
                                        errorCode = Integer.parseInt(paramStr[1]);
                                    }else if (paramStr[0].equals("currency")) { // the value of the "currency" is the currency of the order.
                                        currency = paramStr[1];
                                    }else if (paramStr[0].equals("reserved")) { // the value of the "reserved" is the reserved param sent with the order
                                        reserved = paramStr[1];
                                    }
                                    else if (paramStr[0].equals("userid")) { // the value of the "userid" is the user id sent with the order
                                        userid = paramStr[1];
                                    }
                                }
                                System.out.println("playpay result:msgCode="+msgCode+",payStatus="+payStatus+",payPrice="+payPrice+",errorCode="+errorCode+",currency="+currency+",reserved="+reserved+",userid="+userid);
                                // Only a pay-result code produces a toast; any other msg_code is
                                // just printed with the error code. A status other than success,
                                // fail or cancel is reported like a failure.
                                if(msgCode == PlayPayServer.MSG_CODE_PAY_RESULT){
                                    String payResult = "";
                                    if(payStatus==PlayPayServer.PAY_STATUS_SUCCESS){
                                        // With pay_price 4.99 and currency USD, the toast reads
                                        // "pay success：4.99USD".
                                        payResult = "pay success："+payPrice+currency;
                                    }else if(payStatus==PlayPayServer.PAY_STATUS_FAIL){
                                        payResult = "pay fail."+errorCode;
                                    }else if(payStatus==PlayPayServer.PAY_STATUS_USER_CANCEL){
                                        payResult = "user cancel.";
                                    }else{
                                        payResult = "pay fail."+errorCode;
                                    }
                                    System.out.println(payResult);
                                    Toast.makeText(activity, payResult,Toast.LENGTH_LONG).show();
                                }else{
                                    String callbackErrorInfo = "pay fail："+errorCode;
                                    System.out.println(callbackErrorInfo);
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            };
        }

    }
    
    private void getMccAndUnit() {
        System.out.println("getMccAndUnit start.");
        // Reads the pay server's country code and local currency once during init, just after the
        // pay server has been started, and keeps them in fields.
        mMcc = PlayPayServer.getInstance().getMcc();
        mCurrencyUnit = PlayPayServer.getInstance().getCurrencyLocal();
    }
    /**
     * Handles LoginService callbacks from both fblogin and twlogin. Each case acts only when the
     * matching fbState or twState flag marks that flow as active, and clears the flag when the
     * flow finishes, so a late callback only records mCurrentState.
     */
    private void update(int state, Object obj) {
        System.out.println("update state = " + state);
        mCurrentState = state;
        switch (state) {
            // State 0 means a login has started; the wait dialog stays up until the login
            // finishes (1 or 3) or is cancelled (2 or 4).
            case LoginService.STATE_PROCESSING: {
                showWaitDialog();
                break;
            }
            case LoginService.STATE_FB_LOGOUT: {
                // Facebook login cancelled; falls through to the Twitter check
                if(fbState == true && twState != true)
                {
                    dismissWaitDialog();
                    Toast.makeText(activity, "Fackbook logout",Toast.LENGTH_LONG).show();
                    fbState = false;
                }

            }
            case LoginService.STATE_TW_LOGOUT: {
                // Twitter login cancelled
                if(fbState != true && twState == true)
                {
                    dismissWaitDialog();
                    Toast.makeText(activity, "Twitter logout",Toast.LENGTH_LONG).show();
                    twState = false;
                }
                break;
            }
            case LoginService.STATE_FB_LOGGED: {
                // Facebook login finished
                if(fbState){
                    System.out.println("update STATE_FB_LOGIN");
                    dismissWaitDialog();
                    // obj must be a Map of strings here, or a ClassCastException is thrown that
                    // nothing in update catches. Example: accessToken "t" and userId "9" post
                    // {"sessionid":"<MD5 of t>","uid":"9&loginway=FB&fbdata=t"}, followed by code
                    // 14 with an empty payload.
                    Map<String, String> FBmap = (Map<String, String>) obj;
                    String FBaccessToken = FBmap.get("accessToken");
                    String FBuserId = FBmap.get("userId");
                    String FBname = FBmap.get("name");
                    System.out.println("userId = " + FBuserId + ", name = " + FBname);

                    String FBloginSucStr  = "{\"sessionid\":"  + "\""+MD5.MD5Encode(FBaccessToken)+"\""+ ",\"uid\":"  + "\"" +FBuserId+"&loginway=FB"+ "&fbdata="+FBaccessToken+"\""+"}";
                    PostSdkPackMsg(6,1,FBloginSucStr);
                    PostSdkPackMsg(14,1,"");
                    Toast.makeText(activity, "Fackbook login succeed",Toast.LENGTH_LONG).show();

                    fbState = false;
                }
                break;
            }
            case LoginService.STATE_TW_LOGGED: {
                // Twitter login finished
                if(twState){
                    System.out.println("update STATE_FB_LOGIN");
                    dismissWaitDialog();
                    // Same shape as the Facebook case, but uid also carries the token secret and
                    // this pack's consumer key and secret, and the follow-up message uses code 15.
                    Map<String, String> TWmap = (Map<String, String>) obj;
                    String TWaccessToken = TWmap.get("accessToken");
                    String TWuserId = TWmap.get("userId");
                    String TWname = TWmap.get("name");
                    String TWaccesstokenSecret = TWmap.get("accessTokenSecret");
                    System.out.println("userId = " + TWuserId + ", name = " + TWname);

                    String TWloginSucStr  = "{\"sessionid\":"  + "\""+MD5.MD5Encode(TWaccessToken)+"\""+ ",\"uid\":" + "\"" +TWuserId+"&loginway=TW"+"&accessTokenSecret="+TWaccesstokenSecret+"&twConsumerKey="+twConsumerKey+"&twConsumerKeySecret="+twConsumerKeySecret+"&twdata="+TWaccessToken+"\""+"}";
                    PostSdkPackMsg(6,1,TWloginSucStr);
                    PostSdkPackMsg(15,1,"");

                    Toast.makeText(activity, "Twitter login succeed",Toast.LENGTH_LONG).show();

                    twState = false;
                }
                break;
            }
            default: {
                System.out.println("update " + state);
                break;
            }
        }
    }
    
    
    
    /**
     * The dialog is created lazily and reused for every later login, so it stays tied to the
     * activity it was first built with.
     */
    private void showWaitDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(activity);
        }
        mProgressDialog.show();
    }
    /**
     * Does nothing if no dialog has been created yet, so a logout or logged callback can arrive
     * before any show.
     */
    private void dismissWaitDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
    
    /**
     * fbState is set before the login starts so that update accepts the Facebook callbacks. Every
     * state LoginService reports is passed to update unchanged.
     */
    public void fblogin(){
    	fbState = true;
    	LoginService.getInstance().facebookLogin(new LoginService.LoginCallback() {
            @Override
            public void call(int state, Object obj) {
                System.out.println("facebookLogin callback state = " + state);
                update(state, obj);
            }
        });
    }
    /**
     * Twitter counterpart of fblogin; it sets twState instead of fbState.
     */
    public void twlogin(){
    	twState = true;
        LoginService.getInstance().twitterLogin(new LoginService.LoginCallback() {
            @Override
            public void call(int state, Object obj) {
                System.out.println("twitterLogin callback state = " + state);
                update(state, obj);
            }
        });
    }
    
    
    
	public void createRole(String paystr){
		try{
    		JSONObject  json= new JSONObject(paystr);
    		String strServerName =json.getString("servername");
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	}
    
    private ProgressDialog mProgressDialog;
    private String mMcc = "";
    private String mCurrencyUnit = "";
    /**
     * Holds the last state passed to update, whether or not a case acted on it.
     */
    private int mCurrentState;
    
    /**
     * Set to true when a login flow starts, and cleared when update handles that flow's logged or
     * logout state.
     */
    private boolean fbState = false;
    private boolean twState = false;

    
    		
    static private Handler sHandler;
    
    /**
     * These values are placed inside the uid string of the Twitter login result.
     */
    String twConsumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    String twConsumerKeySecret = "YOUR_TWITTER_CONSUMER_SECRET";
    String twAccessTokenSecret = "YOUR_TWITTER_ACCESS_TOKEN_SECRET";
    
    
	 
	
}
