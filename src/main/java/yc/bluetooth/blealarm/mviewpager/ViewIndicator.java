package yc.bluetooth.blealarm.mviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One dot per page of the pager.
 */
public class ViewIndicator extends View {

    private static final int DOT_SIZE = 16;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int marginLeft = 20;
    private int indicatorViewNum;

    public ViewIndicator(Context context) {
        super(context);
        paint.setColor(Color.GRAY);
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
        requestLayout();
    }

    public void setIndicatorViewNum(int indicatorViewNum) {
        this.indicatorViewNum = indicatorViewNum;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = indicatorViewNum * DOT_SIZE + Math.max(0, indicatorViewNum - 1) * marginLeft;
        setMeasuredDimension(width, DOT_SIZE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < indicatorViewNum; i++) {
            float x = i * (DOT_SIZE + marginLeft) + DOT_SIZE / 2f;
            canvas.drawCircle(x, DOT_SIZE / 2f, DOT_SIZE / 2f, paint);
        }
    }
}
