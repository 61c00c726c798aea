/*
 * Extends ListView with a pull-down header that starts a load, and routes clicks and an error row
 * through an adapter base class. The header is measured once and hidden by a negative top padding
 * equal to its height. Touch moves change that padding, and the state field records whether a
 * release should start loading. onScroll tracks whether the first row is visible, which gates the
 * pull, and rescales the header image as the header is revealed. onLoad shows the animation and
 * calls the LoadListener, and the caller must call didLoad() to hide the header again.
 */
package com.xy.abus.ui.view.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.common.Utils;

import java.util.List;

public class MyListView extends ListView implements AbsListView.OnScrollListener
{
    /**
     * RELEASE_TO_LOAD means the header is fully revealed. LOADING holds until didLoad(), and DONE
     * means the header is hidden.
     */
    private static final int RELEASE_TO_LOAD    = 0;
    /**
     * PULL_TO_LOAD means the header is only partly revealed, so a release hides it again.
     */
    private static final int PULL_TO_LOAD       = 1;
    private static final int LOADING            = 2;
    private static final int DONE               = 3;
    
    private LayoutInflater inflater;
    private LinearLayout headerView;
    private ImageView headerImageView;
    private ImageView headerImageViewAnimation;
    /**
     * Y of the last ACTION_DOWN in view coordinates; adjustPadding measures each drag from it.
     */
    private int startPointY;
    /**
     * Measured header height in pixels; its negative is the top padding that hides the header.
     */
    private int headerViewHeight;
    private int state;
    /**
     * True only while the first visible position is 0; a drag while the list is scrolled away from
     * the top never reveals the header.
     */
    private boolean isLoadable;
    /**
     * Called on each onLoad(), whether it comes from a release or a direct call; may be null.
     */
    private LoadListener listener;

    public MyListView(Context context)
    {
        this(context, null);
    }

