/*
 * Passes the game's analytics calls to the AppsFlyer SDK singleton. The constructor stores the dev
 * key and the activity, which also serves as the context. onActivityCreate must run first: it
 * gives the SDK the IMEI and Android ID and starts tracking with the key. currencyCode and
 * CustomerUserId set values across the whole SDK, and trackEvent turns known event names plus a
 * "@@@"-separated content string into SDK events. The resume, pause and stop hooks do nothing.
 */
package com.tordetix.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerInterface {
	
	/**
	 * Values callers pass as eventName to trackEvent; each value is also the event name the SDK
	 * receives.
	 */
	public static final String ENENT_AF_COMPLETE_REGISTRATION = "af_complete_registration";
	public static final String ENENT_AF_LOGIN = "af_login";
	public static final String ENENT_AF_START_CLENT ="af_start_clent";
	public static final String ENENT_AF_START_CHOOSE_ROLE = "af_start_choose_role";
	public static final String ENENT_AF_FACEBOOK_LOGIN = "fb_login";
	public static final String ENENT_AF_GET_REWARD   = "af_get_reward";
	public static final String EVENT_AF_PURCHASE = "af_purchase";
	
	public static final String EVENT_AF_LEVEL_ACHIEVED = "af_level_achieved";
	
	/**
	 * Used only by startTracking.
	 */
	private String Dev_Key;
	public Activity act;
	public Context context;
	public AppsflyerInterface(String dev,Activity activity){
	    this.Dev_Key=dev;
		this.act=activity;		
		this.context=activity;		
	}
	
	public void onActivityCreate(){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		try {
			// imei stays null when permission is denied, and null is then passed to setImeiData.
			imei = tm.getDeviceId();
		} catch (SecurityException ex) {
			// Without the phone-state permission, and on Android 10 and later, there is no IMEI.
		}
		String androidId = Settings.Secure.getString(act.getContentResolver(),Settings.Secure.ANDROID_ID );
		AppsFlyerLib.getInstance().setImeiData(imei);  
		AppsFlyerLib.getInstance().setAndroidIdData(androidId);  
		// Tracking starts on the Application rather than the Activity.
		AppsFlyerLib.getInstance().startTracking(act.getApplication(), this.Dev_Key); 
	}
	
	public void onActivityResume(){
	}
	
    public void onActivityPause(){
	}
   
    public void onActivityStop(){
    }
    
    public void currencyCode( String content )
    
    {
    	AppsFlyerLib.getInstance().setCurrencyCode(content);
    }
    
    public void  CustomerUserId( String accountid )
    {
    	// Logged at error level, like trackEvent below.
    	Log.e("appsflyer", accountid);
    	AppsFlyerLib.getInstance().setCustomerUserId(accountid);
    }
    
    public void trackEvent(String eventName,String content){
    	Log.e("appsflyer", "eventName = "+eventName+"  content = "+ content);
    	// "@@" has no special meaning in a regex, so split cuts on the literal text:
    	// "9.99@@@gem_pack@@@USD" gives ["9.99", "gem_pack", "USD"]. split always returns at least
    	// one element, even for "".
    	String[] infos = content.split("@@@");
    	Map<String, Object> event = new HashMap<String, Object>();
    	if(eventName.equals(EVENT_AF_LEVEL_ACHIEVED))
    	{
    		// The level event needs only the first part.
    		event.put("af_level", infos[0]);  //当前等级
    		AppsFlyerLib.getInstance().trackEvent(context,EVENT_AF_LEVEL_ACHIEVED, event);
    		
    	}else if(eventName.equals(EVENT_AF_PURCHASE))
    	{
    		// A purchase needs three parts (revenue, content id, currency); fewer parts throw
    		// ArrayIndexOutOfBoundsException.
    		event.put("af_revenue", infos[0]); //支付金额
    		event.put("af_content_id", infos[1]);  //产品ID
    		event.put("af_currency", infos[2]);   //货币类型
    		AppsFlyerLib.getInstance().trackEvent(context,EVENT_AF_PURCHASE, event);
    		
    	}else if(eventName.equals(ENENT_AF_COMPLETE_REGISTRATION))
    	{
    		// The simple events ignore content and send a single key, the event name, mapped to
    		// "success". A name that matches no branch sends nothing.
    		event.put(ENENT_AF_COMPLETE_REGISTRATION, "success");
    		AppsFlyerLib.getInstance().trackEvent(context,ENENT_AF_COMPLETE_REGISTRATION, event);
    	}else if(eventName.equals(ENENT_AF_START_CLENT))
    	{
    		event.put(ENENT_AF_START_CLENT, "success");
    		AppsFlyerLib.getInstance().trackEvent(context,ENENT_AF_START_CLENT, event);
    	}else if(eventName.equals(ENENT_AF_START_CHOOSE_ROLE))
    	{
    		event.put(ENENT_AF_START_CHOOSE_ROLE, "success");
    		AppsFlyerLib.getInstance().trackEvent(context,ENENT_AF_START_CHOOSE_ROLE, event);
    	}else if(eventName.equals(ENENT_AF_GET_REWARD))
    	{
    		event.put(ENENT_AF_GET_REWARD, "success");
    		AppsFlyerLib.getInstance().trackEvent(context,ENENT_AF_GET_REWARD, event);
    	}else if(eventName.equals(ENENT_AF_LOGIN))
    	{
    		event.put(ENENT_AF_LOGIN, "success");
    		AppsFlyerLib.getInstance().trackEvent(context,ENENT_AF_LOGIN, event);
    	}
    	else if(eventName.equals(ENENT_AF_FACEBOOK_LOGIN))
    	{
    		event.put(ENENT_AF_FACEBOOK_LOGIN, "success");
    		AppsFlyerLib.getInstance().trackEvent(context,ENENT_AF_FACEBOOK_LOGIN, event);
    	}
    }
   
    
}
