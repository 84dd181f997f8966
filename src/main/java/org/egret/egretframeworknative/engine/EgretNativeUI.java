/*
 * Static bridge that lets the engine drive Android UI and read device information through one
 * stored Context. init must run first: it keeps the Context and creates a Handler bound to the
 * calling thread's Looper, so it should be called on the UI thread. Every UI method wraps its work
 * in a Runnable and hands it to runOnUIThread, which drops the work silently when no handler
 * exists (before init or after destory). A single ProgressDialog in pd is created lazily by
 * pdGetInstance and reused by showDialog, showLoadingBar and dismissLoadingBar, with pdStatus
 * recording its state. Device queries read the stored context and return the string "null" or "0"
 * when nothing is available.
 */
package org.egret.egretframeworknative.engine;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.R;
import org.egret.egretframeworknative.editor.EditBoxDialog;
import org.json.JSONException;
import org.json.JSONObject;

public class EgretNativeUI {

	private static final String TAG = "EgretNativeUI";

	/**
	 * pdStatus values; pdGetInstance resets to CREATE and showLoadingBar only shows while the
	 * status is CREATE or SHOW.
	 */
	private static final int PROGRESS_DIALOG_CREATE = 0;

	private static final int PROGRESS_DIALOG_SHOW = 1;

	private static final int PROGRESS_DIALOG_DISMISS = 2;

	static Context context;

	static ProgressDialog pd;

	static int pdStatus;

	private static Handler handler = null;

	/**
	 * Clearing the handler makes later runOnUIThread calls no-ops, and clearing context makes
	 * already posted runnables that check it return early.
	 */
	public static void destory() {
		handler = null;
		context = null;
	}

	/**
	 * Only drops the reference; a dialog still on screen is not dismissed, so call
	 * dismissLoadingBar first.
	 */
	public static void destoryLoadingBar() {
		if (pd != null) {
			pd = null;
		}
	}

	public static void dismissLoadingBar() {
		// The dialog is kept for reuse and only dismissed if it is currently showing; exceptions
		// from dismiss are logged instead of propagated.
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (null != pd) {
					pdStatus = PROGRESS_DIALOG_SHOW;
					try {
                          EgretContext.info("EgretNativeUI", "show pd status:" + pdStatus);
						if (pd.isShowing()) {
							pd.dismiss();
						}
                       EgretContext.info("EgretNativeUI", "perodr:" + pdStatus);
					} catch (Exception e) {
						EgretContext.info("EgretNativeUI", "dismiss error!");
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	 
 
	/**
	 * Requires init to have set context; substitutes the literal "null" for a missing id.
	 */
	public static String getAndroidId(){
		String id =Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		if(id!=null) return id ;
		return "null";
	}
	
	/**
	 * Fallback chain: device id, then subscriber id (both only with READ_PHONE_STATE granted),
	 * then ANDROID_ID, then "0"; uses the passed context, not the stored one.
	 */
	public  static String getDeviceId(Context context){ 
		if(context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName())==PackageManager.PERMISSION_GRANTED) {
	  		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	  		String deviceId = telephonyManager.getDeviceId();
	  		if(deviceId!=null) {
	  			return deviceId;
	  		}
	  		String imsi = telephonyManager.getSubscriberId();
	  		if(imsi!=null) {
	  			return imsi;
	  		} 
		} 	  	
		String id =Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		if(id!=null) return id ;
 
		return "0";
	}
	
	
	/**
	 * Height comes first, e.g. a 1080x1920 portrait screen gives "1920*1080".
	 */
	public static String getDisplayMetricsInfo() {
 		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return String.valueOf(dm.heightPixels)+"*"+String.valueOf(dm.widthPixels);
	} 
	
	public static String getHashDeviceId() {
		// The "egret" suffix is appended before hashing, so the result differs from a plain MD5 of
		// the device id.
		String s = getDeviceId(context)+"egret";
		try {

			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			byte[] messageDigest = algorithm.digest(s.getBytes("UTF-8"));
							
			StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
			for (byte b : messageDigest) {
				// Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255 and prints
				// "ff".
				int i = b & 0xFF;
				// Pads single-digit values so each byte is two chars, e.g. 10 becomes "0a" and the
				// hex string is always 32 chars.
				if (i < 0x10)
					hexString.append('0');
				hexString.append(Integer.toHexString(i));
			} 
			return hexString.toString(); 
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// The random suffix makes this fallback value differ on every call.
			return "NoSuchAlgorithmException"+Math.random();
		}  
		catch (UnsupportedEncodingException e) { 
			e.printStackTrace();
			return "UnsupportedEncodingException"+Math.random();
		}
	}
	
	public static String getImeiInfo() { 		 
	  	if(context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName())==PackageManager.PERMISSION_GRANTED) {
	  		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	  		String deviceId = telephonyManager.getDeviceId();
	  		if(deviceId!=null) return deviceId;
		} 	  	
		return "null";
	}

	public static String getImsiInfo() { 		 
	  	if(context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName())==PackageManager.PERMISSION_GRANTED) {
	  		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	  		String imsi = telephonyManager.getSubscriberId();
	  		if(imsi!=null) return imsi;
		} 	  	
		return "null";
	}
	
