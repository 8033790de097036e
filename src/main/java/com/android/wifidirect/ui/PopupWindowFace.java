/*
 * Popup window showing a three-column grid of images from the given resource ids, sized exactly to
 * fit them. The constructor inflates the layout and works out the grid's width and height from
 * dimension resources, the grid's padding and the row count. It then adds the background's own
 * padding and applies the size. Clicks on cells go straight to the caller's listener, which gets
 * the cell position as an index into faceIds.
 */
package com.android.wifidirect.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.wifidirect.R;

public class PopupWindowFace extends PopupWindow {

    private int[] mFaceIds;
    private GridView mGridView;
    private Context mContext;
    private long mTimeMenuDown;
    
    public PopupWindowFace(Context context, int[] faceIds, AdapterView.OnItemClickListener listener) {
        super(context);
        mContext = context;
        mFaceIds = faceIds;
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.popup_face, null);
        setContentView(v);
        // Lets the popup take input focus while it is shown.
        setFocusable(true);
        
        mGridView = (GridView) v.findViewById(R.id.grid_view);
        FaceAdapter adapter = new FaceAdapter();
        mGridView.setAdapter(adapter);
        // The adapter's items are null and its ids are 0, so the listener can tell faces apart
        // only by position.
        mGridView.setOnItemClickListener(listener);
        
        int horizontalNum = 3;
        int itemWidth = (int) context.getResources().getDimension(R.dimen.face_item_width);
        int itemHeight = (int) context.getResources().getDimension(R.dimen.face_item_height);
        int horizontalSpacing = (int) context.getResources().getDimension(R.dimen.face_horizontal_spacing);
        int verticalSpacing = (int) context.getResources().getDimension(R.dimen.face_vertical_spacing);

        int paddingLeft = mGridView.getPaddingLeft();
        int paddingRight = mGridView.getPaddingRight();
        int paddingTop = mGridView.getPaddingTop();
        int paddingBottom = mGridView.getPaddingBottom();

        // E.g. items 40 px wide with 5 px spacing and no padding give 3 * 40 + 2 * 5 = 130.
        int width = itemWidth * horizontalNum + horizontalSpacing * (horizontalNum - 1) + paddingLeft + paddingRight;
        // Rounds the row count up: 7 faces give 2 + 1 = 3 rows.
        int verticalNum = mFaceIds.length / horizontalNum + (mFaceIds.length % horizontalNum == 0 ? 0 : 1);
        int height = itemHeight * verticalNum + verticalSpacing * (verticalNum - 1) + paddingTop + paddingBottom;

        Resources res = context.getResources();
        Drawable background = res.getDrawable(R.drawable.window_list_bg);
        Rect rect = new Rect();
        // The background's padding is added so that its frame does not cover the grid.
        background.getPadding(rect);
        
        setWidth(width + rect.left + rect.right);
        setHeight(height + rect.top + rect.bottom);
        
        setBackgroundDrawable(background);

        // Applies the new size to the popup if it is already showing.
        update();
    }
    
    /**
     * One cell per id, in array order.
     */
    private class FaceAdapter extends BaseAdapter {
        
        public int getCount() {
            return mFaceIds.length;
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
            View view = convertView;
            // Reuses a recycled cell and inflates one only when none is given.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.face_item, null);
            }
            
            ImageView face = (ImageView) view.findViewById(R.id.item);
            if (position >= 0 && position < mFaceIds.length) {
                face.setImageResource(mFaceIds[position]);
            }
            
            return view;
        }
    }
}
