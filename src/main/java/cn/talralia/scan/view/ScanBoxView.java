package cn.talralia.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import cn.talralia.scan.util.ScreenUtil;

/**
 * Overlay that draws the scan box. Only the part of each preview frame under the box is decoded.
 * Sizes are set in dp and kept in px.
 */
public class ScanBoxView extends View {

    public interface ScanBoxClickListener {
        void onFlashLightClick();

        void openFlashLight();

        void closeFlashLight();
    }

    private final Paint mPaint = new Paint();
    /**
     * Side of the square box; 0 means 3/5 of the shorter side of the view.
     */
    private int mBorderSize;
    /**
     * Position of the box; -1 centres it on that axis.
     */
    private int mBoxLeft = -1;
    private int mBoxTop = -1;
    /**
     * Upper limit of the box side; 0 means none.
     */
    private int MAX_BOX_SIZE;

    public ScanBoxView(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ScreenUtil.dp2px(context, 2));
    }

    public void setBorderSize(int size) {
        mBorderSize = ScreenUtil.dp2px(getContext(), size);
        invalidate();
    }

    public void setmBoxLeft(int left) {
        mBoxLeft = ScreenUtil.dp2px(getContext(), left);
        invalidate();
    }

    public void setmBoxTop(int top) {
        mBoxTop = ScreenUtil.dp2px(getContext(), top);
        invalidate();
    }

    public void setMAX_BOX_SIZE(int size) {
        MAX_BOX_SIZE = ScreenUtil.dp2px(getContext(), size);
        invalidate();
    }

    /**
     * The box in a view of the given size, in px. For example, a 640x480 view with nothing set
     * gives a 288 px box at (176, 96).
     */
    public Rect getBoxRect(int width, int height) {
        int size = mBorderSize > 0 ? mBorderSize : Math.min(width, height) * 3 / 5;
        if (MAX_BOX_SIZE > 0) {
            size = Math.min(size, MAX_BOX_SIZE);
        }
        int left = mBoxLeft >= 0 ? mBoxLeft : (width - size) / 2;
        int top = mBoxTop >= 0 ? mBoxTop : (height - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(getBoxRect(getWidth(), getHeight()), mPaint);
    }
}
