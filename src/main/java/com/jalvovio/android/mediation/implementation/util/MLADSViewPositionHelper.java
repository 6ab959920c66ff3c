/*
 * Places one ad view over an activity's content as an added content view, at the top, at the
 * bottom, or at a custom pixel offset, while keeping it clear of the display cutout. showAdView
 * attaches the view with layout params built from the current position code and the cutout's safe
 * insets. putOnTop, putOnBottom and setPosition change the code and re-apply params to the view
 * already shown. The width and height given to the constructor, or MATCH_PARENT when omitted, size
 * every params object. Insets are read only on API 28 and later and otherwise stay zero.
 */
package com.jalvovio.android.mediation.implementation.util;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class MLADSViewPositionHelper {
    private Activity activity;
    private int adMaxWidthInPx;
    private int adMaxHeightInPx;

    private View adView;

    private int horizontalOffset;
    private int verticalOffset;

    private final static int POSITION_CUSTOM = -1;
    private final static int POSITION_TOP = 0;
    private final static int POSITION_BOTTOM = 1;
    /**
     * Defaults to 0, which is POSITION_TOP, so a view shown before any position call sits at the
     * top.
     */
    private int positionCode;

    public MLADSViewPositionHelper(Activity activity, int adMaxWidthInPx, int adMaxHeightInPx){
        this.activity = activity;
        horizontalOffset = 0;
        verticalOffset = 0;
        this.adMaxWidthInPx = adMaxWidthInPx;
        this.adMaxHeightInPx = adMaxHeightInPx;
    }

    /**
     * Width is MATCH_PARENT, so only the height is limited.
     */
    public MLADSViewPositionHelper(Activity activity, int adMaxHeight){
        this(activity, ViewGroup.LayoutParams.MATCH_PARENT, adMaxHeight);
    }

    public MLADSViewPositionHelper(Activity activity){
        this(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Showing the same view again does nothing. A different view replaces the current one, which
     * is removed from its parent first.
     */
    public void showAdView(View adView) {
        View current = this.adView;

        if (current != null) {
            if (current == adView) {
                return;
            }
            removeCurrentAdViewFromScreen();
        }

        this.adView = adView;
        this.activity.addContentView(adView, getLayoutParams());
    }

    /**
     * Does nothing when no view is shown. Afterwards, position calls only store the code and
     * offsets for the next showAdView.
     */
    public void hideAdView() {
        if (adView == null) {
            return;
        }

        removeCurrentAdViewFromScreen();
        adView = null;
    }

    public void putOnTop() {
        positionCode = POSITION_TOP;
        updatePosition();
    }

    public void putOnBottom() {
        positionCode = POSITION_BOTTOM;
        updatePosition();
    }

    /**
     * x and y are pixel margins from the top-left corner. Each is raised to the matching cutout
     * inset when that inset is larger.
     */
    public void setPosition(int x, int y) {
        positionCode = POSITION_CUSTOM;
        horizontalOffset = x;
        verticalOffset = y;
        updatePosition();
    }

    private void updatePosition() {
        if (adView == null) {
            return;
        }

        adView.setLayoutParams(getLayoutParams());
    }

    private FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adMaxWidthInPx, adMaxHeightInPx);
        params.gravity = getLayoutGravityForPositionCode(positionCode);

        Insets insets = getSafeInsets();

        // Bottom and right insets apply to every position.
        params.bottomMargin = insets.bottom;
        params.rightMargin = insets.right;

        int leftMargin = insets.left;
        int topMargin = insets.top;

        if (positionCode == POSITION_CUSTOM) {
            // Use whatever is farther away from the cutout so we don't clip the ad when custom offsets
            // are used
            leftMargin = Math.max(horizontalOffset, leftMargin);
            // Example: offsets (10, 0) with a left inset of 0 and a top cutout of 80 px give
            // margins of left 10 and top 80.
            topMargin = Math.max(verticalOffset, topMargin);

            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
        } else {
            params.leftMargin = leftMargin;
            // Bottom placement gets no top margin, so the top inset only affects TOP.
            if (positionCode == POSITION_TOP) {
                // Apply top margin to prevent clipping.
                params.topMargin = insets.top;
            }
        }

        return params;
    }

    /**
     * Each early return gives all-zero insets, so the margins then come only from custom offsets.
     */
    private Insets getSafeInsets() {
        Insets insets = new Insets();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return insets;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return insets;
        }

        // Null while the decor view is not attached to a window. The ad then gets no cutout
        // margins until a later position call rebuilds the params.
        WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
        if (windowInsets == null) {
            return insets;
        }

        DisplayCutout cutout = windowInsets.getDisplayCutout();
        if (cutout == null) {
            return insets;
        }

        insets.top = cutout.getSafeInsetTop();
        insets.left = cutout.getSafeInsetLeft();
        insets.bottom = cutout.getSafeInsetBottom();
        insets.right = cutout.getSafeInsetRight();

        return insets;
    }


    /**
     * Throws IllegalArgumentException for any code other than the three private constants, even
     * though the method is public.
     */
    public int getLayoutGravityForPositionCode(int positionCode) {
        int layoutGravity;
        switch (positionCode) {
            case POSITION_TOP:
                layoutGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case POSITION_BOTTOM:
                layoutGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case POSITION_CUSTOM:
                layoutGravity = Gravity.LEFT | Gravity.TOP;
                break;
            default:
                throw new IllegalArgumentException("Attempted to position ad with invalid ad position.");
        }

        return layoutGravity;
    }

    /**
     * Assumes adView is non-null; both callers check this first. A view with no parent is left as
     * it is.
     */
    private void removeCurrentAdViewFromScreen() {
        ViewParent viewParent = adView.getParent();
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(adView);
        }
    }

    /**
     * Per-edge cutout margins in pixels, all zero unless getSafeInsets fills them.
     */
    protected static class Insets {
        int top;
        int bottom;
        int left;
        int right;

        Insets() {
            this.top = 0;
            this.bottom = 0;
            this.left = 0;
            this.right = 0;
        }
    }
}
