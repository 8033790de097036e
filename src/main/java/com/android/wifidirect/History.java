/*
 * Drives the transfer-history list screen: provider records are read on background threads, handed
 * to the thread that created History through mHandler messages, and kept in two structures that
 * must stay in step, mHistoryItems for display order and mMap for lookup by id. Transfer callbacks
 * (onStart, onProgressChanged, onEnd) change items in place and redraw only the row concerned.
 * File icons are built on a separate HandlerThread by WorkHandler, shared through sFileIconCache
 * and reference-counted by SmartDrawable, so bitmaps far from the visible rows are released after
 * scrolling stops. Call order matters: setContentView before onActivityCreate, which looks up
 * views in it, and onActivityStart before any row is drawn, since getView and the scroll listener
 * post to mWorkHandler.
 */
package com.android.wifidirect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.wifidirect.notification.NotificationBase;
import com.android.wifidirect.notification.NotificationCenter;
import com.android.wifidirect.notification.NotificationTransfer;
import com.android.wifidirect.service.WifiDirectService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class History implements NotificationCenter.NotificationListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * Sent only by code outside this class's shown callers; when handled, a provider update that
     * touches zero rows is only logged, and the in-memory item is left as it is.
     */
    private static final int MSG_UPDATE_PROVIDER = 1000;
    private static final int MSG_CHECK_SCROLL = 1006;
    /**
     * Shares the value 1001 with MSG_GET_DRAWABLE without clashing, because this code is only ever
     * sent to mHandler and MSG_GET_DRAWABLE only to mWorkHandler, and each handler has its own
     * queue and switch.
     */
    private static final int MSG_INSERT_HISTORY_ITEM = 1001;
    private static final int MSG_GET_DRAWABLE = 1001;
    private static final int MSG_INVALIDATE_ITEM = 1003;
    private static final int MSG_SYNC_HISTORY = 1004;
    /**
     * Shares 1005 with MSG_INVALIDATE_DATETIME; recycle messages go only to mWorkHandler and
     * date-header messages only to mHandler, so hasMessages and removeMessages on one handler
     * never see the other kind.
     */
    private static final int MSG_RECYCLE = 1005;
    private static final int MSG_INVALIDATE_DATETIME = 1005;
    /**
     * Icon decoding waits this many milliseconds, which gives onScroll time to cancel the request
     * for a row that is only flying past during a fling.
     */
    private static final long DELAYED_GET_DRAWABLE = 200;

    // used by the UI thread and the work thread alike
    private static Map<String, Drawable> sFileIconCache = Collections.synchronizedMap(new HashMap<String, Drawable>());

    /**
     * Set by scrollTo when the list is still empty; MSG_CHECK_SCROLL applies mPendingPosition and
     * clears the flag once a sync has filled the list.
     */
    private boolean mPendingScroll = false;
    private int mPendingPosition = 0;

    /**
     * Created in onActivityStart and quit in onActivityDestroy; its looper runs WorkHandler, so
     * icon decoding and recycling happen off the thread that owns the views.
     */
    private HandlerThread mWorkThread;

    private HandlerThread mContentThread;
    private WorkHandler mWorkHandler;

    /**
     * Used to stop or resend transfers; resend is skipped while it is null, but the stop buttons
     * call it directly, so setService has to come first.
     */
    private WifiDirectService mService;

    private Context mContext;
    private WifiDirectActivity mActivity;

    private View mContentView;
    private ListView mListView;
    private HistoryAdapter mAdapter;
    private Button mBtnClear;

    private TextView mEmptyTextView;

    private LinearLayout mDateTime;
    private TextView mDateTimeText;
    private ContentObserver mContentObserver;

    /**
     * Display order of the list; the adapter's count and positions come straight from it, so it
     * may only be changed on mHandler's thread followed by notifyDataSetChanged.
     */
    private final ArrayList<HistoryItem> mHistoryItems = new ArrayList<HistoryItem>();
    /**
     * Maps a record id to the same HistoryItem object held in mHistoryItems, so progress and end
     * callbacks can find a row without a scan.
     */
    private final HashMap<Long, HistoryItem> mMap = new HashMap<Long, HistoryItem>();
    /**
     * Day labels already given a header during the last sync; the first item with a new label
     * shows the header row and later ones of that label do not.
     */
    private final ArrayList<String> mDate = new ArrayList<String>();

    private TranslateAnimation mFadeInAnimation;
    private TranslateAnimation mFadeOutAnimation;

    private long mStartTime;
    /**
     * Last scroll state and visible range reported by the list; the recycle window, onScroll and
     * onStart all read them.
     */
    private int mScrollState;
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    /**
     * The cancel dialog currently shown and the id it targets, so onEnd can close it when that
     * transfer finishes by itself.
     */
    private Dialog mStopDialog;
    private long mPendingStopId;

    /**
     * Reused for reading background padding in invalidateView, so binding a row does not allocate
     * a new Rect.
     */
    private Rect mTempRect = new Rect();

    /**
     * Keeps decoded icons only for a window of rows around the screen: when scrolling stops it
     * queues icon loads nearest-first and schedules recycling for everything outside; while
     * scrolling it cancels loads for rows that have left the screen and updates the floating date
     * header.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
            if(scrollState == SCROLL_STATE_IDLE && mVisibleItemCount > 0) {
                LogUtil.i("scroll", "mFirstVisibleItem: " + mFirstVisibleItem + ", mVisibleItemCount: " + mVisibleItemCount);

                // Icons are kept for a window of items around the visible range; the rest get recycled.
                int MAX_KEEP = 200;

                // The window is centred on the visible rows. Example: first visible 300, 10
                // visible, 1000 items gives start 300 - 95 = 205 and end 310 + 95 = 405, about 200
                // rows.
                int startIndex = mFirstVisibleItem - (MAX_KEEP - mVisibleItemCount) / 2;
                int endIndex = mFirstVisibleItem + mVisibleItemCount + (MAX_KEEP - mVisibleItemCount) / 2;

                // Near the top the window is shifted down so it keeps its size: first 50, 10
                // visible gives start -45, end 155, which becomes start 0, end 200.
                if(startIndex < 0) {
                    endIndex -= startIndex;
                    startIndex = 0;
                }

                // Same shift at the bottom; with only 120 items the example above becomes start
                // -80, end 119, and the clamp below then sets start to 0.
                if(endIndex >= mHistoryItems.size()) {
                    startIndex -= (endIndex - mHistoryItems.size());
                    endIndex = mHistoryItems.size() - 1;
                }

                // These clamps only bite when the list is shorter than the window, in which case
                // the whole list is kept.
                if(startIndex < 0) {
                    startIndex = 0;
                }

                if(endIndex >= mHistoryItems.size()) {
                    endIndex = mHistoryItems.size() - 1;
                }

                // i walks upwards from the row just above the screen and j downwards from the row
                // just below, one step each per turn, so rows nearest the screen are enqueued
                // first and load first.
                int i = mFirstVisibleItem - 1;
                int j = mFirstVisibleItem + mVisibleItemCount;
                for(; i >= startIndex && j<= endIndex; i--, j++) {
                    if(i < 0 || i >= mHistoryItems.size()) {
                    } else {
                        HistoryItem item = mHistoryItems.get(i);
                        // A row back inside the window must not lose its icon, so any recycle
                        // already scheduled for it is cancelled.
                        mWorkHandler.removeMessages(MSG_RECYCLE, item);

                        // Only rows without an icon and without a queued request get one, so
                        // repeated idle events never stack duplicate decodes for one item.
                        if(!mWorkHandler.hasMessages(MSG_GET_DRAWABLE, item)) {
                            if(item.fileIcon == null) {
                                mWorkHandler.sendMessageDelayed(mWorkHandler.
                                        obtainMessage(MSG_GET_DRAWABLE, item),
                                    DELAYED_GET_DRAWABLE);
                                LogUtil.i("work", "prepare get drawable, position = "
                                            + mHistoryItems.indexOf(item));
                            }
                        }
                    }

                    if(j < 0 || j >= mHistoryItems.size()) {
                    } else {
                        HistoryItem item = mHistoryItems.get(j);
                        mWorkHandler.removeMessages(MSG_RECYCLE, item);
                        if(!mWorkHandler.hasMessages(MSG_GET_DRAWABLE, item)) {
                            if(item.fileIcon == null) {
                                mWorkHandler.sendMessageDelayed(mWorkHandler.
                                        obtainMessage(MSG_GET_DRAWABLE, item),
                                        DELAYED_GET_DRAWABLE);
                                LogUtil.i("work", "prepare get drawable, position = "
                                            + mHistoryItems.indexOf(item));
                            }
                        }
                    }
                }

                // The paired loop stops as soon as one side reaches its end; these two loops
                // finish whichever side still has rows left.
                if(i >= startIndex) {
                    for(; i >= startIndex; i--) {
                        if(i < 0 || i >= mHistoryItems.size()) {
                        } else {
                            HistoryItem item = mHistoryItems.get(i);
                            mWorkHandler.removeMessages(MSG_RECYCLE, item);
                            if(!mWorkHandler.hasMessages(MSG_GET_DRAWABLE, item)) {
                                if(item.fileIcon == null) {
                                    mWorkHandler.sendMessageDelayed(mWorkHandler.
                                            obtainMessage(MSG_GET_DRAWABLE, item),
                                            DELAYED_GET_DRAWABLE);
                                    LogUtil.i("work", "prepare get drawable, position = "
                                                + mHistoryItems.indexOf(item));
                                }
                            }
                        }
                    }
                }

                if(j <= endIndex) {
                    for(; j <= endIndex; j++) {
                        if(j < 0 || j >= mHistoryItems.size()) {
                            continue;
                        }

                        HistoryItem item = mHistoryItems.get(j);
                        mWorkHandler.removeMessages(MSG_RECYCLE, item);
                        if(!mWorkHandler.hasMessages(MSG_GET_DRAWABLE, item)) {
                            if(item.fileIcon == null) {
                                mWorkHandler.sendMessageDelayed(mWorkHandler.
                                        obtainMessage(MSG_GET_DRAWABLE, item),
                                        DELAYED_GET_DRAWABLE);
                                LogUtil.i("work", "prepare get drawable, position = "
                                            + mHistoryItems.indexOf(item));
                            }
                        }
                    }
                }
                LogUtil.i("scroll", "startIndex: " + startIndex + ", endIndex: " + endIndex);

                // Rows above the window holding an icon are recycled two seconds later; getView
                // and the loops above cancel that message if the row returns first.
                for(i = 0; i < startIndex; i++) {
                    HistoryItem item = mHistoryItems.get(i);
                    if(item.fileIcon != null) {
                        if(!mWorkHandler.hasMessages(MSG_RECYCLE, item)) {
                            Message msg = mWorkHandler.obtainMessage(MSG_RECYCLE, item);
                            mWorkHandler.sendMessageDelayed(msg, 2 * 1000);
                        }
                    }
                }

                for(i = endIndex + 1; i < mHistoryItems.size(); i++) {
                    HistoryItem item = mHistoryItems.get(i);
                    if(item.fileIcon != null) {
                        if(!mWorkHandler.hasMessages(MSG_RECYCLE, item)) {
                            Message msg = mWorkHandler.obtainMessage(MSG_RECYCLE, item);
                            mWorkHandler.sendMessageDelayed(msg, 2 * 1000);
                        }
                    }
                }

                // A message with no item hides the floating date header, one second after the list
                // comes to rest.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INVALIDATE_DATETIME), 1 * 1000);
            } else {
                // While the list is moving the header stays, so a pending hide is cancelled.
                mHandler.removeMessages(MSG_INVALIDATE_DATETIME);
            }
        }

        // Also called on layout changes, not only on finger scrolls, so mFirstVisibleItem and
        // mVisibleItemCount always reflect the current screen.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;

            // Row 0 carries its own date header, so at the very top, or for an index beyond the
            // list, the floating header is hidden instead of filled.
            if(firstVisibleItem > 0 && firstVisibleItem < mHistoryItems.size()) {
                if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ||
                        mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    HistoryItem item = mHistoryItems.get(firstVisibleItem);
                    Message msg = mHandler.obtainMessage(MSG_INVALIDATE_DATETIME, item);
                    mHandler.sendMessage(msg);
                }
            } else {
                mHandler.sendEmptyMessage(MSG_INVALIDATE_DATETIME);
            }

            // totalItemCount is the adapter's count, which equals mHistoryItems.size(), so every
            // index here is valid; queued icon requests for off-screen rows are dropped so a fling
            // does not decode every row it passes.
            if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ||
                    mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                for(int i = 0; i < totalItemCount; i++) {
                    if(i >= firstVisibleItem && i < firstVisibleItem + visibleItemCount) {
                        continue;
                    }

                    HistoryItem item = mHistoryItems.get(i);
                    if(mWorkHandler.hasMessages(MSG_GET_DRAWABLE, item)) {
                        mWorkHandler.removeMessages(MSG_GET_DRAWABLE, item);
                        LogUtil.i("work", "remove GET_DRAWABLE message, item position = " + i);
                    }
                }
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs History; its cases touch views and the
     * list, so History must be created on the UI thread, and every list change goes through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROVIDER:
                    HistoryProvider.HistoryData data = (HistoryProvider.HistoryData) msg.obj;
                    int count = HistoryProvider.update(mContext, data);
                    if (count <= 0) {
                        LogUtil.i("Notification", "update item failed, id = " + data.id);
                    }
                    break;
                // arg1 of -1 appends, matching the order in which loadData reads records; any
                // other value inserts at the top.
                case MSG_INSERT_HISTORY_ITEM:
                    data = (HistoryProvider.HistoryData) msg.obj;
                    int index = msg.arg1;
                    LogUtil.i("receive1", "insert item to list, id = " + data.id + ", index = " + index);
                    HistoryItem item = new HistoryItem(data);
                    if(index == -1) {
                        mHistoryItems.add(item);
                    } else {
                        mHistoryItems.add(0, item);
                    }
                    // mMap is updated together with the list so later callbacks for this id find
                    // the same object.
                    mMap.put(data.id, item);
                    refreshUI();
                    break;
                case MSG_INVALIDATE_ITEM:
                    item = (HistoryItem) msg.obj;
                    updateViewItem(mHistoryItems.indexOf(item));
                    break;
                // Rebuilds the list from a fresh provider read; records that already have a
                // HistoryItem keep that object, copying only done, success and status, so its icon
                // and any queued messages keyed on it stay valid.
                case MSG_SYNC_HISTORY:
                    ArrayList<HistoryItem> loadedItems = (ArrayList<HistoryItem>) msg.obj;
                    // A null list means nothing was loaded, and the current rows are left
                    // unchanged.
                    if(loadedItems == null) {
                        return;
                    }

                    for(int i = 0; i < loadedItems.size(); i++) {
                        HistoryItem hi = loadedItems.get(i);
                        item = mMap.get(Long.valueOf(hi.data.id));
                        if(item != null) {
                            item.data.done = hi.data.done;
                            item.data.success = hi.data.success;
                            item.data.status = hi.data.status;
                            // The loaded copy is swapped for the existing object at the same index
                            // i, so the order read from the provider is kept.
                            loadedItems.remove(hi);
                            loadedItems.add(i, item);
                        }
                    }

                    // Both the list and the id map are rebuilt from loadedItems together, so mMap
                    // always holds exactly the items in mHistoryItems.
                    mHistoryItems.clear();
                    // Clearing and refilling both here keeps an item removed from the provider out
                    // of the map as well as out of the list.
                    mMap.clear();

                    for(HistoryItem h : loadedItems) {
                        mHistoryItems.add(h);
                        mMap.put(Long.valueOf(h.data.id), h);
                    }

                    // Queued rather than run now, so setSelection happens after this message
                    // finishes and the refreshUI below has already told the list about the new
                    // rows.
                    mHandler.sendEmptyMessage(MSG_CHECK_SCROLL);

                    // Each item is given a day label in the default time zone; items from today
                    // get the history_today string and others the part of the formatted date
                    // before the first space, i.e. the yyyy-MM-dd part.
                    mDate.clear();
                    SimpleDateFormat yearDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                            mContext.getResources().getConfiguration().locale);
                    yearDf.setTimeZone(TimeZone.getDefault());
                    DateFormat.is24HourFormat(mContext);
                    long currentTime = System.currentTimeMillis();
                    Date dateToday = new Date(currentTime);
                    for(int i = 0; i < mHistoryItems.size(); i++) {
                        item = mHistoryItems.get(i);
                        Date date = new Date(item.data.dateTime);
                        String datetime = yearDf.format(date);
                        // Year, month and day are compared separately, so only the calendar day
                        // counts and the time of day is ignored.
                        if(dateToday.getYear() == date.getYear()
                                && dateToday.getMonth() == date.getMonth()
                                && dateToday.getDate() == date.getDate()) {
                            datetime = mContext.getString(R.string.history_today);
                        } else {
                            datetime = datetime.substring(0, datetime.indexOf(" "));
                        }

                        // Only the first item in list order with a given label shows the header
                        // row; items of the same day that are not adjacent to it show none.
                        if(!mDate.contains(datetime)) {
                            item.showDateTime = true;
                            item.datetime = datetime;
                            mDate.add(datetime);
                        } else {
                            item.showDateTime = false;
                            item.datetime = datetime;
                        }
                    }

                    refreshUI();
                    break;
                case MSG_CHECK_SCROLL:
                    LogUtil.i("scroll", "mPendingScroll = " + mPendingScroll
                                                + ", mPendingPosition = "
                                                + mPendingPosition);
                    // The pending flag is cleared before scrolling, so a later sync does not jump
                    // back to the same position.
                    if(mPendingScroll) {
                        mPendingScroll = false;
                        mListView.setSelection(mPendingPosition);
                    }
                    break;

                // A message carrying an item shows its label in the floating header, sliding it in
                // if it was hidden; a message without an item slides it out. Both animations are
                // built once, from the header height at first use, and reused.
                case MSG_INVALIDATE_DATETIME:
                    item = (HistoryItem) msg.obj;
                    final int height = mDateTime.getHeight();
                    if(item != null) {
                        if(mDateTime.getVisibility() == View.INVISIBLE) {
                            if(mFadeInAnimation == null) {
                                mFadeInAnimation = new TranslateAnimation(0, 0, -height, 0);
                                mFadeInAnimation.setDuration(350);
                            }
                            mDateTime.startAnimation(mFadeInAnimation);
                        }

                        mDateTime.setVisibility(View.VISIBLE);
                        mDateTimeText.setText(item.datetime);
                    } else {
                        if(mDateTime.getVisibility() == View.VISIBLE) {
                            if(mFadeOutAnimation == null) {
                                mFadeOutAnimation = new TranslateAnimation(0, 0, 0, -height);
                                mFadeOutAnimation.setDuration(350);
                            }
                            mDateTime.startAnimation(mFadeOutAnimation);
                        }
                        mDateTime.setVisibility(View.INVISIBLE);
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Private, so instances come only from getInstance; each call there builds a new History that
     * shares nothing with others except the static icon cache.
     */
    private History(Context context, WifiDirectActivity activity) {
        mContext = context;
        mActivity = activity;
    }
    public static History getInstance(Context context, WifiDirectActivity activity) {
        return new History(context, activity);
    }

    /**
     * Must be called before onActivityCreate, which looks up every view inside this one.
     */
    public void setContentView(View view) {
        mContentView = view;
    }

    public void setService(WifiDirectService service) {
        mService = service;
    }

    /**
     * Linear search by record id; an unknown id scrolls to the top instead. If the list is still
     * empty, scrollTo defers the move.
     */
    public void setFocusItem(long id) {
        for(int i = 0; i < mHistoryItems.size(); i++) {
            HistoryItem item = mHistoryItems.get(i);
            if(item.data.id == id) {
                scrollTo(i);
                return;
            }
        }

        scrollTo(0);
    }

    /**
     * Clears the list, then streams records from a new thread one at a time as append messages;
     * onDone posts its refresh to the same queue, so it runs after every insert before it.
     */
    private void loadData() {
        LogUtil.i("Notification", "loadData");
        mHistoryItems.clear();
        mMap.clear();
        new Thread() {
            public void run() {
                HistoryProvider.loadData(mContext, new HistoryProvider.DataListener() {
                    @Override
                    public void onDataLoaded(HistoryProvider.HistoryData item) {
                        Message msg = mHandler.obtainMessage(MSG_INSERT_HISTORY_ITEM, item);
                        msg.arg1 = -1;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onDone() {
                        LogUtil.i("Notification", "load data done, count " + mHistoryItems.size());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshUI();
                            }
                        });
                    }
                });
            };
        }.start();
    }

    /**
     * Unlike loadData, collects the whole result on a background thread and sends it as one
     * MSG_SYNC_HISTORY, so the list is replaced in a single step on mHandler's thread.
     */
    private void reloadData() {
        new Thread() {
            public void run() {
                final ArrayList<HistoryItem> loadedItems = new ArrayList<HistoryItem>();
                HistoryProvider.loadData(mContext, new HistoryProvider.DataListener() {
                    @Override
                    public void onDataLoaded(HistoryProvider.HistoryData data) {
                        loadedItems.add(new HistoryItem(data));
                    }

                    @Override
                    public void onDone() {
                        Message msg = mHandler.obtainMessage(MSG_SYNC_HISTORY, loadedItems);
                        mHandler.sendMessage(msg);
                    }
                });

            };
        }.start();
    }

    /**
     * Shows the empty text when there are no items; otherwise the clear button appears only if at
     * least one transfer is done, since unfinished ones are still running.
     */
    private void refreshUI() {
        mAdapter.notifyDataSetChanged();
        if(mHistoryItems.size() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
            mBtnClear.setVisibility(View.GONE);
        } else {
            mEmptyTextView.setVisibility(View.GONE);
            boolean visible = false;
            for(HistoryItem item : mHistoryItems) {
                if(item.data.done) {
                    visible = true;
                    break;
                }
            }
            mBtnClear.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Wires the list to this object for clicks, long clicks and scrolls, registers for provider
     * changes and starts the first load.
     */
    protected void onActivityCreate(Bundle icicle) {
        mListView = (ListView) mContentView.findViewById(R.id.history_list_view);
        mAdapter = new HistoryAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(mScrollListener);

        mEmptyTextView = (TextView) mContentView.findViewById(R.id.text_no_history);

        mDateTime = (LinearLayout) mContentView.findViewById(R.id.date_time);
        mDateTimeText = (TextView) mContentView.findViewById(R.id.date_time_text);

        // Tapping the floating date header jumps back to the first row and then scrolls by one
        // pixel.
        mDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListView.setSelection(0);
                mListView.smoothScrollBy(1, 1);
            }
        });

        mBtnClear = (Button) mContentView.findViewById(R.id.btn_clear);
        mBtnClear.setOnClickListener(this);
        // Runs on mHandler's thread; any change to history data triggers a full reloadData, which
        // merges with existing items rather than rebuilding them.
        mContentObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                LogUtil.i("Notification", "onChange");
                reloadData();

                super.onChange(selfChange);
            }

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }
        };
        // These registrations are undone in onActivityDestroy; the receiver must not be registered
        // twice without unregistering in between.
        HistoryProvider.registerHistoryContentObserver(mContext, mContentObserver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(HistoryProvider.ACTION_HISTORY_ITEM_DELETED);
        filter.addAction(HistoryProvider.ACTION_HISTORY_ITEM_INSERTED);
        filter.addAction(HistoryProvider.ACTION_HISTORY_ITEM_UPDATED);
        mContext.registerReceiver(mReceiver, filter);

        // On first creation the list is still empty here, so scrollTo only records a pending move,
        // which MSG_CHECK_SCROLL applies after the sync arrives.
        reloadData();
        scrollTo(0);
    }

    /**
     * Quits the work thread, then drops the one reference each item holds on its SmartDrawable
     * icon, taken in WorkHandler's MSG_GET_DRAWABLE, so bitmaps nobody else holds are recycled.
     */
    protected void onActivityDestroy() {
        HistoryProvider.unRegisterContentObserver(mContext, mContentObserver);
        mContext.unregisterReceiver(mReceiver);
        if(mWorkThread != null) {
            mWorkThread.quit();
            mWorkThread = null;
        }

        for(int i = 0; i < mHistoryItems.size(); i++) {
            HistoryItem hi = mHistoryItems.get(i);
            if(hi.fileIcon != null && hi.fileIcon instanceof SmartDrawable) {
                ((SmartDrawable) hi.fileIcon).decreaseReferenceCount();
                hi.fileIcon = null;
            }
        }
        mHistoryItems.clear();
        System.gc();
    }

    /**
     * Only the clear button is handled; it asks for confirmation before deleting every record.
     */
    @Override
    public void onClick(View v) {
        if (v == mBtnClear) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.history_warning_clear);
            builder.setNegativeButton(R.string.history_continue,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // The positive button deletes all records on a new thread and does not touch the list
            // here; rows change when the provider's change reaches the content observer and
            // reloadData runs.
            builder.setPositiveButton(R.string.history_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread() {
                                @Override
                                public void run() {
                                    HistoryProvider.deleteAll(mContext);
                                }
                            }.start();
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Creates the work thread only once; mWorkHandler must exist before the adapter draws any row,
     * because getView and invalidateView post to it.
     */
    protected void onActivityStart() {
        if(mWorkThread == null) {
            mWorkThread = new HandlerThread("WorkThread");
            mWorkThread.start();
            mWorkHandler = new WorkHandler(mWorkThread.getLooper());
        }
    }

    protected void onActivityStop() {
    }

    protected void onActivityResume() {
    }

    /**
     * With no items yet the position is stored instead, because setSelection on an empty list
     * would be lost.
     */
    private void scrollTo(int position) {
        Log.i("scroll", "scroll to position : " + position + ", size = " + mHistoryItems.size());
        if(mHistoryItems.size() != 0) {
            mListView.setSelection(position);
        } else {
            mPendingScroll = true;
            mPendingPosition = position;
        }
    }

    /**
     * Picks a placeholder icon from the MIME type: image, audio and video by prefix, Word, zip and
     * APK by exact match, and anything else, including null, gets ic_unknown.
     */
    private Drawable getDefaultDrawable(String type) {
        Drawable d = type != null && type.startsWith("image") ? mContext
                .getResources().getDrawable(R.drawable.ic_picture)
                : type != null && type.startsWith("audio") ? mContext
                        .getResources().getDrawable(R.drawable.ic_audio)
                        : type != null && type.startsWith("video") ? mContext
                                .getResources().getDrawable(R.drawable.ic_video)
                                : type != null && type.equals("application/msword") ? mContext
                                        .getResources().getDrawable(R.drawable.ic_doc)
                                        : type != null && type.equals("application/zip") ? mContext
                                                .getResources().getDrawable(
                                                        R.drawable.ic_zip)
                                                : type != null && type.equals("application/vnd.android.package-archive") ? mContext
                                                        .getResources().getDrawable(
                                                                R.drawable.ic_apk)
                                                        : mContext
                                                        .getResources().getDrawable(
                                                                R.drawable.ic_unknown)
                                                                ;

                return d;
    }

    private int getDefaultDrawableResource(String type) {
        return R.drawable.ic_launcher;
    }

    /**
     * Looks up only by path; type is not used.
     */
    private Drawable getDrawableFromCache(String path, String type) {
        return sFileIconCache.get(path);
    }

    /**
     * Sums each entry parsed by NotificationBase.convertSize and formats the total for display, so
     * a multi-file transfer shows its combined size.
     */
    private String getTotalSize(ArrayList<String> sizes) {
        long total = 0;
        for(int i = 0; i < sizes.size(); i++) {
            total += NotificationBase.convertSize(sizes.get(i));
        }

        return NotificationBase.getFormatedFileSize(total);
    }

    private long getTotalSizeLong(ArrayList<String> sizes) {
        long total = 0;
        for(int i = 0; i < sizes.size(); i++) {
            total += NotificationBase.convertSize(sizes.get(i));
        }

        return total;
    }

    /**
     * One file gets its own icon; several files get a stacked picture of the icons of up to the
     * first three, drawn into one bitmap and wrapped in a SmartDrawable. Null path or type lists
     * yield null.
     */
    private Drawable getDrawable(ArrayList<String> path, ArrayList<String> type) {
        Drawable d = null;
        if(path != null && type != null) {
            if(path.size() == 1) {
                d = resolveDrawable(path.get(0), type.get(0));
            } else {
                ArrayList<Drawable> drawables = new ArrayList<Drawable>();
                int maxWidth = 0;
                int maxHeight = 0;
                int startIndex;
                // startIndex is the last of at most three files; the loop runs from it down to 0,
                // so the drawables list holds file 2, 1, 0 and file 0 is drawn last, on top.
                if(path.size() <= 3) {
                    startIndex = path.size() - 1;
                } else {
                    startIndex = 2;
                }
                int i;
                for(i = startIndex; i >= 0; i--) {
                    d = resolveDrawable(path.get(i), type.get(i));
                    if(d.getIntrinsicWidth() > maxWidth) {
                        maxWidth = d.getIntrinsicWidth();
                    }
                    if(d.getIntrinsicHeight() > maxHeight) {
                        maxHeight = d.getIntrinsicHeight();
                    }
                    drawables.add(d);
                }

                // Each following icon is offset by a quarter of the largest size. Example: three
                // 100x100 icons give offsets of 25, a 150x150 bitmap and icons at 0, 25 and 50.
                int delta_w = maxHeight / 4;
                int delta_h = maxWidth / 4;

                int w = maxWidth + (drawables.size() - 1) * delta_w;
                int h = maxHeight + (drawables.size() - 1) * delta_h;

                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                // The new bitmap is cleared to transparent, so gaps between the offset icons stay
                // see-through.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Rect src = new Rect();
                Rect dst = new Rect();
                Paint paint = new Paint();
                for(i = 0; i < drawables.size(); i++) {
                    d = drawables.get(i);

                    int iconWidth = d.getIntrinsicWidth();
                    int iconHeight = d.getIntrinsicHeight();
                    // Each icon is scaled to fit the largest width and height without distortion
                    // and centred there. Example: a 50x100 icon in a 100x100 box has ratio 0.5 ≤
                    // 1, so it becomes 50x100 placed 25 px from the left.
                    float ratioDrawable = (float)iconWidth / iconHeight;
                    float ratioCanvas = (float)maxWidth / maxHeight;
                    int width;
                    int height;

                    if(ratioDrawable <= ratioCanvas) {
                        width = (int)((float)iconWidth * maxHeight / iconHeight);
                        height = maxHeight;
                    } else {
                        width = maxWidth;
                        height = (int)((float)iconHeight * maxWidth / iconWidth);
                    }

                    dst.left = (maxWidth - width) / 2 + delta_w * i;
                    dst.right = dst.left + width;
                    dst.top = (maxHeight - height) / 2 + delta_h * i;
                    dst.bottom = dst.top + height;

                    d.setBounds(dst);
                    d.draw(canvas);
                }

                // The composite is tagged with the first path and flagged multi; it is not put
                // into sFileIconCache.
                final SmartDrawable smartDrawable = new SmartDrawable(new BitmapDrawable(bmp), path.get(0), true);
                // Every part that is a SmartDrawable gains a reference while the composite exists,
                // so its cached bitmap is not recycled while the composite holds it;
                // recycleInternal releases these again.
                for(i = 0; i < drawables.size(); i++) {
                    d = drawables.get(i);
                    if(d instanceof SmartDrawable) {
                        smartDrawable.addChildren((SmartDrawable) d);
                    }
                }
                return smartDrawable;
            }
        }

        return d;
    }

    /**
     * Wraps a BitmapDrawable with a reference count. When the count drops to zero or below, the
     * bitmap is recycled, the recycle listener runs (for thumbnails it removes the cache entry)
     * and child references are released; the recycle work runs once per object.
     */
    private class SmartDrawable extends Drawable {
        private BitmapDrawable drawable;
        private String path;
        private OnRecycleListener listener;
        private final ArrayList<SmartDrawable> children = new ArrayList<SmartDrawable>();
        /**
         * Starts at 0; WorkHandler adds one for each item that takes this icon and addChildren
         * adds one for each composite containing it.
         */
        private volatile int count;
        private long lastVisibleTime;
        private boolean multi;
        private boolean isRecycled;

        public SmartDrawable(BitmapDrawable d, String p, boolean m) {
            drawable = d;
            path = p;
            multi = m;
        }

        public synchronized void increaseReferenceCount() {
            count++;
            LogUtil.i("reference", "increase count : " + count + ", path: " + path + ", multi: " + multi);
        }

        public synchronized void decreaseReferenceCount() {
            count--;
            LogUtil.i("reference", "decrease count : " + count + ", path: " + path);
            // Reaching zero recycles at once, so a caller that still draws this object afterwards
            // only gets the empty draw below.
            if(count <= 0) {
                recycleInternal();
            }
        }

        public void setOnRecycleListener(OnRecycleListener l) {
            listener = l;
        }

        public void addChildren(SmartDrawable d) {
            children.add(d);
            d.increaseReferenceCount();
        }

        /**
         * Recycles regardless of the count; the isRecycled guard keeps a later count drop from
         * recycling twice.
         */
        public void recycle() {
            recycleInternal();
        }

        private void recycleInternal() {
            if(!isRecycled) {
                isRecycled = true;

                // Recycling a composite logs a stack trace, showing which path released it.
                if(multi) {
                    RuntimeException r = new RuntimeException();
                    r.fillInStackTrace();
                    LogUtil.i("recycle1", "multi smart drawable is recycled, path = "
                            + path + ", this = " + this + "/"
                            + Log.getStackTraceString(r));
                }

                // The bitmap is recycled only if not already recycled, since recycling twice is
                // not allowed.
                if(drawable != null) {
                    Bitmap bmp = drawable.getBitmap();
                    if(bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }

                if(listener != null) {
                    listener.onRecycled();
                }

                // Children are released and then cleared, so finalize finds nothing left to
                // release again.
                if(!children.isEmpty()) {
                    for(int i = 0; i < children.size(); i++) {
                        children.get(i).decreaseReferenceCount();
                    }
                    children.clear();
                }
            }
        }

        public void setDrawable(BitmapDrawable d) {
            drawable = d;
        }

        /**
         * A SmartDrawable collected without ever being recycled still returns its children's
         * references here.
         */
        @Override
        protected void finalize() throws Throwable {
            if(!children.isEmpty()) {
                for(int i = 0; i < children.size(); i++) {
                    children.get(i).decreaseReferenceCount();
                }
                children.clear();
            }
            super.finalize();
        }

        @Override
        public void draw(Canvas canvas) {
            // Once recycled nothing is drawn, so a row still showing this icon appears blank
            // instead of drawing a recycled bitmap, which would throw.
            if(!isRecycled) {
                if(drawable != null) {
                    drawable.setBounds(getBounds());
                    drawable.draw(canvas);
                }
            } else {
                LogUtil.i("recycle", "try to used recycled bitmap.");
            }
        }

        /**
         * Returns 0 when there is no bitmap to take the opacity from.
         */
        @Override
        public int getOpacity() {
            return drawable != null ? drawable.getOpacity() : 0;
        }

        @Override
        public void setAlpha(int alpha) {
            if(drawable != null) {
                drawable.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            if(drawable != null) {
                drawable.setColorFilter(cf);
            }
        }

        @Override
        public int getIntrinsicHeight() {
            return drawable != null ? drawable.getIntrinsicHeight() : super.getIntrinsicHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return drawable != null ? drawable.getIntrinsicWidth() : super.getIntrinsicWidth();
        }
    }

    /**
     * Returns the cached icon for a path if there is one. Otherwise an APK file gets the app icon
     * from the archive and an image file gets a framed thumbnail; a missing file, another type or
     * a failed decode gets a placeholder, which is not cached, so a file that appears later can
     * still get a real icon.
     */
    private Drawable resolveDrawable(String path, String type) {
        Drawable d = sFileIconCache.get(path);
        LogUtil.i("drawable", "resolveDrawable, path = " + path + ", cache = " + d);
        if(d == null) {
            final String finalPath = path;
            boolean isDefault = false;
            File f = new File(path);
            if(!f.exists()) {
                d = getDefaultDrawable(type);
                isDefault = true;
            } else if(type.equals("application/vnd.android.package-archive")) {
                PackageManager pm = mContext.getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                if(info != null) {
                    ApplicationInfo appInfo = info.applicationInfo;
                    appInfo.sourceDir = path;
                    appInfo.publicSourceDir = path;
                    d = appInfo.loadIcon(pm);
                }
            } else if(type.startsWith("image/")) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first decode reads only the dimensions, so the sample size can be chosen
                // before any pixels are loaded.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                final int THUMB_HEIGHT = 120;
                int sampleSize;

                // The longer side, times 10 over 120, is rounded up to a whole multiple of 10 and
                // divided by 10, which is the ceiling of side / 120. Example: 1000 px gives 83,
                // then 90, then 9, about 111 px; 100 px gives 8, then 10, then 1.
                if(opts.outHeight > opts.outWidth) {
                    sampleSize = opts.outHeight * 10 / THUMB_HEIGHT;
                } else {
                    sampleSize = opts.outWidth * 10 / THUMB_HEIGHT;
                }

                if(sampleSize % 10 != 0) {
                    sampleSize = sampleSize + (10 - sampleSize % 10);
                }

                sampleSize = sampleSize / 10;

                // A zero-size decode gives 0 here, and the sample size is then forced to 1, the
                // smallest value.
                if(sampleSize <= 0) {
                    sampleSize = 1;
                }

                opts.inSampleSize = sampleSize;
                opts.inJustDecodeBounds = false;
                Bitmap bmp = BitmapFactory.decodeFile(path, opts);
                if(bmp != null) {
                    int bmpWidth = bmp.getWidth();
                    int bmpHeight = bmp.getHeight();

                    int frameMargin = 3;

                    // The thumbnail is copied into a bitmap 3 px larger on each side, and a white
                    // 4 px stroke is drawn around the image rectangle as a frame.
                    Bitmap framedBmp = Bitmap.createBitmap(bmpWidth + 2 * frameMargin,
                            bmpHeight + 2 * frameMargin, Bitmap.Config.ARGB_8888);
                    Canvas tmpCanvas = new Canvas(framedBmp);
                    tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    Rect rect = new Rect(frameMargin, frameMargin, frameMargin + bmpWidth, frameMargin + bmpHeight);
                    tmpCanvas.drawBitmap(bmp, null, rect, null);
                    Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    framePaint.setColor(Color.WHITE);
                    framePaint.setStyle(Paint.Style.STROKE);
                    framePaint.setStrokeWidth(4);
                    tmpCanvas.drawRect(rect, framePaint);

                    // The framed copy becomes the icon and the decoded bitmap is recycled right
                    // after, so only one copy stays in memory.
                    SmartDrawable sd = new SmartDrawable(new BitmapDrawable(framedBmp), path, false);

                    d = sd;
                    // When the reference count reaches zero the cache entry for this path is
                    // removed, so the cache never hands out a recycled bitmap.
                    sd.setOnRecycleListener(new OnRecycleListener() {
                        @Override
                        public void onRecycled() {
                            sFileIconCache.remove(finalPath);
                            LogUtil.i("recycle2", "cache is removed, path: "
                                    + finalPath + ", size = "
                                    + sFileIconCache.keySet().size());
                        }
                    });

                    bmp.recycle();
                    bmp = null;
                    System.gc();
                }
            }

            if(d == null) {
                d = getDefaultDrawable(type);
                isDefault = true;
            }

            // APK icons and thumbnails are cached by path; APK icons are plain Drawables and never
            // leave the cache through recycling.
            if(!isDefault) {
                LogUtil.i("drawable", "resolveDrawable, path = " + path + ", add to cache");
                sFileIconCache.put(path, d);
                LogUtil.i("recycle2", "cache is add, path: " + path
                        + ", size = " + sFileIconCache.keySet().size());
            }
        }

        return d;
    }
    /**
     * When a transfer starts with the history list shown, the list only scrolls if that row is not
     * already on screen; otherwise it scrolls to the row and asks the activity to show the history
     * list.
     */
    @Override
    public void onStart(long id, int action) {
        LogUtil.i("id", "start id = " + id);
        if(mActivity.isHistoryFocused()) {
            boolean visible = false;
            // Indexes outside the list are skipped, since the last known visible range can be
            // larger than the list during updates.
            for(int i = mFirstVisibleItem; i < mFirstVisibleItem + mVisibleItemCount; i++) {
                if(i >= 0 && i < mHistoryItems.size()) {
                    if(mHistoryItems.get(i).data.id == id) {
                        visible = true;
                        break;
                    }
                }
            }

            if(!visible) {
                setFocusItem(id);
            }
        } else {
            setFocusItem(id);
            mActivity.requestHistoryFocus();
        }

        mStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Updates progress in place; for a multi-file transfer a change of current file moves the icon
     * to lastIcon and clears fileIcon, so the row keeps showing the old picture while
     * invalidateView asks for a new one.
     */
    @Override
    public void onProgressChanged(long id, int current, float progress) {
        HistoryItem item = mMap.get(id);
        if(item != null) {
            item.data.progress = progress;
            if(item.data.fileCount > 1) {
                if(item.data.current != current) {
                    item.data.current = current;
                    if(item.fileIcon != null) {
                        item.lastIcon = item.fileIcon;
                        item.fileIcon = null;
                    }
                }
            }
            LogUtil.i("notification", "onProgressChanged, progress = " + progress + "adapter = " + mAdapter);
            // An item not in the list gives -1; updateViewItem then finds no child view and draws
            // nothing.
            updateViewItem(mHistoryItems.indexOf(item));
        } else {
            LogUtil.i("notification", "onProgressChanged, no such item. id = " + id);
        }
    }

    /**
     * Marks the transfer finished, shows a toast for a peer refusal or lack of space, redraws the
     * row and closes a cancel dialog aimed at this id.
     */
    @Override
    public void onEnd(long id, boolean success, int status) {
        HistoryItem item = mMap.get(id);
        if(item != null) {
            if(status == NotificationCenter.SEND_STATUS_PEER_DENIED) {
                // The refusal toast names the first file, adding a file count only when more than
                // one file was sent.
                Toast.makeText(mContext, mContext.getString(R.string.history_send_denied)
                        + " " + item.data.fileName.get(0)
                        + (item.data.fileCount > 1 ?
                            " " + mContext.getString(R.string.history_send_denied_filecount, item.data.fileCount) : ""),
                        2000)
                        .show();
            } else if(status == NotificationCenter.RECE_STATUS_NO_SPACE) {
                Toast.makeText(mContext, mContext.getString(
                        R.string.history_receive_no_space), 2000).show();
            }
            item.data.done = true;
            item.data.success = success;
            item.data.status = status;
            // For received items the icon is dropped so a new one is built from the finished file;
            // multi-file receives keep the old one as lastIcon to show meanwhile.
            if(item.fileIcon != null) {
                if(item.data.action == NotificationTransfer.ACTION_RECEIVE) {
                    if(item.data.fileCount > 1) {
                        item.lastIcon = item.fileIcon;
                    }
                    item.fileIcon = null;
                }
            }

            LogUtil.i("notification", "onEnd, success = " + success);

            updateViewItem(mHistoryItems.indexOf(item));
            if(mStopDialog != null && mPendingStopId == id) {
                mStopDialog.dismiss();
                mStopDialog = null;
            }
        } else {
            LogUtil.i("notification", "onEnd, no such item. id = " + id);
        }
        // Runs even for an unknown id, so the clear button reflects any transfer that has now
        // finished.
        refreshUI();
    }

    /**
     * One list row: the provider record plus display state. data itself is fixed but its fields
     * are changed in place by callbacks and syncs.
     */
    private static class HistoryItem {
        private final HistoryProvider.HistoryData data;
        /**
         * Written on the work thread by WorkHandler and cleared on mHandler's thread; null makes
         * invalidateView show a placeholder and request a new icon.
         */
        public Drawable fileIcon;
        /**
         * An earlier icon kept on screen while a replacement is built; invalidateView moves it
         * back to fileIcon at the next draw.
         */
        public Drawable lastIcon;
        /**
         * Day label filled during MSG_SYNC_HISTORY; showDateTime says whether this row shows it as
         * a header.
         */
        public String datetime;
        public boolean showDateTime;
        public Runnable runnable;

        public HistoryItem(HistoryProvider.HistoryData data) {
            this.data = data;
        }
    }

    /**
     * Converts a list index to a child index by subtracting the first visible position; rows off
     * screen have no child, so nothing is redrawn and getView binds them later.
     */
    private void updateViewItem(int index) {
        int firstVisibleIndex = mListView.getFirstVisiblePosition();
        View child = mListView.getChildAt(index - firstVisibleIndex);
        if(child != null) {
            ViewHolder holder = (ViewHolder) child.getTag();
            invalidateView(holder, mHistoryItems.get(index));
        }
    }

    /**
     * Binds one row from its item. Recycled row views keep whatever a previous item set, so each
     * branch sets every view it controls, starting by clearing the background and padding.
     */
    private void invalidateView(ViewHolder holder, HistoryItem item) {
        int position = mHistoryItems.indexOf(item);
        if(item.showDateTime) {
            holder.dateTime.setVisibility(View.VISIBLE);
            holder.dateTimeText.setText(item.datetime);
        } else {
            holder.dateTime.setVisibility(View.GONE);
        }
        final boolean recv = item.data.action == NotificationTransfer.ACTION_RECEIVE;

        holder.contentBg.setBackgroundDrawable(null);
        holder.contentBg.setPadding(0, 0, 0, 0);
        // Finished rows get the sent or received bubble and no progress bar; a failure icon shows
        // on the side matching the direction.
        if(item.data.done) {
            holder.progressSend.setVisibility(View.GONE);
            holder.progressRecv.setVisibility(View.GONE);
            holder.contentBg.setBackgroundResource(recv ? R.drawable.history_recv_bg : R.drawable.history_send_bg);
            holder.content.setPadding(0, 0, 0, 0);
            if(!item.data.success) {
                if(recv) {
                    holder.statusFrom.setVisibility(View.VISIBLE);
                } else {
                    holder.statusTo.setVisibility(View.VISIBLE);
                }
            } else {
                holder.statusFrom.setVisibility(View.INVISIBLE);
                holder.statusTo.setVisibility(View.INVISIBLE);
            }
        } else {
            // Unfinished rows take the padding of the bubble drawable without its background, so
            // their content lines up with finished rows while the progress bar is shown.
            Drawable drawable = mContext.getResources().getDrawable(recv ? R.drawable.history_recv_bg : R.drawable.history_send_bg);
            int max = 1000;
            if (max == LinearLayout.LayoutParams.MATCH_PARENT) {
                max = 100;
            }
            drawable.getPadding(mTempRect);
            holder.content.setPadding(mTempRect.left, mTempRect.top, mTempRect.right, mTempRect.bottom);
            if(recv) {
                holder.progressRecv.setVisibility(View.VISIBLE);
                holder.progressSend.setVisibility(View.GONE);
                holder.progressRecv.setMax(max);
                // Progress is a fraction from 0 to 1 scaled to the bar maximum of 1000; 0.375
                // gives 375.
                holder.progressRecv.setProgress((int) (item.data.progress * max));
            } else {
                holder.progressSend.setVisibility(View.VISIBLE);
                holder.progressRecv.setVisibility(View.GONE);
                holder.progressSend.setMax(max);
                holder.progressSend.setProgress((int) (item.data.progress * max));
            }
            holder.statusFrom.setVisibility(View.INVISIBLE);
            holder.statusTo.setVisibility(View.INVISIBLE);
        }

        int photo;
        // The photo index is checked against USER_PHOTOS; a negative or too large value shows
        // friend_unknown.
        if(item.data.photo >= 0 && item.data.photo < WifiDirectActivity.USER_PHOTOS.length) {
            photo = WifiDirectActivity.USER_PHOTOS[item.data.photo];
        } else {
            photo = R.drawable.friend_unknown;
        }
        // Received rows show the sender's side and hide the send-only views; sent rows show the
        // user's side and the recipient name.
        if(recv) {
            holder.fromContent.setVisibility(View.VISIBLE);
            holder.myContent.setVisibility(View.GONE);
            holder.fromPhoto.setImageResource(photo);
            holder.fromName.setText(item.data.userName);
            holder.statusTo.setVisibility(View.GONE);
            holder.sendTo.setVisibility(View.GONE);
        } else {
            holder.fromContent.setVisibility(View.GONE);
            holder.myContent.setVisibility(View.VISIBLE);
            holder.myPhoto.setImageResource(photo);
            holder.toName.setText(item.data.userName);
            holder.statusFrom.setVisibility(View.GONE);
            holder.sendTo.setVisibility(View.VISIBLE);
        }

        if(item.fileIcon != null) {
            holder.fileIcon.setImageDrawable(item.fileIcon);
            LogUtil.i("icon", "setImageDrawable, item " + position + " " + item + ", icon = " + item.fileIcon);
        } else  {
            LogUtil.i("icon", "fileIcon is null, position " + position + ", item + " + item);
            // With no icon, lastIcon is shown and promoted to fileIcon, else a placeholder from
            // the first file's type.
            if(item.lastIcon != null) {
                holder.fileIcon.setImageDrawable(item.lastIcon);
                item.fileIcon = item.lastIcon;
                item.lastIcon = null;
            } else {
                Drawable d = getDefaultDrawable(item.data.fileType.get(0));
                holder.fileIcon.setImageDrawable(d);
            }

            // A new icon is requested for sent items, multi-file items and received items that
            // finished successfully; other received items keep the placeholder because their file
            // may be missing or incomplete.
            if(item.data.action == NotificationTransfer.ACTION_SEND || item.data.fileCount > 1 ||
                    (item.data.done && item.data.success)) {
                LogUtil.i("drawable", "enqueue runnable");
                if(!mWorkHandler.hasMessages(MSG_GET_DRAWABLE, item)) {
                    Message msg = mWorkHandler.obtainMessage(MSG_GET_DRAWABLE, item);
                    mWorkHandler.sendMessageDelayed(msg, DELAYED_GET_DRAWABLE);
                }
            }
        }

        // The name shown is always the first file's; the size is the total of all files.
        holder.fileName.setText(item.data.fileName.get(0));
        holder.fileSize.setText(getTotalSize(item.data.fileSize));
        if(item.data.fileCount > 1) {
            holder.fileDsc.setVisibility(View.VISIBLE);
            if(item.data.done) {
                holder.fileDsc.setText("(" + mContext.getString(
                        R.string.history_file_multiname,
                        item.data.fileCount) + ")");
            } else {
                // While a multi-file transfer runs the text shows the 1-based file number: current
                // 0 of 3 gives (1/3).
                holder.fileDsc.setText("(" + (item.data.current + 1) + "/"
                        + item.data.fileCount + ")");
            }
        } else {
            holder.fileDsc.setVisibility(View.GONE);
        }
        // The status area is hidden only for successful finished transfers; a failed one shows the
        // file_transfer_status entry for its status code in red.
        holder.fileStatusBg.setVisibility((item.data.done && item.data.success) ? View.GONE : View.VISIBLE);
        if(item.data.done && !item.data.success) {
            holder.fileStatus.setTextColor(Color.RED);
            holder.fileStatus.setText(mContext.getResources().getStringArray(
                    R.array.file_transfer_status)[item.data.status]);
        } else {
            holder.fileStatus
                    .setTextColor(mContext.getResources().getColor(android.R.color.secondary_text_light));
            // In-progress rows show the progress as a whole percentage: 0.375 gives 37%.
            holder.fileStatus.setText(((int)(item.data.progress * 100)) + "%");
        }
    }

    /**
     * Long press opens an options list only for finished transfers and consumes the event;
     * unfinished rows and out-of-range positions return false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        if(position >= 0 && position < mHistoryItems.size()) {
            final HistoryItem item = mHistoryItems.get(position);
            if(item.data.done) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                String[] options = mContext.getResources().getStringArray(
                        R.array.wifi_p2p_history_items);

                // The options array is trimmed by case: a failed send keeps entry 0 with entry 2
                // moved into slot 1, a successful send drops the last two entries and a receive
                // drops the last one.
                if(item.data.action == NotificationTransfer.ACTION_SEND) {
                    if(!item.data.success) {
                        options[1] = options[2];
                        String[] temp = new String[options.length - 1];
                        System.arraycopy(options, 0, temp, 0, temp.length);
                        options = temp;
                    } else {
                        String[] temp = new String[options.length - 2];
                        System.arraycopy(options, 0, temp, 0, temp.length);
                        options = temp;
                    }
                } else {
                    String[] temp = new String[options.length - 1];
                    System.arraycopy(options, 0, temp, 0, temp.length);
                    options = temp;
                }

                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 0 deletes the record; choice 1 deletes the received files or
                        // resends the sent ones, depending on direction.
                        if(which == 0) {//delete
                            HistoryProvider.delete(mContext, item.data);
                        } else if(which == 1) {//resend or delete file
                            // The record is removed first, then each file that exists is deleted;
                            // only paths that were actually deleted go to the media scan so the
                            // media store drops them.
                            if(item.data.action == NotificationTransfer.ACTION_RECEIVE) {
                                HistoryProvider.delete(mContext, item.data);
                                boolean success = true;
                                boolean exist = false;
                                ArrayList<String> scanPaths = new ArrayList<String>();
                                for(int i = 0; i < item.data.fileCount; i++) {
                                    File file = new File(item.data.fileUri.get(i));
                                    if(file.exists()) {
                                        exist = true;
                                        if(!file.delete()) {
                                            success = false;
                                        } else {
                                            scanPaths.add(item.data.fileUri.get(i));
                                        }
                                    }
                                }
                                String[] paths = new String[scanPaths.size()];
                                for(int i = 0; i < paths.length; i++) {
                                    paths[i] = scanPaths.get(i);
                                }
                                MediaScanAsynTask scanner = new MediaScanAsynTask(mContext, paths);
                                scanner.execute();

                                // The toast reports the file outcome: no file existed, all
                                // existing files were deleted, or at least one delete failed.
                                if(exist) {
                                    if(success) {
                                        Toast.makeText(mContext, R.string.history_file_deleted, 1000).show();
                                    } else {
                                        Toast.makeText(mContext, R.string.history_file_delete_failed, 1000).show();
                                    }
                                } else {
                                    Toast.makeText(mContext, R.string.history_file_not_exist, 1000).show();
                                }
                            } else if(item.data.action == NotificationTransfer.ACTION_SEND){
                                // Resends every file to the same peer under the same record id;
                                // nothing happens while no service is set.
                                if(mService != null) {
                                    Uri[] fileUris = new Uri[item.data.fileUri.size()];
                                    String[] fileNames = new String[item.data.fileName.size()];
                                    for (int i = 0; i < fileUris.length; i++) {
                                        fileUris[i] = Uri.fromFile(new File(item.data.fileUri.get(i)));
                                        fileNames[i] = item.data.fileName.get(i);
                                    }
                                    // Every URI and name is built from the same index, so fileUri
                                    // and fileName are expected to be the same length.
                                    if(!mService.sendFile(fileUris, fileNames, item.data.userAddress, item.data.id)) {
                                        Toast.makeText(mContext, mContext.getString(R.string.wifi_p2p_notification_send_fail),
                                                2000).show();
                                    }
                                }
                            }
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            }
        }

        return false;
    }

    /**
     * A finished transfer opens its file, or a chooser list when there are several; an unfinished
     * one offers to stop it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if(position >= 0 && position < mHistoryItems.size()) {
            final HistoryItem item = mHistoryItems.get(position);
            final boolean recv = item.data.action == NotificationTransfer.ACTION_RECEIVE;
            if(item.data.done) {
                // A finished transfer with zero files falls through both branches and does
                // nothing.
                if(item.data.fileCount > 1) {
                    showMultiFileDialog(item);
                } else if(item.data.fileCount == 1) {
                    File file = new File(item.data.fileUri.get(0));
                    if(file.exists()) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), item.data.fileType.get(0));
                        // An exception from starting the viewer, for example when no app handles
                        // the type, becomes a toast instead of a crash.
                        try {
                            mContext.startActivity(intent);
                        } catch(Exception e) {
                            Toast.makeText(mContext, R.string.history_file_cant_open, 1000).show();
                        }
                    } else {
                        Toast.makeText(mContext, R.string.history_file_not_exist, 1000).show();
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(recv ? R.string.history_cancel_msg_recv
                        : R.string.history_cancel_msg_send);
                builder.setNegativeButton(R.string.history_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

                builder.setPositiveButton(R.string.history_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Stops the transfer through the service; the row updates later
                                // when onEnd arrives, which also clears mStopDialog.
                                if(recv) {
                                    mService.stopReceivingFile(item.data.id);
                                } else {
                                    mService.stopSendingFile(item.data.id);
                                }
                                dialog.dismiss();
                            }
                        });

                mStopDialog = builder.create();
                mStopDialog.show();
                mStopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mStopDialog = null;
                    }
                });
                // Recorded so onEnd can close this dialog if the transfer ends before the user
                // answers.
                mPendingStopId = item.data.id;
            }
        }
    }

    /**
     * Lists each file of a multi-file transfer; tapping one opens it with its stored type, or
     * shows a toast if it is missing or cannot be opened.
     */
    private void showMultiFileDialog(final HistoryItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return item.data.fileCount;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                View view = convertView;
                if(view == null) {
                    view = LayoutInflater.from(mContext).inflate(
                            R.layout.file_item, null);
                }
                ImageView icon = (ImageView) view.findViewById(R.id.file_icon);
                TextView name = (TextView) view.findViewById(R.id.file_name);
                TextView size = (TextView) view.findViewById(R.id.file_size);
                // Icons here are resolved on the calling thread rather than the work thread;
                // cached paths return at once, other files are decoded on the spot.
                icon.setImageDrawable(resolveDrawable(
                        item.data.fileUri.get(position),
                        item.data.fileType.get(position)));
                name.setText(item.data.fileName.get(position));
                size.setText(item.data.fileSize.get(position));
                return view;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(item.data.fileUri.get(which));
                if(file.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file),
                            item.data.fileType.get(which));
                    try {
                        mContext.startActivity(intent);
                    } catch(Exception e) {
                        Toast.makeText(mContext, R.string.history_file_cant_open,
                                1000).show();
                    }
                } else {
                    Toast.makeText(mContext, R.string.history_file_not_exist, 1000).show();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Holds the row's view references, stored as the view tag in getView, so binding does not
     * repeat findViewById.
     */
    private static class ViewHolder {
        public LinearLayout dateTime;
        public TextView dateTimeText;
        public ImageView fromPhoto;
        public ImageView myPhoto;
        public TextView myName;
        public TextView fromName;
        public View fromContent;
        public View myContent;
        public View sendTo;
        public TextView toName;
        public ImageView fileIcon;
        public TextView fileName;
        public TextView fileSize;
        public TextView fileDsc;
        public View contentBg;
        public TextView fileStatus;
        public LinearLayout fileStatusBg;
        public ImageView statusTo;
        public ImageView statusFrom;
        public ProgressBar progressSend;
        public ProgressBar progressRecv;
        public View content;
    }

    /**
     * getItem and getItemId return fixed values, so the click listeners work from the position and
     * look the item up in mHistoryItems themselves.
     */
    public class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mHistoryItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An out-of-range position returns null instead of a view.
            View view = null;
            if(position >= 0 && position < mHistoryItems.size()) {
                view = convertView;
                if(view == null) {
                    view = LayoutInflater.from(mContext).inflate(
                            R.layout.history_item, null);
                    ViewHolder holder = new ViewHolder();
                    holder.dateTime = (LinearLayout) view.findViewById(R.id.date_time);
                    holder.dateTimeText = (TextView) view.findViewById(R.id.date_time_text);

                    holder.progressRecv = (ProgressBar) view.findViewById(R.id.progress_bar_recv);
                    holder.progressSend = (ProgressBar) view.findViewById(R.id.progress_bar_send);

                    holder.contentBg = view.findViewById(R.id.history_content_bg);
                    holder.content = view.findViewById(R.id.history_content);

                    holder.fromPhoto = (ImageView) view.findViewById(R.id.history_from_photo);
                    holder.myPhoto = (ImageView) view.findViewById(R.id.history_my_photo);

                    holder.statusTo = (ImageView) view.findViewById(R.id.status_to);
                    holder.statusFrom = (ImageView) view.findViewById(R.id.status_from);

                    holder.fromName = (TextView) view.findViewById(R.id.history_from_name);
                    holder.myName = (TextView) view.findViewById(R.id.history_my_name);
                    holder.fromContent = view.findViewById(R.id.history_from_content);
                    holder.myContent = view.findViewById(R.id.history_my_content);
                    holder.sendTo = view.findViewById(R.id.history_send_to);
                    holder.toName = (TextView) view.findViewById(R.id.history_to_name);

                    holder.fileIcon = (ImageView) view.findViewById(R.id.history_file_icon);
                    holder.fileName = (TextView) view.findViewById(R.id.history_file_name);
                    holder.fileSize = (TextView) view.findViewById(R.id.history_file_size);
                    holder.fileDsc = (TextView) view.findViewById(R.id.history_file_dsc);
                    holder.fileStatus = (TextView) view.findViewById(R.id.history_status);
                    holder.fileStatusBg = (LinearLayout) view.findViewById(R.id.history_status_container);
                    view.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) view.getTag();
                HistoryItem item = mHistoryItems.get(position);
                LogUtil.i("notification", "getView, item id = " + item.data.id);
                // A row being drawn must keep its icon, so any pending recycle for its item is
                // cancelled before binding.
                mWorkHandler.removeMessages(MSG_RECYCLE, item);
                invalidateView(holder, item);
            }
            return view;
        }
        
    }

    /**
     * Runs on mWorkThread. It builds icons and releases them there, then asks mHandler to redraw
     * the row, since only that thread may touch the views.
     */
    private class WorkHandler extends Handler {
        public WorkHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_GET_DRAWABLE:
                    HistoryItem item = (HistoryItem) msg.obj;
                    LogUtil.i("work", "get drawable, position = " + mHistoryItems.indexOf(item) + ", item = " + item);
                    // The new icon is assigned before the redraw message is sent, so
                    // invalidateView sees it when the message is handled.
                    item.fileIcon = getDrawable(item.data.fileUri, item.data.fileType);

                    // Each item that takes a SmartDrawable adds one reference, matched by
                    // MSG_RECYCLE or onActivityDestroy.
                    if(item.fileIcon instanceof SmartDrawable) {
                        ((SmartDrawable)item.fileIcon).increaseReferenceCount();
                    }
                    // At most one redraw per item is queued, however many icon updates arrive
                    // before mHandler runs.
                    if(!mHandler.hasMessages(MSG_INVALIDATE_ITEM, item)) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_INVALIDATE_ITEM, item));
                    }
                    break;

                case MSG_RECYCLE:
                    item = (HistoryItem) msg.obj;
                    LogUtil.i("icon", "recycle item, position = " + mHistoryItems.indexOf(item));
                    // Only SmartDrawables are released; placeholders and APK icons stay on the
                    // item, and clearing fileIcon makes the row request the icon again if it is
                    // drawn.
                    if(item.fileIcon != null && item.fileIcon instanceof SmartDrawable) {
                        ((SmartDrawable)item.fileIcon).decreaseReferenceCount();
                        item.fileIcon = null;

                        if(!mHandler.hasMessages(MSG_INVALIDATE_ITEM, item)) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_INVALIDATE_ITEM, item));
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Registered for the provider's item deleted, inserted and updated broadcasts; its onReceive
     * takes no action, so list updates come through the content observer.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Called from recycleInternal after the bitmap is recycled, once per SmartDrawable.
     */
    public interface OnRecycleListener {
        public void onRecycled();
    }
}
