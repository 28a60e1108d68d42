/*
 * Static Android UI helpers: styled action-bar titles, activity starts with a fade or no
 * animation, keyboard and window-brightness control, a rotating set of map line colors, yes/no and
 * OK dialogs with a recolored title, and custom info, warning and error toasts. The class keeps
 * static state. lastColorIdx drives the color rotation until resetMapColor restarts it. The cached
 * toast per kind and the type, duration and time stamp of the last toast are shared by every toast
 * method, so one toast's timing can stretch the repeat delay of the next toast of a different
 * kind.
 */
package com.blogspot.dordenix.krdtransit.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.ui.font.TypefaceCoolSpan;
import com.blogspot.dordenix.krdtransit.ui.font.TypefaceStdSpan;

import java.util.ArrayList;
import java.util.List;

public final class UIUtils {
	
	/**
	 * Resource entry names passed to getIdentifier in changeTheme to find the platform dialog's
	 * title and divider views by name within the "android" package.
	 */
	public static final String ALERT_TITLE = "alertTitle";
	public static final String TITLE_DIVIDER = "titleDivider";
	public static final String ALERT_ID = "id";
	public static final String ANDROID_STRING = "android";
	
	/**
	 * Subtracted from a map color to lower its alpha byte; for a fully opaque color such as
	 * 0xFF0000FF the result is 0x660000FF.
	 */
	static final int TRANSPARENCY_OF_MAP_COLOR = 0x99 << 24;
	
	/**
	 * Index into the seven map colors of the last color handed out; -1 makes the next
	 * getNextMapLineColor call return the first color.
	 */
	static int lastColorIdx = -1;
	
	/** 
	 * Keeps old information toast message.
	 * Last toast, actually.*/
	static Toast s_oldInfoToast = null;
	
	/** 
	 * Keeps old warning toast message.
	 * Last toast, actually. */
	static Toast s_oldWarnToast = null;
	
	/** 
	 * Keeps old error toast message.
	 * Last toast, actually. */
	static Toast s_oldErrToast = null;
	
	/**
	 * Last type of shown toast message. */
	static int s_lastToastType = 0;
	
	/**
	 * Last duration time of shown toast message.*/
	static long s_lastToastDuration = 0;
	/**
	 * Time stamp of last shown toast message.*/
	static long s_lastToastTimeStamp = 0;

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private UIUtils() {
	}
	
	/**
	 * Wraps the whole title in a TypefaceCoolSpan built with the context and the Pacifico.ttf font
	 * file name, so the action bar draws the title in that font.
	 */
	public static void setCoolTitle4ActionBar(ActionBar ab, String title, Context ctx) {
		SpannableString ss = new SpannableString(title);
		
		ss.setSpan(
				new TypefaceCoolSpan(ctx, "Pacifico.ttf"),
				0,
				ss.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		ab.setTitle(ss);
	}
	
	/**
	 * Same as the title helper, but applies a TypefaceStdSpan to the whole subtitle.
	 */
	public static void setCoolSubTitle4ActionBar(ActionBar ab, String subTitle) {
		SpannableString ss = new SpannableString(subTitle);
		
		ss.setSpan(
				new TypefaceStdSpan(),
				0,
				ss.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		ab.setSubtitle(ss);
	}
	
	public static void startActivityFadeAnim(Context ctx, Intent intent) {
		// ActivityOptions and the startActivity overload that takes a Bundle exist only from Jelly
		// Bean on; older devices start the activity with the default transition.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = ActivityOptions.makeCustomAnimation(ctx, R.anim.fade_in, R.anim.disappear).toBundle();
            ctx.startActivity(intent, bundle);
        } else {
            ctx.startActivity(intent);
        }
	}
	
	/**
	 * ctx must really be an Activity, because it is cast for startActivityForResult; any other
	 * Context throws ClassCastException.
	 */
	public static void startActivityForResultFadeAnim(Context ctx, int requestCode, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Bundle bundle = ActivityOptions.makeCustomAnimation(ctx, R.anim.fade_in, R.anim.disappear).toBundle();
            ((Activity)ctx).startActivityForResult(intent, requestCode, bundle);
		} else {
			((Activity)ctx).startActivityForResult(intent, requestCode);
		}
	}
	