	/**
	 * Reads the Wi-Fi interface address from sysfs via a shell command and returns the first
	 * output line trimmed; with no output or an IOException it returns "null", and the process is
	 * destroyed in every case.
	 */
	public static String getMacInfo() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			String line = "";
			while (line != null) {
				line = input.readLine();
				if (line != null) {
					return line.trim();
				} 
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (process != null) process.destroy();
		}
		return "null";
	}

	/**
	 * Asks WifiManager for the address, only when ACCESS_WIFI_STATE is granted.
	 */
	public static String getMacInfoOld() { 	 
	  	if(context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName())==PackageManager.PERMISSION_GRANTED) {
	  		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String macInfo = wm.getConnectionInfo().getMacAddress();
			if(macInfo!=null) return macInfo;
		} 	  	
		return "null";
	}
	/**
	 * Returns false before init, with no active network, or when the active network reports itself
	 * unavailable.
	 */
	public static boolean getNetStatus() {
		if(context == null) {
			return false;
		}
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false; 
	}
	
	 
	

	public static void init(Context context) {
		handler = new Handler();
		EgretNativeUI.context = context;
	}

	/**
	 * Must run on the UI thread since it may construct a dialog; returns null and forgets any
	 * dialog when no context is set.
	 */
	static ProgressDialog pdGetInstance() {
		
		
		if (context == null) {
			pd = null;
			return null;
		}

        
		if (pd == null) {
			pd = new ProgressDialog(context);
		}
		// Reset on every call, even when an existing dialog is reused, which lets showLoadingBar
		// show it again.
		pdStatus = PROGRESS_DIALOG_CREATE;

		return pd;
	}

	/**
	 * Synchronized so the handler check and post cannot interleave with init or destory changing
	 * the handler on the same class lock.
	 */
	public synchronized static void runOnUIThread(Runnable run) {
		if (handler != null)
			handler.post(run);
	}

	public static void showDialog(final String title, final String message) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog pd = pdGetInstance();
				if (pd == null) {
					return;
				}
				pd.setTitle(title);
				pd.setMessage(message);
				pd.show();
			}
		});
	}





	/**
	 * Takes its own context, so it does not depend on the stored one; the dialog is built on the
	 * UI thread.
	 */
	public static void showEditBoxDialog(final Context context,
			final String title, final String text, final int inputMode,
			final int inputFlag, final int returnType, final int maxLength, final int x, final int y, final int width, final int height, final int fontSize) {
        
		
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				 new EditBoxDialog(
								context,title, text,
								inputMode, inputFlag, returnType,
								maxLength,x,y,width,height,fontSize)
						.show();  
				
			}
		});
	}


	/**
	 * Expects a JSON object string; malformed JSON or a missing required key (title, text,
	 * inputMode, inputFlag, returnType, maxLength) is logged and no dialog appears.
	 */
	public static void showEditBoxDialog(String str) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(str);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		try{
			final String title;
			final int maxLength, returnType , inputFlag , inputMode;
			final String text; 
			final int x,y,width, height ,fontSize;
			
			
			title = jsonObj.getString("title");
			text = jsonObj.getString("text");
			
			inputMode = jsonObj.getInt("inputMode");
			inputFlag = jsonObj.getInt("inputFlag");
			returnType = jsonObj.getInt("returnType");
			maxLength = jsonObj.getInt("maxLength" );
			
			// Absent position and font size become Integer.MIN_VALUE and absent sizes become -1,
			// passed through to EditBoxDialog as-is.
			x = jsonObj.has("x")?jsonObj.getInt("x"):Integer.MIN_VALUE;
			y = jsonObj.has("y")?jsonObj.getInt("y"):Integer.MIN_VALUE;
			width = jsonObj.has("width")?jsonObj.getInt("width"):-1;
			height = jsonObj.has("height")?jsonObj.getInt("height"):-1; 
		
			
			fontSize = jsonObj.has("fount_size")?jsonObj.getInt("fount_size"):Integer.MIN_VALUE;  
			
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					// Context is checked when the runnable runs, not when it is posted, so a
					// destory in between cancels the dialog.
					if (context == null) return;
					 new EditBoxDialog(
									EgretNativeUI.context,title, text,
									inputMode, inputFlag, returnType,
									maxLength,x,y,width,height,fontSize)
							.show();
				}
			});
			
		}catch(JSONException e1){
			e1.printStackTrace();
		}
	    
	}

 


	/**
	 * Null or empty messages are ignored; others are logged before the dialog is queued.
	 */
	public static void showErrorTips(final String message) {
		if (message == null) {
			return;
		}
		if (message.equals("")) {
			return; 
		}
		Log.d("EgretNativeUI", message);

		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (context == null) return;
				AlertDialog.Builder ad = new AlertDialog.Builder(
						EgretNativeUI.context);
				AlertDialog dlg = ad.setIcon(R.drawable.icon).setTitle("错误")
						.setMessage(message).create();
				dlg.dismiss();
				dlg.show();
				// Applied after show, making the shown dialog non-cancelable by back press or
				// outside touch.
				dlg.setCancelable(false);
			}
		});
	}

	public static void showLoadingBar(final String title, final String message) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				pdGetInstance();
				if (pd == null) {
					return;
				}
				pd.setTitle(title);
				pd.setMessage(message);
				try {
					// Waits 500 ms before showing; since this runs on the handler's thread, that
					// thread is blocked for the whole delay.
					Thread.sleep(500);
					EgretContext.info("EgretNativeUI", "show pd status:" + pdStatus);
					if ((pdStatus == PROGRESS_DIALOG_CREATE || pdStatus == PROGRESS_DIALOG_SHOW)) {
					      pd.show();
						pdStatus = PROGRESS_DIALOG_SHOW;
					}
					EgretContext.info("EgretNativeUI", "pd show");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void showToast(final String content, final String num) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (context == null) return;
				int time;
				// Only the exact string "0" selects the short duration; any other value gives the
				// long one.
				if (num.equals("0")) {
					time = Toast.LENGTH_SHORT;
				} else {
					time = Toast.LENGTH_LONG;
				}
				Toast toast = Toast.makeText(EgretNativeUI.context, content,
						time);
				LayoutInflater inflater = LayoutInflater.from(context);
				// The custom txtbg layout replaces the default toast view, and its title TextView
				// carries the text.
				View v = inflater.inflate(R.layout.txtbg, null);
				((TextView) v.findViewById(R.id.title)).setText(content);
				toast.setView(v);
				// Anchored to the bottom, raised 140 pixels.
				toast.setGravity(Gravity.BOTTOM, 0, 140);
				toast.show();
			}
		});
	}

}
