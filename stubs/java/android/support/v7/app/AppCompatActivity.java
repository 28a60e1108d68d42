/*
 * Stand-in for the support library's AppCompatActivity (v7 appcompat), which no reachable registry
 * serves: a FragmentActivity whose support action bar hands on to the framework action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper on each call, whereas the support library keeps one bar.
        return bar == null ? null : new ActionBar(bar);
    }
}
