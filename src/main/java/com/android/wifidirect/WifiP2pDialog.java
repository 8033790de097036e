/*
 * Alert dialog asking to connect to one Device, with Connect and Cancel both routed to the
 * caller's listener. onCreate must run before getConfig, since getConfig reads the address from
 * the text view that onCreate fills and the PIN from its entry field. The WPS method is fixed in
 * onCreate rather than chosen by the user: PIN entry when P2P is unsupported and the device is
 * marked secure, push-button otherwise. The PIN entered is cached per device address and shown
 * again the next time.
 */
package com.android.wifidirect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.wifidirect.connectivity.Configuration;
import com.android.wifidirect.connectivity.Device;

public class WifiP2pDialog extends AlertDialog implements AdapterView.OnItemSelectedListener {

    /**
     * Package-visible so the shared listener can tell Connect from Cancel by its which argument.
     */
    static final int BUTTON_SUBMIT = DialogInterface.BUTTON_POSITIVE;

    private static final int WPS_PBC = 0;

    private static final int WPS_KEYPAD = 1;

    private static final int WPS_DISPLAY = 2;

    private View mView;

    private TextView mDeviceName;

    private TextView mDeviceAddress;

    private final DialogInterface.OnClickListener mListener;

	private boolean mP2pSupported;

	private boolean mWpsSecure;

    public WifiP2pDialog(Context context, DialogInterface.OnClickListener listener, Device device,
    		boolean p2pSupported) {
        super(context);
        mListener = listener;
        mDevice = device;
        mP2pSupported = p2pSupported;
        mWpsSecure = device.secure;
    }

    Device mDevice;

    /**
     * Index of the WPS method; getConfig reads a PIN only when this is keypad.
     */
    private int mWpsSetupIndex = WPS_PBC;

    public Configuration getConfig() {
        Configuration config = new Configuration();
        config.deviceAddress = mDeviceAddress.getText().toString();
        // Push-button and display leave the pin unset. Only keypad copies the typed PIN and stores
        // it under the device address for the next dialog.
        switch (mWpsSetupIndex) {
            case WPS_PBC:
                break;
            case WPS_DISPLAY:
                break;
            case WPS_KEYPAD:
                config.pin = ((TextView) mView.findViewById(R.id.wps_pin)).getText().toString();
                PreferenceSetting.setCachedPassword(getContext(), mDevice.deviceAddress, config.pin);
                break;
            default:
                break;
        }
        return config;
    }

    public String getDeviceName(){
    	return mDevice.deviceName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mView = getLayoutInflater().inflate(R.layout.wifi_p2p_dialog, null);
        Spinner wpsSetup = (Spinner) mView.findViewById(R.id.wps_setup);
        CheckBox persist = (CheckBox) mView.findViewById(R.id.persist_network);
        TextView wpsSetupType = (TextView) mView.findViewById(R.id.wps_setup_type);
        EditText pin = (EditText) mView.findViewById(R.id.wps_pin);
        // The view, title and buttons are set before super.onCreate, which is where AlertDialog
        // lays out what was set.
        setView(mView);

        setInverseBackgroundForced(true);

        Context context = getContext();
        setTitle(R.string.wifi_p2p_dialog_secure);
        mDeviceName = ((TextView) mView.findViewById(R.id.device_name));
        mDeviceAddress = ((TextView) mView.findViewById(R.id.device_address));
        setButton(BUTTON_SUBMIT, context.getString(R.string.wifi_connect), mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.wifi_cancel), mListener);

        if (mDevice != null) {
            mDeviceName.setText(mDevice.deviceName);
            mDeviceAddress.setText(mDevice.deviceAddress);

            wpsSetup.setSelection(mWpsSetupIndex);
        }
        
        // The method spinner and its label stay hidden, so the choice below is the one applied.
        wpsSetupType.setVisibility(View.GONE);
        wpsSetup.setVisibility(View.GONE);
        if (!mP2pSupported && mWpsSecure) {
        	mWpsSetupIndex = WPS_KEYPAD;
        	(mView.findViewById(R.id.wps_pin_entry)).setVisibility(View.VISIBLE);
        } else {
        	mWpsSetupIndex = WPS_PBC;
        	(mView.findViewById(R.id.wps_pin_entry)).setVisibility(View.GONE);
        }
        persist.setVisibility(View.GONE);
        // Prefills whatever PIN an earlier getConfig cached for this address.
        pin.setText(PreferenceSetting.getCachedPassword(getContext(), mDevice.deviceAddress));

        wpsSetup.setOnItemSelectedListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keeps the PIN field visible exactly when keypad is the selected method.
        mWpsSetupIndex = position;
        if (mWpsSetupIndex == WPS_KEYPAD) {
            (mView.findViewById(R.id.wps_pin_entry)).setVisibility(View.VISIBLE);
        } else {
            (mView.findViewById(R.id.wps_pin_entry)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