	public static void startActivityNoAnim(Context ctx, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Passing 0 for both animation resources asks for a custom transition with no
            // animation, which suppresses the default one.
            Bundle bundle = ActivityOptions.makeCustomAnimation(ctx, 0, 0).toBundle();
            ctx.startActivity(intent, bundle);
        } else {
            ctx.startActivity(intent);
        }
	}
	
	/**
	 * Uses the window token of the given view, so that view must be attached to the window that
	 * owns the keyboard; if the input method service is unavailable nothing happens.
	 */
	public static void hideKeyboard(View focusedView, Context ctx) {
		InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}
	
	public static void showKeyboard(View focusedView, Context ctx) {
		// Focus is requested first so the input method is shown for this view; SHOW_FORCED keeps
		// it up until it is hidden explicitly.
		focusedView.requestFocus();
		InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(focusedView, InputMethodManager.SHOW_FORCED);
		}
	}
	
	public static void setScreenBrightnessAuto(Activity act) {
		
		Window wnd = act.getWindow();			
		WindowManager.LayoutParams attrs = wnd.getAttributes();
		
		// BRIGHTNESS_OVERRIDE_NONE drops this window's override and returns to the system
		// brightness; setAttributes is what applies the change.
		attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		
		wnd.setAttributes(attrs);
		
	}
	
	public static void setScreenBrightness(int percent, Activity act) {
		
		// Clamps the percentage to 5–100 before converting to the 0–1 float the window expects: 3
		// becomes 0.05, 150 becomes 1.0, 60 becomes 0.6.
		if (percent < 5)
			percent = 5;
		else if (percent > 100)
			percent = 100;
		
		Window wnd = act.getWindow();			
		WindowManager.LayoutParams attrs = wnd.getAttributes();
		
		attrs.screenBrightness = percent / 100f;
		
		wnd.setAttributes(attrs);
		
	}
	
	/**
	 * The list of seven colors is rebuilt from resources on each call; only lastColorIdx persists
	 * between calls.
	 */
	public static int getNextMapLineColor(Context ctx) {
		List<Integer> colorsSet = new ArrayList<Integer>(7);
		
		final Resources res = ctx.getResources();
		
		colorsSet.add(res.getColor(R.color.map_line_blue));
		colorsSet.add(res.getColor(R.color.map_line_cyan));
		colorsSet.add(res.getColor(R.color.map_line_green));
		colorsSet.add(res.getColor(R.color.map_line_magnetta));
		colorsSet.add(res.getColor(R.color.map_line_orange));
		colorsSet.add(res.getColor(R.color.map_line_red));
		colorsSet.add(res.getColor(R.color.map_line_yellow));
		
		// Advances the index cyclically through 0..6: starting from -1 it yields 0, 1, … 6, and
		// once it is 6 the test 6 > 5 sends it back to 0.
		if (lastColorIdx > 5)
			lastColorIdx = 0;
		else
			++lastColorIdx;
		
		return colorsSet.get(lastColorIdx).intValue() - TRANSPARENCY_OF_MAP_COLOR;
	}
	
	/**
	 * Makes the next getNextMapLineColor call start again at the first color.
	 */
	public static void resetMapColor() {
		lastColorIdx = -1;
	}
	
	/**
	 * Shows the dialog at once; yesNoListener must be non-null, because each button and cancelling
	 * all call it.
	 */
	public static void showYesNoDialog(Context ctx, int titleId, int msgId, Integer iconId, final YesNoListener yesNoListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(titleId);
		builder.setMessage(msgId);
		
		if (iconId != null)
			builder.setIcon(iconId.intValue());
		
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						yesNoListener.yes();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						yesNoListener.no();
						dialog.dismiss();
					}
				});
		
		// Cancelling, via the back key or a touch outside since the dialog is cancelable, is
		// reported as no(), so the listener always hears exactly one answer.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				yesNoListener.no();
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		
		alert.show();
		
	}
	
	public interface YesNoListener {
		
		void yes();
		
		void no();
	}
	
	/**
	 * Recoloring is deferred to onShow because changeTheme looks up the dialog's title views,
	 * which are in place only once the dialog is shown.
	 */
	public static void setAlertDialogTheme(final AlertDialog alert, final Context ctx) {
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {

				changeTheme(alert, ctx);
			}
		});
	}

	public static void changeTheme(AlertDialog alertDialog, Context context) {
		// Resolves the theme attributes bg_colored and text_reversed to color resource ids through
		// loadResourceIdFromAttr, then loads the actual colors.
		int titleBgColor = context.getResources().getColor(UIUtils.loadResourceIdFromAttr(context, R.styleable.BaseThemeColors, R.attr.bg_colored));
		int titleTextColor = context.getResources().getColor(UIUtils.loadResourceIdFromAttr(context, R.styleable.BaseThemeColors, R.attr.text_reversed));

		// The title view is found by its platform resource name; if the name does not resolve or
		// the view is absent, the null check leaves the title untouched.
		int titleId = context.getResources().getIdentifier(UIUtils.ALERT_TITLE, UIUtils.ALERT_ID, UIUtils.ANDROID_STRING);
		View view = alertDialog.findViewById(titleId);

		if (view != null) {
			((TextView) view).setTextColor(titleTextColor);
			view.setBackgroundColor(titleBgColor);
		}
		
		titleId = context.getResources().getIdentifier(UIUtils.TITLE_DIVIDER, UIUtils.ALERT_ID, UIUtils.ANDROID_STRING);
		view = alertDialog.findViewById(titleId);

		if (view != null) {
			// An ImageView divider has its drawable cleared so the new background color shows
			// through; any other view only gets the background color.
			if (view instanceof ImageView) {
				((ImageView)view).setImageDrawable(null);
				view.setBackgroundColor(titleTextColor);
			} else
				view.setBackgroundColor(titleTextColor);
		}
	}
	
	
	/**
	 * Returns -1 when the attribute is not in aStyleable, and 0 when the attribute is present but
	 * not set to a resource in the current theme.
	 */
	public static int loadResourceIdFromAttr(Context context, int[] aStyleable, int attributeId) {
		int attrValueId = -1;

		TypedArray typedArray = context.obtainStyledAttributes(aStyleable);

		int resourceIdIndex = getIndexOfResource(attributeId, aStyleable);

		if (resourceIdIndex != -1) {
			attrValueId = typedArray.getResourceId(resourceIdIndex, 0);
			typedArray.recycle();
		}

		return attrValueId;
	}
	
	/**
	 * Linear search returning the position of the first entry equal to attributeId, or -1; that
	 * position is the index into the TypedArray obtained for the same styleable.
	 */
	private static int getIndexOfResource(int attributeId, int[] styleable) {

		int i = 0;
		for (i = 0; i < styleable.length; i++) {
			if (attributeId == styleable[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the milliseconds left on the previous toast only when it was of a different kind and
	 * is still running. Example: a warning shown at time 10000 for 4500 ms, followed by an info
	 * toast at 12000, gives 10000 + 4500 - 12000 = 2500; a toast of the same kind, or one that has
	 * run out, gives 0.
	 */
	private static long getAdditionalToastTime(int toastType) {
		long additionalTime = 0;
		
		if (toastType != s_lastToastType 
				&& s_lastToastTimeStamp + s_lastToastDuration > System.currentTimeMillis()){
			additionalTime = s_lastToastTimeStamp + s_lastToastDuration - System.currentTimeMillis();
		}
		
		return additionalTime;
	}
	
	public static void showInfoToast(final Activity ctx, String msg, int gravity, int dx, int dy) {
		final long duration = getToastTime(msg);
		final long additionalTime = getAdditionalToastTime(1);
		
		// time left after the first show, when the toast is shown once more
		final long secondDuration = (duration > 2999 ? duration - 3000 : duration - 1500) + additionalTime;
		
		final View layout;
		
		// The cached toast is reused only when gravity and both offsets match, so only its text
		// changes; otherwise a new toast is built on the application context with a freshly
		// inflated layout, and it replaces the cache.
		if (s_oldInfoToast != null 
				&& s_oldInfoToast.getGravity() == gravity
				&& s_oldInfoToast.getXOffset() == dx
				&& s_oldInfoToast.getYOffset() == dy) {
			
			layout = s_oldInfoToast.getView();
			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.info_toast_text);
		    text.setText(msg);

		} else {
			s_oldInfoToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_info_toast, (ViewGroup) ctx.findViewById(R.id.info_toast_layout_root));

			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.info_toast_text);
		    text.setText(msg);
		    
		    s_oldInfoToast.setGravity(gravity, dx, dy);
		    s_oldInfoToast.setView(layout);
		}
	    
	    // Messages of 3000 ms or more get LENGTH_LONG, shorter ones LENGTH_SHORT; the repeat delay
	    // above subtracts 3000 or 1500 to match these two cases.
	    if (duration > 2999) {
	    	s_oldInfoToast.setDuration(Toast.LENGTH_LONG);
	    } else {
	    	s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);
	    }
		
		s_oldInfoToast.show();
		
		// The repeat is skipped when 250 ms or less remains. The runnable reads the static field
		// when it runs, so if another info toast was cached by then, that newer toast is the one
		// shown again.
		if (secondDuration > 250) {
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					if (s_oldInfoToast != null) {
						s_oldInfoToast.show();
					}
					
				}
			};
			
			layout.postDelayed(r, secondDuration);
		}
		
		// Records this toast's kind, total time and start so that getAdditionalToastTime can
		// measure the overlap for the next toast.
		s_lastToastType = 1;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Same flow as showInfoToast, using the warning layout, the cached warning toast and kind 2.
	 */
	public static void showWarnToast(final Activity ctx, String msg, int gravity, int dx, int dy) {
		final long duration = getToastTime(msg);
		final long additionalTime = getAdditionalToastTime(2);
		
		// time left after the first show, when the toast is shown once more
		final long secondDuration = (duration > 2999 ? duration - 3000 : duration - 1500) + additionalTime;
		
		final View layout;
		
		if (s_oldWarnToast != null 
				&& s_oldWarnToast.getGravity() == gravity
				&& s_oldWarnToast.getXOffset() == dx
				&& s_oldWarnToast.getYOffset() == dy) {
			
			layout = s_oldWarnToast.getView();
			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.warn_toast_text);
		    text.setText(msg);

		} else {
			s_oldWarnToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_warn_toast, (ViewGroup) ctx.findViewById(R.id.warn_toast_layout_root));

			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.warn_toast_text);
		    text.setText(msg);
		    
		    s_oldWarnToast.setGravity(gravity, dx, dy);
		    s_oldWarnToast.setView(layout);
		}
	    
	    if (duration > 2999) {
	    	s_oldWarnToast.setDuration(Toast.LENGTH_LONG);
	    } else {
	    	s_oldWarnToast.setDuration(Toast.LENGTH_SHORT);
	    }
		
		s_oldWarnToast.show();
		
		if (secondDuration > 250) {
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					if (s_oldWarnToast != null) {
						s_oldWarnToast.show();
					}
					
				}
			};
			
			layout.postDelayed(r, secondDuration);
		}
		
		s_lastToastType = 2;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Same flow as showInfoToast, using the error layout, the cached error toast and kind 3.
	 */
	public static void showErrToast(final Activity ctx, String msg, int gravity, int dx, int dy) {
		final long duration = getToastTime(msg);
		final long additionalTime = getAdditionalToastTime(3);
		
		// time left after the first show, when the toast is shown once more
		final long secondDuration = (duration > 2999 ? duration - 3000 : duration - 1500) + additionalTime;
		
		final View layout;
		
		if (s_oldErrToast != null 
				&& s_oldErrToast.getGravity() == gravity
				&& s_oldErrToast.getXOffset() == dx
				&& s_oldErrToast.getYOffset() == dy) {
			
			layout = s_oldErrToast.getView();
			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.err_toast_text);
		    text.setText(msg);

		} else {
			s_oldErrToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_err_toast, (ViewGroup) ctx.findViewById(R.id.err_toast_layout_root));

			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.err_toast_text);
		    text.setText(msg);
		    
		    s_oldErrToast.setGravity(gravity, dx, dy);
		    s_oldErrToast.setView(layout);
		}
	    
	    if (duration > 2999) {
	    	s_oldErrToast.setDuration(Toast.LENGTH_LONG);
	    } else {
	    	s_oldErrToast.setDuration(Toast.LENGTH_SHORT);
	    }
		
		s_oldErrToast.show();
		
		if (secondDuration > 250) {
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					if (s_oldErrToast != null) {
						s_oldErrToast.show();
					}
					
				}
			};
			
			layout.postDelayed(r, secondDuration);
		}
		
		s_lastToastType = 3;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Error toast shown once with LENGTH_SHORT and no repeat; it shares the cached error toast
	 * with showErrToast.
	 */
	public static void showErrToastLowDuration(Activity ctx, String msg, int gravity, int dx, int dy) {
		final View layout;
		
		if (s_oldErrToast != null 
				&& s_oldErrToast.getGravity() == gravity
				&& s_oldErrToast.getXOffset() == dx
				&& s_oldErrToast.getYOffset() == dy) {
			
			layout = s_oldErrToast.getView();
			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.err_toast_text);
		    text.setText(msg);

		} else {
			s_oldErrToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_err_toast, (ViewGroup) ctx.findViewById(R.id.err_toast_layout_root));

			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.err_toast_text);
		    text.setText(msg);
		    
		    s_oldErrToast.setGravity(gravity, dx, dy);
		    s_oldErrToast.setView(layout);
		}
	    
	    s_oldErrToast.setDuration(Toast.LENGTH_SHORT);
	    
		
		s_oldErrToast.show();
		
		s_lastToastType = 3;
		// A fixed 1500 ms is recorded instead of a length-based time, and no leftover time from
		// earlier toasts is added.
		s_lastToastDuration = 1500;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Info counterpart of showErrToastLowDuration: one LENGTH_SHORT show, no repeat, and 1500 ms
	 * recorded as kind 1.
	 */
	public static void showInfoToastLowDuration(Activity ctx, String msg, int gravity, int dx, int dy) {
		final View layout;
		
		if (s_oldInfoToast != null 
				&& s_oldInfoToast.getGravity() == gravity
				&& s_oldInfoToast.getXOffset() == dx
				&& s_oldInfoToast.getYOffset() == dy) {
			
			layout = s_oldInfoToast.getView();
			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.info_toast_text);
		    text.setText(msg);

		} else {
			s_oldInfoToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_info_toast, (ViewGroup) ctx.findViewById(R.id.info_toast_layout_root));

			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.info_toast_text);
		    text.setText(msg);
		    
		    s_oldInfoToast.setGravity(gravity, dx, dy);
		    s_oldInfoToast.setView(layout);
		}
	    
	    s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);
	    
		
		s_oldInfoToast.show();
		
		s_lastToastType = 1;
		s_lastToastDuration = 1500;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Warning counterpart of showErrToastLowDuration: one LENGTH_SHORT show, no repeat, and 1500
	 * ms recorded as kind 2.
	 */
	public static void showWarnToastLowDuration(Activity ctx, String msg, int gravity, int dx, int dy) {
		final View layout;
		
		if (s_oldWarnToast != null 
				&& s_oldWarnToast.getGravity() == gravity
				&& s_oldWarnToast.getXOffset() == dx
				&& s_oldWarnToast.getYOffset() == dy) {
			
			layout = s_oldWarnToast.getView();
			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.warn_toast_text);
		    text.setText(msg);

		} else {
			s_oldWarnToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_warn_toast, (ViewGroup) ctx.findViewById(R.id.warn_toast_layout_root));

			// set the text in the view
		    TextView text = (TextView) layout.findViewById(R.id.warn_toast_text);
		    text.setText(msg);
		    
		    s_oldWarnToast.setGravity(gravity, dx, dy);
		    s_oldWarnToast.setView(layout);
		}
	    
	    s_oldWarnToast.setDuration(Toast.LENGTH_SHORT);
		s_oldWarnToast.show();
		
		s_lastToastType = 2;
		s_lastToastDuration = 1500;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Allows 150 ms per character, clamped to 1500–6000: 5 characters give 750, raised to 1500; 20
	 * give 3000; 50 give 7500, cut to 6000.
	 */
	private static long getToastTime(String toastText) {
		
		
		final int txtLen = toastText.length();
		
		long rv = txtLen * 100 + txtLen * 50;
		
		if (rv < 1500)
			rv = 1500;
		else if (rv > 6000)
			rv = 6000;
		
		return rv;
	}
	
	/**
	 * Builds the dialog without showing it, so the caller can still call setAlertDialogTheme and
	 * then show it; clickListener is optional and is called only for the OK button.
	 */
	public static AlertDialog getOkDialog(Context ctx, int titleId, int msgId, Integer iconId, final DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(titleId);
		builder.setMessage(msgId);
		
		if (iconId != null)
			builder.setIcon(iconId.intValue());
		
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (clickListener != null) {
							clickListener.onClick(dialog, id);
						}
						
						dialog.dismiss();
					}
				});
		
		// Cancelling only dismisses the dialog; clickListener is not told about it.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
		return builder.create();
		
	}
	
	
}
