/*
 * Lets the user turn password protection and the close-data option on or off, storing both through
 * PreferenceSetting. onCreate binds the views, sends every tap to onClick, and then
 * refreshUIStatus copies the stored flags into the two check boxes. The password row only opens an
 * editor. The use-password flag becomes true when a typed password is saved, and a watcher on the
 * editor keeps the save button enabled only while the text has at least MIN_LENGTH_PASSWORD
 * characters.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class NetworkSettings extends Activity implements View.OnClickListener{
	/**
	 * Shortest password the save button accepts: with 8, seven characters leave it disabled and
	 * eight enable it.
	 */
	public static final int MIN_LENGTH_PASSWORD = 8;
	
	private LinearLayout mBackButton;
	
	private RelativeLayout mUsePassword;
	private CheckBox mCheckBoxUsePassword;
	private RelativeLayout mPasswordContainer;
	private EditText mEditTextPassword;
	private ImageView mSavePassword;
	
	private RelativeLayout mCloseData;
	private CheckBox mCheckBoxCloseData;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_network);
		
		mBackButton = (LinearLayout) findViewById(R.id.settings_back);
		
		
		mUsePassword = (RelativeLayout) findViewById(R.id.settings_network_use_password);
		mCheckBoxUsePassword = (CheckBox) findViewById(R.id.ckb_settings_network_use_password);
		
		mPasswordContainer = (RelativeLayout) findViewById(R.id.settings_network_text_password);
		mEditTextPassword = (EditText)findViewById(R.id.edt_settings_network_text_password);
		mSavePassword = (ImageView)findViewById(R.id.btn_settings_network_save_password);
		
		mCloseData = (RelativeLayout) findViewById(R.id.settings_network_disable_data);
		mCheckBoxCloseData = (CheckBox) findViewById(R.id.ckb_settings_network_disable_data);
		
		mBackButton.setOnClickListener(this);
		mUsePassword.setOnClickListener(this);
		mCheckBoxUsePassword.setOnClickListener(this);
		mPasswordContainer.setOnClickListener(this);
		mEditTextPassword.setOnClickListener(this);
		mSavePassword.setOnClickListener(this);
		mCloseData.setOnClickListener(this);
		mCheckBoxCloseData.setOnClickListener(this);
		
		// Runs on every edit, including setText, so opening the editor with an empty stored
		// password leaves save disabled until eight characters are typed.
		mEditTextPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s != null){
					if(s.length() >= MIN_LENGTH_PASSWORD){
						mSavePassword.setEnabled(true);
					} else {
						mSavePassword.setEnabled(false);
					}
				} else {
					mSavePassword.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		refreshUIStatus();
	}
	
	/**
	 * Reads the stored flags so the boxes match saved state when the screen opens; both default to
	 * false.
	 */
	private void refreshUIStatus(){
		mCheckBoxUsePassword.setChecked(PreferenceSetting.checkUsePassword(this));
		mCheckBoxCloseData.setChecked(PreferenceSetting.checkCloseData(this));
	}
	
	// Every password is accepted; the length is enforced by enabling the save button.
	private boolean isValid(String password) {
		return true;
	}
	
	/**
	 * A null password only clears the use flag; the stored password stays saved and is shown again
	 * the next time the editor opens.
	 */
	private void setPassword(String password){
		if(password != null){
			PreferenceSetting.setUsePassword(this, true);
			PreferenceSetting.setPassword(this, password);
		} else {
			PreferenceSetting.setUsePassword(this, false);
		}
	}

	@Override
	public void onClick(View v) {
		// A check box has flipped itself before this runs; it is put back so a tap on it acts as
		// a tap on its row.
		if(v instanceof CheckBox){
			((CheckBox) v).toggle();
		}
		if(v == mBackButton){
			finish();
		} else if(v == mUsePassword || v == mCheckBoxUsePassword){
			// Turning the option off takes effect at once, while turning it on only opens or
			// closes the editor; the box stays unchecked until save is pressed.
			if(mCheckBoxUsePassword.isChecked()){
				mCheckBoxUsePassword.setChecked(false);
				mPasswordContainer.setVisibility(View.GONE);
				setPassword(null);
			} else {
				if(mPasswordContainer.getVisibility() == View.GONE){
					// Prefills the editor with the last saved password, or with an empty string
					// when none was stored.
					mEditTextPassword.setText(PreferenceSetting.getPassword(this));
					mPasswordContainer.setVisibility(View.VISIBLE);
				} else {
					mPasswordContainer.setVisibility(View.GONE);
				}
			}
		} else if(v == mSavePassword){
			String password = mEditTextPassword.getEditableText().toString();
			if(isValid(password)){
				// Saving checks the box, stores the flag and the password, then closes the editor.
				mCheckBoxUsePassword.setChecked(true);
				setPassword(password);
				mPasswordContainer.setVisibility(View.GONE);
			}
		} else if(v == mCloseData || v == mCheckBoxCloseData){
			// Flips the box and the stored flag together, so the two agree after every tap.
			if(mCheckBoxCloseData.isChecked()){
				mCheckBoxCloseData.setChecked(false);
				PreferenceSetting.setCloseData(this, false);
			} else {
				mCheckBoxCloseData.setChecked(true);
				PreferenceSetting.setCloseData(this, true);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
