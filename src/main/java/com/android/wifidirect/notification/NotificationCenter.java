/*
 * Turns file-transfer callbacks into status-bar notifications, history records and a partial wake
 * lock. Each transfer callback packs its arguments into a Message, with the transfer id under
 * "id", the peer ip under "to" or "from" and the file description in obj, and posts it to mH.
 * handleMessage then does the work on mH's thread: it creates or updates the NotificationBase
 * stored under that id in mNotificationMap, inserts or updates the HistoryProvider row, and counts
 * running transfers so the wake lock is held while any are active. A registered
 * NotificationListener receives each transfer notification's events, tagged with the transfer id.
 * At construction, unhandled history items are reposted as finished notifications, and their rows
 * are marked failed with STATUS_APP_EXCEPTION.
 */
package com.android.wifidirect.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.android.wifidirect.Config;
import com.android.wifidirect.HistoryProvider;
import com.android.wifidirect.HistoryProvider.HistoryData;
import com.android.wifidirect.LogUtil;
import com.android.wifidirect.MediaScanAsynTask;
import com.android.wifidirect.PreferenceSetting;
import com.android.wifidirect.R;
import com.android.wifidirect.WifiDirectActivity;
import com.android.wifidirect.notification.NotificationBase.Builder;
import com.android.wifidirect.notification.NotificationTransfer.ActionListener;
import com.android.wifidirect.service.WifiDirectService;
import com.java.wifiquicktrans.FileDescription;
import com.java.wifiquicktrans.TransferService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Of the callback methods, only getStoragePathForFile does its work on the caller's thread; the
 * others just post to mH. The public register and notify methods, however, touch mNotificationMap
 * directly on whatever thread calls them.
 */
public class NotificationCenter implements TransferService.FileTransferListener, TransferService.FileTransferCallback {

	/**
	 * Fixed id, so cancelNotifyAppBackgroundRunning removes the same notification that
	 * notifyAppBackgroundRunning posted, and a repost replaces it instead of adding another.
	 */
	private static final int NOTIFICATION_ID_APP_RUNNING = Integer.MAX_VALUE;
	
	/**
	 * Each transfer callback posts exactly one of these codes to mH, and handleMessage switches on
	 * them.
	 */
	private static final int MSG_START_SENDING = 1000;
	private static final int MSG_DONE_SENDING = 1001;
	private static final int MSG_START_RECEIVING = 1002;
	private static final int MSG_DONE_RECEIVING = 1003;
	private static final int MSG_SEND_PROGRESS_CHANGED = 1004;
	private static final int MSG_RECEIVE_PROGRESS_CHANGED = 1005;
	private static final int MSG_INCOMING_FILE = 1006;
	private static final int MSG_CANCEL_INCOMING_FILE = 1007;

	/**
	 * Used by rebuildNotifications for the notice shown when the upgrade download flag is still
	 * set.
	 */
	public static final int NOTIFICATION_ID_DOWNLOADING = 10000;
	
	/**
	 * Of these keys, only PROGRESS is written and read in this class; the id and the peer ip
	 * travel under the literal keys "id", "to" and "from".
	 */
	public static final String PROGRESS = "progress";
	public static final String CURRENT = "current";
	public static final String FILE_TYPE = "file_type";
	public static final String DEVICE_NAME = "device_name";
	public static final String SUCCESS = "success";
	public static final String ACTION = "action";
	public static final String DONE = "done";
	public static final String FILE_NAME = "file_name";
	public static final String FILE_SIZE = "file_size";
	public static final String FILE_COUNT = "file_count";
	public static final String TOTAL_SIZE = "total_size";
	public static final String FILE_ID = "file_id";
	public static final String NEW_INCOMING = "new";
	public static final String DEVICE_ADDRESS = "device_addr";
	
	/**
	 * Send results arrive in msg.arg2 of MSG_DONE_SENDING; only SEND_STATUS_SUCCESS counts as
	 * success there.
	 */
	public static final int SEND_STATUS_SUCCESS = 0;
	public static final int SEND_STATUS_CONNECT_FAIL = 1;
	public static final int SEND_STATUS_PEER_DENIED = 2;
	public static final int SEND_STATUS_PEER_STOPPED = 3;
	public static final int SEND_STATUS_THIS_STOPPED = 4;
	public static final int SEND_STATUS_CONNECTION_EXCEPTION = 5;
	public static final int SEND_STATUS_NO_SPACE = 6;
	
