/*
 * Holds a RadarView made in code as a 230dp square and centres every child within its own laid-out
 * bounds. onMeasure stores that 230dp size, and onLayout reads it to place each child, so
 * measuring must run before layout.
 */
package yc.bluetooth.blealarm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.example.bluetoothlibrary.Utils;

public class RadarAllView extends RelativeLayout {
    private View rotView;
    private RotateAnimation mRotateAnimation;
    /**
     * Child size in pixels, set in onMeasure and read by onLayout; both sides equal 230dp.
     */
    private int subViewWidth;
    private int subViewHeight;
    private Context context;
    private RadarView radarView;


    public RadarAllView(Context context) {
        this(context, null);
    }

    public RadarAllView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public RadarAllView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Children added from XML are laid out by onLayout at the same centred 230dp square as
        // this one.
        radarView = new RadarView(context);
        radarView.setViewHeight(Utils.dip2px(context, 230));
        radarView.setViewWidth(Utils.dip2px(context, 230));
        addView(radarView);
    }

    //父控件在onMeasure方法中会触发子控件的onMeasure方法
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures this layout and its children as a RelativeLayout; the stored child size
        // is fixed at 230dp whatever the measure specs are.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("RadarAllView", "正在测量");
        subViewHeight = Utils.dip2px(context, 230);
        subViewWidth = Utils.dip2px(context, 230);

    }

    /**
     * 调用view.layout(x,y,w,h)：记录自己的位置到其内部的mLeft、mTop、mRight、mBottom。
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the sizes from onMeasure rather than each child's measured size, so every child
        // gets the same square.
        int childCount = getChildCount();

        for (int n = 0; n < childCount; n++) {
            View v = getChildAt(n);
            // The child is centred in this view's laid-out size. With 1080x1080 and 230dp = 690px,
            // the child spans 195 to 885 in both x and y.
            v.layout((right - left - subViewWidth) / 2, (bottom - top - subViewHeight) / 2, (right - left - subViewWidth) / 2 + subViewWidth, (bottom - top - subViewHeight) / 2 + subViewHeight);
        }
    }

    public void startAnimation() {


    }

    public void stopAnimation() {

    }
}
