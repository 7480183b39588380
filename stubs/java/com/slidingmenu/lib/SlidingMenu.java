/*
 * Small working replacement for the SlidingMenu library (not served): the menu layout lies behind
 * the activity's content, and showing the menu moves the content aside, leaving behindOffset
 * pixels of it on screen. There are no drag gestures, so the touch mode and fade degree, which
 * only act while dragging, are accepted and do nothing; the menu is always on the left.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout mMenu;
    private final FrameLayout mAbove;
    private final View mShadow;
    private int mBehindOffset;
    private OnOpenedListener mOpenedListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        mMenu = new FrameLayout(activity);
        mAbove = new FrameLayout(activity);
        mShadow = new View(activity);
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        showContent();
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setFadeDegree(float fadeDegree) {
    }

    public void setShadowWidthRes(int resId) {
        mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackgroundResource(resId);
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
    }

    /**
     * Moves the activity's content views into this menu's content layer.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mAbove.addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        mMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, mMenu, true);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * The content jumps aside at once and onOpened runs before this returns, unlike SlidingMenu,
     * which slides the content over and reports once it settles.
     */
    public void showMenu() {
        int offset = getWidth() - mBehindOffset;
        mMenu.setVisibility(View.VISIBLE);
        mShadow.setVisibility(View.VISIBLE);
        mAbove.setTranslationX(offset);
        mShadow.setTranslationX(offset - mShadow.getLayoutParams().width);
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    public void showContent() {
        mMenu.setVisibility(View.GONE);
        mShadow.setVisibility(View.GONE);
        mAbove.setTranslationX(0);
    }

    public interface OnOpenedListener {
        void onOpened();
    }
}
