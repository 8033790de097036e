/*
 * Lists the users on either the black list or the white list, chosen by the integer extra under
 * TYPE, with the black list as default. loadList refills the shared user list from HistoryProvider
 * and shows or hides the empty-state text. It runs once at creation and again each time the
 * registered content observer reports a change. A row's remove button deletes its user, and the
 * resulting change notification, not the click itself, reloads the list. The observer registered
 * in onCreate is released in onDestroy, so the two calls must stay paired.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class BlackWhiteList extends Activity implements View.OnClickListener {

    private static final String TAG = "BlackList";
    public static final String TYPE = "type";
    public static final int TYPE_BLACK_LIST = 1;
    public static final int TYPE_WHITE_LIST = 2;

    private LinearLayout mBackButton;
    private TextView mTextViewTitle;
    private TextView mTextViewEmpty;
    private ListView mListView;
    private UserAdapter mAdapter;
    private ContentObserver mObserver;
    /**
     * Fixed for the activity's lifetime; a value other than the two TYPE constants shows the
     * white-list title and loads nothing.
     */
    private int mType;

    private ArrayList<HistoryProvider.UserInfo> mUserList = new ArrayList<HistoryProvider.UserInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getIntExtra(TYPE, TYPE_BLACK_LIST);
        setContentView(R.layout.settings_blackwhitelist);
        mBackButton = (LinearLayout) findViewById(R.id.settings_back);
        mTextViewTitle = (TextView) findViewById(R.id.settings_title);
        mTextViewEmpty = (TextView) findViewById(R.id.text_empty);
        mListView = (ListView) findViewById(R.id.list_view);
        mAdapter = new UserAdapter();
        mListView.setAdapter(mAdapter);

        mBackButton.setOnClickListener(this);
        mTextViewTitle.setText(mType == TYPE_BLACK_LIST ? R.string.settings_blacklist
                : R.string.settings_whitelist);
        mTextViewEmpty.setText(mType == TYPE_BLACK_LIST ? R.string.settings_blacklist_empty
                : R.string.settings_whitelist_empty);
        loadList();
        // The Handler is created on the main thread, so onChange runs there and loadList can touch
        // the adapter and views directly.
        mObserver = new ContentObserver(new Handler()) {

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                LogUtil.i(TAG, "black list changed");
                loadList();
                super.onChange(selfChange);
            }

        };
        HistoryProvider.registerListContentObserver(this, mObserver);
    }

    @Override
    protected void onDestroy() {
        HistoryProvider.unRegisterContentObserver(this, mObserver);
        super.onDestroy();
    }

    private void loadList() {
        // Cleared first so repeated change notifications replace the contents instead of appending
        // duplicates.
        mUserList.clear();
        switch (mType) {
            case TYPE_BLACK_LIST:
                HistoryProvider.loadBlackList(this, mUserList);
                break;

            case TYPE_WHITE_LIST:
                HistoryProvider.loadWhiteList(this, mUserList);
                break;

            default:
                break;
        }
        mAdapter.notifyDataSetChanged();

        // Checked after every reload, so the empty text appears again once the last user is
        // removed.
        if (mUserList.size() == 0) {
            mTextViewEmpty.setVisibility(View.VISIBLE);
        } else {
            mTextViewEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUserList.size();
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
            View v = null;
            // Positions outside the list return null instead of throwing.
            if (position >= 0 && position < mUserList.size()) {
                v = convertView;
                if (v == null) {
                    v = LayoutInflater.from(BlackWhiteList.this).inflate(R.layout.user_info, null);
                }

                final HistoryProvider.UserInfo info = mUserList.get(position);
                ImageView photo = (ImageView) v.findViewById(R.id.photo);
                // userPhoto is an index into the shared photo table; negative or too-large values
                // fall back to the unknown-friend image.
                if (info.userPhoto >= 0 && info.userPhoto < WifiDirectActivity.USER_PHOTOS.length) {
                    photo.setImageResource(WifiDirectActivity.USER_PHOTOS[info.userPhoto]);
                } else {
                    photo.setImageResource(R.drawable.friend_unknown);
                }

                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(info.userName);

                ImageView remove = (ImageView) v.findViewById(R.id.btn_remove);
                remove.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only deletes; the row disappears once the observer fires and loadList
                        // runs.
                        HistoryProvider.delete(BlackWhiteList.this, info);
                    }
                });
            }

            return v;
        }
    }
}
