/*
 * Builds the about dialog for an activity, themed through a wrapper context. Both dialog buttons
 * dismiss the dialog before sending a market intent: one searches the store by publisher, and the
 * other opens this app's own page. Tapping the logo also opens this app's page, while the promo
 * button opens the page of another fixed package id. The version and revision lines are filled in
 * and the dialog is returned without being shown, so the caller has to show it.
 */
package com.blogspot.dordenix.krdtransit.ui.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.util.PackageUtils;
import com.blogspot.dordenix.krdtransit.util.UIUtils;

public final class AboutDialogBuilder {
	/**
	 * Private because the class only offers static methods.
	 */
	private AboutDialogBuilder() {

	}

	public static AlertDialog buildNewAboutDialog(final Activity ctx) {
		View dialogView = ctx.getLayoutInflater().inflate(R.layout.dialog_about,
				null);
		AlertDialog aboutDlg = new AlertDialog.Builder(new ContextThemeWrapper(
				ctx, R.style.Green))
				.setView(dialogView)
				.setPositiveButton(R.string.other_apps,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
								Uri marketUri = Uri
										.parse("market://search?q=pub:\"Sample Developer\"");
								Intent goMarket = new Intent(
										Intent.ACTION_VIEW, marketUri);
								try {
									// If no installed app handles the market URI, an error toast
									// near the bottom of the screen is shown instead of the
									// launch.
									UIUtils.startActivityFadeAnim(ctx,
											goMarket);
								} catch (ActivityNotFoundException anfe) {
									UIUtils.showErrToast(
											ctx,
											ctx.getResources()
													.getString(
															R.string.market_not_found_msg),
											Gravity.BOTTOM
													| Gravity.CENTER_HORIZONTAL,
											0, 35);
								}
							}
						}).setCancelable(true)
				.setNegativeButton(R.string.market_rate,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
								openAppPageOnGooglePlay(ctx, ctx.getPackageName());
							}
						})
				.create();
		View logo = dialogView.findViewById(R.id.logo);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				openAppPageOnGooglePlay(ctx, ctx.getPackageName());
			}
		});
		TextView appBuild = (TextView) dialogView.findViewById(R.id.about_app_build);
		TextView appVer = (TextView) dialogView.findViewById(R.id.about_app_ver);
		appVer.setText(ctx.getString(R.string.version) + ": v" + PackageUtils.getAppVersion(ctx));
		appBuild.setText(ctx.getString(R.string.revision));
		// Made visible here whatever the layout's default visibility.
		appBuild.setVisibility(View.VISIBLE);
		Button okNotyPromoBtn = (Button) dialogView.findViewById(R.id.okNotyPromo);
		okNotyPromoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppPageOnGooglePlay(ctx, "com.blogspot.dordenix.oknoty");
			}
		});
		return aboutDlg;
	}

	static void openAppPageOnGooglePlay(Activity ctx, String pkgName) {
		Uri marketUri = Uri.parse("market://details?id=" + pkgName);
		Intent goMarket = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			UIUtils.startActivityFadeAnim(ctx, goMarket);
		} catch (ActivityNotFoundException anfe) {
			UIUtils.showErrToast(ctx,
					ctx.getResources().getString(
							R.string.market_not_found_msg), Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL, 0, 35);
		}
	}
}