	/**
	 * Receive codes continue from 7, so they never overlap the send codes and getStatus can handle
	 * both in one switch.
	 */
	public static final int RECE_STATUS_SUCCESS = 7;
	public static final int RECE_STATUS_PEER_STOPPED = 8;
	public static final int RECE_STATUS_THIS_STOPPED = 9;
	public static final int RECE_STATUS_CONNECTION_EXCEPTION = 10;
	public static final int RECE_STATUS_NO_SPACE = 11;
	
	/**
	 * STATUS_APP_EXCEPTION is written by rebuildNotifications for items left unhandled;
	 * STATUS_UNKNOWN is what getStatus returns for any value outside 0 to 11.
	 */
	public static final int STATUS_APP_EXCEPTION = 12;
	public static final int STATUS_UNKNOWN = 13;
	
	
	
	/**
	 * Receives the events of every NotificationTransfer, with the transfer id added, through the
	 * wrappers installed by registerNotificationListener and registerListenerIfNeeded.
	 */
	public interface NotificationListener{
		void onStart(long id, int action); //0: send 1: receive
		void onProgressChanged(long id, int current, float progress); //current: a file
		void onEnd(long id, boolean success, int status);//do some end work
	}
	
	/**
	 * Held exactly while mLockCount is above zero, so the CPU keeps running during transfers.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	private WifiDirectService mService;
	private MediaScanAsynTask mMediaScanner;
	
	/**
	 * Keyed by transfer id and shared by the handler, the register methods and the incoming-file
	 * methods; it holds both NotificationTransfer and NotificationIncoming values, and a later put
	 * for the same id replaces the earlier entry.
	 */
	private HashMap<Long, NotificationBase> mNotificationMap = new HashMap<Long, NotificationBase>();
	
	private static final String TAG = "Notification";
	private NotificationManager mNotificationManager;
	private Context mContext;
	
	/**
	 * mLockCount counts transfers started but not yet ended; mFileTransferOnGoing is set on the
	 * step from 0 to 1 and cleared on the step from 1 to 0.
	 */
	private int mLockCount;
	private boolean mFileTransferOnGoing;

	private NotificationListener mNotificationListener;
	
