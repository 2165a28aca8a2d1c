/*
 * Static helpers that a Unity game calls for device and network details: a model and OpenGL ES
 * string, a persistent device serial, an HTTP POST, Wi-Fi signal, battery level, memory figures
 * and storage paths. Nearly every method reaches the system through UnityPlayer.currentActivity,
 * so the activity must exist before they run. The serial is worked out once and cached. It comes
 * from the reordered MAC, else the IMEI, else a saved file, else a new timestamp that is written
 * to that file. The battery level stays 100 until registerBatteryChange has run.
 */
package com.tordetix;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tordetix.io.AndroidURLConnection;
import com.tordetix.io.Connector;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Platform {
		public Platform() {
	        
	}
		
		/**
		 * Starts from "1.0" and keeps the largest GL ES version string among the system features,
		 * comparing them as strings, so "3.2" beats "3.0" and the result reads "OpenGL3.2".
		 */
		public static String getGLVersion() {
			PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
			FeatureInfo[] infos= pm.getSystemAvailableFeatures();
			
			String GLVer= "1.0";
			if(infos != null && infos.length!=0) {
				for(FeatureInfo n : infos) {
					if(GLVer.compareTo(n.getGlEsVersion()) < 0) {
						GLVer= n.getGlEsVersion();
					}
				}
			}
			return "OpenGL"+GLVer;
		}
	
		public static String getModel() {	
			// For example, model "X" on release "11" with GL ES 3.2 gives "X-11 OpenGL3.2".
			String model= Build.MODEL+"-"+Build.VERSION.RELEASE;
			model+= " "+getGLVersion();
			Log.i("Platform","model="+model);
			return model;
		}
		
		public static boolean isActive= false;
		
		/**
		 * Written only by the battery receiver, so it reads 100 until registerBatteryChange has
		 * been called.
		 */
		public static int batteryLevel = 100;
		
		// ## 获取手机mac地址
		public static String getMacAddress() {
			// Stays null when the Wi-Fi service or connection info is missing or when any
			// exception is thrown.
			String m = null;
			try
			{
				WifiManager wManager= (WifiManager)UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
				if(wManager != null)
				{
					WifiInfo wInfo= wManager.getConnectionInfo();
					if(wInfo != null)
					{
						m= wInfo.getMacAddress();
						if(m != null)
						{
							m= m.toUpperCase();
						}
					}
				}
			} catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return m;
		}
		
		/**
		*   加密Mac地址以生成设备的唯一序列号
		*/ 
		public static String encryptMacAddr(String mac)
		{
			// 去掉':'
			mac= mac.replaceAll(":", "");
			// The caller must pass a non-null mac. The characters at even indices come first, then
			// those at odd indices, so "12:34:56:78:9A:BC" becomes "123456789ABC" and then
			// "13579B2468AC".
			int len= mac.length();
			
			String ret= "";
			char ch;
			for(int i=0; i<len; i+=2) {
				ch= mac.charAt(i);
				ret+= ch;
			}
			
			for(int i=1; i<len; i+=2) {
				ch= mac.charAt(i);
				ret+= ch;
			}
			return ret;
		}
		
		// ## 获取手机的IMEI号
		public static String getDeviceId() {
			TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE );
			try {
				return tm.getDeviceId();
			} catch (SecurityException ex) {
				// Without the phone-state permission, and on Android 10 and later, there is no IMEI.
				return null;
			}
		}
		
		/**
		 * Caches the serial for the process, so every later call returns the same value without
		 * touching Wi-Fi, telephony or files.
		 */
		private static String mSerial= null;
		public static String getSerial() {
			// 先查看设备序列号是否为空，如果有值直接返回
			if (mSerial != null) {
				return mSerial;
			}
			// ## 设置手机序列号为Mac地址
			String serial= getMacAddress();
			// Android 6 and later give every app this same placeholder instead of the MAC.
			if (serial != null && serial.length() > 0 && !serial.equals("02:00:00:00:00:00")) {
				mSerial= encryptMacAddr(serial);
				return mSerial;
			}
			
			// ## 设置手机序列号为IMEI号
			serial = getDeviceId();
			// Values shorter than 10 characters are not accepted as a serial, so the code falls
			// through to the saved file.
			if (serial != null && serial.length() >= 10) {
				mSerial = serial;
				return mSerial;
			} else {
				
				// ## 从文件中读取数据以恢复序列号
				serial= loadSerialFromFile();
				if (serial != null) {
					mSerial= serial;
					return mSerial;
				} else {
					
					// 生成新的序列号
					mSerial= String.valueOf(System.currentTimeMillis());
					// ## 存放序列号到文件里		
					saveSerialToFile();
					return mSerial;
				}
			}
		}
		// 从文件中载入序列号
		public static String loadSerialFromFile() {
			String mLocalDataPath = UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getAbsolutePath();
		
			File idFile;
			// Looks on the external storage root first and then in the app's files directory, the
			// same two places saveSerialToFile may write.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// 首先检查SD卡设备上是否存在，如果存在读取		
				  idFile = new File(Environment.getExternalStorageDirectory(), "ficon.pip");
					if(!idFile.exists()){
						// 从存储器中来寻找
						idFile= new File(mLocalDataPath, "ficon.pip");
					}
			} else {
					// 由于无SD卡，所以从存储器中来寻找
					idFile= new File(mLocalDataPath, "ficon.pip");
			}
		
			if (idFile.exists()) {
				// 如果id文件存在则读取id
				int len= (int)idFile.length();
				byte[] idData= new byte[len];
				try {
					FileInputStream fis= new FileInputStream(idFile);
					fis.read(idData);
					fis.close();
		
					// 处理id
					return new String(idData, "UTF-8");
				} catch (Exception ex) {
					
				}
			}
			return null;
		}
		// 把序列号存放到文件中
		public static void saveSerialToFile() {
			String mLocalDataPath = UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getAbsolutePath();
			File idFile;
			// Writes to external storage when it is mounted, otherwise to the files directory.
			// Write failures are ignored, so the next launch would make a new timestamp serial.
			if(Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
					
					// 有SD卡，写入SD卡
					 idFile = new File(Environment.getExternalStorageDirectory(), "ficon.pip");
		
			
			} else {
				// 由于没SD卡，所以写入存储器
					idFile = new File(mLocalDataPath, "ficon.pip");
			}	
			
			try	{
				FileOutputStream fos	= new FileOutputStream(idFile);
				// Writes mSerial, so this must run only after mSerial has been set.
				fos.write(mSerial.getBytes("UTF-8"));
				fos.close();
			} catch (Exception ex) {
			}					
		
		}
	
		// ## HTTP通信>>发送数据，并接收数据返回
		public static byte[] httpPost(String url, byte[] postBuffer) throws IOException{
			
			// IOExceptions from opening, writing or reading reach the caller. The finally block
			// still closes the connection and ignores any error from close.
			AndroidURLConnection c= null;
			try
			{
				// HTTP连接
				c= Connector.open(url, 0, 10000);
				
				// 发送数据
				OutputStream os= c.openOutputStream();
				os.write(postBuffer);
				os.close();
				
				// 取得服务器响应
		      int n= c.getResponseCode();
				
				// 接收返回数据
				InputStream is= c.openInputStream();
				ByteArrayOutputStream mem= new ByteArrayOutputStream();
				byte[] buf= new byte[256];
				while(true)
				{
					// The body is read in 256-byte chunks until read returns a negative value, and
					// all of it is gathered in memory.
					n= is.read(buf);
					if(n < 0) break;
					if(n > 0)
					{
						mem.write(buf, 0, n);
					}
				}
				is.close();
				return mem.toByteArray();
			} finally
			{
				if(c != null)
				{
				   try {
				   	c.close();
				   } catch(Exception ex) {
					}
				}	
			}
		}
		
		// ## 获取缓存目录
		public static String getCachePath() {
			// 获取缓存目录
			return UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getAbsolutePath();
		}
		
		// ## 获取WIFI信号强度
		public static int getWifiSignalStrength(int count) {
					
				// Returns a bucket from 0 to count-1 built from the RSSI by calculateSignalLevel,
				// or -1 when no manager or connection info is available.
				WifiManager manager= (WifiManager)UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
				if(manager!=null)
               {
                   WifiInfo wSSIDInfo= manager.getConnectionInfo();
                   if(wSSIDInfo != null)
                   {
                   	return WifiManager.calculateSignalLevel(wSSIDInfo.getRssi(), count);
                   }
               }
			return -1;
		}
		
		static public void registerBatteryChange() {
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
			// soon after it is registered.
			UnityPlayer.currentActivity.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
			        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			           int level = intent.getIntExtra("level", 0);
			           int scale = intent.getIntExtra("scale", 100);
			           // Multiplying before dividing keeps the integer percentage exact. For
			           // example, level 45 on scale 50 gives 4500 / 50 = 90.
			           batteryLevel = level*100 / scale;
			        }
				}
			}, intentFilter);
		}
		
		//获取电池power
		static public int getBatteryLevel() {
			return batteryLevel;
		}
		
		/**
		 * 获取当前可用内存，返回数据以MB为单位
		 */
		public static int getAvailMemory() {// 获取android当前可用内存大小
	 
			// Returns 0 without an activity. Bytes are divided by 1048576 and truncated, so
			// 1610612736 bytes give 1536 MB.
			if(UnityPlayer.currentActivity != null) { 
		        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE); 
		        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); 
		        am.getMemoryInfo(mi); 
		        
		        return (int)(mi.availMem / (1024 * 1024)); //将获取的内存大小规格化
			} else {
				return 0;
			}
	    }
		
		// 获取总内存，单位MB
		@SuppressLint("NewApi") 
		public static int getTotalMemory() {
			// Same lookup as getAvailMemory, but it reads totalMem, which is newer than the other
			// fields, hence the lint suppression.
			if(UnityPlayer.currentActivity != null) { 
				ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE); 
		        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); 
		        am.getMemoryInfo(mi);
		        return (int)(mi.totalMem / (1024 * 1024)); 
			} else {
				return 0;
			}
		}
		
		// ## 获得SDCARD 路径
	    public static String getStorgePath(){
	    	// The external storage root, the same directory where the serial file may be kept.
	    	return Environment.getExternalStorageDirectory().getPath();
	    }
		
}
