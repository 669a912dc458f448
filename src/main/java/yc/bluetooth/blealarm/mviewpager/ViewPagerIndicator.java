/*
 * A FrameLayout that builds its own children when constructed: a full-size CustomViewPager with a
 * DepthPageTransformer, and a ViewIndicator placed over it at the bottom centre. Callers pass
 * fragments to addAll, which fills the pager, hands the stored left margin to the indicator and
 * then links the indicator to the pager. setLeftMargin only has an effect if it is called before
 * addAll. setBottomMargin takes effect at any time because it edits the indicator's layout params
 * directly.
 */
package yc.bluetooth.blealarm.mviewpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.List;

public class ViewPagerIndicator extends FrameLayout {

    private CustomViewPager mViewPager;
    private ViewIndicator mViewIndicator;
    /**
     * Used as the indicator's bottomMargin when the view is built; after construction only
     * setBottomMargin changes the on-screen value.
     */
    private int mBottomMargin = 40;
    private int mLeftMargin = 20;

    public ViewPagerIndicator(Context context) {
        this(context,null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // The pager is added before the indicator, so the FrameLayout draws the indicator on top
        // of the pages.
        addViewPager();
        addIndicatorView();
    }

    //添加viewpager
    private void addViewPager(){
        mViewPager = new CustomViewPager(getContext());
        // The pager is created in code rather than inflated, so it gets a unique id at runtime
        // here.
        mViewPager.setId(generateViewId());
        mViewPager.setPageTransformer(true,new DepthPageTransformer());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        addView(mViewPager,layoutParams);
    }

    private void addIndicatorView(){
        mViewIndicator = new ViewIndicator(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        layoutParams.bottomMargin = mBottomMargin;//距离底边距离
        addView(mViewIndicator,layoutParams);

    }

    public void setBottomMargin(int bottomMargin) {
        this.mBottomMargin = bottomMargin;
        ((LayoutParams) mViewIndicator.getLayoutParams()).bottomMargin = bottomMargin;
        mViewIndicator.requestLayout();
    }

    public void setLeftMargin(int mLeftMargin) {
        // Only stored here; it reaches the indicator on the next addAll call.
        this.mLeftMargin = mLeftMargin;
    }

    public void addAll(List<Fragment> fragments){
        mViewPager.addAll(fragments);
        mViewIndicator.setMarginLeft(mLeftMargin);
        mViewPager.setIndicator(mViewIndicator);
    }

    public void removeItem(int position){
        mViewPager.remove(position);
    }
}