	/**
	 * mContext and mNotificationManager must be assigned before rebuildNotifications, which uses
	 * both. The wake lock is created afterwards, which works only because rebuilding never touches
	 * it.
	 */
	@SuppressWarnings("deprecation")
	public NotificationCenter(Context context, WifiDirectService service) {
		mContext = context;
		mNotificationManager = (NotificationManager) 
				mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mService = service;
		
		rebuildNotifications();
		
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
				.getCanonicalName());
	}
	
	/**
	 * Passes 0 through 11 unchanged and maps everything else to STATUS_UNKNOWN; for example, 12
	 * (STATUS_APP_EXCEPTION) comes back as 13.
	 */
	private int getStatus(int status){
		switch (status) {
		case SEND_STATUS_SUCCESS:
			return SEND_STATUS_SUCCESS;
		case SEND_STATUS_CONNECTION_EXCEPTION:
			return SEND_STATUS_CONNECTION_EXCEPTION;
		case SEND_STATUS_NO_SPACE:
			return SEND_STATUS_NO_SPACE;
		case SEND_STATUS_PEER_DENIED:
			return SEND_STATUS_PEER_DENIED;
		case SEND_STATUS_PEER_STOPPED:
			return SEND_STATUS_PEER_STOPPED;
		case SEND_STATUS_THIS_STOPPED:
			return SEND_STATUS_THIS_STOPPED;
		case SEND_STATUS_CONNECT_FAIL:
			return SEND_STATUS_CONNECT_FAIL;
		case RECE_STATUS_SUCCESS:
			return RECE_STATUS_SUCCESS;
		case RECE_STATUS_CONNECTION_EXCEPTION:
			return RECE_STATUS_CONNECTION_EXCEPTION;
		case RECE_STATUS_PEER_STOPPED:
			return RECE_STATUS_PEER_STOPPED;
		case RECE_STATUS_THIS_STOPPED:
			return RECE_STATUS_THIS_STOPPED;
		case RECE_STATUS_NO_SPACE:
			return RECE_STATUS_NO_SPACE;
		default:
			return STATUS_UNKNOWN;
		}
	}
	
	/**
	 * For each history item the provider reports as unhandled, posts a finished receive
	 * notification built from the stored name, count, success and progress. It then rewrites the
	 * row as done and failed. Afterwards it reports a leftover upgrade-download flag.
	 */
	private void rebuildNotifications(){
		ArrayList<HistoryProvider.HistoryData> list = new ArrayList<HistoryProvider.HistoryData>();
		HistoryProvider.loadUnHandledHistoryItem(mContext, list);
		for(HistoryData ele : list){
			if(ele.action == NotificationTransfer.ACTION_RECEIVE){
				
			}
			// addAll copies the elements into new lists, so the notification does not share list
			// objects with the history item.
			ArrayList<String> fileName = new ArrayList<String>();
			ArrayList<Long> fileSize = new ArrayList<Long>();
			ArrayList<String> fileType = new ArrayList<String>();
			ArrayList<String> fileUri = new ArrayList<String>();
			fileName.addAll(ele.fileName);
			fileType.addAll(ele.fileType);
			fileUri.addAll(ele.fileUri);
			NotificationTransfer n = new NotificationTransfer(ele.id, mContext, mNotificationManager);
			n.setAction(NotificationTransfer.ACTION_RECEIVE);
			n.setDeviceName(ele.userName);
			n.setFileCount(ele.fileCount);
			n.setFileName(fileName);
			n.setFileSize(fileSize);
			n.setFileType(fileType);
			n.setDone(true);
			n.setSuccess(ele.success);
			n.setProgress(ele.progress);
			mNotificationMap.put(ele.id, n);
			registerListenerIfNeeded(n);
			n.sendNotification();
			// The row is rewritten only after setSuccess has read ele.success, so the notification
			// shows the stored result while the row is recorded as a failure.
			ele.done = true;
			ele.success = false;
			ele.status = NotificationCenter.STATUS_APP_EXCEPTION;
			HistoryProvider.update(mContext, ele);
		}
		//upgrade
		boolean downloading = PreferenceSetting.checkDownloading(mContext);
		// A download flag still set at startup produces a one-time failure notice; clearing the
		// flag keeps the notice from coming back on the next construction.
		if(downloading){
			Builder n = new Builder(mContext);
			n.setSmallIcon(android.R.drawable.stat_sys_download_done);
			n.setOngoing(false);
			n.setAutoCancel(true);
			n.setContentTitle(mContext.getString(R.string.upgrade_download_failed));
			mNotificationManager.notify(NOTIFICATION_ID_DOWNLOADING, n.getNotification());
			PreferenceSetting.setDownloading(mContext, false);
		}
	}
	
	/**
	 * Reference-counted, so the lock is acquired only for the first of several overlapping
	 * transfers. For example, two sends start (count 2), one ends (count 1, still held), then the
	 * other ends (count 0, released).
	 */
	private void onTransferStart(){
		mLockCount ++;
		if(mLockCount == 1){
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
				LogUtil.i(TAG, "aquire wake lock");
			}
			mFileTransferOnGoing = true;
		}
	}
	
	/**
	 * Each call must match an earlier onTransferStart; the handler's done cases call it once per
	 * end message.
	 */
	private void onTransferEnd(){
		mLockCount --;
		if(mLockCount == 0){
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
				LogUtil.i(TAG, "release wake lock");
			}
			mFileTransferOnGoing = false;
		}
	}
	
	/**
	 * The name comes from the service's lookup by ip, and the start handlers use it both for the
	 * notification and for the history row.
	 */
	private String getDeviceName(String ip){
		return mService.getDeviceNameForIp(ip);
	}
	
	/**
	 * Reports whether mLockCount is nonzero, as kept by onTransferStart and onTransferEnd.
	 */
	public boolean isFileTransferOnGoing(){
		return mFileTransferOnGoing;
	}
	
	/**
	 * Only empties the map; posted notifications, the wake lock and mLockCount are left as they
	 * are.
	 */
	public void destroy(){
		mNotificationMap.clear();
	}
	
	/**
	 * Posts an ongoing notification that opens WifiDirectActivity. FLAG_UPDATE_CURRENT reuses the
	 * pending intent for the same request code and only refreshes its extras.
	 */
	public void notifyAppBackgroundRunning(){
		Builder nb = new Builder(mContext);
		nb.setLargeIcon(R.drawable.ic_launcher);
		nb.setSmallIcon(R.drawable.ic_notification);
		nb.setOngoing(true);
		nb.setContentTitle(mContext.getResources().getString(R.string.notification_app_background_running));
		nb.setTicker(mContext.getResources().getString(R.string.notification_app_background_running));
		
		Intent i = new Intent(mContext, WifiDirectActivity.class);
		PendingIntent pi = PendingIntent.getActivity(mContext, Integer.MAX_VALUE, i, PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(pi);
		
		mNotificationManager.notify(NOTIFICATION_ID_APP_RUNNING, nb.getNotification());
	}
	
	public void cancelNotifyAppBackgroundRunning(){
		mNotificationManager.cancel(NOTIFICATION_ID_APP_RUNNING);
	}
	
	/**
	 * Creates a NotificationTransfer from the Bundle when the id has no entry yet, so a listener
	 * can be attached before the transfer's start message arrives. The cast assumes any existing
	 * entry for the id is a transfer.
	 */
	public void registerActionListener(long id, ActionListener listener, Bundle data){
		NotificationTransfer n = (NotificationTransfer) mNotificationMap.get(id);
		if(n == null){
			n = new NotificationTransfer(id, mContext, mNotificationManager, data);
			mNotificationMap.put(id, n);
		}
		n.registerActionListener(listener);
	}
	
	/**
	 * Does nothing unless a NotificationListener is set. The wrapper's onEnd ignores its success
	 * argument and reports the notification's mSuccess and mStatus fields as they are at that
	 * moment.
	 */
	private void registerListenerIfNeeded(NotificationBase n){
		if(n instanceof NotificationTransfer){
			LogUtil.i(TAG, "registerListenerIfNeeded");
			final NotificationTransfer notification = (NotificationTransfer) n;
			if(mNotificationListener != null){
				notification.registerActionListener(new ActionListener() {
					@Override
					public void onStart(int action) {
						mNotificationListener.onStart(notification.mID, action);
					}
					@Override
					public void onProgressChanged(int current, float progress) {
						mNotificationListener.onProgressChanged(notification.mID, current, progress);
					}
					@Override
					public void onEnd(boolean success) {
						mNotificationListener.onEnd(notification.mID, 
								notification.mSuccess, notification.mStatus);
					}
				});
			}
		}
	}
	
	/**
	 * A null listener is ignored, and the previous one stays set. Otherwise the listener is stored
	 * for later transfers and a wrapper is attached to every NotificationTransfer already in the
	 * map; these wrappers pass the callback's own success value but take the status from
	 * fn.mStatus.
	 */
	public void registerNotificationListener(final NotificationListener listener){
		if(listener != null){
			LogUtil.i(TAG, "registerNotificationListener");
			mNotificationListener = listener;
			Set<Long> keys = mNotificationMap.keySet();
			for(final Long key : keys){
				final NotificationBase n = mNotificationMap.get(key);
				if(n instanceof NotificationTransfer){
					final NotificationTransfer fn = (NotificationTransfer) n;
					fn.registerActionListener(new ActionListener() {
						@Override
						public void onStart(int action) {
							listener.onStart(key, action);
						}
						@Override
						public void onProgressChanged(int current, float progress) {
							listener.onProgressChanged(key, current, progress);
						}
						@Override
						public void onEnd(boolean success) {
							listener.onEnd(key, success, fn.mStatus);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Clears the listener, so new transfers get no wrapper, and detaches every transfer
	 * notification, passing true only for those not yet done.
	 */
	public void unRegisterNotificationListener(){
		mNotificationListener = null;
		LogUtil.i(TAG, "unRegisterNotificationListener");
		Set<Long> keys = mNotificationMap.keySet();
		for(final Long key : keys){
			NotificationBase n = mNotificationMap.get(key);
			if(n instanceof NotificationTransfer){
				NotificationTransfer fn = (NotificationTransfer) n;
				fn.unRegisterActionListener(!fn.mDone);
			}
		}
	}
	
	/**
	 * Does nothing when the id has no entry.
	 */
	public void unRegisterActionListener(long id, boolean needNotificationWork){
		NotificationTransfer n = (NotificationTransfer) mNotificationMap.get(id);
		if(n != null){
			n.unRegisterActionListener(needNotificationWork);
		}
	}
	
	/**
	 * Reuses the incoming notification for the id, or builds one from the Bundle when none exists,
	 * so the map holds one entry per id.
	 */
	public void sendIncomingNotify(long fileID, Bundle data){
		NotificationIncoming notification = (NotificationIncoming) mNotificationMap.get(fileID);
		if(notification == null){
			notification = new NotificationIncoming(fileID, mContext, mNotificationManager, data);
			mNotificationMap.put(fileID, notification);
		}
		notification.sendIncomingNotify();
	}
	
	/**
	 * Like sendIncomingNotify: it may create an entry only in order to cancel it.
	 */
	public void cancelIncomingNotify(long fileID, Bundle data){
		NotificationIncoming notification = (NotificationIncoming) mNotificationMap.get(fileID);
		if(notification == null){
			notification = new NotificationIncoming(fileID, mContext, mNotificationManager, data);
			mNotificationMap.put(fileID, notification);
		}
		notification.cancelIncomingNotify();
	}
	
	//sending and receiving
	private Handler mH = new Handler(){
		// A Handler built with no arguments binds to the looper of the thread that constructs this
		// object, so all cases below run one at a time on that thread.
		@Override
		public void handleMessage(Message msg) {
			Bundle data;
			switch(msg.what){
			// Adds the send notification, then writes the history row with update when the id
			// already has one and insert otherwise, so a repeated id reuses its row.
			case MSG_START_SENDING:
			{
				LogUtil.i(TAG, "MSG_START_SENDING");
				FileDescription desc = (FileDescription) msg.obj;
				data = msg.getData();
				long id = data.getLong("id");
				String deviceAddr = data.getString("to");
				NotificationTransfer n = new NotificationTransfer(id, mContext, mNotificationManager);
				n.setAction(NotificationTransfer.ACTION_SEND);
				n.setDeviceName(getDeviceName(deviceAddr));
				n.setFileCount(desc.fileCount);
				n.setFileName(desc.fileName);
				n.setFileSize(desc.fileSize);
				n.setFileType(desc.fileType);
				n.setDone(false);
				n.setProgress(0.0f);
				mNotificationMap.put(id, n);
				
				registerListenerIfNeeded(n);
				
				n.sendNotification(true);
				
				HistoryData hdata = HistoryData.obtain();
				hdata.id = id;
				hdata.photo = mService.getMyPhoto();
				hdata.action = NotificationTransfer.ACTION_SEND;
				hdata.done = false;
				hdata.progress = 0.0f;
				hdata.fileCount = desc.fileCount;
				hdata.fileName.addAll(desc.fileName);
				hdata.fileType.addAll(desc.fileType);
				hdata.fileUri.addAll(desc.filePath);
				// Loops over fileCount, so desc.fileSize must have at least that many entries;
				// each size is stored as formatted text.
				for(int i = 0; i < hdata.fileCount; i ++){
					hdata.fileSize.add(NotificationBase.getFormatedFileSize(desc.fileSize.get(i)));
				}
				hdata.userName = getDeviceName(deviceAddr);
				hdata.userAddress = mService.getDeviceMacForIp(deviceAddr);
				HistoryData existing = HistoryProvider.getSingleItem(mContext, id);
				if(existing != null){
					HistoryProvider.update(mContext, hdata);
				}else{ 
					HistoryProvider.insert(mContext, hdata);
				}
				onTransferStart();
			}
			break;
			
			// arg2 carries the status, and success means status 0 (SEND_STATUS_SUCCESS). The
			// history update and onTransferEnd run even when the map has no notification for the
			// id.
			case MSG_DONE_SENDING:
			{
				data = msg.getData();
				long id = data.getLong("id");
				int status = msg.arg2;
				NotificationTransfer n = (NotificationTransfer) mNotificationMap.get(id);
				if(n != null){
					n.setDone(true);
					n.setSuccess(status == SEND_STATUS_SUCCESS);
					n.setStatus(status);
					n.sendNotification();
				}
				// Only the id and the end fields are filled before the update call.
				HistoryData hdata = HistoryData.obtain();
				hdata.id = id;
				hdata.done = true;
				hdata.success = status == SEND_STATUS_SUCCESS;
				hdata.status = getStatus(status);
				HistoryProvider.update(mContext, hdata);
				onTransferEnd();
			}
			break;
			
			// Follows the same steps as MSG_START_SENDING, except that the photo is looked up from
			// the sender's ip instead of being this device's own.
			case MSG_START_RECEIVING:
			{
				LogUtil.i(TAG, "MSG_START_RECEIVING");
				FileDescription desc = (FileDescription) msg.obj;
				data = msg.getData();
				long id = data.getLong("id");
				String deviceAddr = data.getString("from");
				NotificationTransfer n = new NotificationTransfer(id, mContext, mNotificationManager);
				n.setAction(NotificationTransfer.ACTION_RECEIVE);
				n.setDeviceName(getDeviceName(deviceAddr));
				n.setFileCount(desc.fileCount);
				n.setFileName(desc.fileName);
				n.setFileSize(desc.fileSize);
				n.setFileType(desc.fileType);
				n.setDone(false);
				n.setProgress(0.0f);
				mNotificationMap.put(id, n);
				
				registerListenerIfNeeded(n);
				
				n.sendNotification(true);
				
				HistoryData hdata = HistoryData.obtain();
				hdata.id = id;
				hdata.photo = mService.getPhotoForIp(deviceAddr);
				hdata.action = NotificationTransfer.ACTION_RECEIVE;
				hdata.done = false;
				hdata.progress = 0.0f;
				hdata.userName = getDeviceName(deviceAddr);
				hdata.userAddress = mService.getDeviceMacForIp(deviceAddr);
				
				hdata.fileCount = desc.fileCount;
				hdata.fileName.addAll(desc.fileName);
				hdata.fileType.addAll(desc.fileType);
				hdata.fileUri.addAll(desc.filePath);
				for(int i = 0; i < hdata.fileCount; i ++){
					hdata.fileSize.add(NotificationBase.getFormatedFileSize(desc.fileSize.get(i)));
				}
				HistoryData existing = HistoryProvider.getSingleItem(mContext, id);
				if(existing != null){
					HistoryProvider.update(mContext, hdata);
				}else{
					HistoryProvider.insert(mContext, hdata);
				}
				onTransferStart();
			}
			break;
			
			// Success here means status 7 (RECE_STATUS_SUCCESS). After the row is updated, the row
			// is read back to get the stored file paths, and a media scan is started over them
			// whatever the outcome.
			case MSG_DONE_RECEIVING:
			{
				data = msg.getData();
				long id = data.getLong("id");
				int status = msg.arg2;
				NotificationTransfer n = (NotificationTransfer) mNotificationMap.get(id);
				if(n != null){
					n.setDone(true);
					n.setSuccess(status == RECE_STATUS_SUCCESS);
					n.setStatus(status);
					n.sendNotification();
				}
				HistoryData hdata = HistoryData.obtain();
				hdata.id = id;
				hdata.done = true;
				hdata.success = status == RECE_STATUS_SUCCESS;
				hdata.status = getStatus(status);
				HistoryProvider.update(mContext, hdata);
				onTransferEnd();
				
				hdata = HistoryProvider.getSingleItem(mContext, id);
				if(hdata != null){
					String[] paths = new String[hdata.fileUri.size()];
					for(int i = 0; i < paths.length; i ++){
						paths[i] = hdata.fileUri.get(i);
					}
					mMediaScanner = new MediaScanAsynTask(mContext, paths);
					mMediaScanner.execute();
				}
			}
			break;
			
			// arg2 is the index of the current file and the Bundle holds the progress. An update
			// for an id with no notification is dropped.
			case MSG_SEND_PROGRESS_CHANGED:
			{
				data = msg.getData();
				long id = data.getLong("id");
				int index = msg.arg2;
				float progress = data.getFloat(PROGRESS);
				NotificationTransfer n = (NotificationTransfer) mNotificationMap.get(id);
				if(n != null){
					n.setCurrent(index);
					n.setProgress(progress);
					n.sendNotification();
				}
			}
			break;
			
			// Same steps as the send case, fed by onReceiveProgressChanged.
			case MSG_RECEIVE_PROGRESS_CHANGED:
			{
				data = msg.getData();
				long id = data.getLong("id");
				int index = msg.arg2;
				float progress = data.getFloat(PROGRESS);
				NotificationTransfer n = (NotificationTransfer) mNotificationMap.get(id);
				if(n != null){
					n.setCurrent(index);
					n.setProgress(progress);
					n.sendNotification();
				}
			}
			break;
			
			// The checks run in order. A blacklisted ip or a device that is not alive is rejected
			// at once. An id that already has a history row is accepted, as is any transfer when
			// confirmation is off or the ip is whitelisted. Otherwise an incoming notification is
			// posted, and the decision waits for the user.
			case MSG_INCOMING_FILE:
			{
				LogUtil.i(TAG, "MSG_INCOMING_FILE");
				data = msg.getData();
				FileDescription desc = (FileDescription) msg.obj;
				String ip = data.getString("from");
				long id = data.getLong("id");
				// return leaves handleMessage directly; nothing follows the switch, so this is the
				// same as break.
				if(mService.isInBlackListForIp(ip)){
					mService.rejectReceive(id);
					return;
				}else if(!mService.isDeviceAlive(ip)){
					mService.rejectReceive(id);
					return;
				}
				HistoryData hd = HistoryProvider.getSingleItem(mContext, id);
				if(hd != null){
					mService.acceptReceive(id);
				}else{
					if(!PreferenceSetting.checkConfirmReceive(mContext)){
						mService.acceptReceive(id);
					}else{
						if(mService.isInWhiteListForIp(ip)){
							mService.acceptReceive(id);
						}else{
							NotificationIncoming notification = new NotificationIncoming(id, mContext, mNotificationManager);
							notification.setDeviceName(getDeviceName(ip));
							notification.setDeviceAddr(mService.getDeviceMacForIp(ip));
							notification.setFileCount(desc.fileCount);
							notification.setFileName(desc.fileName);
							notification.setFileSize(desc.fileSize);
							notification.setFileType(desc.fileType);
							notification.setIsNew(true);
							mNotificationMap.put(id, notification);
							notification.sendNotification();
						}
					}
				}
			}
			break;
			
			// Only NotificationIncoming entries are cancelled; the entry itself stays in the map.
			case MSG_CANCEL_INCOMING_FILE:
			{
				LogUtil.i(TAG, "MSG_CANCEL_INCOMING_FILE");
				data = msg.getData();
				long id = data.getLong("id");
				NotificationBase n = mNotificationMap.get(id);
				if(n != null){
					if(n instanceof NotificationIncoming){
						NotificationIncoming notification = (NotificationIncoming) n;
						notification.cancelIncoming();
					}
				}
			}
			break;
			}
		}
	};
	
	/**
	 * Answers asynchronously: the handler later calls acceptReceive or rejectReceive on the
	 * service for this id.
	 */
	@Override
	public void shouldAcceptFile(long id, FileDescription desc, String ip) {
		Bundle data = new Bundle();
		data.putString("from", ip);
		data.putLong("id", id);
		Message msg = mH.obtainMessage(MSG_INCOMING_FILE);
		msg.setData(data);
		msg.obj = desc;
		mH.sendMessage(msg);
	}

	@Override
	public void cancelIncomingFile(long id) {
		Bundle data = new Bundle();
		data.putLong("id", id);
		Message msg = mH.obtainMessage(MSG_CANCEL_INCOMING_FILE);
		msg.setData(data);

		mH.sendMessage(msg);
	}

	/**
	 * Runs synchronously. A known id returns the stored path at index. Otherwise the directory is
	 * chosen by MIME prefix, and the name gets "(n)" inserted until it names no existing file.
	 */
	@Override
	public String getStoragePathForFile(long id, int index, String fileName, String fileType) {
		HistoryData hd = HistoryProvider.getSingleItem(mContext, id);
		if(hd != null){
			return hd.fileUri.get(index);
		}
		String prefix ;
		if(fileType == null){
			prefix = Config.getOtherStoragePath(mContext);
		}else{
			if(fileType.startsWith("image")){
				prefix = Config.getImageStoragePath(mContext);
			}else if(fileType.startsWith("audio")){
				prefix = Config.getAudioStoragePath(mContext);
			}else if(fileType.startsWith("video")){
				prefix = Config.getVideoStoragePath(mContext);
			}else if(fileType.equals("application/vnd.android.package-archive")){
				prefix = Config.getAppStoragePath(mContext);
			}else{
				prefix = Config.getOtherStoragePath(mContext);
			}
		}
		// getName drops any directory part of the sent name; a null name becomes the literal
		// "null".
		String baseName = fileName == null ? "null" : new File(fileName).getName();
		String post = baseName;
		int c = 0;
		// prefix is joined to the name with no separator, so the Config paths must end with one.
		File file = new File(prefix + post);
		if(file.exists()){
			do{
				// Only the last dot splits the name. For example, with "a.tar.gz" taken, the tries
				// are "a.tar(0).gz", then "a.tar(1).gz", and so on; "readme" becomes "readme(0)".
				int dotIndex= baseName.lastIndexOf(".");
				if(dotIndex >= 0){
					post = baseName.substring(0, dotIndex) + "(" + c 
							+ ")" + "." + baseName.substring(dotIndex + 1, baseName.length());
				}else{
					post = baseName + "(" + c + ")"; 
				}									
				file = new File(prefix + post);
				c ++;
			}while(file.exists());			
		}
		return prefix + post;
	}

	/**
	 * The description goes by reference in msg.obj and is read later on the handler thread.
	 */
	@Override
	public void onStartSending(long id, FileDescription desc, String ip) {
		Message msg = mH.obtainMessage(MSG_START_SENDING);
		Bundle data = new Bundle();
		data.putString("to", ip);
		data.putLong("id", id);
		msg.setData(data);
		msg.obj = desc;
		mH.sendMessage(msg);
	}

	/**
	 * The file index rides in arg2 and the progress in the Bundle under PROGRESS.
	 */
	@Override
	public void onSendProgressChanged(long id, int index, float progress) {
		Bundle data = new Bundle();
		data.putFloat(PROGRESS, progress);
		data.putLong("id", id);
		Message msg = mH.obtainMessage(MSG_SEND_PROGRESS_CHANGED);
		msg.arg2 = index;
		msg.setData(data);
		mH.sendMessage(msg);
	}

	/**
	 * The status rides in arg2 and is compared with SEND_STATUS_SUCCESS by the handler.
	 */
	@Override
	public void onEndSending(long id, int status) {
		LogUtil.i("aa", "end sending, id = " + id);
		Bundle data = new Bundle();
		data.putLong("id", id);
		Message msg = mH.obtainMessage(MSG_DONE_SENDING);
		msg.setData(data);
		msg.arg2 = status;
		mH.sendMessage(msg);
	}

	/**
	 * Uses the "from" key, which MSG_START_RECEIVING reads for the photo, name and MAC lookups.
	 */
	@Override
	public void onStartReceiving(long id, FileDescription desc, String ip) {
		Message msg = mH.obtainMessage(MSG_START_RECEIVING);
		Bundle data = new Bundle();
		data.putString("from", ip);
		data.putLong("id", id);
		msg.setData(data);
		msg.obj = desc;
		mH.sendMessage(msg);
	}

	@Override
	public void onReceiveProgressChanged(long id, int index, float progress) {
		Bundle data = new Bundle();
		data.putFloat(PROGRESS, progress);
		data.putLong("id", id);
		Message msg = mH.obtainMessage(MSG_RECEIVE_PROGRESS_CHANGED);
		msg.setData(data);
		msg.arg2 = index;
		mH.sendMessage(msg);
	}

	/**
	 * The status rides in arg2; the handler's MSG_DONE_RECEIVING case also starts the media scan.
	 */
	@Override
	public void onEndReceiving(long id, int status) {
		Bundle data = new Bundle();
		data.putLong("id", id);
		Message msg = mH.obtainMessage(MSG_DONE_RECEIVING);
		msg.setData(data);
		msg.arg2 = status;
		mH.sendMessage(msg);
	}
}
