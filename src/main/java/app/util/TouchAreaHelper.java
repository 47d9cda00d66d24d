/*
 * Enlarges a view's tappable region by installing a TouchDelegate on its parent. increaseTouchArea
 * checks the parent and the percentage, then posts expandTouchArea to the parent so the hit
 * rectangle is measured later on the UI thread rather than during the call.
 */
package app.util;

import android.graphics.Rect;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;

import kotlin.math.MathKt;

public final class TouchAreaHelper {
    public static final TouchAreaHelper INSTANCE = new TouchAreaHelper();

    private TouchAreaHelper() {
    }

    /**
     * Each enabled axis grows by paddingPercent, split evenly on both sides: a 40 px tall view at
     * 50 percent becomes round(150*40/100)=60, padding round(20/2)=10, so top moves up 10 and
     * bottom down 10.
     */
    private static final void expandTouchArea(View view, boolean expandVertically, int paddingPercent, boolean expandHorizontally, ViewParent parentView) {
        try {
            Rect touchDelegateRect = new Rect();
            view.getHitRect(touchDelegateRect);
            if (expandVertically) {
                int verticalInnerSize = touchDelegateRect.bottom - touchDelegateRect.top;
                int verticalNewSize = MathKt.roundToInt((paddingPercent + 100) * verticalInnerSize / 100.0f);
                int verticalPadding = MathKt.roundToInt((verticalNewSize - verticalInnerSize) / 2.0f);
                touchDelegateRect.top -= verticalPadding;
                touchDelegateRect.bottom += verticalPadding;
            }
            if (expandHorizontally) {
                int horizontalInnerSize = touchDelegateRect.right - touchDelegateRect.left;
                int horizontalNewSize = MathKt.roundToInt((paddingPercent + 100) * horizontalInnerSize / 100.0f);
                int horizontalPadding = MathKt.roundToInt((horizontalNewSize - horizontalInnerSize) / 2.0f);
                touchDelegateRect.left -= horizontalPadding;
                touchDelegateRect.right += horizontalPadding;
            }
            ((View) parentView).setTouchDelegate(new TouchDelegate(touchDelegateRect, view));
        } catch (Exception e) {
            Log.e("TouchUtils", "Exception when trying to increase touch area of a view: " + e);
        }
    }

    public final void increaseTouchArea(View view, int paddingPercent, boolean horizontalPadding, boolean verticalPadding) {
        ViewParent parent = view.getParent();
        if (!(parent instanceof View)) {
            Log.e("TouchUtils", "Failed to increase Touch area, since parent is not a View: " + parent);
        } else if (paddingPercent < 1) {
            // Zero or negative percentages are rejected here, so expandTouchArea only receives
            // values of 1 or more.
            Log.e("TouchUtils", "Failed to increase Touch area, " + paddingPercent + " is not > 0");
        } else {
            ((View) parent).post(() -> expandTouchArea(view, verticalPadding, paddingPercent, horizontalPadding, parent));
        }
    }
}
