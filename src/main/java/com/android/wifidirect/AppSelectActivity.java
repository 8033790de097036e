/*
 * Lets the user pick installed non-system apps and returns their package files as the activity
 * result. A background thread walks the installed packages and builds one entry per app with
 * label, icon and formatted size. It posts each entry to the main-thread handler, which alone
 * appends to the shared list and refreshes the view. Row clicks, row checkboxes and the select-all
 * box all change selection flags and then call onSelectedItemChanged. That call re-syncs
 * select-all and enables OK only while something is selected, and OK returns parallel arrays of
 * file URIs and names.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AppSelectActivity extends Activity implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private ApplicationAdapter mAdapter;
    private CheckBox mSelectAll;
    private View mSelectAllContainer;
    private Button mBtnOk;
    /**
     * Raised while onSelectedItemChanged sets the select-all box in code, so that box's listener
     * does not treat the change as a user action and overwrite every entry's selection.
     */
    private boolean mStateMachine;
    private ProgressBar mProgressBar;

    private PackageManager mPackageManager;
    /**
     * Only changed on the main thread: the loader thread hands entries to the handler rather than
     * adding them itself, so the adapter never sees the list change off the UI thread.
     */
    private final ArrayList<AppInfo> mApps = new ArrayList<AppSelectActivity.AppInfo>();

    private static final int MSG_INVALIDATE = 1001;
    private static final int MSG_INSERT_ITEM = 1002;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_INVALIDATE:
                    mAdapter.notifyDataSetChanged();
                    break;

                // Entries arrive one at a time; the first one hides the progress bar and reveals
                // the select-all row, and later ones find both already switched.
                case MSG_INSERT_ITEM:
                    AppInfo app = (AppInfo) msg.obj;
                    mApps.add(app);
                    mAdapter.notifyDataSetChanged();

                    if (mProgressBar.getVisibility() == View.VISIBLE) {
                        mProgressBar.setVisibility(View.GONE);
                    }

                    if (mSelectAllContainer.getVisibility() == View.GONE) {
                        mSelectAllContainer.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_select);

        mListView = (ListView) findViewById(R.id.list_view);
        mAdapter = new ApplicationAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mSelectAll = (CheckBox) findViewById(R.id.checkbox);
        mSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: with two of three apps selected, onSelectedItemChanged sets this box to
                // false, and without the guard that would clear all three selections.
                if (!mStateMachine) {
                    for (AppInfo info : mApps) {
                        info.isSelected = isChecked;
                    }

                    onSelectedItemChanged();
                }
            }
        });

        mSelectAllContainer = findViewById(R.id.select_all);
        mSelectAllContainer.setVisibility(View.GONE);

        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnOk.setEnabled(false);
        mBtnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                ArrayList<String> names = new ArrayList<String>();
                // Selected entries are gathered in list order, so index i of the URI array and of
                // the name array always describe the same app.
                for (AppInfo info : mApps) {
                    if (info.isSelected) {
                        uris.add(Uri.fromFile(new File(info.appInfo.sourceDir)));
                        // The name is the app's display label plus ".apk", not the source file's
                        // own name, so two apps with the same label get the same name.
                        names.add(info.label.toString() + ".apk");
                    }
                }

                Uri[] uri = new Uri[uris.size()];
                String[] name = new String[names.size()];
                for (int i = 0; i < uri.length; i++) {
                    uri[i] = uris.get(i);
                }
                for (int i = 0; i < name.length; i++) {
                    name[i] = names.get(i);
                }

                Intent data = new Intent();
                data.putExtra("uris", uri);
                data.putExtra("filenames", name);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mPackageManager = getPackageManager();

        new Thread() {

            @Override
            public void run() {
                List<PackageInfo> packages = mPackageManager
                        .getInstalledPackages(PackageManager.GET_ACTIVITIES);
                for (PackageInfo info : packages) {
                    // Only list applications that are not part of the system image
                    if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        AppInfo app = new AppInfo();
                        app.appInfo = info.applicationInfo;
                        app.isSelected = false;
                        app.label = info.applicationInfo.loadLabel(mPackageManager);
                        // Size text is prepared here on the background thread so getView only
                        // copies ready strings.
                        app.size = getFormatedFileSize(new File(info.applicationInfo.sourceDir)
                                .length());
                        app.icon = info.applicationInfo.loadIcon(mPackageManager);
                        Message msg = mHandler.obtainMessage(MSG_INSERT_ITEM, app);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }.start();

        // Set up front so leaving by back or any path other than OK reports a cancelled result.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mApps directly, matching the adapter, which draws row n from entry
        // n.
        AppInfo appInfo = mApps.get(position);
        if (appInfo.isSelected) {
            appInfo.isSelected = false;
        } else {
            appInfo.isSelected = true;
        }

        onSelectedItemChanged();
    }

    private class ApplicationAdapter extends BaseAdapter {

        public int getCount() {
            return mApps.size();
        }

        /**
         * Placeholders only; rows and clicks look entries up by position in mApps instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(AppSelectActivity.this).inflate(R.layout.app_select_item,
                        null);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.file_icon);
            TextView name = (TextView) view.findViewById(R.id.file_name);
            TextView size = (TextView) view.findViewById(R.id.file_size);
            CheckBox ckb = (CheckBox) view.findViewById(R.id.checkbox);

            final AppInfo appInfo = mApps.get(position);

            icon.setImageDrawable(appInfo.icon != null ? appInfo.icon : getResources().getDrawable(
                    R.drawable.ic_apk));
            name.setText(appInfo.label);
            size.setText(appInfo.size);
            ckb.setChecked(appInfo.isSelected);
            // A new listener is attached on every bind, so a recycled row's checkbox toggles the
            // entry it currently shows, not the one it showed before.
            ckb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    appInfo.isSelected = !appInfo.isSelected;
                    onSelectedItemChanged();
                }
            });

            return view;
        }
    }

    private void onSelectedItemChanged() {
        // Both flags start true: any unselected entry clears all, and any selected entry clears
        // none. With an empty list both stay true, so select-all turns on while OK stays disabled.
        boolean all = true;
        boolean none = true;

        for (AppInfo info : mApps) {
            if (!info.isSelected) {
                all = false;
            } else {
                none = false;
            }
        }
        mStateMachine = true;
        mSelectAll.setChecked(all);
        mStateMachine = false;
        mBtnOk.setEnabled(!none);
        // Redraws rows so their checkboxes reflect flags changed in bulk by select-all.
        mAdapter.notifyDataSetChanged();
    }

    private static class AppInfo {
        ApplicationInfo appInfo;
        CharSequence label;
        Drawable icon;
        String size;
        boolean isSelected;
    }

    /**
     * Negative lengths are clamped to zero, and units step by 1024. Example: 1536 bytes is at
     * least 1024 but below 1048576, so 1536 / 1024 = 1.5, formatted as "1.50K".
     */
    private String getFormatedFileSize(long length) {
        if (length < 0) {
            length = 0;
        }

        String res = null;
        DecimalFormat df = new DecimalFormat("#.00");
        if (length == 0) {
            res = "0.00B";
        } else if (length < 1024) {
            res = df.format(length) + "B";
        } else if (length < 1048576) {
            res = df.format(length / (float) 1024) + "K";
        } else if (length < 1073741824) {
            res = df.format(length / (float) 1048576) + "M";
        } else {
            res = df.format(length / (float) 1073741824) + "G";
        }

        return res;
    }
}
