/*
 * Shows a full-screen popup centred over the window of an anchor view. A layout resource is
 * inflated into the popup's content, and show() applies the background, size and touch settings
 * before placing the popup. The content must be set before show(), otherwise preShow() throws. A
 * background passed to setBackgroundDrawable only takes effect on the next show(), because only
 * preShow() applies it.
 */
package com.blogspot.dordenix.krdtransit.commons;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.blogspot.dordenix.krdtransit.R;

public final class CustomWaitWindow {

	private final PopupWindow window;

	private final View anchor;

	private View root = null;

	private Drawable background = null;

	public CustomWaitWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(this.anchor.getContext());
	}

	/**
	 * Any code that needs to run before setting the contents of the popup
	 */
	private void preShow() {
		if (root == null) {
			throw new IllegalStateException("Root must not be null!");
		}
		// Without a custom background, an empty BitmapDrawable built from the anchor's resources
		// is used, so the window always gets a background drawable.
		if (background == null) {
			window.setBackgroundDrawable(new BitmapDrawable(anchor
					.getResources()));
		} else {
			window.setBackgroundDrawable(background);
		}
		window.setWidth(LayoutParams.MATCH_PARENT);
		window.setHeight(LayoutParams.MATCH_PARENT);
		window.setTouchable(true);
		window.setFocusable(false);
		window.setOutsideTouchable(false);
		window.setContentView(root);
	}

	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}

	private void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void setContentView(int layoutResID) {
		LayoutInflater inflater = (LayoutInflater) this.anchor.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout root's own size attributes are dropped and the
		// popup's MATCH_PARENT size governs.
		View inflatedView = inflater.inflate(layoutResID, null);
		this.setContentView(inflatedView);
	}

	public void show() {
		preShow();
		window.setAnimationStyle(R.style.PopupWaitDialog);
		// Gravity.CENTER with zero offsets centres the popup in the window that holds the anchor.
		window.showAtLocation(this.anchor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		window.dismiss();
	}

	public boolean isShowing() {
		return window.isShowing();
	}

}
