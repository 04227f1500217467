// Stand-in for ckurtm's FabButton (mbanje.kurt.fabbutton, not served by any registry): a round
// button, a FrameLayout drawn as a filled circle, with a determinate progress ring around it that
// showProgress turns on and off and setProgress fills (0 to 100). Child views (an icon) sit on top.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FabButton extends FrameLayout {

    private static final float MAX_PROGRESS = 100f;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingBounds = new RectF();
    private boolean mShowProgress;
    private float mProgress;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Colours and ring width are fixed here, and custom XML attributes such as the icon and
     * colours are not read, unlike the library's FabButton, which takes them from its styled
     * attributes.
     */
    public FabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        float ringWidth = 4 * getResources().getDisplayMetrics().density;
        mCirclePaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(ringWidth);
        mTrackPaint.setColor(Color.rgb(0xcf, 0xd8, 0xdc));
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(ringWidth);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mRingPaint.setColor(Color.rgb(0xff, 0xb3, 0x00));
    }

    public void showProgress(boolean show) {
        mShowProgress = show;
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float ring = mRingPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - ring;
        canvas.drawCircle(cx, cy, Math.max(0f, radius - ring), mCirclePaint);
        if (mShowProgress) {
            mRingBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(mRingBounds, 0, 360, false, mTrackPaint);
            canvas.drawArc(mRingBounds, -90, 360 * mProgress / MAX_PROGRESS, false, mRingPaint);
        }
    }
}
