/*
 * Stand-in for the support library's ContextThemeWrapper (v7 appcompat): the framework one.
 */
package android.support.v7.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
