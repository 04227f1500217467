// Stand-in for wdullaer's SwipeActionAdapter 1.x (the library is not served by any registry): a
// wrapper around a BaseAdapter whose rows can be dragged sideways. Each row is a FrameLayout with
// the background layouts added for the directions behind the wrapped adapter's row. While a row is
// dragged, the background of that side shows behind it; on release past the normal fraction of
// the row's width (or the far one) the listener's onSwipe gets the position and the direction,
// when hasActions(position) allowed the drag. Directions: -2 far left, -1 left, 1 right, 2 far right.
package com.wdullaer.swipeactionadapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Rows follow the finger and snap back on release; shouldDismiss is asked but its answer is
 * ignored, so no row is ever dismissed, unlike the library, where true removes the row from the
 * list before onSwipe.
 */
public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {

    public static final int DIRECTION_NORMAL_LEFT = -1;
    public static final int DIRECTION_NORMAL_RIGHT = 1;

    public interface SwipeActionListener {
        boolean hasActions(int position);

        boolean shouldDismiss(int position, int direction);

        void onSwipe(int[] positionList, int[] directionList);
    }

    private final BaseAdapter mAdapter;
    private final SparseIntArray mBackgrounds = new SparseIntArray();
    private ListView mListView;
    private SwipeActionListener mListener;
    private float mNormalFraction = 0.25f;
    private float mFarFraction = 0.5f;
    private int mTouchSlop;

    private SwipeRow mRow;
    private int mPosition;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;

    public SwipeActionAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public SwipeActionAdapter setListView(ListView listView) {
        mListView = listView;
        mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        listView.setOnTouchListener(this);
        return this;
    }

    public SwipeActionAdapter addBackground(int direction, int layoutRes) {
        mBackgrounds.put(direction, layoutRes);
        return this;
    }

    public SwipeActionAdapter setNormalSwipeFraction(float fraction) {
        mNormalFraction = fraction;
        return this;
    }

    public SwipeActionAdapter setFarSwipeFraction(float fraction) {
        mFarFraction = fraction;
        return this;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mAdapter.notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow(parent.getContext());
        row.setContent(mAdapter.getView(position, row.mContent, row));
        row.reset();
        return row;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                endTouch();
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != AdapterView.INVALID_POSITION) {
                    View child = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    if (child instanceof SwipeRow) {
                        mRow = (SwipeRow) child;
                        mPosition = position;
                        mDownX = event.getX();
                        mDownY = event.getY();
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mRow == null) {
                    return false;
                }
                float dx = event.getX() - mDownX;
                if (!mSwiping) {
                    if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(event.getY() - mDownY)
                            || mListener == null || !mListener.hasActions(mPosition)) {
                        return false;
                    }
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list's own press, long press and scroll end here.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                int direction = directionFor(dx);
                if (direction == 0) {
                    direction = dx > 0 ? DIRECTION_NORMAL_RIGHT : DIRECTION_NORMAL_LEFT;
                }
                mRow.drag(dx, mBackgrounds.get(direction, 0) != 0 ? direction : direction / Math.abs(direction));
                return true;
            case MotionEvent.ACTION_UP:
                if (!mSwiping) {
                    endTouch();
                    return false;
                }
                finishSwipe(event.getX() - mDownX);
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean swiping = mSwiping;
                endTouch();
                return swiping;
            default:
                return mSwiping;
        }
    }

    /** 0 below the normal fraction of the row's width. */
    private int directionFor(float dx) {
        int width = mRow.getWidth();
        if (width <= 0) {
            return 0;
        }
        float fraction = Math.abs(dx) / width;
        int side = dx > 0 ? 1 : -1;
        if (fraction >= mFarFraction) {
            return 2 * side;
        }
        return fraction >= mNormalFraction ? side : 0;
    }

    private void finishSwipe(float dx) {
        int direction = directionFor(dx);
        int position = mPosition;
        endTouch();
        if (direction != 0 && mListener != null) {
            mListener.shouldDismiss(position, direction);
            mListener.onSwipe(new int[]{position}, new int[]{direction});
        }
    }

    private void endTouch() {
        if (mRow != null) {
            mRow.reset();
        }
        mRow = null;
        mSwiping = false;
    }

    /** A row: the backgrounds (hidden until dragged) behind the wrapped adapter's row. */
    private class SwipeRow extends FrameLayout {
        private final SparseArray<View> mBackgroundViews = new SparseArray<>();
        private View mContent;

        SwipeRow(Context context) {
            super(context);
        }

        void setContent(View content) {
            if (content == mContent) {
                return;
            }
            if (mContent != null) {
                removeView(mContent);
            }
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            ViewGroup.LayoutParams params = content.getLayoutParams();
            addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height));
            mContent = content;
        }

        void drag(float dx, int direction) {
            for (int i = 0; i < mBackgrounds.size(); i++) {
                int each = mBackgrounds.keyAt(i);
                View background = background(each);
                background.setVisibility(each == direction ? VISIBLE : GONE);
            }
            mContent.setTranslationX(dx);
        }

        void reset() {
            for (int i = 0; i < mBackgroundViews.size(); i++) {
                mBackgroundViews.valueAt(i).setVisibility(GONE);
            }
            if (mContent != null) {
                mContent.setTranslationX(0);
            }
        }

        private View background(int direction) {
            View background = mBackgroundViews.get(direction);
            if (background == null) {
                background = LayoutInflater.from(getContext()).inflate(mBackgrounds.get(direction), this, false);
                background.setVisibility(GONE);
                addView(background, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mBackgroundViews.put(direction, background);
            }
            return background;
        }
    }
}
