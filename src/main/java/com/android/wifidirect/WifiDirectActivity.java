/*
 * Runs the main screen of a Wi-Fi Direct file-sharing app. It lists nearby devices, turns P2P on
 * and off, creates or removes a group, connects to a peer, sends it files, and flips between a
 * main and a settings screen with rotating animations. A Connectivity object reports state, this
 * device, peers, connections and group details through callbacks. These callbacks fill fields, and
 * most UI work then goes through mHandler into updatePeersList and refreshUI. The same handler
 * polls group info and repeats discovery every two seconds while started. Sending, blacklisting
 * and notifications go through the bound WifiDirectService, which is null until its connection
 * arrives.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.wifidirect.connectivity.Configuration;
import com.android.wifidirect.connectivity.ConnectionInfo;
import com.android.wifidirect.connectivity.Connectivity;
import com.android.wifidirect.connectivity.Device;
import com.android.wifidirect.connectivity.GroupInfo;
import com.android.wifidirect.service.FileTransferService;
import com.android.wifidirect.service.WifiDirectService;
import com.android.wifidirect.ui.AdViewWrapper;
import com.android.wifidirect.ui.Cling;
import com.android.wifidirect.ui.ContentView;
import com.android.wifidirect.ui.LayoutSwitcher;
import com.android.wifidirect.ui.PopupWindowFace;
import com.android.wifidirect.ui.PopupWindowMenu;
import com.android.wifidirect.ui.Switch;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import net.youmi.android.AdManager;
import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsChangeNotify;
import net.youmi.android.offers.PointsManager;

/**
 * The activity is its own listener for connectivity events, service callbacks, list taps and long
 * presses, view clicks, point-balance changes and ad closing, so every event lands on the
 * main-thread methods below and shares the same fields.
 */
