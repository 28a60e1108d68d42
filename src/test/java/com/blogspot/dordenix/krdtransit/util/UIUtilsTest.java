/*
 * Checks under Robolectric that UIUtils.setAlertDialogTheme, applied before show(), leaves the
 * dialog's platform title view with white text on a plain green background.
 */
package com.blogspot.dordenix.krdtransit.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {

    @Test
    public void aThemedDialogTitleTakesTheThemeColours() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        AlertDialog alert = new AlertDialog.Builder(ctx).setTitle("Title").setMessage("Text").create();
        UIUtils.setAlertDialogTheme(alert, ctx);
        alert.show();
        shadowOf(Looper.getMainLooper()).idle();
        // The title is the framework's own alertTitle view, so its id is looked up by name in the
        // android package.
        TextView title = alert.findViewById(ctx.getResources().getIdentifier("alertTitle", "id", "android"));
        assertEquals(ctx.getColor(R.color.white), title.getCurrentTextColor());
        // The cast expects a plain ColorDrawable background; any other drawable ends the test with
        // a ClassCastException.
        assertEquals(ctx.getColor(R.color.green), ((ColorDrawable) title.getBackground()).getColor());
    }
}
