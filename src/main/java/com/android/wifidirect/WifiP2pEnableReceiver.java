/*
 * Starts WifiDirectService when P2P becomes enabled and stops it when P2P becomes disabled.
 * onReceive routes P2P state broadcasts straight to handleP2pStateChanged. On devices without P2P
 * support, it instead maps Wi-Fi enabled or disabled onto the same two P2P states.
 */
package com.android.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.android.wifidirect.connectivity.Connectivity;
import com.android.wifidirect.service.WifiDirectService;

public class WifiP2pEnableReceiver extends BroadcastReceiver {

    private static final String TAG = "WifiP2pEnableReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.i(TAG, "action: " + action);
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A broadcast without the state extra counts as disabled and stops the service.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                    WifiP2pManager.WIFI_P2P_STATE_DISABLED);
            handleP2pStateChanged(state, context);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
        	boolean p2pSupported = Connectivity.isP2pSupported(context);
        	if (!p2pSupported) {
        		int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
        				WifiManager.WIFI_STATE_UNKNOWN);

        		// Transitional and unknown Wi-Fi states are ignored, so only a settled change
        		// starts or stops the service.
        		if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            		handleP2pStateChanged(WifiP2pManager.WIFI_P2P_STATE_ENABLED, context);
        		} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
        			handleP2pStateChanged(WifiP2pManager.WIFI_P2P_STATE_DISABLED, context);
        		}
        	} else {
        		// ignore this, wait p2p state changed.
        	}
        }
    }

    private void handleP2pStateChanged(int state, Context context) {
        switch (state) {
            case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
            	context.startService(new Intent(context, WifiDirectService.class));
                break;
            case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
            	context.stopService(new Intent(context, WifiDirectService.class));
                break;
            // Any other P2P state leaves the service as it is.
            default:
                break;
        }
    }
}
