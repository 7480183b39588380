/*
 * Shows one adapter item at a time as the only child of a FrameLayout. setCurrentItem fits the
 * index into the adapter's range and rewrites that child. scroll moves the index forward, either
 * at once or through a ValueAnimator, and tells the listeners when it starts and ends. The adapter
 * must be set before setCurrentItem or scroll is called, as both read its count.
 */
package daltetro.com.adas_android.wheelViewWidget.wheelView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import daltetro.com.adas_android.wheelViewWidget.adapters.Adapter;

/**
 * 数字轮子：显示适配器的当前项，scroll时向前滚动若干项
 */
public class WheelView extends FrameLayout {
    private Adapter mViewAdapter;
    private int mCurrentItem;
    private boolean mIsCyclic;
    private Interpolator mInterpolator;
    private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        super(context);
    }

    public void setViewAdapter(Adapter viewAdapter) {
        mViewAdapter = viewAdapter;
        setCurrentItem(mCurrentItem);
    }

    public void setCurrentItem(int index) {
        int count = mViewAdapter.getItemsCount();
        // Cyclic wheels wrap and non-cyclic ones clamp: with 10 items, 12 gives 2 or 9, and -3
        // gives 7 or 0.
        mCurrentItem = mIsCyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        // The first call adds the adapter's new view; later calls hand that same child back to be
        // rewritten.
        if (getChildCount() == 0) {
            addView(mViewAdapter.getItem(mCurrentItem, null));
        } else {
            mViewAdapter.getItem(mCurrentItem, getChildAt(0));
        }
    }

    public void setCyclic(boolean isCyclic) {
        mIsCyclic = isCyclic;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    /**
     * 在time毫秒内向前滚动items项，time为0时立即完成
     */
    public void scroll(int items, int time) {
        final int startItem = mCurrentItem;
        for (OnWheelScrollListener listener : mScrollingListeners) {
            listener.onScrollingStarted(this);
        }
        if (time == 0) {
            setCurrentItem(startItem + items);
            notifyScrollingFinished();
            return;
        }
        // The animated value counts the items moved so far and is added to the start item captured
        // before the animation. From 7, moving 5 on a cyclic wheel, the shown digit runs 7, 8, 9,
        // 0, 1, 2.
        ValueAnimator animator = ValueAnimator.ofInt(0, items);
        animator.setDuration(time);
        if (mInterpolator != null) {
            animator.setInterpolator(mInterpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setCurrentItem(startItem + (Integer) animation.getAnimatedValue());
            }
        });
        // Finished listeners run from onAnimationEnd, after the animator has applied its last
        // value and so set the final item.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyScrollingFinished();
            }
        });
        animator.start();
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : mScrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }

    public interface OnWheelScrollListener {
        void onScrollingStarted(WheelView wheel);

        void onScrollingFinished(WheelView wheel);
    }
}
