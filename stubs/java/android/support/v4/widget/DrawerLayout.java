/*
 * Stand-in for the support library's DrawerLayout (support-v4 r7 has none): a FrameLayout whose
 * children with a start or end layout_gravity are drawers, hidden while closed and shown while
 * open, with the listener told of each change. It does no sliding or dimming.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    DrawerListener listener = null;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(View.GONE);
        }
    }

    boolean isDrawer(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT;
    }

    /**
     * The first drawer child, or null.
     */
    public View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /**
     * Any view is accepted and open just means visible; the support library throws
     * IllegalArgumentException for a view that is not a drawer.
     */
    public boolean isDrawerOpen(View drawer) {
        return drawer.getVisibility() == View.VISIBLE;
    }

    public void openDrawer(View drawer) {
        if (!isDrawerOpen(drawer)) {
            drawer.setVisibility(View.VISIBLE);
            drawer.bringToFront();
            if (listener != null) {
                listener.onDrawerOpened(drawer);
            }
        }
    }

    public void closeDrawer(View drawer) {
        if (isDrawerOpen(drawer)) {
            drawer.setVisibility(View.GONE);
            if (listener != null) {
                listener.onDrawerClosed(drawer);
            }
        }
    }
}
