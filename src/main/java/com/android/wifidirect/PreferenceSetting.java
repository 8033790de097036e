/*
 * Wraps SharedPreferences access for the app's settings. Most values live in a private file named
 * "settings", with two more files: "peer_cache" for per-device details and "password_cache" for
 * per-device passwords. Public getters and setters each pass a fixed key to a small set of private
 * helpers, which open the file and either read with a default or write through commit. Every write
 * uses commit, so it reaches storage before the setter returns, and its success result is ignored.
 * The defaults chosen in the getters decide how a fresh install behaves: prompts and vibration
 * start enabled, while password use starts disabled.
 */
package com.android.wifidirect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.android.wifidirect.connectivity.Device;

public class PreferenceSetting {
	/**
	 * These key strings are what gets stored, so renaming one leaves values saved under the old
	 * name unreadable.
	 */
	private static final String SHARED_PREFS_CONFIRM_RECEIVE = "settings_confirm_receive";
	private static final String SHARED_PREFS_ALERT_FILE_INCOMING = "settings_alert_file_incoming";
	private static final String SHARED_PREFS_VIBRATE_START_RECEIVE = "settings_vibrate_start_receive";
	private static final String SHARED_PREFS_VIBRATE_USER_JOINED = "settings_vibrate_user_joined";
	
	private static final String SHARED_PREFS_USE_PASSWORD = "settings_use_password";
	private static final String SHARED_PREFS_PASSWORD = "settings_password";
	private static final String SHARED_PREFS_CLOSE_DATA = "settings_close_data";
	
	/**
	 * Stored under its own literal key in the same "settings" file and read back as false when
	 * never set.
	 */
	public static void setP2pMode(Context context, boolean p2pMode){
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean("isP2pMode", p2pMode);
		editor.commit();
	}
	
	public static boolean isP2pMode(Context context){
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return prefs.getBoolean("isP2pMode", false);
	}
	
	/**
	 * Each helper opens the file anew and commits a single key, so several setters in a row cost
	 * one synchronous write each.
	 */
	private static void setStringValue(Context context, String valueName, String value){
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(valueName, value);
		editor.commit();
	}
	
	/**
	 * The default is returned only when the key is missing; a key holding a value of another type
	 * makes SharedPreferences throw ClassCastException.
	 */
	private static String getStringValue(Context context, String valueName, String defaultValue){
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return prefs.getString(valueName, defaultValue);
	}
	
	private static void setIntValue(Context context, String valueName, int value){
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(valueName, value);
		editor.commit();
	}
	
	private static int getIntValue(Context context, String valueName, int defaultValue){
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return prefs.getInt(valueName, defaultValue);
	}
	
	private static void setBooleanValue(Context context, String valueName, boolean value){
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(valueName, value);
		editor.commit();
	}
	
	private static boolean getBooleanValue(Context context, String valueName, boolean defaultValue){
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return prefs.getBoolean(valueName, defaultValue);
	}
	
	/**
	 * These four start true, so confirmation, alerts and both vibrations are on until the user
	 * turns them off.
	 */
	public static boolean checkConfirmReceive(Context context){
		return getBooleanValue(context, SHARED_PREFS_CONFIRM_RECEIVE, true);
	}
	
	public static boolean checkAlertFileIncoming(Context context){
		return getBooleanValue(context, SHARED_PREFS_ALERT_FILE_INCOMING, true);
	}
	
	public static boolean checkVibrateStartReceive(Context context){
		return getBooleanValue(context, SHARED_PREFS_VIBRATE_START_RECEIVE, true);
	}
	
	public static boolean checkVibrateUserJoin(Context context){
		return getBooleanValue(context, SHARED_PREFS_VIBRATE_USER_JOINED, true);
	}
	
	public static void setConfirmReceive(Context context, boolean value){
		setBooleanValue(context, SHARED_PREFS_CONFIRM_RECEIVE, value);
	}
	
	public static void setAlertFileIncoming(Context context, boolean value){
		setBooleanValue(context, SHARED_PREFS_ALERT_FILE_INCOMING, value);
	}
	
	public static void setVibrateStartReceive(Context context, boolean value){
		setBooleanValue(context, SHARED_PREFS_VIBRATE_START_RECEIVE, value);
	}
	
	public static void setVibrateUserJoin(Context context, boolean value){
		setBooleanValue(context, SHARED_PREFS_VIBRATE_USER_JOINED, value);
	}
	
	/**
	 * Defaults to false, so nothing counts as downloading until setDownloading(true) has been
	 * stored.
	 */
	public static boolean checkDownloading(Context context) {
		return getBooleanValue(context, "downloading", false);
	}
	
	public static void setDownloading(Context context, boolean downloading) {
		setBooleanValue(context, "downloading", downloading);
	}
	
	/**
	 * Independent of the stored password: clearing this flag leaves the password saved.
	 */
	public static boolean checkUsePassword(Context context){
		return getBooleanValue(context, SHARED_PREFS_USE_PASSWORD, false);
	}
	
	public static void setUsePassword(Context context, boolean use){
		setBooleanValue(context, SHARED_PREFS_USE_PASSWORD, use);
	}
	
	/**
	 * Returns an empty string when no password was ever saved, so callers never get null here.
	 */
	public static String getPassword(Context context){
		return getStringValue(context, SHARED_PREFS_PASSWORD, "");
	}
	