    public MyListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
        // positions are shifted by one because of the pull header
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // addHeaderView runs in initView before any adapter can be set, so getAdapter()
                // returns the HeaderViewListAdapter wrapper and the cast holds. Clicks on adapters
                // that do not extend MyListViewAdapter are ignored.
                ListAdapter adapter = ((HeaderViewListAdapter)getAdapter()).getWrappedAdapter();
                if(adapter instanceof MyListViewAdapter)
                {
                    ((MyListViewAdapter)adapter).onItemClick(position - 1);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                ListAdapter adapter = ((HeaderViewListAdapter)getAdapter()).getWrappedAdapter();
                if(adapter instanceof MyListViewAdapter)
                {
                    ((MyListViewAdapter)adapter).onItemLongClick(position - 1);
                }

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    private void initView(Context context)
    {
        inflater = LayoutInflater.from(context);

        // Inflated without a parent, so the header has no layout params yet; measureView supplies
        // defaults.
        headerView = (LinearLayout)inflater.inflate(R.layout.mylistview_header, null);
        headerImageView = (ImageView)headerView.findViewById(R.id.mylistview_header_image);

        // Measuring before any layout pass gives the height early; padding the top by minus that
        // height pushes the content out of view.
        measureView(headerView);
        headerViewHeight = headerView.getMeasuredHeight();
        headerView.setPadding(0, - headerViewHeight, 0, 0);
        setHeaderImageBitmap(headerView.getBottom());

        headerImageViewAnimation = (ImageView)headerView.findViewById(R.id.mylistview_header_image_animation);
        AnimationDrawable animDrawable = (AnimationDrawable)context.getResources().getDrawable(R.drawable.loading_);
        headerImageViewAnimation.setImageDrawable(animDrawable);

        // Added as a non-selectable header with no data, so it takes list position 0 and shifts
        // adapter positions by one.
        addHeaderView(headerView, null, false);

        setOnScrollListener(this);

        state = DONE;
        isLoadable = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Runs on every scroll, so the header image grows as the header's bottom edge moves down.
        setHeaderImageBitmap(headerView.getBottom());
        if(firstVisibleItem == 0)
        {
            isLoadable = true;
        }
        else
        {
            isLoadable = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            startPointY = (int)event.getY();
            break;
        case MotionEvent.ACTION_UP:
            // On release, a full pull starts loading, a load in progress keeps the header fully
            // shown, and a partial pull or no pull hides it.
            if(state == RELEASE_TO_LOAD)
            {
                onLoad();
            }
            else if(state == LOADING)
            {
                headerView.setPadding(0, 0, 0, 0);
            }
            else
            {
                resetPadding();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            adjustPadding(event);
            break;
        case MotionEvent.ACTION_CANCEL:
            // A gesture taken away mid-pull starts no load; otherwise it ends as a release does.
            if(state == LOADING)
            {
                headerView.setPadding(0, 0, 0, 0);
            }
            else
            {
                resetPadding();
            }
            break;
        default:
            break;
        }

        // The superclass still receives every event, so normal scrolling and item clicks keep
        // working alongside the pull.
        return super.onTouchEvent(event);
    }

    private void measureView(View child)
    {
        // Uses the header's own params if it has any, else full width and content height.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if(p == null)
        {
            p = new ViewGroup.LayoutParams(
                                   ViewGroup.LayoutParams.MATCH_PARENT,
                                   ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 is UNSPECIFIED with size 0, so the width is left open unless the
        // params give a fixed width.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A fixed height is used exactly; MATCH_PARENT or WRAP_CONTENT measures the content's
        // natural height.
        if(lpHeight > 0)
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        }
        else
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void adjustPadding(MotionEvent event)
    {
        int moveY = (int)event.getY();
        // The drag is halved so the header moves at half the finger's speed. With a 120 px header,
        // a 240 px drag gives padding 0 and reaches RELEASE_TO_LOAD.
        int sub = (moveY - startPointY) / 2;
        // Example: with a 120 px header, a 100 px drag gives sub 50 and padding -70, which is
        // PULL_TO_LOAD.
        int paddingTop = -headerViewHeight + sub;
        // An upward drag, which gives padding below minus the height, or a drag while the list is
        // scrolled hides the header instead.
        if(isLoadable && paddingTop >= - headerViewHeight)
        {
            headerView.setPadding(0, paddingTop, 0, 0);
            // During a load the header follows the finger, but its state is kept, so a release
            // does not start a second load.
            if(state != LOADING)
            {
                if(paddingTop >= 0)
                {
                    state = RELEASE_TO_LOAD;
                }
                else
                {
                    state = PULL_TO_LOAD;
                }
            }
        }
        else
        {
            // A load's header is not hidden by a drag; onTouchEvent restores it to full view on
            // release.
            if(state != LOADING)
            {
                resetPadding();
            }
        }
    }

    /**
     * Hides the header, swaps the animation back to the static image and marks DONE; release,
     * cancel and didLoad() all end here.
     */
    private void resetPadding()
    {
        headerView.setPadding(0, - headerViewHeight, 0, 0);

        headerImageView.setVisibility(VISIBLE);

        AnimationDrawable animDrawable = (AnimationDrawable)headerImageViewAnimation.getDrawable();
        animDrawable.stop();
        headerImageViewAnimation.setVisibility(GONE);

        state = DONE;
    }

    /**
     * Scales the static image from half size when the header's bottom is at 0 up to full size at
     * headerViewHeight. Example: with height 120 and bottom 60, the scale is 0.5 + 60/240 = 0.75.
     */
    private void setHeaderImageBitmap(int scroll)
    {
        float scale;
        if(scroll >= headerViewHeight)
        {
            scale = 1.00f;
        }
        else if(scroll <= 0)
        {
            scale = 0.50f;
        }
        else
        {
            scale = 0.50f + (float)scroll / (2 * headerViewHeight);
        }

        // The bitmap is decoded afresh on each call, so each scale starts from the resource's own
        // size and not from a previous result.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.loading_1);
        bitmap = Utils.bitmapScale(bitmap, scale);
        headerImageView.setImageBitmap(bitmap);
    }

    /**
     * Public, so a load can also be started from code; it shows the header fully whatever the pull
     * state.
     */
    public void onLoad()
    {
        headerView.setPadding(0, 0, 0, 0);

        headerImageView.setVisibility(GONE);
        headerImageViewAnimation.setVisibility(VISIBLE);
        AnimationDrawable animDrawable = (AnimationDrawable) headerImageViewAnimation.getDrawable();
        animDrawable.start();

        state = LOADING;

        if(listener != null)
        {
            listener.onLoad();
        }
    }

    public void didLoad()
    {
        resetPadding();
    }

    public void showError(String error)
    {
        // The error string goes into the wrapped adapter; an adapter that does not extend
        // MyListViewAdapter leaves the list unchanged.
        ListAdapter adapter = ((HeaderViewListAdapter)getAdapter()).getWrappedAdapter();
        if(adapter instanceof MyListViewAdapter)
        {
            ((MyListViewAdapter)adapter).error = error;
            ((MyListViewAdapter)adapter).notifyDataSetChanged();
        }
    }

    public void reloadData()
    {
        ListAdapter adapter = ((HeaderViewListAdapter)getAdapter()).getWrappedAdapter();
        if(adapter instanceof MyListViewAdapter)
        {
            ((MyListViewAdapter)adapter).error = null;
            ((MyListViewAdapter)adapter).onLoadData();
            ((MyListViewAdapter)adapter).notifyDataSetChanged();
        }
    }

    public interface LoadListener
    {
        void onLoad();
    }

    public void setLoadListener(LoadListener listener)
    {
        this.listener = listener;
    }

    /**
     * Base for adapters used with this list. Subclasses supply rows through the abstract methods,
     * and the base swaps in a single error row whenever error is non-null.
     */
    public abstract static class MyListViewAdapter extends BaseAdapter
    {
        public static final Integer ITEM_VIEW_TYPE_ERROR = -1;

        protected List<Object> data;
        protected Context context;
        /**
         * Non-null while an error is shown; it then replaces all data as the only item, so
         * getCount() is 1.
         */
        private String error;

        public MyListViewAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * Falls back to 100 px when the subclass returns 0 or a negative height.
         */
        private int errorHeight()
        {
            int h = onErrorHeight();
            if(h > 0)
            {
                return h;
            }
            else
            {
                return 100;
            }
        }

        public abstract void onLoadData();
        public abstract int onErrorHeight();
        public abstract int count();
        public abstract Object item(int position);
        public abstract long itemId(int position);
        public abstract int viewTypeCount();
        public abstract int itemViewType(int position);
        public abstract View view(int position, View convertView, ViewGroup parent);
        public abstract void itemClick(int position);
        public abstract void itemLongClick(int position);

        @Override
        public boolean isEnabled(int position) {
            // A row equal to the error string can't be selected or clicked; with no error set,
            // equals(null) is false for a non-null item, so rows keep the default.
            if(getItem(position).equals(error))
            {
                return false;
            }
            else
            {
                return super.isEnabled(position);
            }
        }

        /**
         * Receives the position already shifted past the header; a click on the error row never
         * reaches itemClick.
         */
        private void onItemClick(int position)
        {
            if(!getItem(position).equals(error))
            {
                itemClick(position);
            }
        }

        private void onItemLongClick(int position) {
            if(!getItem(position).equals(error))
            {
                itemLongClick(position);
            }
        }

        @Override
        public int getCount()
        {
            return error != null ? 1 : count();
        }

        @Override
        public int getViewTypeCount()
        {
            // ListView reads this once, when the adapter is set, so it must not change with the
            // error. The error row's type is ignored by the list's recycler.
            return viewTypeCount();
        }

        @Override
        public Object getItem(int position)
        {
            return error != null ? error : item(position);
        }

        @Override
        public int getItemViewType(int position)
        {
            return error != null ? ITEM_VIEW_TYPE_ERROR : itemViewType(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The error row's id is its position, 0.
            return error != null ? position : itemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            if(error != null)
            {
                // The error layout is built once. A recycled error view only gets new text, found
                // through the "ErrorView" tag; a recycled normal row is not reused.
                if(convertView == null || convertView.findViewWithTag("ErrorView") == null)
                {
                    LinearLayout ll = new LinearLayout(context);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                    ll.setLayoutParams(params);
                    ll.setPadding(0, 10, 0, 10);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setGravity(Gravity.CENTER);

                    TextView tv = new TextView(context);
                    tv.setTag("ErrorView");
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                    ll.addView(tv, layoutParams);
                    tv.setText(error);
                    tv.setTextColor(context.getResources().getColor(R.color.grayFontColor));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_size_normal));
                    tv.setGravity(Gravity.CENTER);
                    // The text sets the row's height, from onErrorHeight() or 100 px.
                    tv.setHeight(errorHeight());

                    convertView = ll;
                }
                else
                {
                    TextView tv = (TextView)convertView.findViewWithTag("ErrorView");
                    tv.setText(error);
                }
                view = convertView;
            }
            else
            {
                // For normal rows the list's recycler passes a convertView of the same item type,
                // if any.
                view = view(position, convertView, parent);
            }
            return view;
        }

        /**
         * Clears the error before onLoadData(), so getCount() returns to count() on the next
         * notify.
         */
        public void reloadData()
        {
            error = null;
            onLoadData();
            notifyDataSetChanged();
        }

        /**
         * A non-null string collapses the list to one error row; null restores the data rows.
         */
        public void showError(String error)
        {
            this.error = error;
            notifyDataSetChanged();
        }
    }
}
