// Stand-in for the Wearable support library's WatchViewStub (not served by any registry): a
// FrameLayout that, when it first joins a window (or is first measured), inflates its roundLayout
// on a round screen (Configuration.isScreenRound()) and its rectLayout otherwise, then tells its
// listener. A listener set after that is told at once.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.velvalin.nettalktext.R;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int mRectLayout;
    private final int mRoundLayout;
    private OnLayoutInflatedListener mListener;
    private boolean mInflated;

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WatchViewStub, defStyle, 0);
        mRectLayout = a.getResourceId(R.styleable.WatchViewStub_rectLayout, 0);
        mRoundLayout = a.getResourceId(R.styleable.WatchViewStub_roundLayout, 0);
        a.recycle();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        inflateLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        inflateLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void inflateLayout() {
        if (mInflated) {
            return;
        }
        boolean round = getResources().getConfiguration().isScreenRound();
        int layout = round && mRoundLayout != 0 ? mRoundLayout : mRectLayout;
        if (layout == 0) {
            layout = mRoundLayout;
        }
        if (layout == 0) {
            throw new IllegalStateException("WatchViewStub needs app:rectLayout or app:roundLayout");
        }
        mInflated = true;
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layout, this, true);
        if (mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }
}
