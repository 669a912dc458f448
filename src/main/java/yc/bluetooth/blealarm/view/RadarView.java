/*
 * Draws a radar-like target: a filled disc in the primary colour with four white stroked rings set
 * at even steps toward the centre. The constructor prepares both paints and converts the ring gap
 * and stroke width from dp to pixels. onMeasure takes each side from the parent when the spec is
 * EXACTLY, and otherwise keeps the defaults or the setter values; it then resets the gap to a
 * tenth of the width. onDraw paints from the outside in, so each filled disc covers the inside of
 * the ring drawn just before it.
 */
package yc.bluetooth.blealarm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.example.bluetoothlibrary.Utils;

import yc.bluetooth.blealarm.R;

public class RadarView extends View {

    private Context context;

    private Paint mPaint;
    private Paint mLinePaint;

    /**
     * Default size in pixels, kept when that side's measure spec is not EXACTLY; the setters only
     * matter if they are called before measuring.
     */
    private int viewHeight=400;
    private int viewWidth=400;

    private int waveLineWidth = 5;
    /**
     * The dp value set in the constructor is replaced in onMeasure by viewWidth / 10.
     */
    private int waveDis = 60;
    private int drawCount=0;
    public RadarView(Context context) {
        this(context,null);
    }

    public RadarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public RadarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        waveLineWidth = Utils.dip2px(context, 2);
        waveDis = Utils.dip2px(context, 20);

        mPaint = new Paint();

        mPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        /**
         * 实心
         */
        mPaint.setStyle(Paint.Style.FILL);

        mPaint.setAntiAlias(true);


        /**
         * 线
         */
        mLinePaint = new Paint();

        mLinePaint.setColor(0xffffffff);

        /**
         * 防锯齿
         */
        mLinePaint.setAntiAlias(true);

        /**
         * 空心
         */
        mLinePaint.setStyle(Paint.Style.STROKE);

        /**
         * 粗
         */
        mLinePaint.setStrokeWidth(waveLineWidth);



    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //高
        final int heightModel = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //宽
        final int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        /**
         * 自定义view的时候要指定高的宽的默认值
         */
        if (heightModel == MeasureSpec.EXACTLY) {
            /**
             * 确切的
             */
            viewHeight = heightSize;
        }

        if (widthModel == MeasureSpec.EXACTLY) {
            /**
             * 确切的
             */
            viewWidth = widthSize;
        }

        // Example: a width of 400 gives a gap of 40 pixels.
        waveDis = viewWidth / 10;

        setMeasuredDimension(viewWidth, viewHeight);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both paints are built in the constructor, so this block runs only if mPaint is null; it
        // uses a fixed colour rather than the colour resource.
        if (mPaint == null) {
            mPaint = new Paint();

            mPaint.setColor(Color.parseColor("#00A9EA"));
            /**
             * 实心
             */
            mPaint.setStyle(Paint.Style.FILL);

        /*
         * 防锯齿
         */
            mPaint.setAntiAlias(true);


            /**
             * 线
             */
            mLinePaint = new Paint();

            mLinePaint.setColor(0xffffffff);

            /**
             * 防锯齿
             */
            mLinePaint.setAntiAlias(true);

            /**
             * 空心
             */
            mLinePaint.setStyle(Paint.Style.STROKE);

            /**
             * 粗
             */
            mLinePaint.setStrokeWidth(waveLineWidth);
        }


        Log.d("RadarView", "刷新动画");


        // The centre and the outer radius both come from the height alone, so a view wider than it
        // is tall leaves blank space on the right.
        int o = viewHeight/2;
        int o1 = viewHeight/2;

        canvas.drawCircle(o, o1, o, mPaint);

        // Each ring at radius r is followed by a disc of radius r minus the stroke width, which
        // repaints the interior in the fill colour. Example: with height 400, a gap of 40 and a
        // stroke width of 5, the rings fall at 160, 115, 70 and 25, and the discs at 155, 110, 65
        // and 20.
        canvas.drawCircle(o, o1, o - waveDis, mLinePaint);
        canvas.drawCircle(o, o1, o - waveDis - waveLineWidth, mPaint);

        canvas.drawCircle(o, o1, o - waveDis * 2 - waveLineWidth, mLinePaint);
        canvas.drawCircle(o, o1, o - waveDis * 2 - waveLineWidth * 2, mPaint);

        canvas.drawCircle(o, o1, o - waveDis * 3 - waveLineWidth * 2, mLinePaint);
        canvas.drawCircle(o, o1, o - waveDis * 3 - waveLineWidth * 3, mPaint);

        //一圈圈
        canvas.drawCircle(o, o1, o - waveDis * 4 - waveLineWidth * 3, mLinePaint);
        canvas.drawCircle(o, o1, o - waveDis * 4 - waveLineWidth * 4, mPaint);

    }


}
