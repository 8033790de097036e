/*
 * Keeps the local user's display name and portrait index in the "userprofile" preferences file,
 * and notifies registered listeners when either is changed through its setters. One shared
 * instance is created on first request and keeps the Context from that first call. A missing name
 * or portrait is generated on first read and saved, so later reads return the same value. That
 * generation does not notify listeners.
 */
package com.android.wifidirect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import java.util.ArrayList;
import java.util.Random;

public class ProfileManager {
	public interface OnProfileChangedListener {
		void onUserNameChanged();
		void onUserPortraitChanged();
	}
	
	private Context mContext;
	private static ProfileManager sManager;
	private static final String BASE =  "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";  
	private ArrayList<OnProfileChangedListener> mListeners = new ArrayList<OnProfileChangedListener>();

	private ProfileManager(Context context){
		mContext = context;
	}
	
	/**
	 * Later calls ignore their context argument and reuse the instance built with the first one.
	 */
	public static ProfileManager getProfileManager(Context context){
		if(sManager == null){
			sManager = new ProfileManager(context);
		}
		return sManager;
	}

	
	public void setUserName(String userName){
		SharedPreferences prefs = mContext.getSharedPreferences("userprofile", 
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("user_name", userName);
		editor.commit();
		sendUserNameChanged();
	}
	
	public String getUserName(){
		SharedPreferences prefs = mContext.getSharedPreferences("userprofile", 
				Context.MODE_PRIVATE);
		// Null means the name was never set, which triggers generation and storage.
		String userName = prefs.getString("user_name", null);
		if(userName == null){
			userName = generateDeviceName();
			Editor editor = prefs.edit();
			editor.putString("user_name", userName);
			editor.commit();
		}
		return userName;
	}
	
	private String generateDeviceName(){
		String userName =  Build.MODEL;
		// The fallback is "Android_" plus three random digits and one lowercase letter, e.g.
		// "Android_407k", since only the first 26 characters of BASE are drawn from.
		if(userName == null || isEmpty(userName)){
			Random r = new Random();
			userName = "Android_" + r.nextInt(10) + r.nextInt(10) + r.nextInt(10) + BASE.charAt(r.nextInt(26));
		} else {
			// Drop leading words until the model name fits into 20 characters
			while(userName.length() > 20){
				int index = userName.indexOf(" ");
				if(index < 0){
					break;
				}
				// A trailing space would leave an empty name, so the loop stops there and the cut
				// below applies instead.
				if(index + 1 >= userName.length()){
					break;
				}
				userName = userName.substring(index + 1);
			}
			// For example, "Alpha Beta Gamma Delta Epsilon" (30 characters) drops "Alpha " to
			// reach 24, then "Beta " to reach 19, and is kept whole. A 25-character model with no
			// space stops the loop and is cut here to its first 20 characters.
			if(userName.length() > 20){
				userName = userName.substring(0, 20);
			}
		}	
		return userName;
	}
	
	/**
	 * Only the space character counts as blank, so a model made of tabs is kept as it is.
	 */
	private boolean isEmpty(String userName){
		if(userName != null){
			for(int i=0; i<userName.length(); i++){
				if(userName.charAt(i) != ' '){
					return false;
				}
			}
			return true;
		}
		return true;
	}
	
	public void setUserPortrait(int portrait){
		SharedPreferences prefs = mContext.getSharedPreferences("userprofile", 
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt("user_photo", portrait);
		editor.commit();
		sendUserPortraitChanged();
	}
	
	public int getUserPortrait(){
		SharedPreferences prefs = mContext.getSharedPreferences("userprofile", 
				Context.MODE_PRIVATE);
		// -1 marks a portrait that was never saved; valid indexes run from 0 to USER_PHOTOS.length
		// - 1.
		int userPhoto = prefs.getInt("user_photo", -1);
		if(userPhoto == -1){
			userPhoto = getRandomPhoto();
			Editor editor = prefs.edit();
			editor.putInt("user_photo", userPhoto);
			editor.commit();
		}
		return userPhoto;
	}
	
	private int getRandomPhoto() {
		Random r = new Random();
		int total = WifiDirectActivity.USER_PHOTOS.length;
		return r.nextInt(total);
	}
	
	/**
	 * Listeners run synchronously in the order they were added. A listener that adds or removes
	 * listeners inside its callback makes this for-each loop throw
	 * ConcurrentModificationException.
	 */
	private void sendUserNameChanged() {
		for(OnProfileChangedListener l : mListeners) {
			l.onUserNameChanged();
		}
	}
	
	private void sendUserPortraitChanged() {
		for(OnProfileChangedListener l : mListeners) {
			l.onUserPortraitChanged();
		}
	}
	
	/**
	 * There is no duplicate check: a listener added twice is notified twice and needs two
	 * removals.
	 */
	public void addProfileChangedListener(OnProfileChangedListener listener) {
		mListeners.add(listener);
	}
	
	public void removeProfileChangedListener(OnProfileChangedListener listener) {
		mListeners.remove(listener);
	}
}
