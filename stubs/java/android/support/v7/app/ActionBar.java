/*
 * Stand-in for the support library's ActionBar (v7 appcompat): hands each call on to the
 * framework action bar of the activity.
 */
package android.support.v7.app;

public class ActionBar {

    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        bar.setSubtitle(subtitle);
    }
}