public class WifiDirectActivity extends Activity implements Connectivity.ConnectivityListener,
        WifiDirectService.WifiDirectCallBack, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        View.OnClickListener, PointsChangeNotify, AdViewWrapper.AdListener {

    private static final String TAG = "WifiDirectActivity";

    /**
     * Set in onCreate from the points balance. It is true when the balance is zero or below.
     * onCreate then reads it to decide whether the banner is added and point changes are watched.
     */
    public static boolean ENABLE_AD = false;

    /**
     * Ids for the managed dialogs. Only DIALOG_WARNING_DISCONNECT is shown with a Bundle, which
     * carries the target mode under "mode".
     */
    private static final int DIALOG_CONNECT = 1;
    private static final int DIALOG_WARNING_CHANGED_MODE = 2;
    private static final int DIALOG_WARNING_DISCONNECT = 3;

    /**
     * Both intervals are 2000 ms. They are the delay between repeated MSG_SEARCH_DEVICE and
     * MSG_REQUEST_GROUP_INFO messages while their chain has not been interrupted.
     */
    private static final long DURATION_SEARCH_INTERVAL = 2 * 1000;
    private static final long DURATION_REQUEST_INTERVAL = 2 * 1000;
    /**
     * Length of each of the four rotate animations used when flipping between the main and
     * settings screens.
     */
    private static final long SCREEN_ANIM_DURATION = 550;

    /**
     * Values held by mCurrentScreen. Back presses and the settings exit row check them.
     */
    private static final int SCREEN_MAIN = 1;
    private static final int SCREEN_SETTINGS = 2;

    /**
     * Extra keys read by switchLayoutIfNeeded. A true FROM_NOTIFICATION opens the history page,
     * and FOCUS_ID gives the history item to focus.
     */
    public static final String FROM_NOTIFICATION = "notification";
    public static final String FOCUS_ID = "focusid";

    /**
     * mModeSwitcher is installed as this listener, and onP2pStateChanged forwards each new state
     * to it before anything else, so the mode switch follows the radio state.
     */
    interface OnP2pStateChangedListener {
        public void onP2pStateChanged(int state);
    }

    /**
     * Shown for a peer whose photo number falls outside USER_PHOTOS, for example the -1 that
     * getDevicePhotoForSsid returns for a foreign SSID.
     */
    public static final int PHOTOS_UNKNOWN = R.drawable.friend_unknown;

    /**
     * Indexed by portrait number, valid 0 to 8. The number comes from the user's profile portrait,
     * a peer's photo, or the number encoded in a group SSID by getSsidForDevice.
     */
    public static final int[] USER_PHOTOS = new int[] {
            R.drawable.friend_avatar_1,
            R.drawable.friend_avatar_2,
            R.drawable.friend_avatar_3,
            R.drawable.friend_avatar_4,
            R.drawable.friend_avatar_5,
            R.drawable.friend_avatar_6,
            R.drawable.friend_avatar_7,
            R.drawable.friend_avatar_8,
            R.drawable.friend_avatar_9 };


    /**
     * Message codes handled by mHandler. MSG_SHOW_CLING carries the tip id string as msg.obj.
     */
    private static final int MSG_REQUEST_GROUP_INFO = 1001;
    private static final int MSG_SEARCH_DEVICE = 1002;
    private static final int MSG_UPDATE_PEERS = 1003;
    private static final int MSG_REFRESH_UI = 1004;
    private static final int MSG_UPDATE_USER_NAME = 1005;
    private static final int MSG_UPDATE_USER_PHOTO = 1006;
    private static final int MSG_SHOW_AD = 1007;
    private static final int MSG_REMOVE_AD = 1008;
    private static final int MSG_SHOW_CLING = 1009;

    /**
     * Request code for the file chooser. onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private static final int CODE_GET_CONTENT = 1;

    private LayoutSwitcher mLayoutSwitcher;
    private ContentView mContentView;
    private ContentView mContentSettings;

    // the container of two screens
    private FrameLayout mScreenContainer;
    private FrameLayout mScreenMain;
    private FrameLayout mScreenSettings;

    // the screen which is covering screen main
    private View mAnimCoverMain;
    // the screen which is covering screen settings
    private View mAnimCoverSettings;

    /**
     * Background view that fades to white when P2P comes on and back to grey when it goes off,
     * driven by mOutAnimation and mInAnimation.
     */
    private View mAnimView;
    private PeersAdapter mAdapter;
    private ImageView mUserPhoto;
    private View mUserPhotoBackground;
    private EditText mUserName;
    private ImageView mUserStatus;
    private TextView mStatusText;
    private TextView mWlanName;
    private ImageView mButtonPower;
    private ListView mListView;
    private ImageView mButtonCreateGroup;
    private ImageView mButtonMenu;
    private TextView mTextSearch;
    private TextView mOpenDevice;

    private TextView mTextAvailableUsers;
    private TextView mNoUsers;
    private LinearLayout mLayoutNoUsers;

    private LinearLayout mBackButton;
    private LinearLayout mSettingsEnableP2P;
    private LinearLayout mSettingsCommon;
    private LinearLayout mSettingsNetwork;
    private LinearLayout mSettingsBlacklist;
    private LinearLayout mSettingsWhitelist;
    private LinearLayout mSettingsUserguide;
    private LinearLayout mSettingsShare;
    private LinearLayout mSettingsAbout;
    private LinearLayout mSettingsMore;
    private LinearLayout mSettingsExit;
    private LinearLayout mSettingsAd;

    private WifiModeSwitcher mModeSwitcher;

    private TextView mTextViewWiFiSettings;
    private Button mButtonWiFiSettings;

    /**
     * Backing list of PeersAdapter, rebuilt in place by updatePeersList. The list taps, refreshUI
     * and the connect tip all read it by position.
     */
    private final ArrayList<WifiP2pPeer> mPeerList = new ArrayList<WifiP2pPeer>();
    /**
     * Scratch list where updatePeersList merges scanned and connected devices before they are
     * ordered into mPeerList.
     */
    private final ArrayList<WifiP2pPeer> mTmpPeerList = new ArrayList<WifiP2pPeer>();

    private boolean mP2pSupported;
    private boolean mP2pEnabled;
    /**
     * Each is true only for one transition: set when ENABLING follows DISABLED or DISABLING
     * follows ENABLED, and cleared at the next state callback. While either is set, the power
     * button stays disabled.
     */
    private boolean mP2pEnabling;
    private boolean mP2pDisabling;
    /**
     * While either flag is true, refreshUI disables the power and group buttons, shows a progress
     * text and returns early. onGroupChanged, onP2pStateChanged or a failure callback clears them.
     */
    private boolean mCreatingGroup;
    private boolean mRemovingGroup;
    /**
     * Stop flags for the self-rescheduling handler chains. Each message posts its successor only
     * while its flag is false.
     */
    private boolean mRequestInterrupted;
    private boolean mSearchInterrupted;
    private boolean mFileTransferAvailable;
    private boolean mInAnimaRunning;
    private boolean mOutAnimaRunning;

    /**
     * True from switchScreen until the incoming rotate animation ends. Back presses, view clicks
     * and further switches are ignored meanwhile.
     */
    private boolean mSwitchingScreen;
    /**
     * Tracks whether mAnimView currently shows white, so the fade animations run only when the
     * colour actually has to change.
     */
    private boolean mAnimViewBackgroundWhite;

    /**
     * Set by onDeviceConnected and cleared by onDeviceDisconnected. It decides whether back moves
     * the task to the background and whether a mode switch first warns about disconnecting.
     */
    private boolean mConnected;
    private boolean mActionSend;
    private boolean mActionSendMultiple;
    /**
     * Set after a shared file is handed to the service and the task is moved back. It stops
     * requestHistoryFocus from scrolling, and onStart and onStop reset it.
     */
    private boolean mMovingToBack;
    /**
     * Set by exit so that onStop does not post the background-running notification for an app that
     * is closing.
     */
    private boolean mExiting;
    private GroupInfo mGroup;
    private Device mThisDevice;
    /**
     * Latest collections reported by the connectivity callbacks. Null means none reported.
     * Disabling P2P nulls both, and a disconnect nulls the connected list.
     */
    private Collection<Device> mPeers = null;
    private Collection<Device> mConnectedDevices = null;

    /**
     * Peer tapped last. The connect dialog, its OK listener and onActivityResult use it after the
     * tap has returned.
     */
    private WifiP2pPeer mSelectedWifiPeer;
    private Connectivity mConnectivity;

    private OnP2pStateChangedListener mP2pStateListener;

    private WifiP2pDialog mConnectDialog;

    private History mHistory;

    private WifiDirectService mWifiDirectService;
    private Intent mCurrentIntent;

    private Cling mCling;
    private AdViewWrapper mAdViewWrapper;
    private ProfileManager mProfileManager;

    /**
     * multi-page menu
     */
    private PopupWindow mPopMenu;
    private PopupWindow mFaceSelectWindow;

    /**
     * Animations for fading in or out certain buttons. these buttons will be
     * changed when create-group button be clicked. and then, the change back if
     * there are no remote devices can be found or disconnected
     */
    private Animation mFadeOutAnimation;
    private Animation mFadeInAnimation;

    private boolean mFadeOutAnimationRunning;
    private boolean mFadeInAnimationRunning;

    /**
     * Another animation for power-on that have a fade in and out to display
     * background of the main screen
     */
    private Animation mOutAnimation;
    private Animation mInAnimation;

    /**
     * Animations of turning screen
     */
    private Animation mAnimTurnInForward;
    private Animation mAnimTurnInBackward;
    private Animation mAnimTurnOutForward;
    private Animation mAnimTurnOutBackward;

    /**
     * Previous and current P2P states, kept so onP2pStateChanged can recognise transitions such as
     * DISABLED followed by ENABLING.
     */
    private int mCurrentState;
    private int mLastState;

    private int mCurrentScreen;
    /**
     * Mode waiting behind the disconnect warning. onPrepareDialog stores it, and the dialog's OK
     * or cancel uses it.
     */
    private int mSwitchModeDisconnect;

    /**
     * Page 1 of the layout switcher is the history page, the page switchLayoutIfNeeded opens for a
     * notification. No scroll happens while the task is being moved to the background after a
     * send.
     */
    protected void requestHistoryFocus() {
        if (!mMovingToBack) {
            mLayoutSwitcher.scrollToPage(1);
        }
    }

    protected boolean isHistoryFocused() {
        return mLayoutSwitcher.getCurrentPage() == 1;
    }

    private ServiceConnection mServiceConnection;

    /**
     * Must run after setContentView, because every field here is looked up in that layout. Clicks
     * from the views of both screens are routed to onClick, which tells them apart by identity.
     */
    private void initUIComponents() {

        mContentView = (ContentView) findViewById(R.id.content_view);

        mAnimView = findViewById(R.id.content_bg);

        mUserPhoto = (ImageView) this.findViewById(R.id.user_photo);
        mUserPhotoBackground = this.findViewById(R.id.user_photo_background);
        mUserName = (EditText) this.findViewById(R.id.user_name);
        mUserStatus = (ImageView) this.findViewById(R.id.status_img);
        mStatusText = (TextView) this.findViewById(R.id.status_text);
        mWlanName = (TextView) this.findViewById(R.id.wlan_name);
        mButtonPower = (ImageView) this.findViewById(R.id.btn_power);
        mListView = (ListView) this.findViewById(R.id.list_view);
        mButtonCreateGroup = (ImageView) this.findViewById(R.id.btn_create_group);
        mTextSearch = (TextView) this.findViewById(R.id.text_search);
        mButtonMenu = (ImageView) this.findViewById(R.id.btn_overflow);
        mOpenDevice = (TextView) this.findViewById(R.id.text_poweron);
        mTextAvailableUsers = (TextView) this.findViewById(R.id.text_available_users);
        mNoUsers = (TextView) this.findViewById(R.id.text_nouser);
        mLayoutNoUsers = (LinearLayout) this.findViewById(R.id.ll_no_users);
        mTextViewWiFiSettings = (TextView) this.findViewById(R.id.tv_wlan_settings);
        mButtonWiFiSettings = (Button) this.findViewById(R.id.btn_wlan_settings);

        mUserListPanel = (LinearLayout) findViewById(R.id.panel_userlist);

        mLayoutSwitcher = (LayoutSwitcher) this.findViewById(R.id.layout_switcher);
        mScreenContainer = (FrameLayout)findViewById(R.id.layout_container);
        mScreenMain = (FrameLayout)findViewById(R.id.layout_main);
        mScreenSettings = (FrameLayout)findViewById(R.id.layout_settings);

        mContentSettings= (ContentView)findViewById(R.id.settings);

        mAnimCoverMain = findViewById(R.id.anim_cover_main);
        mAnimCoverSettings= findViewById(R.id.anim_cover_settings);

        // settings
        mBackButton = (LinearLayout)findViewById(R.id.settings_back);
        mSettingsEnableP2P = (LinearLayout)findViewById(R.id.settings_enable_p2p);
        mSettingsCommon = (LinearLayout)findViewById(R.id.settings_common);
        mSettingsNetwork = (LinearLayout)findViewById(R.id.settings_network);
        mSettingsBlacklist = (LinearLayout)findViewById(R.id.settings_blacklist);
        mSettingsWhitelist = (LinearLayout)findViewById(R.id.settings_whitelist);
        mSettingsUserguide = (LinearLayout)findViewById(R.id.settings_userguide);
        mSettingsShare = (LinearLayout)findViewById(R.id.settings_share);
        mSettingsAbout =(LinearLayout)findViewById(R.id.settings_about);
        mSettingsMore = (LinearLayout)findViewById(R.id.settings_more_app);
        mSettingsExit = (LinearLayout)findViewById(R.id.settings_exit);
        mSettingsAd = (LinearLayout)findViewById(R.id.settings_ad);

        this.mAdapter = new PeersAdapter();
        mListView.setAdapter(this.mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        this.mUserPhotoBackground.setOnClickListener(this);
        mUserName.setOnClickListener(this); // for select user name
        mButtonPower.setOnClickListener(this); // for power on or off
        mButtonCreateGroup.setOnClickListener(this); // for create group button
        mTextSearch.setOnClickListener(this);
        mButtonMenu.setOnClickListener(this);

        mWlanName.setOnClickListener(this);
        mTextViewWiFiSettings.setOnClickListener(this);
        mButtonWiFiSettings.setOnClickListener(this);

        //settings
        mBackButton.setOnClickListener(this);
        mSettingsCommon.setOnClickListener(this);
        mSettingsNetwork.setOnClickListener(this);
        mSettingsBlacklist.setOnClickListener(this);
        mSettingsWhitelist.setOnClickListener(this);
        mSettingsUserguide.setOnClickListener(this);
        mSettingsShare.setOnClickListener(this);
        mSettingsAbout.setOnClickListener(this);
        mSettingsMore.setOnClickListener(this);
        mSettingsExit.setOnClickListener(this);

        mLayoutSwitcher.setOnSwitchListener(new LayoutSwitcher.OnSwitchListener() {

            @Override
            public void onSwitch(int position) {
                // Any page swipe dismisses the tip on screen, which also marks it as shown and
                // lets checkShowClip queue the next one.
                dismissClip(null);
            }

        });
        mUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Trimmed or blank names are not checked here. The name is restored only when it
                // is entirely spaces, then saved back through the profile manager, whose listener
                // refreshes the field and renames the device.
                if (v != mUserName) {
                    return;
                }
                if (!hasFocus) {
                    mContentView.setInterceptTouchEvent(false, null);
                    String name = mUserName.getText().toString();
                    if (name == null || isEmpty(name)) {
                        // just get it back
                        name = mProfileManager.getUserName();
                    }
                    mProfileManager.setUserName(name);
                } else {
                    // While the name is being edited, the content view receives the field's
                    // on-screen rectangle. Losing focus passes false and null to undo this.
                    Rect r = new Rect();
                    mUserName.getGlobalVisibleRect(r);
                    mContentView.setInterceptTouchEvent(true, r);
                }
            }
        });
        // The mode switch row is hidden on devices without P2P support, leaving legacy mode as the
        // only choice.
        if (!Connectivity.isP2pSupported(this)) {
            //GONE Enable Wi-Fi Direct
            mSettingsEnableP2P.setVisibility(View.GONE);
        }

        Switch switcher = (Switch)findViewById(R.id.enable_p2p_switch);
        mModeSwitcher = new WifiModeSwitcher(this, switcher);
        mModeSwitcher.setOnModeChangedListener(new WifiModeSwitcher.OnModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
                // Switching to P2P mode always warns first. Other modes warn only when connected and
                // otherwise switch at once.
                if (mode == Connectivity.MODE_P2P) {
                    // warning
                    showDialog(DIALOG_WARNING_CHANGED_MODE, null);
                } else {
                   if (mConnected) {
                      Bundle bundle = new Bundle();
                      bundle.putInt("mode", mode);
                      showDialog(DIALOG_WARNING_DISCONNECT, bundle);
                   } else {
                     switchP2pMode(mode);
                   }
                }
            }
        });
        // The mode switcher doubles as the P2P state listener, so the switch reflects enabling and
        // disabling without extra code here.
        mP2pStateListener = mModeSwitcher;

        // These starting values match the main screen in front: the main content is left
        // interactive and the settings content intercepts. The end listeners of the screen flips
        // swap them.
        mContentView.setInterceptTouchEvent(false, null);
        mContentSettings.setInterceptTouchEvent(true, null);
    }

    /**
     * Only the space character counts as blank; null also counts as blank. For example "  " gives
     * true, " a" gives false and a tab gives false.
     */
    private boolean isEmpty(String name) {
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                if (name.charAt(i) != ' ') {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Two 500 ms alpha fades on mAnimView. Their end listeners set the final background colour and
     * the white flag, because an alpha animation alone leaves the background unchanged.
     */
    private void initPowerAnimation() {
        mOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mOutAnimation.setDuration(500);
        mOutAnimation.setInterpolator(new DecelerateInterpolator());
        mOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once faded out, the view becomes white and the flags are updated, so refreshUI,
                // which reads mOutAnimaRunning, stops forcing grey.
                mAnimView.setBackgroundResource(android.R.color.white);
                mOutAnimaRunning = false;
                mAnimViewBackgroundWhite = true;
            }
        });

        mInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mInAnimation.setDuration(500);
        mInAnimation.setInterpolator(new DecelerateInterpolator());
        mInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimView.setBackgroundResource(android.R.color.darker_gray);
                mInAnimaRunning = false;
                mAnimViewBackgroundWhite = false;
            }
        });
    }

    /**
     * Rebuilt on each use because the slide distance is the search text's current height. With a
     * height of 120 px, fade-out moves it from 0 to 120 px down and fade-in from 120 back to 0.
     */
    private void initFadeAnimation() {
        int offsetY = mTextSearch.getHeight();
        mFadeOutAnimation = new TranslateAnimation(0, 0, 0, offsetY);
        mFadeOutAnimation.setDuration(300);
        mFadeOutAnimation.setInterpolator(new DecelerateInterpolator());
        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mFadeOutAnimationRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is removed only after the slide-out has ended, so the movement stays
                // visible. switchSearchButton leaves visibility alone while this flag is set.
                mTextSearch.setVisibility(View.GONE);
                mFadeOutAnimationRunning = false;
            }
        });

        mFadeInAnimation = new TranslateAnimation(0, 0, offsetY, 0);
        mFadeInAnimation.setDuration(300);
        mFadeInAnimation.setInterpolator(new DecelerateInterpolator());
        mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mFadeInAnimationRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFadeInAnimationRunning = false;
            }
        });
    }

    /**
     * Ads are enabled when the offers points balance is zero or negative. For example, a balance
     * of 5 turns them off for this launch.
     */
    private boolean isAdEnabled() {
        return PointsManager.getInstance(this).queryPoints() <=0;
    }

    private History getHistoryComponent() {
        return History.getInstance(this, this);
    }

    /**
     * A null intent is ignored. Share intents and notification launches force the main screen in
     * front, whatever screen was showing before.
     */
    private void switchLayoutIfNeeded(Intent intent) {

        if (intent == null) {
            return;
        }

        if (Intent.ACTION_SEND.equals(intent.getAction()) ||
                Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {

            // A share goes to the main screen's peer list on page 0, so the user can pick a
            // connected peer to receive the file.
            mScreenContainer.bringChildToFront(mScreenMain);
            mCurrentScreen = SCREEN_MAIN;
            mContentView.setInterceptTouchEvent(false, null);
            mLayoutSwitcher.setCurrentPage(0);
        } else {
            Bundle extra = intent.getExtras();

            if (extra != null) {
                boolean fromNotification = extra.getBoolean(FROM_NOTIFICATION);
                // A notification tap opens the history page. The focus id is read with getLong,
                // which gives 0 when the key is absent.
                if (fromNotification) {
                    mScreenContainer.bringChildToFront(mScreenMain);
                    mCurrentScreen = SCREEN_MAIN;
                  mContentView.setInterceptTouchEvent(false, null);
                    mLayoutSwitcher.setCurrentPage(1);
                    long id = extra.getLong(FOCUS_ID);
                    mHistory.setFocusItem(id);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        LogUtil.i(TAG, "onCreate");

        // before everything, config ad according to the point

        ENABLE_AD = isAdEnabled();
        this.setContentView(R.layout.main_container);

        // initial other UI components
        initUIComponents();

        initPowerAnimation();

        mCurrentIntent = this.getIntent();

        // check if the ACTION_SEND is flagged
        checkSendAction(mCurrentIntent);

        mHistory = getHistoryComponent();
        mHistory.setContentView(findViewById(R.id.layout_history));
        mHistory.onActivityCreate(icicle);

        // default screen
        mCurrentScreen = SCREEN_MAIN;

        // default is not turning.
        mSwitchingScreen = false;

        mP2pSupported = Connectivity.isP2pSupported(this);
        // The stored preference picks P2P or legacy connectivity. switchP2pMode replaces this
        // object later and saves the choice.
        mConnectivity = PreferenceSetting.isP2pMode(this) ? Connectivity
                .getP2pConnectivity(this) : Connectivity
                .getLegacyConnectivity(this);

        if (mConnectivity != null) {
            mConnectivity.initial();
            mConnectivity.setConnectivityListener(this);
        } else {
            // With no connectivity the activity closes at once, and none of the handlers,
            // listeners, service binding or profile set-up below exists.
            finish();
            return;
        }

        // On OK the connect dialog's configuration is used to connect to the peer selected when
        // the dialog was opened.
        mConnectListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Configuration config = mConnectDialog.getConfig();
                    connectDevice(config, mSelectedWifiPeer.device);
                }
            }
        };

        // On connecting, the activity registers for service callbacks, hands History to the
        // service's notification manager and cancels the background-running notice. On disconnect
        // both references are cleared.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mWifiDirectService = null;
                mHistory.setService(null);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only the service's own binder type is accepted. Any other binder leaves
                // mWifiDirectService null, and calls guarded by a null check then do nothing.
                if (service instanceof WifiDirectService.WifiDirectBinder) {
                    mWifiDirectService = ((WifiDirectService.WifiDirectBinder) service).getService();
                    mWifiDirectService.registerCallBack(WifiDirectActivity.this);
                    mWifiDirectService.getNotificationManager().registerNotificationListener(mHistory);
                    mHistory.setService(mWifiDirectService);

                    mWifiDirectService.cancelNotifyAppBackgroundRunning();
                }
            }
        };

        // Called for every polled group-info request. A group is kept only if it is an access
        // point or has a password; anything else, including null, clears mGroup.
        mGroupInfoListener = new Connectivity.GroupDetailListener() {

            @Override
            public void onGroupAvailable(GroupInfo group) {
                if (group != null && (group.isAp() || group.getPassword() != null)) {
                    // onGroupChanged runs before refreshUI so that a pending group creation is
                    // cleared first. Otherwise refreshUI would still see mCreatingGroup and return
                    // early with the buttons disabled.
                    mGroup = group;
                    onGroupChanged();
                    refreshUI();
                } else {
                    mGroup = null;
                    refreshUI();
                    onGroupChanged();
                }
            }
        };

        // The service is both started and bound. A started service keeps running after the
        // activity unbinds, so transfers can continue in the background until exit stops it.
        Intent service = new Intent();
        service.setClass(this, WifiDirectService.class);
        startService(service);
        bindService(service, mServiceConnection, BIND_AUTO_CREATE);

        // initial ad sdk and preload
        AdManager.getInstance(this).init("YOUR_APP_ID",
                "YOUR_APP_SECRET", false);
        OffersManager.getInstance(this).onAppLaunch();

        // show ad
        if (ENABLE_AD) {
            mHandler.sendEmptyMessage(MSG_SHOW_AD);
            PointsManager.getInstance(this).registerNotify(this);
        }

        // The application context is passed so the profile manager is not tied to this activity.
        // Its listener is removed in onDestroy.
        mProfileManager = ProfileManager.getProfileManager(this.getApplicationContext());
        mProfileManager.addProfileChangedListener(mProfileListener);

        // The handler runs messages and posts in order, so photo, name and first refresh are
        // handled before the posted layout switch below.
        mHandler.sendEmptyMessage(MSG_UPDATE_USER_PHOTO);
        mHandler.sendEmptyMessage(MSG_UPDATE_USER_NAME);
        mHandler.sendEmptyMessage(MSG_REFRESH_UI);

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                switchLayoutIfNeeded(mCurrentIntent);
            }
        });

        // Until the power tip has been shown once, P2P is turned off so the power button is the
        // first step, and the tip is queued.
        if (!PreferenceSetting.powerClipped(this)) {
            mConnectivity.enableP2p(false);
            checkShowClip();
        } else {
            // An already downloaded update archive skips the network check. It must parse, carry
            // this app's package name and have a higher version code.
            boolean hasUpdate = false;
            String path = Config.getUpdateDownloadPath(this);
            File file = new File(path);
            if (file.exists()) {
                // check to see if it works
                PackageManager pm = getPackageManager();
                PackageInfo  pi = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    String packageName = pi.packageName;
                    if (packageName != null && packageName.equals(getPackageName())) {
                        int versionCode = pi.versionCode;
                        // For example, an archive with version code 12 against an installed 11
                        // sets hasUpdate, so UpdateAsynTask is not started.
                        if (versionCode > AppContext.getVersionCode(this)) {
                            hasUpdate = true;
                        }
                    }
                }
            }

            if (!hasUpdate) {
                // check update
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        UpdateAsynTask update = new UpdateAsynTask(WifiDirectActivity.this, false);
                        update.execute();
                    }
                }, 1000);
            }
        }
    }

    public void onStart() {
        super.onStart();
        LogUtil.i(TAG, "onStart");
        // Re-arms group-info polling. The pending message is removed first so that only one chain
        // of two-second requests runs.
        mRequestInterrupted = false;
        mHandler.removeMessages(MSG_REQUEST_GROUP_INFO);
        mHandler.sendEmptyMessage(MSG_REQUEST_GROUP_INFO);
        this.mConnectivity.resumeReceiver();

        // When the service is already bound, which is usually the case after a restart, History is
        // re-registered and the background notice cancelled. The first bind does the same in
        // onServiceConnected.
        if (mWifiDirectService != null) {
            mWifiDirectService.getNotificationManager().registerNotificationListener(mHistory);
            mWifiDirectService.cancelNotifyAppBackgroundRunning();
        }
        mMovingToBack = false;
        mHistory.onActivityStart();
    }

    public void onStop() {
        super.onStop();
        LogUtil.i(TAG, "onStop");
        // Both polling chains stop while the activity is not visible, and the receiver is paused.
        // onStart restarts group polling; discovery restarts on the next ENABLED state.
        mHandler.removeMessages(MSG_REQUEST_GROUP_INFO);
        mHandler.removeMessages(MSG_SEARCH_DEVICE);
        mRequestInterrupted = true;
        mSearchInterrupted = true;
        this.mConnectivity.pauseReceiver();

        if (mWifiDirectService != null) {
            mWifiDirectService.getNotificationManager().unRegisterNotificationListener();
            // The background-running notice is posted only when the app is being left without exit
            // being chosen.
            if (!mExiting) {
                mWifiDirectService.notifyAppBackgroundRunning();
            }
        }

        if (mActionSend || mActionSendMultiple) {
            resetSendAction();
        }

        // An instance launched to share files is finished once it stops, so it does not remain
        // behind after the send.
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(getIntent()
                .getAction())) {
             finish();
        }

        mMovingToBack = false;
        mHistory.onActivityStop();
    }

    public void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume");
        if (mConnectivity != null) {
            // One discovery request per resume, in addition to the repeating chain. Results only
            // get logged; peers arrive through onPeersAvailable.
            mConnectivity.discoverPeers(new Connectivity.ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtil.d(TAG, " discover success");
                }

                @Override
                public void onFailure(int reason) {
                    LogUtil.d(TAG, " discover fail " + reason);
                }
            });
        }
        mHistory.onActivityResume();
    }

    /**
     * Offered one second after the user closes the banner. The positive button opens the offers
     * wall where points can be earned.
     */
    private void showGetPointsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.youmi_remove_banner);

        builder.setPositiveButton(getString(R.string.youmi_get_points_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // bringup offers wall
                      OffersManager.getInstance(WifiDirectActivity.this).showOffersWall();
                    }
                });

        builder.setNegativeButton(getString(R.string.youmi_get_points_nexttime),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAdRemovedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.youmi_banner_removed);

        builder.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A positive balance while a banner is shown removes the banner through the handler and tells
     * the user. A balance change with no banner does nothing.
     */
    @Override
    public void onPointBalanceChange(int pointBalance) {
        // when points balance is changed, this method will be executed.
        if (pointBalance > 0 && mAdViewWrapper != null) {
            mHandler.sendEmptyMessage(MSG_REMOVE_AD);
            showAdRemovedDialog();
        }
    }

    @Override
    public void onCloseAd() {
        // The points dialog is delayed by one second after the banner closes.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showGetPointsDialog();
            }
        }, 1000);
    }

    private void resetSendAction() {
        mActionSendMultiple = false;
        mActionSend = false;
        LogUtil.i(TAG, "reset action");
    }

    /**
     * A relaunch from recents carries the old share intent again. The flag check clears the send
     * state so stale files are not resent.
     */
    private void checkSendAction(Intent intent) {
        int flags = intent.getFlags();

        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            LogUtil.i(TAG, "launch from history");
            resetSendAction();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            mActionSend = true;
            LogUtil.i(TAG, "action send");
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            mActionSendMultiple = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.i(TAG, "onNewIntent");
        // the exit row of the settings screen leaves through this screen's exit
        if (intent.getBooleanExtra(SettingsActivity.EXIT, false)) {
            exit();
            return;
        }
        // The new intent replaces the stored one, so later taps read the newly shared streams. The
        // screen is switched before the send flags are set.
        mCurrentIntent = intent;
        switchLayoutIfNeeded(mCurrentIntent);
        checkSendAction(mCurrentIntent);
        super.onNewIntent(intent);
    }

    public void onPause() {
        super.onPause();
        LogUtil.i(TAG, "onPause");
    }

    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");

        // History is torn down first, then the service is unbound. unbindService throws an
        // IllegalArgumentException, a RuntimeException, when nothing is bound, so the catch lets
        // teardown continue.
        mHistory.onActivityDestroy();

        Intent service = new Intent();
        service.setClass(this, FileTransferService.class);

        try {
            this.unbindService(mServiceConnection);
        } catch (RuntimeException e) {
            com.java.wifiquicktrans.System.printStackTrace(e);
        }

        // Pending polls are dropped and both chains marked interrupted, so no message reaches the
        // connectivity object after destruction.
        mHandler.removeMessages(MSG_REQUEST_GROUP_INFO);
        mHandler.removeMessages(MSG_SEARCH_DEVICE);
        mRequestInterrupted = true;
        mSearchInterrupted = true;

        // onCreate ends before the profile manager when there is no connectivity
        if (mProfileManager != null) {
            mProfileManager.removeProfileChangedListener(mProfileListener);
        }
        PointsManager.getInstance(this).unRegisterNotify(this);

        // The snapshot bitmaps made by switchScreen are recycled and cleared. They exist only if a
        // screen flip ever happened.
        if (mBitmapMain != null) {
            mBitmapMain.recycle();
            mBitmapMain = null;
        }
        if (mBitmapSettings != null) {
            mBitmapSettings.recycle();
            mBitmapSettings = null;
        }
        //remove the wall
        OffersManager.getInstance(this).onAppExit();
    }

    /**
     * Both changes are sent to mHandler rather than applied here. mHandler was created on the main
     * thread, so the views update there even when showFaceSelectWindow saves the portrait on a
     * worker thread.
     */
    private final ProfileManager.OnProfileChangedListener mProfileListener = new ProfileManager.OnProfileChangedListener() {

        @Override
        public void onUserPortraitChanged() {
            mHandler.sendEmptyMessage(MSG_UPDATE_USER_PHOTO);
        }

        @Override
        public void onUserNameChanged() {
            mHandler.sendEmptyMessage(MSG_UPDATE_USER_NAME);
        }
    };

    private DialogInterface.OnClickListener mConnectListener;

    private Connectivity.GroupDetailListener mGroupInfoListener;
    private LinearLayout mUserListPanel;
    private Bitmap mBitmapMain;
    private Drawable mDrawableMain;
    private Bitmap mBitmapSettings;
    private Drawable mDrawableSettings;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Managed dialogs are created once per id, but this runs on every showDialog, so the mode
        // from each Bundle is stored here rather than in onCreateDialog.
        if (id == DIALOG_WARNING_DISCONNECT) {
           mSwitchModeDisconnect = args.getInt("mode");
        }
        super.onPrepareDialog(id, dialog, args);
    }

    public Dialog onCreateDialog(int id, Bundle args) {
        final Dialog dialog;
        // The connect dialog is built for the selected peer and the current mode. A missing peer
        // falls to the final branch, which returns null.
        if (id == DIALOG_CONNECT && mSelectedWifiPeer != null) {

            mConnectDialog = new WifiP2pDialog(this, mConnectListener, mSelectedWifiPeer.device,
                    mConnectivity.isP2pMode());
            dialog = mConnectDialog;
        } else if (id == DIALOG_WARNING_CHANGED_MODE) {
            // warning
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.warning_p2p_mode);

            builder.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Switching to P2P while connected chains into the disconnect warning with
                  // MODE_P2P. Otherwise the switch happens at once.
                  if (mConnected) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("mode", Connectivity.MODE_P2P);
                    showDialog(DIALOG_WARNING_DISCONNECT, bundle);
                  } else {
                        switchP2pMode(Connectivity.MODE_P2P);
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel puts the mode switch back, so the control does not show P2P while
                    // legacy stays active.
                    mModeSwitcher.cancelSwitch(Connectivity.MODE_P2P);
                }
            });

            // Not cancelable, so the user must choose OK or cancel and the switch never stays in a
            // half-changed position.
            builder.setCancelable(false);
            dialog = builder.create();
        } else if(id == DIALOG_WARNING_DISCONNECT) {
            // warning
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.warning_disconnect);

            builder.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  switchP2pModeDisconnect();
                }
            });

            builder.setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  cancelSwitchDisconnect();
                }
            });

            builder.setCancelable(false);
            dialog = builder.create();
        } else {
            dialog = null;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during a screen flip. Settings returns to main; on main a connected user
        // keeps the app in the background, while an unconnected one exits.
        if(mSwitchingScreen) {
            return;
        }
        if (mCurrentScreen == SCREEN_SETTINGS) {
            switchScreen(SCREEN_MAIN);
        } else if (mCurrentScreen == SCREEN_MAIN) {
            if(mConnected) {
                this.moveTaskToBack(false);
            } else {
                exit();
            }
        }
    }

    @Override
    public void onP2pStateChanged(int state) {
        // The mode switcher hears the state first. Then the previous state is remembered so
        // transitions can be detected below.
        if (mP2pStateListener != null) {
            this.mP2pStateListener.onP2pStateChanged(state);
        }

        this.mLastState = mCurrentState;
        this.mCurrentState = state;

        // The background fade runs only for plain power changes, not while a group is being
        // created or removed. The flags checked were set by the previous callback, so ENABLED
        // after ENABLING fades to white.
        if (!mCreatingGroup && !mRemovingGroup) {
            if (mCurrentState == WifiP2pManager.WIFI_P2P_STATE_ENABLED && mP2pEnabling) {
                if (!mAnimViewBackgroundWhite) {
                    mAnimView.startAnimation(mOutAnimation);
                    mOutAnimaRunning = true;
                }
            } else if (mCurrentState == WifiP2pManager.WIFI_P2P_STATE_DISABLED && mP2pDisabling) {
                if (mAnimViewBackgroundWhite) {
                    mAnimView.startAnimation(mInAnimation);
                    mInAnimaRunning = true;
                }
            }
        }
        // Both flags are cleared on every callback and set again below only for a fresh
        // transition. For example, the sequence DISABLED, ENABLING, ENABLED sets mP2pEnabling on
        // the second call and clears it on the third.
        mP2pDisabling = false;
        mP2pEnabling = false;

        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            mP2pEnabled = true;
        } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
            // Turning off drops the group and both device lists, then onGroupChanged.
            // updatePeersList below then shows an empty list.
            mP2pEnabled = false;
            mGroup = null;
            mPeers = null;
            mConnectedDevices = null;
            onGroupChanged();
        } else if (state == Connectivity.WIFI_P2P_STATE_ENABLING && mLastState == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
            // Each transition scrolls back to the peer page so the progress text is visible.
            mP2pEnabling = true;
            mP2pDisabling = false;
            mLayoutSwitcher.scrollToPage(0);
        } else if (state == Connectivity.WIFI_P2P_STATE_DISABLING && mLastState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            mP2pEnabling = false;
            mP2pDisabling = true;
            mLayoutSwitcher.scrollToPage(0);
        }

        // A pending group removal ends once P2P is on and no group is held.
        if (mP2pEnabled && mRemovingGroup && mGroup == null) {
            mRemovingGroup = false;
        }

        // While P2P is on, discovery repeats every two seconds. Pending messages are removed first
        // so only one chain runs.
        if (mP2pEnabled) {
            mSearchInterrupted = false;
            mHandler.removeMessages(MSG_SEARCH_DEVICE);
            mHandler.sendEmptyMessage(MSG_SEARCH_DEVICE);
        } else {
            mHandler.removeMessages(MSG_SEARCH_DEVICE);
            mSearchInterrupted = true;
        }

        // The list is rebuilt on every state change, then tips are checked again while P2P is on.
        updatePeersList();

        if (mP2pEnabled) {
            checkShowClip();
        }
    }

    @Override
    public void onP2pThisDeviceChanged(Device device) {
        mThisDevice = device;
        LogUtil.d(TAG, "Update device info: " + mThisDevice);
        // Removing the pending refresh before sending a new one merges bursts of device updates
        // into one refreshUI.
        mHandler.removeMessages(MSG_REFRESH_UI);
        mHandler.sendEmptyMessage(MSG_REFRESH_UI);
        // A device connected to a WLAN shows the WLAN's name, with its quotes removed.
        if (mThisDevice.status == Device.CONNECTED_WIFI) {
            mWlanName.setText(stripQuotes(mConnectivity.getConnectedWlanName()));
            mWlanName.setVisibility(View.VISIBLE);
            mWlanName.requestFocus();
        } else {
            mWlanName.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDeviceConnected(ConnectionInfo info) {
        LogUtil.d(TAG, "Device is connected! ");
        // Only the connected flag and a refresh. The peer list changes through
        // onConnectedDevicesChanged.
        mConnected = true;
        mHandler.removeMessages(MSG_REFRESH_UI);
        mHandler.sendEmptyMessage(MSG_REFRESH_UI);
    }

    @Override
    public void onDeviceDisconnected() {
        LogUtil.d(TAG, "Device is disconnected! ");
        // The connected list is cleared and a list rebuild queued before the refresh, so connected
        // peers drop out of the top of the list.
        mConnectedDevices = null;
        mHandler.sendEmptyMessage(MSG_UPDATE_PEERS);
        mConnected = false;
        mHandler.removeMessages(MSG_REFRESH_UI);
        mHandler.sendEmptyMessage(MSG_REFRESH_UI);
    }

    private void onGroupChanged() {
        // A pending creation ends as soon as any accepted group arrives, and the UI is refreshed
        // to re-enable the buttons. With no group yet, the flag stays set.
        if (mCreatingGroup) {
            if (mGroup != null) {
                mCreatingGroup = false;
                refreshUI();
            }
        }
    }

    /**
     * Handler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_GROUP_INFO:
                    // Requests group details every two seconds while not interrupted. The answer
                    // arrives in mGroupInfoListener, which keeps or clears mGroup.
                    mConnectivity.requestGroupInfo(mGroupInfoListener);
                    if (!mRequestInterrupted) {
                        // request repeatedly
                        sendEmptyMessageDelayed(MSG_REQUEST_GROUP_INFO, DURATION_REQUEST_INTERVAL);
                    }
                    break;
                case MSG_SEARCH_DEVICE:
                    LogUtil.d(TAG, " discover device");
                    mConnectivity.discoverPeers(new Connectivity.ActionListener() {
                        @Override
                        public void onSuccess() {
                            LogUtil.d(TAG, " discover success");
                        }

                        @Override
                        public void onFailure(int reason) {
                            LogUtil.d(TAG, " discover fail " + reason);
                        }
                    });
                    // The next search is scheduled only while the chain is live. onStop and
                    // disabling P2P set the flag and remove the pending message.
                    if (!mSearchInterrupted)
                        sendEmptyMessageDelayed(MSG_SEARCH_DEVICE, DURATION_SEARCH_INTERVAL);
                    break;
                case MSG_UPDATE_PEERS:
                    updatePeersList();
                    break;
                case MSG_REFRESH_UI:
                    refreshUI();
                    break;
                case MSG_UPDATE_USER_NAME:

                    String name = mProfileManager.getUserName();
                    // update user name
                    mUserName.setText(name);
                    // The stored name is shown and also passed to rename on the connectivity
                    // object. switchP2pMode sends this message so a newly created connectivity
                    // object receives it too.
                    mConnectivity.rename(name);
                    break;
                case MSG_UPDATE_USER_PHOTO:
                    int photo = mProfileManager.getUserPortrait();
                    // The stored portrait number indexes USER_PHOTOS directly, so it must be 0 to
                    // 8.
                    mUserPhoto.setImageResource(USER_PHOTOS[photo]);
                    break;
                case MSG_SHOW_AD:
                    mAdViewWrapper = new AdViewWrapper(WifiDirectActivity.this);
                    mAdViewWrapper.setAdListener(WifiDirectActivity.this);
                    // The banner is added at the bottom centre of the middle frame. MSG_REMOVE_AD
                    // looks up the same frame to take it away.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    FrameLayout layout = (FrameLayout) WifiDirectActivity.this.findViewById(R.id.framelayout_middle);
                    layout.addView(mAdViewWrapper, params);
                    break;
                case MSG_REMOVE_AD:
                    if (mAdViewWrapper != null) {
                        FrameLayout frameLayout = (FrameLayout) WifiDirectActivity.this.findViewById(R.id.framelayout_middle);
                        frameLayout.removeView(mAdViewWrapper);
                        mAdViewWrapper = null;
                    }
                    break;
                case MSG_SHOW_CLING:
                    // The tip id comes as msg.obj from checkShowClip or from a retry in showCling.
                    String id = (String)msg.obj;
                    showCling(id);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * UI update start
     */

    private void switchSearchButton(boolean search) {
        // true shows the search text and hides the group info; false does the reverse. A slide
        // animation runs only when visibility actually has to change.
        int visibility = mTextSearch.getVisibility();
        if (search) {
            if (visibility == View.GONE) {
                // The animations are rebuilt before each start, so the distance matches the
                // current height of the search text.
                initFadeAnimation();
                mTextSearch.setVisibility(View.VISIBLE);
                findViewById(R.id.groupinfo).setVisibility(View.GONE);
                mTextSearch.startAnimation(mFadeInAnimation);
                mFadeInAnimationRunning = true;
            } else {
                // the button is animating or already stay at the bottom
            }
        } else {
            if (visibility == View.VISIBLE) {
                findViewById(R.id.groupinfo).setVisibility(View.VISIBLE);

                // A slide-out already running is not restarted. The view becomes GONE when it
                // ends.
                if (!mFadeOutAnimationRunning) {
                    initFadeAnimation();
                    mTextSearch.startAnimation(mFadeOutAnimation);
                    mFadeOutAnimationRunning = true;
                }
            } else {
                // the button is animating or already stay at top
            }
        }

        // With no slide running, visibility is set directly, so repeated calls with the same value
        // settle the final state without animating.
        if (!mFadeInAnimationRunning && !mFadeOutAnimationRunning) {
            mTextSearch.setVisibility(search ? View.VISIBLE : View.GONE);
            findViewById(R.id.groupinfo).setVisibility(search ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Renders a view into the given bitmap, which serves as a still image of a screen during the
     * flip. Nothing happens if either argument is null.
     */
    private void drawContent(View view, Bitmap bitmap) {
        if (view != null && bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        }
    }

    private void initSwitchAnimationIfNeeded() {
        // Built lazily on the first flip, since they need the main screen's width and height,
        // which are only known after layout. All four use these dimensions.
        if (mAnimTurnOutForward == null) {

            mAnimTurnOutForward = new RotateAnimation(RotateAnimation.TYPE_OUT_FORWARD, mScreenMain.getWidth(),
                    mScreenMain.getHeight());
            mAnimTurnOutForward.setDuration(SCREEN_ANIM_DURATION);
            mAnimTurnOutForward.setInterpolator(new DecelerateInterpolator());
            mAnimTurnOutForward.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the outgoing main screen finishes turning, settings comes to the front,
                    // touch interception swaps, and the real content replaces the snapshots.
                    mScreenContainer.bringChildToFront(mScreenSettings);
                  mContentView.setInterceptTouchEvent(true, null);
                  mContentSettings.setInterceptTouchEvent(false, null);
                    mSwitchingScreen = false;
                    mCurrentScreen = SCREEN_SETTINGS;
                    mContentView.setVisibility(View.VISIBLE);
                    mAnimCoverMain.setVisibility(View.GONE);
                    mContentSettings.setVisibility(View.VISIBLE);
                    mAnimCoverSettings.setVisibility(View.GONE);
                }
            });
        }

        if (mAnimTurnInForward == null) {

            mAnimTurnInForward = new RotateAnimation(RotateAnimation.TYPE_IN_FORWARD, mScreenMain.getWidth(),
                    mScreenMain.getHeight());
            mAnimTurnInForward.setInterpolator(new DecelerateInterpolator());
            mAnimTurnInForward.setDuration(SCREEN_ANIM_DURATION);
        }

        if (mAnimTurnInBackward == null) {
            mAnimTurnInBackward = new RotateAnimation(RotateAnimation.TYPE_IN_BACKWARD, mScreenMain.getWidth(), mScreenMain
                    .getHeight());
            mAnimTurnInBackward.setInterpolator(new DecelerateInterpolator());
            mAnimTurnInBackward.setDuration(SCREEN_ANIM_DURATION);
            mAnimTurnInBackward.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The mirror of the forward end: main comes to the front and becomes
                    // touchable, and settings intercepts again.
                    mScreenContainer.bringChildToFront(mScreenMain);
                    mContentView.setInterceptTouchEvent(false, null);
                    mContentSettings.setInterceptTouchEvent(true, null);
                    mSwitchingScreen = false;
                    mCurrentScreen = SCREEN_MAIN;
                    mContentView.setVisibility(View.VISIBLE);
                    mAnimCoverMain.setVisibility(View.GONE);
                    mContentSettings.setVisibility(View.VISIBLE);
                    mAnimCoverSettings.setVisibility(View.GONE);
                }
            });
        }

        if (mAnimTurnOutBackward == null) {
            mAnimTurnOutBackward = new RotateAnimation(RotateAnimation.TYPE_OUT_BACKWARD, mScreenMain.getWidth(),
                    mScreenMain.getHeight());
            mAnimTurnOutBackward.setInterpolator(new DecelerateInterpolator());
            mAnimTurnOutBackward.setDuration(SCREEN_ANIM_DURATION);
        }

    }

    private void switchScreen(int screen) {
        // A second flip during an animation is ignored, so snapshots and end listeners never
        // overlap.
        if (mSwitchingScreen) {
            // ignore the click if switching between screens
            return;
        }

        initSwitchAnimationIfNeeded();

        // draw content to bitmap for animation
        if (mBitmapMain == null) {
            // Both snapshot bitmaps take the main screen's size and ARGB_8888 format. They are
            // made on the first flip, reused afterwards and recycled in onDestroy.
            mBitmapMain = Bitmap.createBitmap(mScreenMain.getWidth(), mScreenMain.getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (mBitmapSettings == null) {
            mBitmapSettings = Bitmap.createBitmap(mScreenMain.getWidth(), mScreenMain.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        // The covers get their bitmap drawables once. Later flips redraw into the same bitmaps, so
        // the covers show fresh snapshots.
        if (mDrawableMain == null) {
            mDrawableMain = new BitmapDrawable(mBitmapMain);
            mAnimCoverMain.setBackgroundDrawable(mDrawableMain);
        }
        if (mDrawableSettings == null) {
            mDrawableSettings = new BitmapDrawable(mBitmapSettings);
            mAnimCoverSettings.setBackgroundDrawable(mDrawableSettings);
        }

        switch (screen) {
        case SCREEN_SETTINGS: { // switching to SETTINGS
            // Real content is hidden, snapshots are shown in its place, and the two screens are
            // drawn into their bitmaps. The rotation then moves still images while neither screen
            // accepts input.
            mContentView.setInterceptTouchEvent(true, null);
            mContentView.setVisibility(View.GONE);
            mAnimCoverMain.setVisibility(View.VISIBLE);
            mContentSettings.setVisibility(View.GONE);
            mAnimCoverSettings.setVisibility(View.VISIBLE);

            drawContent(mContentView, mBitmapMain);
            drawContent(mContentSettings, mBitmapSettings);

            // The rotations start from a later handler message, after the visibility changes made
            // here.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mScreenMain.startAnimation(mAnimTurnOutForward);
                    mScreenSettings.startAnimation(mAnimTurnInForward);
                }
            });
        }
            break;
        case SCREEN_MAIN: { // switching to MAIN
            mContentSettings.setInterceptTouchEvent(true, null);
            mContentView.setVisibility(View.GONE);
            mAnimCoverMain.setVisibility(View.VISIBLE);
            mContentSettings.setVisibility(View.GONE);
            mAnimCoverSettings.setVisibility(View.VISIBLE);

            drawContent(mContentView, mBitmapMain);
            drawContent(mContentSettings, mBitmapSettings);

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mScreenMain.startAnimation(mAnimTurnInBackward);
                    mScreenSettings.startAnimation(mAnimTurnOutBackward);
                }
            });
            break;
        }
        default:
            break;

        }

        // Set after the posts, and cleared only in the end listeners of the two incoming
        // animations.
        mSwitchingScreen = true;
    }

    private void refreshUI() {
        // While a group is being created or removed, both buttons stay disabled and only the
        // progress text changes. Everything else waits for the next refresh.
        if (mCreatingGroup || mRemovingGroup) {
            mButtonCreateGroup.setEnabled(false);
            mButtonPower.setEnabled(false);

            if (mCreatingGroup) {
                switchSearchButton(false);
                ((TextView) this.findViewById(R.id.text_groupinfo)).setText(R.string.wifi_p2p_creating_group);

            }else if (mRemovingGroup) {
                ((TextView) this.findViewById(R.id.text_groupinfo)).setText(R.string.wifi_p2p_removing_group);

            }

            return;
        }

        if(mThisDevice != null) {
            // These four statuses count as connected for this device's status icon. Otherwise the
            // icon shows available when P2P is on and disabled when it is off.
            boolean connected = mThisDevice.status == Device.CONNECTED_DEVICE
                    || mThisDevice.status == Device.CONNECTED_WIFI
                    || mThisDevice.status == Device.GROUP_CREATED
                    || mThisDevice.status == Device.CONNECTED;
            mUserStatus.setImageResource(connected ? R.drawable.status_connected : mP2pEnabled ? R.drawable.status_available
                    : R.drawable.status_disable);

            String status[] = this.getResources().getStringArray(R.array.wifi_p2p_status);

            if (!mP2pEnabled) {
                // The unavailable status is shown whenever P2P is off. Otherwise the device
                // status indexes the array directly, so it must be within the array's range.
                mStatusText.setText(status[Device.UNAVAILABLE]); // update view
            } else {
                mStatusText.setText(status[mThisDevice.status]); // update view
            }
        } else {
            mUserStatus.setImageResource(R.drawable.status_disable);
            String status[] = this.getResources().getStringArray(R.array.wifi_p2p_status);
            mStatusText.setText(status[Device.UNAVAILABLE]); // update view
        }

        // In legacy mode with a group, the list shows joined users and the group button removes
        // the group. The count comes from mPeerList, for example "( 3 )" for three peers.
        if (this.mGroup != null && !mConnectivity.isP2pMode()) {
            mTextAvailableUsers.setText(R.string.wifi_p2p_joined_users);
            mButtonCreateGroup.setImageResource(R.drawable.btn_remove_group);
            switchSearchButton(false);

            ((TextView) this.findViewById(R.id.text_groupinfo)).setText(getString(R.string.wifi_p2p_groupinfo) + " ( "
              + mPeerList.size() + " ) ");
            if (mConnectivity.isP2pMode()) {
                ((TextView) this.findViewById(R.id.text_groupinfo)).setText(R.string.wifi_p2p_groupinfo
                        + ", " + this.mGroup.getPassword());
            }

        } else {
            mButtonCreateGroup.setImageResource(R.drawable.btn_create_group);
            switchSearchButton(true);
            mTextAvailableUsers.setText(R.string.wifi_p2p_available_users);

        }
        // The later setEnabled call near the end of this method decides the final state, so in P2P
        // mode the group button ends disabled.
        mButtonCreateGroup.setEnabled(true); // enable create group button
        mButtonPower.setImageResource(mP2pEnabled ? R.drawable.btn_power_on :
            R.drawable.btn_power_off); // update view
        mButtonPower.setEnabled(!mP2pEnabling && !mP2pDisabling);
        // The peer panel shows only when P2P is on and not being turned off. The power-on hint
        // shows in the other cases, with text matching the current transition.
        mUserListPanel.setVisibility(mP2pEnabled && !mP2pDisabling ? View.VISIBLE : View.GONE); // update
                                                            // available user
                                                            // list
        mOpenDevice.setVisibility(mP2pEnabled && !mP2pDisabling ? View.GONE : View.VISIBLE); // update
                                                        // open wifi
        if (mP2pEnabling) {
          mOpenDevice.setText(R.string.wifi_p2p_opening_device);
        } else if (mP2pDisabling) {
          mOpenDevice.setText(R.string.wifi_p2p_closing_device);
        } else if (!mP2pEnabled) {
          mOpenDevice.setText(R.string.wifi_p2p_open_device);
        }

        // The no-users panel shows for an empty list unless legacy mode holds a group. In that
        // case the group info already reports the count.
        mLayoutNoUsers.setVisibility(mPeerList.isEmpty() &&
            ( mConnectivity.isP2pMode() || mGroup == null) ? View.VISIBLE : View.GONE); // update
                                                            // available
                                                            // my users

        mTextViewWiFiSettings.setVisibility(!mConnected && !mConnectivity.isP2pMode() ?
                View.VISIBLE : View.GONE);     // wifi not connected
        // Example choices: not connected in legacy mode shows the unconnected text; not connected
        // in P2P mode shows the P2P text; connected without a group shows no users; connected with
        // a group shows no joined users.
        mNoUsers.setText(!mConnected ?
                (!mConnectivity.isP2pMode() ?
                        R.string.wifi_p2p_no_user_unconnected : R.string.wifi_p2p_no_user_p2p) :
                mGroup == null ? R.string.wifi_p2p_no_user : R.string.wifi_p2p_no_joined_users); // wifi
                                                                                                    // connected
                                                                                                    // and
                                                                                                    // no
                                                                                                    // available
                                                                                                    // users

        mListView.setVisibility(!mPeerList.isEmpty() ? View.VISIBLE : View.GONE); // show

        mButtonCreateGroup.setEnabled(!mConnectivity.isP2pMode() && mP2pEnabled);
        mTextSearch.setEnabled(mP2pEnabled);

        // The background stays grey while P2P is off or the fade to white is still running. The
        // white flag mirrors the colour chosen here.
        mAnimView.setBackgroundResource(!mP2pEnabled || mOutAnimaRunning ? android.R.color.darker_gray
                : android.R.color.white);
        mAnimViewBackgroundWhite = mP2pEnabled && !mOutAnimaRunning;
    }

    /**
     * Strips leading and then trailing double quotes, but never shortens the string below one
     * character. For example "\"\"Net\"" becomes "Net", and a lone quote is returned unchanged.
     * Null is returned as null.
     */
    private String stripQuotes(String name) {
        if (name == null) {
            return null;
        }

        while (name.length() > 1 && name.charAt(0) == '"') {
            name = name.substring(1);
        }

        while (name.length() > 1 && name.charAt(name.length() - 1) == '"') {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * update peers list
     */

    private boolean isTheSame(Device peer1, Device peer2) {
        // Devices match by address, or when both are connected and both are group owners, whatever
        // their addresses.
        return (peer1.deviceAddress.equals(peer2.deviceAddress) ||
                (peer1.status == Device.CONNECTED && peer2.status == Device.CONNECTED &&
                peer1.isGroupOwner && peer2.isGroupOwner));
    }

    /**
     * Membership is by device address only, so a peer with a changed name is still found.
     */
    private boolean contains(ArrayList<WifiP2pPeer> peerList, WifiP2pPeer peer) {
        for (WifiP2pPeer compare : peerList) {
            if (compare.device.deviceAddress.equals(peer.device.deviceAddress)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * The cache is looked up by address and fills sb with the name that was recorded. If the peer
     * still advertises that name, the cached name replaces it; the cached photo is always copied.
     */
    private void updatePeerFromCache(WifiP2pPeer peer) {

        StringBuilder sb = new StringBuilder();
        Device device = PreferenceSetting.getCachedDevice(this,
                peer.device.deviceAddress, sb);
        if (device != null) {
            String origName = sb.toString();
            // For example, if the record stored scanned name A and shown name B, a later scan
            // still reporting A is listed as B. A scan reporting a new name C keeps C.
            if (origName.equals(peer.device.deviceName)) {
                peer.device.deviceName = device.deviceName;
            }
            peer.device.photo = device.photo;
        }
    }

    private void updatePeersList() {
        // The list is rebuilt from scratch on each call: scanned peers, then connected devices
        // merged in, then ordering into mPeerList.
        mTmpPeerList.clear();

        // get peers from callback
        if (this.mPeers != null) {
            for (Device peer : mPeers) {
                WifiP2pPeer wirelessPeer = new WifiP2pPeer(WifiDirectActivity.this, peer);
                // add peers
                updatePeerFromCache(wirelessPeer);
                mTmpPeerList.add(wirelessPeer);
            }
        }

        // get connected peers from callback
        if (mConnectedDevices != null) {
            // replace or add connected peers
            for (Device peer : mConnectedDevices) {
                boolean find = false;
                for (int i = 0; i < mTmpPeerList.size(); i++) {
                    WifiP2pPeer wifiPeer = mTmpPeerList.get(i);
                    String origin = wifiPeer.device.deviceName;
                    // A connected device replaces its scanned entry at the same index. The name
                    // seen before replacement is stored with it in the cache, so later scans can
                    // map it back.
                    if (isTheSame(wifiPeer.device, peer)) {
                        find = true;
                        mTmpPeerList.remove(wifiPeer);
                        wifiPeer = new WifiP2pPeer(WifiDirectActivity.this, peer);
                        mTmpPeerList.add(i, wifiPeer);
                        PreferenceSetting.cacheDevice(this, wifiPeer.device, origin);
                        break;
                    }
                }

                // A connected device not seen in the scan is appended, so it still appears in the
                // list.
                if (!find) {
                    mTmpPeerList.add(new WifiP2pPeer(this, peer));
                }
            }
        }

        // Final order: connected peers first, then peers found in the cache, then the rest. The
        // contains checks keep each address from being added twice by the later passes.
        mPeerList.clear();

        // add connected peers at first
        for (WifiP2pPeer wifiPeer : mTmpPeerList) {
            if (wifiPeer.device.status == Device.CONNECTED) {
                mPeerList.add(wifiPeer);
            }
        }

        // add recently connected peers
        for (WifiP2pPeer wifiPeer : mTmpPeerList) {
            if (PreferenceSetting.isDeviceCached(this, wifiPeer.device)
                    && !contains(mPeerList, wifiPeer)) {
                mPeerList.add(wifiPeer);
            }
        }

        // add others
        for (WifiP2pPeer wifiPeer : mTmpPeerList) {
            if (wifiPeer.device.status != Device.CONNECTED
                    && !contains(mPeerList, wifiPeer)) {
                mPeerList.add(wifiPeer);
            }
        }

        for (WifiP2pPeer wifiPeer : mPeerList) {
            LogUtil.i(TAG, "peer : name = " + wifiPeer.device.deviceName + ", address = "
                    + wifiPeer.device.deviceAddress);
        }

        // The adapter is notified before refreshUI, which reads the list size for the empty panel
        // and the group count.
        this.mAdapter.notifyDataSetChanged();
        refreshUI();

        // check clip
        if (mPeerList.size() > 0) {
            checkShowClip();
        }
    }

    @Override
    public void onPeersAvailable(Collection<Device> devices) {
        // Replaces the whole scanned collection and rebuilds at once. Connected-device changes go
        // through the handler instead.
        this.mPeers = devices;
        updatePeersList();
    }

    @Override
    public void onFileTransferAvailable(boolean state) {
        // Gates every send path: share intents and chooser results show an unavailable toast while
        // this is false.
        mFileTransferAvailable = state;
    }

    @Override
    public void onConnectedDevicesChanged(Collection<Device> devices) {
        mConnectedDevices = devices;
        mHandler.sendEmptyMessage(MSG_UPDATE_PEERS);
    }

    /**
     * PeersAdapter.
     */
    private class PeersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPeerList.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            return position >= 0 && position < mPeerList.size() ? mPeerList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Taps and long presses use the position, via getWifiP2pPeer.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (position >= 0 && position < mPeerList.size()) {
                View v = convertView;
                // A recycled row is reused; otherwise the peer row layout is inflated without a
                // parent.
                if (v == null) {
                    v = LayoutInflater.from(WifiDirectActivity.this).inflate(R.layout.wifi_peer, null);
                }

                final WifiP2pPeer peer = mPeerList.get(position);
                ImageView photo = (ImageView) v.findViewById(R.id.photo);
                // Photos outside 0 to 8 fall back to the unknown avatar.
                if (peer.device.photo >= 0 && peer.device.photo < USER_PHOTOS.length) {
                    photo.setImageResource(USER_PHOTOS[peer.device.photo]);
                } else {
                    photo.setImageResource(PHOTOS_UNKNOWN);
                }
                TextView name = (TextView) v.findViewById(R.id.name);
                TextView status = (TextView) v.findViewById(R.id.status);
                ImageView status_img = (ImageView) v.findViewById(R.id.status_img);
                status_img.setImageResource(peer.device.status == Device.CONNECTED
                        ? R.drawable.status_connected : R.drawable.status_available);

                name.setText(peer.device.deviceName);

                String statusText[] = getResources().getStringArray(R.array.wifi_p2p_status);
                // The device status indexes the status string array directly, the same array
                // refreshUI uses.
                status.setText(statusText[peer.device.status]);
                ImageView disconnect = (ImageView) v.findViewById(R.id.btn_disconnect);

                // A new listener is set on every bind, so a recycled row disconnects the peer it
                // shows now, not the one it showed before.
                disconnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        disconnectDevice(peer.device);
                    }
                });

                // only p2p mode or client support "disconnect"
                if (peer.device.status == Device.CONNECTED &&
                        ( mConnectivity.isP2pMode() || peer.device.isGroupOwner )) {
                    disconnect.setVisibility(View.VISIBLE);
                } else {
                    disconnect.setVisibility(View.GONE);
                }
                return v;
            }

            return null;
        }
    }

    private WifiP2pPeer getWifiP2pPeer(int position) {
        // Same range guard as the adapter: taps outside the list give null, which the callers
        // check.
        return position >= 0 && position < mPeerList.size() ? mPeerList.get(position) : null;
    }

    private void checkShowClip() {
        // the order should match
        if (mCling == null) {
             // Several calls can queue the same tip more than once, but showCling acts only while
             // no tip is shown, so just the first one appears.
             if(!PreferenceSetting.powerClipped(this)) {
                 // first show
                Message msg = mHandler.obtainMessage(MSG_SHOW_CLING, "power_cling");
                mHandler.sendMessageDelayed(msg, 1500);
             } else if (!PreferenceSetting.createGroupClipped(this) &&
               !mConnectivity.isP2pMode() && mP2pEnabled) {
                Message msg = mHandler.obtainMessage(MSG_SHOW_CLING, "create_group_cling");
                mHandler.sendMessageDelayed(msg, 1000);

             } else if (!PreferenceSetting.connectClipped(this) && mPeerList.size() > 0) {
                Message msg = mHandler.obtainMessage(MSG_SHOW_CLING, "connect_cling");
                mHandler.sendMessageDelayed(msg, 500);
             } else if (PreferenceSetting.connectClipped(this) && !PreferenceSetting.slideClipped(this)) {
                Message msg = mHandler.obtainMessage(MSG_SHOW_CLING, "slide_cling");
                mHandler.sendMessageDelayed(msg, 50);
            }
        }
    }

    private void showCling(String id) {
        LogUtil.i(TAG, "showCling, id = " + id + ", mCling = " + mCling);
        // Another tip already on screen makes this call do nothing. The tip is positioned in
        // coordinates relative to the content view's top.
        if (mCling == null) {
            boolean show = false;
            int cx = 0;
            int cy = 0;

            Rect rt = new Rect();
            mContentView.getGlobalVisibleRect(rt);

            if ("power_cling".equals(id)) {
                Rect r = new Rect();
                mButtonPower.getGlobalVisibleRect(r);
                // A zero width means the button is not laid out or visible yet, so show stays
                // false and the tip is retried later.
                if (r.width() > 0) {
                    show = true;
                    // Centre of the target relative to the content view. For example, a button at
                    // left 100, width 80, top 300, height 80 with content top 50 gives cx 140 and
                    // cy 290.
                    cx = r.left + r.width() / 2;
                    cy = r.top - rt.top + r.height() / 2;

                    mCling = (Cling)findViewById(R.id.power_cliping);
                }
            } else if("create_group_cling".equals(id)) {
                Rect r = new Rect();
                mButtonCreateGroup.getGlobalVisibleRect(r);
                if (r.width() > 0) {
                    show = true;
                    cx = r.left + r.width() / 2;
                    cy = r.top - rt.top + r.height() / 2;
                    mCling = (Cling)findViewById(R.id.create_group_cliping);
                }
            } else if("connect_cling".equals(id)) {
                View v = mListView.getChildAt(0);
                if (v != null) {
                    show = true;
                    Rect r = new Rect();
                    v.getGlobalVisibleRect(r);
                    // The first list row is highlighted, moved into content-relative coordinates,
                    // and the list page is brought forward so the row can be seen.
                    r.top -= rt.top;
                    r.bottom -= rt.top;
                    mCling = (Cling)findViewById(R.id.connect_cliping);
                    mCling.setClippingRect(r);
                    mLayoutSwitcher.setCurrentPage(0);
                }
            } else if("slide_cling".equals(id)) {
                show = true;
                Rect r = new Rect();
                mLayoutSwitcher.getGlobalVisibleRect(r);
                // The switcher's area goes up by 10 px more than the content offset and is inset
                // by its horizontal padding.
                r.top -= (rt.top+10);
                r.bottom -= rt.top;
                r.left += mLayoutSwitcher.getPaddingLeft();
                r.right -= mLayoutSwitcher.getPaddingRight();
                mCling = (Cling)findViewById(R.id.slide_cliping);
                mCling.setClippingRect(r);
            }

            if (show) {
                mCling.init(this, id, new int[]{cx, cy});
                mCling.setVisibility(View.VISIBLE);
                Animation anim = new AlphaAnimation(0, 1);
                anim.setDuration(500);
                mCling.startAnimation(anim);
            } else {
                // A target not ready yet is retried every 500 ms with the same id until it can be
                // shown.
                Message msg = mHandler.obtainMessage(MSG_SHOW_CLING, id);
                mHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    public void dismissClip(View v) {
        // Fades the tip out over 500 ms. When the fade ends, the view is hidden and released, and
        // the next tip is checked.
        if (mCling != null) {
            Animation anim = new AlphaAnimation(1, 0);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCling.setVisibility(View.GONE);
                    mCling.cleanup();
                    mCling = null;

                    checkShowClip();
                }
            });

            mCling.startAnimation(anim);
            // The tip is recorded as shown as soon as dismissal starts, so checkShowClip in the
            // end listener moves on to the next one.
            String id = mCling.getIdentifier();
            if ("power_cling".equals(id)) {
                PreferenceSetting.setPowerClipped(this, true);
            }  else if ("create_group_cling".equals(id)){
                PreferenceSetting.setCreateGroupClipped(this, true);
            } else if ("connect_cling".equals(id)){
                PreferenceSetting.setConnectClipped(this, true);
            } else if ("slide_cling".equals(id)){
                PreferenceSetting.setSlideClipped(this, true);
            }
        }
    }

    private void showPopupMenu() {
        final String items[] = this.getResources().getStringArray(R.array.wifi_p2p_menu_items);
        mPopMenu = new PopupWindowMenu(this, items,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Positions follow the order of the menu string array: 0 clears history, 1
                        // opens settings, 2 exits. The popup is dismissed after any choice.
                        switch (position) {
                        case 0:
                            // History deletion runs on its own thread, off the main thread.
                            new Thread() {
                                @Override
                                public void run() {
                                    // clear all history asynchronously
                                    HistoryProvider.deleteAll(WifiDirectActivity.this);
                                }
                            }.start();

                            break;
                        case 1:
                            // settings
                            Intent intent = new Intent(WifiDirectActivity.this, SettingsActivity.class);

                            startActivity(intent);
                            break;
                        case 2:
                            exit();
                            break;
                        }
                        mPopMenu.dismiss();

                    }
                });
        mPopMenu.showAsDropDown(this.mButtonMenu);
    }

    private void showFaceSelectWindow() {
        // The face picker is built once and reused. The choice is saved on a worker thread, and
        // the photo changes through the profile listener.
        if (mFaceSelectWindow == null) {
            mFaceSelectWindow = new PopupWindowFace(this, USER_PHOTOS,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, final int position, long id) {
                            mFaceSelectWindow.dismiss();
                            new Thread() {

                                @Override
                                public void run() {
                                    mProfileManager.setUserPortrait(position);
                                }
                            }.start();
                        }
                    });
        }

        mFaceSelectWindow.showAsDropDown(mUserPhoto, -10, 5);
    }

    private void exit() {
        // The service is stopped and the activity finished. mExiting is set before onStop runs,
        // since finishing is asynchronous, so no background notice is posted.
        Intent service = new Intent();
        service.setClass(this, WifiDirectService.class);
        stopService(service);

        finish();
        mExiting = true;
        // A held group is removed without a result listener, so other devices are released when
        // the app closes.
        if ( mGroup != null) {
            mConnectivity.removeGroup(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored during a screen flip, so neither screen reacts while showing
        // snapshots.
        if(mSwitchingScreen) {
            return;
        }
        if (v == this.mButtonPower) {

            // Turning off during a running transfer asks for confirmation first. Turning on needs
            // no check.
            if (mP2pEnabled) {
                // dangerous to turn down
                 if (mWifiDirectService != null && mWifiDirectService.isFileTransferOnGoing()) {
                     createWarningDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            mConnectivity.enableP2p(false);
                    }
                     }).show();
                 } else {
                    mConnectivity.enableP2p(false);
                 }
            } else {
                mConnectivity.enableP2p(true);
            }

            // The power button stays disabled until a state change lets refreshUI enable it again,
            // once neither enabling nor disabling is flagged.
            mButtonPower.setEnabled(false); // disable it immediately
            dismissClip(v);
        } else if (v == this.mButtonCreateGroup) {
            // The group button toggles: it creates a group when none is held and removes it
            // otherwise, with the same transfer warning first.
            if(mWifiDirectService != null && mWifiDirectService.isFileTransferOnGoing()) {
                createWarningDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mGroup == null) {
                            createGroup();
                        } else {
                            removeGroup();
                        }
                    }
                }).show();
            } else if (mGroup == null) {
                createGroup();
            } else {
                removeGroup();
            }
            dismissClip(v);
        } else if (v == this.mButtonMenu) {
            switchScreen(SCREEN_SETTINGS);
        } else if (v == this.mTextSearch) {
            mConnectivity.discoverPeers(new Connectivity.ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtil.d(TAG, " discover success");
                }

                @Override
                public void onFailure(int reason) {
                    LogUtil.d(TAG, " discover fail " + reason);
                }
            });

        } else if (v == this.mUserPhotoBackground) {
            showFaceSelectWindow();
        } else if (v == this.mButtonWiFiSettings || v == mWlanName || v == mTextViewWiFiSettings) {
            try {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            } catch (Exception ex) {
            }
        }
        //settings
        else if(v == mBackButton) {
            switchScreen(SCREEN_MAIN);
        } else if(v == mSettingsCommon) {
            Intent intent = new Intent(this, CommonSettings.class);
            startActivity(intent);
        } else if(v == mSettingsNetwork) {
            Intent intent = new Intent(this, NetworkSettings.class);
            startActivity(intent);
        } else if(v == mSettingsBlacklist) {
            Intent intent = new Intent(this, BlackWhiteList.class);
            intent.putExtra(BlackWhiteList.TYPE, BlackWhiteList.TYPE_BLACK_LIST);
            startActivity(intent);
        } else if(v == mSettingsWhitelist) {
            Intent intent = new Intent(this, BlackWhiteList.class);
            intent.putExtra(BlackWhiteList.TYPE, BlackWhiteList.TYPE_WHITE_LIST);
            startActivity(intent);
        } else if(v == mSettingsUserguide) {
            Intent intent = new Intent(this, UserGuide.class);
            startActivity(intent);
        } else if(v == mSettingsShare) {
            Intent intent = new Intent(this, ShareApp.class);
            startActivity(intent);
        } else if(v == mSettingsAbout) {
            Intent intent = new Intent(this, About.class);
            startActivity(intent);
        } else if(v == mSettingsMore) {
            // bringup offers wall
            OffersManager.getInstance(WifiDirectActivity.this).showOffersWall();
        } else if(v == mSettingsExit && mCurrentScreen == SCREEN_SETTINGS) {
             if(mWifiDirectService != null && mWifiDirectService.isFileTransferOnGoing()) {
                 createWarningDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        exit();
                }
                 }).show();
             } else {
                exit();
             }
        }
    }

    /**
     * Shared confirmation for actions that would interrupt a transfer. OK runs the given listener,
     * and cancel does nothing.
     */
    private Dialog createWarningDialog(
            DialogInterface.OnClickListener l) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.warning_filetransfer_ongoing);
        dialog.setPositiveButton(getString(R.string.dlg_ok), l);
        dialog.setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return dialog.create();
    }

    private void createGroup() {
        // remove group first
        mConnectivity.removeGroup(null);

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The group is named after the user's portrait number and name, the same format
                // the SSID helpers below parse.
                mConnectivity.createGroup(new Connectivity.ActionListener() {
                    @Override
                    public void onSuccess() {
                        LogUtil.i(TAG, "create group success!");
                    }

                    @Override
                    public void onFailure(int reason) {
                        LogUtil.i(TAG, "create group failed! reason = " + reason);
                        // no group is coming, so the buttons are given back
                        mCreatingGroup = false;
                        refreshUI();
                    }
                }, getGroupName());
            }
        });

        // The flag is set right away so refreshUI disables the buttons and shows progress until
        // the group arrives or creation fails.
        mCreatingGroup = true;
        refreshUI();
    }

    private void removeGroup() {
        mConnectivity.removeGroup(new Connectivity.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "remove group sucess!");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.i(TAG, "remove group failed!");
                mRemovingGroup = false;
                refreshUI();
            }
        });

        // Cleared in onP2pStateChanged once no group is reported, or at once when removal fails.
        mRemovingGroup = true;
        refreshUI();
    }

    /**
     * The old connectivity is paused and detached before the disconnect, so its callbacks no
     * longer reach this activity. onDeviceDisconnected is then called directly to reset the UI.
     * MODE_LEGACY selects legacy and MODE_P2P selects P2P; any other value re-initialises the
     * current object. P2P is stored in preferences only for MODE_P2P.
     */
    private void switchP2pMode(int mode) {
        // The service is told about the new mode before the connectivity object is swapped.
        if (mWifiDirectService != null) {
            this.mWifiDirectService.switchP2pMode(mode);
        }

        this.mConnectivity.pauseReceiver();
        this.mConnectivity.setConnectivityListener(null);
        if(mConnected) {
          mConnectivity.disconnect(new Connectivity.ActionListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                }
            }, false);
        }
        // update UI firstly
        onDeviceDisconnected();
        if (mode == Connectivity.MODE_LEGACY) {
            this.mConnectivity = Connectivity.getLegacyConnectivity(this);
        } else if (mode == Connectivity.MODE_P2P) {
            this.mConnectivity = Connectivity.getP2pConnectivity(this);
        }

        // The new object is initialised, attached to this activity and resumed, then given the
        // current power state, so switching modes keeps P2P on or off as before.
        this.mConnectivity.initial();
        this.mConnectivity.setConnectivityListener(this);
        this.mConnectivity.resumeReceiver();

        this.mConnectivity.enableP2p(mP2pEnabled);
        PreferenceSetting.setP2pMode(this, mode == Connectivity.MODE_P2P);

        // The name is re-sent so the new connectivity object advertises it, and the UI is
        // refreshed for the new mode.
        mHandler.sendEmptyMessage(MSG_UPDATE_USER_NAME);
        mHandler.sendEmptyMessage(MSG_REFRESH_UI);
    }

    private void switchP2pModeDisconnect() {
        // Continues the switch with the mode stored by onPrepareDialog when the disconnect warning
        // opened.
        switchP2pMode(mSwitchModeDisconnect);
    }

    private void cancelSwitchDisconnect() {
        mModeSwitcher.cancelSwitch(mSwitchModeDisconnect);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if it's intent for "choose file"
        if (resultCode == RESULT_OK && requestCode == CODE_GET_CONTENT) {
            if (mSelectedWifiPeer != null &&
                    mSelectedWifiPeer.device.status == Device.CONNECTED) {
                if (mFileTransferAvailable) {
                    String[] filenames = null;
                    // Two result shapes are accepted: extras with "filenames" plus a "uris" array,
                    // or a single Uri in the data. An empty array or a missing Uri sends nothing.
                    if (data.getExtras() != null) {
                        filenames = data.getExtras().getStringArray("filenames");
                    }
                    Uri[] files = null;
                    if (filenames != null) {
                      Parcelable[] uris = data.getExtras().getParcelableArray("uris");
                      if (uris == null || uris.length == 0) {
                          return;
                      }
                      files = new Uri[uris.length];
                      for (int i = 0; i < files.length; i++) {
                          files[i] = (Uri)uris[i];
                      }
                    } else {
                        Uri file = data.getData();
                        if (file == null) {
                            return;
                        }
                        files = new Uri[] {file};
                    }
                    // sendFile returns false when the service cannot start the send, and the user
                    // is told with a toast.
                    if(!mWifiDirectService.sendFile(files, filenames, mSelectedWifiPeer.device.deviceAddress)) {

                        Toast.makeText(this, getString(R.string.wifi_p2p_notification_send_fail), 2000).show();

                    }
                } else {
                    Toast.makeText(this, getString(R.string.wifi_p2p_file_transfer_unavailable), 1500).show();

                }
            } else {
                Toast.makeText(this, getString(R.string.wifi_p2p_notification_send_fail), 2000).show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        mSelectedWifiPeer = getWifiP2pPeer(position);

        if (mSelectedWifiPeer == null) {
            return;
        }
        // For a connected peer, a pending share intent is sent directly; otherwise a chooser for
        // any file type is opened.
        if (mSelectedWifiPeer.device.status == Device.CONNECTED) {
            Intent intent = mCurrentIntent;
            if (mActionSend) {

                if (mFileTransferAvailable) {
                    Uri file = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    Uri files[] = new Uri[] {file};

                    if(!mWifiDirectService.sendFile(files, null, mSelectedWifiPeer.device.deviceAddress)) {
                        Toast.makeText(this, getString(R.string.wifi_p2p_notification_send_fail), 2000).show();
                    }

                    // After a shared file is handed to the service, the task goes to the
                    // background and History stops receiving notifications, returning the user to
                    // the sharing app.
                    this.moveTaskToBack(false);
                    mMovingToBack = true;
                    mWifiDirectService.getNotificationManager().unRegisterNotificationListener();
                } else {
                    Toast.makeText(this, getString(R.string.wifi_p2p_file_transfer_unavailable), 1500).show();
                }
            } else if (mActionSendMultiple) {
                if (mFileTransferAvailable) {
                    // A missing stream list sends nothing and leaves the task in front.
                    ArrayList<Uri> filelist = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                  if (filelist != null) {
                      Uri files[] = new Uri[filelist.size()];
                      for (int i = 0; i < files.length; i++) {
                          files[i] = filelist.get(i);
                      }
                      if(!mWifiDirectService.sendFile(files, null, mSelectedWifiPeer.device.deviceAddress)) {
                          Toast.makeText(this, getString(R.string.wifi_p2p_notification_send_fail), 2000).show();
                      }

                      this.moveTaskToBack(false);
                      mMovingToBack = true;
                      mWifiDirectService.getNotificationManager().unRegisterNotificationListener();
                  }
                } else {
                    Toast.makeText(this, getString(R.string.wifi_p2p_file_transfer_unavailable), 1500).show();
                }
            } else{
                // With no pending share, a chooser for any content type opens. Its result comes
                // back through onActivityResult with CODE_GET_CONTENT.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");
                Intent wrapper = Intent.createChooser(i, null);
                startActivityForResult(wrapper, CODE_GET_CONTENT);
            }
        } else if (mSelectedWifiPeer.device.status == Device.AVAILABLE) {
          if(mSelectedWifiPeer.device.secure) {
            // built again for each tap, so the dialog shows the tapped peer
            removeDialog(DIALOG_CONNECT);
            showDialog(DIALOG_CONNECT);
          } else {
              // Peers without the secure flag are connected at once, with a configuration holding
              // only the address.
              Configuration config = new Configuration();
              config.deviceAddress =  mSelectedWifiPeer.device.deviceAddress;
              connectDevice(config, mSelectedWifiPeer.device);
        }
     }

        // cling on click
        dismissClip(null);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
            long id) {
        WifiP2pPeer peer = getWifiP2pPeer(position);
        // Blocking is offered only for connected peers that are not group owners, and only while no
        // tip is shown.
        if (peer != null && mCling == null &&
                !peer.device.isGroupOwner && peer.device.status == Device.CONNECTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(new String[]{getString(R.string.wifi_p2p_block_users)},new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == 0 && mWifiDirectService != null) {
                  if (mWifiDirectService.addToBlackList(peer.device.deviceAddress)) {
                    Toast.makeText(WifiDirectActivity.this, R.string.settings_blacklist_added, 1000).show();
                  }
                }
              }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * connect device.
     *
     * @param config
     *            connection configuration
     * @param device
     *            given device
     */
    private void connectDevice(Configuration config, Device device) {
        // Only logs the result. The UI changes when connectivity callbacks report the new
        // connection.
        mConnectivity.connectDevice(config, device, new Connectivity.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.d(TAG, " connect success");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.d(TAG, " connect fail " + reason);
            }
        });
    }

    private void disconnectDevice(Device device) {
        // The device argument is not passed on: the call asks the connectivity object to
        // disconnect with true, and only the result is logged.
        mConnectivity.disconnect(new Connectivity.ActionListener() {
            @Override
            public void onSuccess() {
                LogUtil.d(TAG, " remove group success");
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.d(TAG, " remove group fail " + reason);
            }

        }, true);
    }

    // Kuaichuan-<photo>-<name>
    public static boolean validate(String ssid) {
      // Accepts the prefix with or without a leading quote, splits on '-', and needs a non-empty
      // third part and a numeric second part. A non-numeric number is caught and gives false.
      if (ssid != null && (ssid.startsWith("Kuaichuan-") || ssid.startsWith("\"Kuaichuan-"))) {
        // Names are cut at their first dash, so "prefix-3-My-Phone" splits into parts whose third
        // is "My".
        String parts[] = ssid.split("-");
        if (parts != null && parts.length >= 3) {
          try {
              int photo = Integer.valueOf(parts[1]);
            return !TextUtils.isEmpty(parts[2]) && photo < USER_PHOTOS.length + 1;
          } catch(Exception e) {
          }
        }
      }
      return false;
    }

    public static String getDeviceNameForSsid(String ssid) {
        // Only unquoted SSIDs are parsed, so a quoted one comes back unchanged. For example,
        // "prefix-3-Phone" gives "Phone".
        if (ssid.startsWith("Kuaichuan-")) {
            String parts[] = ssid.split("-");
            if (parts != null && parts.length >= 3 && !TextUtils.isEmpty(parts[2])) {
                return parts[2];
            }

        }
        return ssid;
    }

    public static int getDevicePhotoForSsid(String ssid) {
        // Returns -1 for other SSIDs, and PeersAdapter shows the unknown avatar for it. A
        // non-numeric second part makes Integer.valueOf throw NumberFormatException, which this
        // method does not catch.
        if (ssid.startsWith("Kuaichuan-")) {
            String parts[] = ssid.split("-");
            if (parts != null && parts.length >= 3) {
              return Integer.valueOf(parts[1]);
            }
        }
        return -1;
    }

    public static String getSsidForDevice(Device device) {
      // Wrapped in double quotes; stripQuotes() strips them again.
      return "\"Kuaichuan-" + device.photo + "-" + device.deviceName + "\"";
    }

    private String getGroupName() {
      // Same format as getSsidForDevice without the quotes, built from the stored profile. For
      // example, portrait 3 with name "Phone" gives prefix-3-Phone.
      return "Kuaichuan-" + mProfileManager.getUserPortrait() +  "-" + mProfileManager.getUserName();
    }
}
