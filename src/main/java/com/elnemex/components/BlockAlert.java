/*
 * Shows a centred popup list of tappable items under an optional title and message, built with
 * add() and then shown with show(). Tapping an item passes it to the listener and closes the
 * popup, and a touch outside also closes it. When setCancel(false) has been called, every
 * dismissal also finishes the Activity given as context. Two static helpers build ready-made
 * alerts: a single OK button, and a yes/no login prompt that sends analytics events.
 */
package com.elnemex.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;

import java.util.ArrayList;
import java.util.List;

public class BlockAlert {
    /**
     * Receives the tapped BlockItem; it is called before the popup is dismissed.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(BlockItem item);
    }
    
    Context mContext;
	private WindowManager mWindowManager;
	private LayoutInflater mInflater;
	private PopupWindow mPopupWindow;
	private View mContentView;
	private List<BlockItem> mItems;
	private ListView mItemsView;
	private OnItemSelectedListener mListener;
	/**
	 * The screen's scaledDensity, which preShow uses to turn mWidth into pixels.
	 */
	private float mScale;
	/**
	 * Width before scaling, default 300; preShow multiplies it by mScale.
	 */
	private int mWidth;
    private AppCompatTextView mHeaderTitleView;
    private AppCompatTextView mHeaderMessageView;
    /**
     * When false, any dismissal finishes the context Activity; defaults to true.
     */
    private boolean mCancel;

