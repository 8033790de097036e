/*
 * Builds one activity Intent for a given component class and stores transfer details in it as
 * extras through chainable setters. getIntent returns that same Intent object, so setter calls
 * made after it still change the intent already handed out.
 */
package com.android.wifidirect.notification;

import android.content.Context;
import android.content.Intent;

public class IntentBuilder {
    private Context mContext;
    private Class mClass;
    private Intent mIntent;
    
    public IntentBuilder(Context ctx, Class cls) {
        this.mContext = ctx;
        this.mClass = cls;
        // The intent is created once, here, with FLAG_ACTIVITY_NEW_TASK, which an activity start
        // from a context that is not an Activity needs.
        mIntent = new Intent(mContext, mClass);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    
    public IntentBuilder setID(int id) {
        return this;
    }
    
    public IntentBuilder setAction(int action) {
        // The keys "action", "progress", "done", "success" and "new" are the ones the Bundle
        // constructors of NotificationTransfer and NotificationIncoming read back.
        mIntent.putExtra("action", action);
        return this;
    }

    public IntentBuilder setDeviceName(String deviceName) {
        mIntent.putExtra("device_name", deviceName);
        return this;
    }

    public IntentBuilder setFileName(String fileName) {
        mIntent.putExtra("file_name", fileName);
        return this;
    }

    public IntentBuilder setFileSize(String fileSize) {
        mIntent.putExtra("file_size", fileSize);
        return this;
    }

    public IntentBuilder setFileType(String fileType) {
        mIntent.putExtra("file_type", fileType);
        return this;
    }

    public IntentBuilder setFileID(int fileid) {
        mIntent.putExtra("file_id", fileid);
        return this;
    }
    
    public IntentBuilder setDone(boolean done) {
        mIntent.putExtra("done", done);
        return this;
    }
    
    public IntentBuilder setSuccess(boolean success) {
        mIntent.putExtra("success", success);
        return this;
    }
    
    public IntentBuilder setProgress(float progress) {
        mIntent.putExtra("progress", progress);
        return this;
    }
    
    public IntentBuilder setIsNew(boolean isNew) {
        mIntent.putExtra("new", isNew);
        return this;
    }

    public Intent getIntent() {
        return mIntent;
    }
    
}
