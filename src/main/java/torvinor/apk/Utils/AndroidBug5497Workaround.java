/*
 * Resizes an activity's content to the part of the window left visible above the soft keyboard,
 * and reports when the keyboard is shown or hidden. The constructor, reached through
 * assistActivity, adds a global-layout listener to the first child of the content FrameLayout. On
 * each layout pass the listener compares the visible frame height with the last one seen; when it
 * has changed, it sets the child's height to the new value and requests layout. A single static
 * listener receives the callbacks for every instance.
 */
package torvinor.apk.Utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    private View mViewofChild;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams mflLayoutParams;

    public static void assistActivity (Activity activity) {
        // No reference is kept here; the object stays reachable through the listener it adds to
        // the view tree.
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mViewofChild = content.getChildAt(0);

        mViewofChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        mflLayoutParams = (FrameLayout.LayoutParams) mViewofChild.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout pass always resizes and fires a
        // callback.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mViewofChild.getRootView().getHeight();
            // Example: with a root height of 1920 and a visible height of 1100, the difference is
            // 820, which is above 1920/4 = 480, so the keyboard counts as shown.
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;

            // More than a quarter of the screen hidden means the soft keyboard is showing
            if (heightDifference > (usableHeightSansKeyboard/4)) {
                mflLayoutParams.height = usableHeightNow;
                // LISTENER is called without a null check, so one must be registered before the
                // first layout change.
                LISTENER.onSoftKeyboardShow();
            } else {
                mflLayoutParams.height = usableHeightNow;
                LISTENER.onSoftKeyboardHide();
            }
            mViewofChild.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mViewofChild.getWindowVisibleDisplayFrame(r);

        return (r.bottom - r.top);
    }

    public interface SoftKeyboardVisibilityChangeListener  {
        void onSoftKeyboardShow();
        void onSoftKeyboardHide();
    }
    private static SoftKeyboardVisibilityChangeListener LISTENER;
    public static void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        LISTENER = listener;
    }
}