	public BlockAlert(Context context) {
        mWidth = 300;
        mCancel=true;
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();

        mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);
        mScale = displaymetrics.scaledDensity;
        mItems = new ArrayList<>();
        mPopupWindow = new PopupWindow(context);
        // The cast to Activity runs only when mCancel is false, so in that mode the context must
        // be an Activity.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            	if(!mCancel)
            		((Activity)mContext).finish();
            }
        });
        // The interceptor sees touches before the popup content does, which lets outside touches
        // dismiss it.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchInterceptor(event);
            }

        });
        final View contentView = mInflater.inflate(R.layout.block_alert_view, null);
        setContentView(contentView);
	}

    /**
     * Returns true, so consuming the event, only for ACTION_OUTSIDE; the popup receives that
     * action because preShow sets it outside-touchable. Every other event goes on to the content.
     */
    public Boolean touchInterceptor(MotionEvent event) {
        Boolean consumed = false;
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            mPopupWindow.dismiss();
            consumed = true;
        }

        return consumed;
    }

	/**
	 * The inflated layout must contain the items, header_title and header_message views, since
	 * later calls use them without null checks.
	 */
	private void setContentView(View contentView) {
		mContentView = contentView;
		mItemsView=(ListView) mContentView.findViewById(R.id.items);
		mHeaderTitleView=(AppCompatTextView) mContentView.findViewById(R.id.header_title);
		mHeaderMessageView=(AppCompatTextView) mContentView.findViewById(R.id.header_message);
		mPopupWindow.setContentView(contentView);
	}

    /**
     * Add item
     */
    public BlockItem add(int id, String text, int type) {
        // Items appear in the order added and ids are not checked for duplicates; the listener
        // reads the id back with getItemId.
        BlockItem item = new BlockItem();
        item.setItemId(id);
        item.setTitle(text);
        item.setType(type);
        mItems.add(item);
        return item;
    }

    public int getItemCount() {
    	return mItems.size();
    }

    /**
     * Show popup window
     */
    public void show() {
    	// With no items, nothing is shown.
    	if(mItems.size()==0)
    		return;
        preShow();
        // A fresh adapter is built on each show, over the same mItems list.
        BlockItemAdapter adapter = new BlockItemAdapter(mContext, mItems);
        mItemsView.setAdapter(adapter);
        // Any exception from showing is reported through PLog.sendException and not rethrown, so
        // the caller is not told the popup failed to appear.
        try {
            mPopupWindow.showAtLocation(mContentView, Gravity.CENTER, 0, 0);
        }catch (Exception e){
            PLog.sendException(e);
        }
    }

    private void preShow() {
        // For example, 300 with a scaledDensity of 2.0 gives 600 px; the cast truncates any
        // fraction.
        int width=(int)(mWidth * mScale);
        mPopupWindow.setWidth(width);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        // Outside-touchable is what delivers ACTION_OUTSIDE to touchInterceptor.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.pinevent_white)));
    }

    public void dismiss() {
        // Does nothing when the popup is not showing.
        if (mPopupWindow!=null && mPopupWindow.isShowing()) {
             mPopupWindow.dismiss();
        }
    }

    public void setHeaderTitle(CharSequence title) {
    	mHeaderTitleView.setText(title);
    	mHeaderTitleView.setVisibility(View.VISIBLE);
    	mHeaderTitleView.requestFocus();
    }

    public void setHeaderMessage(CharSequence message) {
    	mHeaderMessageView.setText(message);
    	mHeaderMessageView.setVisibility(View.VISIBLE);
    	mHeaderMessageView.requestFocus();
    }
    
    /**
     * Takes effect at the next show, since only preShow reads mWidth.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    
    public void setCancel(boolean mode){
        mCancel=mode;
    }
    /**
     * Passes 0 as the layout resource because getView inflates its own row layout.
     */
    private class BlockItemAdapter extends ArrayAdapter<BlockItem> {
        public BlockItemAdapter(Context context, List<BlockItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.block_alert_list_item, null);
                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.block_item_title);

                // The listener is attached once per inflated row and reads the position from the
                // tag at click time, so a recycled row reports the item it currently shows.
                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemSelected(mItems.get((Integer) v.getTag(R.id.block_item_title)));
                        }
                        // Dismisses after the listener runs; when mCancel is false this also
                        // finishes the Activity.
                        mPopupWindow.dismiss();
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Text, colour and the position the click reports are set on every bind, since a
            // recycled row may still show another item.
            BlockItem item = getItem(position);
            holder.title.setTag(R.id.block_item_title, position);

            holder.title.setText(item.getTitle());
            holder.title.setBackgroundColor(convertView.getResources().getColor(R.color.pinevent_blue));
            return convertView;
        }
    }

    static class ViewHolder {
        TextView title;
    }
    
    /**
     * A null title or message leaves that header untouched; the single OK item has id 0 and no
     * listener, so tapping it only closes the popup.
     */
    public static void showSimpleAlert(Context context, String title, String message) {
        BlockAlert alert= new BlockAlert(context);
        if(title!=null)
            alert.setHeaderTitle(title);
        if(message!=null)
            alert.setHeaderMessage(message);
        alert.add(0, context.getString(R.string.ok), 0);
        alert.show();
    }

    /**
     * Items 0 and 1 are the yes and no answers; the "Popup" analytics event is sent right after
     * show(), whatever the user picks.
     */
    public static void showLoginAlert(Activity context,String title,String message) {
        BlockAlert alert = new BlockAlert(context);
        alert.setHeaderTitle(title);
        alert.setHeaderMessage(message);
        alert.add(0, context.getString(R.string.si), 0);
        alert.add(1, context.getString(R.string.no), 1);
        alert.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                switch (item.getItemId()) {
                    case 0:
                        CommonFunctions.analyticsSendEvent(
                                "Alert login obbligatorio",
                                "Accedi"
                                ,null
                                ,context);
                        // In SINGLE_EVENTS mode the context must be a MainActivity for this cast;
                        // otherwise MainActivity is started with a new Intent.
                        if(PineventApplication.getInstance().getSingleMultiEvents()== Constants.singleMultiEvents.SINGLE_EVENTS)
                            ((MainActivity)context).invitoALoginSuLinkedin(context,context.getString(R.string.vuoi_fare_login));
                        else{
                            Intent intent = new Intent(context,MainActivity.class);
                            context.startActivity(intent);
                        }
                        break;
                    case 1:
                        CommonFunctions.analyticsSendEvent(
                                "Alert login obbligatorio",
                                "Non accedere"
                                ,null
                                ,context);
                        break;
                }
            }
        });
        alert.show();
        CommonFunctions.analyticsSendEvent(
                "Alert login obbligatorio",
                "Popup"
                ,null
                ,context);
    }
}
