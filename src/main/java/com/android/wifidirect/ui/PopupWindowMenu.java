/*
 * Shows the given strings one per row in a focusable popup and passes row clicks to the caller's
 * listener. The popup also closes when the menu key is released within 300 ms of being pressed.
 * Its width and height are set once in the constructor, from the item size resources and the
 * number of items.
 */
package com.android.wifidirect.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.wifidirect.R;

public class PopupWindowMenu extends PopupWindow {
	private Context mContext;
	private ListView mListView;
	private long mTimeMenuDown;

	public PopupWindowMenu(Context context, String[] itemTexts,
			AdapterView.OnItemClickListener listener) {

		super(context);
		mContext = context;
		View view = LayoutInflater.from(mContext).inflate(R.layout.popup_menu, null);
		setContentView(view);

		// The popup is made focusable so its content view can receive key events such as the menu
		// key.
		setFocusable(true);

		view.setFocusableInTouchMode(true);
		// A quick press-and-release of the menu key closes the popup
		view.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_MENU
								&& event.getAction() == KeyEvent.ACTION_UP
								&& isShowing()) {
							long nowTime = SystemClock.uptimeMillis();
							// Only an ACTION_UP within 300 ms of the last ACTION_DOWN closes the
							// popup; for example, down at 1000 and up at 1400 is 400 ms, so the
							// popup stays open.
							if(nowTime - mTimeMenuDown < 300) {
								dismiss();
							}
						}else if(keyCode == KeyEvent.KEYCODE_MENU
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							mTimeMenuDown = SystemClock.uptimeMillis();
						}
						// Returning false leaves the key event unconsumed, so other handlers still
						// receive it.
						return false;
					}
				});

		mListView = (ListView) view.findViewById(R.id.list_view);

		MenuAdapter adapter = new MenuAdapter(mContext, R.layout.menu_item);
		for (String itemText : itemTexts) {
			adapter.add(itemText);
		}
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(listener);

		int widthSpec = View.MeasureSpec
				.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(1000,
				View.MeasureSpec.AT_MOST);
		view.measure(widthSpec, heightSpec);

		int width = (int) mContext.getResources().getDimension(R.dimen.menu_item_width);
		int height = (int) mContext.getResources().getDimension(R.dimen.menu_item_height);

		Rect bgPadding = new Rect();
		int itemCount = adapter.getCount();
		setWidth(bgPadding.left + width + bgPadding.right);
		// The height is item height times count, plus one divider between each pair of rows; for
		// example, 3 items of 48 px with 2 px dividers give 144 + 4 = 148 px.
		setHeight(height * itemCount + bgPadding.top + bgPadding.bottom
				+ mListView.getDividerHeight() * (itemCount - 1));

		// Applies the width and height set above to the window in case it is already showing.
		update();
	}

	/**
	 * Because ArrayAdapter is given only a resource id, the menu_item layout must be a TextView,
	 * which receives each string directly.
	 */
	private class MenuAdapter extends ArrayAdapter<String> {

		public MenuAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
	}

}