	/**
	 * Passing null removes the key, after which getPassword returns an empty string again.
	 */
	public static void setPassword(Context context, String password){
		setStringValue(context, SHARED_PREFS_PASSWORD, password);
	}
	
	public static boolean checkCloseData(Context context){
		return getBooleanValue(context, SHARED_PREFS_CLOSE_DATA, false);
	}
	
	public static void setCloseData(Context context, boolean close){
		setBooleanValue(context, SHARED_PREFS_CLOSE_DATA, close);
	}
	
	/**
	 * -1 means no guide version has been recorded yet.
	 */
	public static int getGuideVersion(Context context){
		return getIntValue(context, "guided_version", -1);
	}
	
	public static void setGuideVersion(Context context, int version){
		setIntValue(context, "guided_version", version);
	}
	
	
	/**
	 * Separate file names, so these entries never mix with the keys in the "settings" file.
	 */
	private static final String SHARED_PREFS_PEER = "peer_cache";
	private static final String SHARED_PREFS_PASSWORD_CACHE = "password_cache";

	/**
	 * Keys are the device address plus a suffix; for example, address "aa:bb" gives "aa:bbname",
	 * "aa:bborig_name" and "aa:bbphoto", all written in one commit.
	 */
	public static void cacheDevice(Context context, Device device, String origName) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_PEER, 
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(device.deviceAddress + "name", device.deviceName);
		editor.putString(device.deviceAddress + "orig_name", origName);
		editor.putInt(device.deviceAddress + "photo", device.photo);
		editor.commit();
	}
	
	/**
	 * Returns null unless a name, or a photo other than -1, is stored for the address. A cached
	 * original name is appended to origName rather than replacing its contents, so callers pass an
	 * empty builder and read it after the call. The returned Device gets only its name and photo;
	 * its address is not set here.
	 */
	public static Device getCachedDevice(Context context, String macAddress, StringBuilder origName) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_PEER, 
				Context.MODE_PRIVATE);
		String deviceName = prefs.getString(macAddress + "name", null);
		String origDeviceName = prefs.getString(macAddress + "orig_name", null);
		int photo = prefs.getInt(macAddress + "photo", -1);
		Device device = null;
		if(deviceName != null || photo != -1){
			device = new Device();
			device.deviceName = deviceName;
			device.photo = photo;
			if(origDeviceName != null){
				origName.append(origDeviceName);
			}
		}
		return device;
	}
	
	/**
	 * Uses the same test as getCachedDevice, so it is true exactly when getCachedDevice would
	 * return a device for this address.
	 */
	public static boolean isDeviceCached(Context context, Device device) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_PEER, 
				Context.MODE_PRIVATE);
		String deviceName = prefs.getString(device.deviceAddress + "name", null);
		int photo = prefs.getInt(device.deviceAddress + "photo", -1);
		if(deviceName == null && photo == -1){
			return false;
		} else {
			return true;
		}
	}
	
	public static void setCachedPassword(Context context, String macAddress, String password){
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_PASSWORD_CACHE, 
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// One entry per device, keyed by the address itself.
		editor.putString(macAddress, password);
		editor.commit();
	}
	
	public static String getCachedPassword(Context context, String macAddress){
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_PASSWORD_CACHE, 
				Context.MODE_PRIVATE);
		String password = prefs.getString(macAddress, null);
		// A missing entry comes back as an empty string, so callers cannot tell no password from
		// an empty one.
		if(password == null){
			password = "";
		}
		return password;
	}
	
	/****************features clip***************/
	public static boolean powerClipped(Context context){
		// Like the other clip flags below, this starts false and is read and written under its own
		// key.
		return getBooleanValue(context, "power_clip", false);
	}
	
	public static void setPowerClipped(Context context, boolean clipped){
		setBooleanValue(context, "power_clip", clipped);
	}
	
	public static boolean createGroupClipped(Context context){
		return getBooleanValue(context, "create_group_clip", false);
	}
	
	public static void setCreateGroupClipped(Context context, boolean clipped){
		setBooleanValue(context, "create_group_clip", clipped);
	}
	
	public static boolean connectClipped(Context context){
		return getBooleanValue(context, "connect_clip", false);
	}
	
	public static void setConnectClipped(Context context, boolean clipped){
		setBooleanValue(context, "connect_clip", clipped);
	}
	
	public static boolean slideClipped(Context context){
		return getBooleanValue(context, "slide_clip", false);
	}
	
	public static void setSlideClipped(Context context, boolean clipped){
		setBooleanValue(context, "slide_clip", clipped);
	}
	
	public static boolean IsAdRemovedMarked(Context context){
		// Defaults to false; markAdRemoved only ever stores true, and no method here clears it.
		return getBooleanValue(context, "ad_removed", false);
	}
	
	public static void markAdRemoved(Context context){
		setBooleanValue(context, "ad_removed", true);
	}
	
	public static boolean isFirstTime(Context context) {
		// Starts true on a fresh install, so a first run is reported until setIsFirstTime(false)
		// is stored.
		return getBooleanValue(context, "first_time", true);
	}
	
	public static void setIsFirstTime(Context context, boolean isFirstTime) {
		setBooleanValue(context, "first_time", isFirstTime);
	}
}
