/*
 * Draws a fixed-size vertical battery icon: a grey outlined body and cap, with a filled bar inside
 * whose height tracks a 0 to 100 level. setmPowerHeight converts the level into pixels and picks
 * the fill colour, then requests layout and a redraw. onDraw rebuilds the fill rectangle from that
 * pixel height, so the bar grows upward from a fixed bottom edge. All geometry uses the constants
 * below directly as pixels.
 */
package yc.bluetooth.blealarm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import yc.bluetooth.blealarm.R;

public class BatteryView extends View {

    private Paint mBatteryPaint;
    private Paint mPowerPaint;
    /**
     * Outline stroke width, also subtracted once from both fill dimensions.
     */
    private float mBatteryStroke = 2f;

    //电池的基本参数
    private float mBatteryHeight = 80f;
    private float mBatteryWidth = 40f;
    private float mCapHeight = 5f;
    private float mCapWidth = 15f;
    private float mPowerPadding = 5f;  //电池的充电保护区域
    /**
     * Current fill height in pixels, from 0 up to mMaxPowerHeight for levels 0 to 100.
     */
    private float mPowerHeight;
    private float mPowerWidth;
    /**
     * Fill height at level 100: 80 - 2 - 2*5 = 68.
     */
    private float mMaxPowerHeight;

    //组件
    private RectF mCapRectF;
    private RectF mBatteryRectF;
    private RectF mPowerRectF;

    private int measureWidth;
    private int measureHeight;

    public BatteryView(Context context) {
        super(context);
        mMaxPowerHeight = mBatteryHeight - mBatteryStroke - mPowerPadding * 2;
        mPowerHeight = 0;
        mPowerWidth = mBatteryWidth - mBatteryStroke - mPowerPadding * 2;
        initView(context);
    }

    public BatteryView(Context context, AttributeSet attrs){
        super(context, attrs);
        mMaxPowerHeight = mBatteryHeight - mBatteryStroke - mPowerPadding * 2;
        mPowerHeight = 0;
        mPowerWidth = mBatteryWidth - mBatteryStroke - mPowerPadding * 2;
        initView(context);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        mMaxPowerHeight = mBatteryHeight - mBatteryStroke - mPowerPadding * 2;
        mPowerHeight = 0;
        mPowerWidth = mBatteryWidth - mBatteryStroke - mPowerPadding * 2;
        initView(context);

        // Only this constructor applies level 0 at once, which turns the fill paint red; the other
        // two keep the primary colour until setmPowerHeight is called.
        setmPowerHeight(context,0);
    }

    private void initView(Context context){
        //电池板
        mBatteryPaint = new Paint();
        mBatteryPaint.setColor(Color.GRAY);
        mBatteryPaint.setStrokeWidth(mBatteryStroke);
        mBatteryPaint.setStyle(Paint.Style.STROKE);
        mBatteryPaint.setAntiAlias(true);

        //电池颜色
        mPowerPaint = new Paint();
        mPowerPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        mPowerPaint.setStyle(Paint.Style.FILL);
        mPowerPaint.setStrokeWidth(mBatteryStroke);
        mPowerPaint.setAntiAlias(true);

        //电池板间隙块
        mCapRectF = new RectF(mBatteryWidth / 2f - mCapWidth / 2f, 0, mBatteryWidth / 2f + mCapWidth / 2f, mCapHeight);
        mBatteryRectF = new RectF(0, mCapHeight, mBatteryWidth, mCapHeight + mBatteryHeight);
    }

    public void setmPowerHeight(Context mContext,int mPowerHeight) {
        if(mContext == null){
            return;
        }
        if(mPowerHeight > 100){
            mPowerHeight = 100;
        }
        // Example: level 50 gives 68 * 0.5 = 34 pixels.
        this.mPowerHeight = mMaxPowerHeight * ( mPowerHeight / 100f );
        if(mPowerPaint == null){
            return;
        }
        // The parameter shadows the field, so this threshold compares the 0 to 100 level, not the
        // pixel height: 20 and below is red.
        if(mPowerHeight > 20){
            mPowerPaint.setColor(mContext.getResources().getColor(R.color.colorPrimary));
        }else{
            mPowerPaint.setColor(Color.RED);
        }
        // requestLayout re-runs onMeasure and invalidate schedules onDraw, which reads the new
        // pixel height.
        requestLayout();
        Log.d("BatteryView", "电池更新成功了 :" + mPowerHeight);

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are ignored: the size is always 40 x 93 px (80 + 5 + 2*4), whatever the
        // parent offers.
        //最终的电池长度，宽度
        measureHeight = (int) (mBatteryHeight + mCapHeight + mBatteryStroke * 4f);
        measureWidth = (int) mBatteryWidth;

        setMeasuredDimension(measureWidth, measureHeight);

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The fill's bottom is always 68 + 5 + 5 = 78 and its top is 78 minus the fill height; at
        // level 50 it spans y 44 to 78 and x 5 to 35.
        super.onDraw(canvas);
        //电池面板
        mPowerRectF = new RectF(mPowerPadding,
                mMaxPowerHeight - mPowerHeight + mCapHeight + mPowerPadding,
                mBatteryWidth - mPowerPadding,
                mMaxPowerHeight - mPowerHeight + mCapHeight + mPowerPadding + mPowerHeight);

        canvas.save();
        //电池外形
        canvas.translate(0, 0);
        canvas.drawRoundRect(mBatteryRectF, 2f, 2f, mBatteryPaint);
        canvas.drawRoundRect(mCapRectF, 2f, 2f, mBatteryPaint);

        canvas.drawRect(mPowerRectF, mPowerPaint);

        canvas.restore();


    }
}
