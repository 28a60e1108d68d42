/*
 * Static, stateless queries about the device and the app: storage and network state, whether the
 * home launcher is in front, screen and lock state, memory and CPU counts, the app's label and
 * version, screen size, converting a drawable to a bitmap, and a label for the Android release.
 * Each method reads system services, Build or Runtime afresh on every call and keeps nothing
 * between calls. getFullVersionNumber builds on getAppVersion.
 */
package com.blogspot.dordenix.krdtransit.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class PackageUtils {
	/**
	 * MEDIA_MOUNTED is the state in which external storage can be read and written.
	 */
	public static boolean isSDCardReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Returns true unless there is a connected active network, background data is allowed and the
	 * connection is not mobile EDGE or GPRS. For example, connected Wi-Fi gives false, mobile data
	 * on EDGE gives true and no network gives true.
	 */
	public static boolean isBadNetwork(Context context) {
		boolean res = true;
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null
				&& mConnectivityManager.getBackgroundDataSetting()
				&& mNetworkInfo.isConnected()) {
			int netType = mNetworkInfo.getType();
			int netSubtype = mNetworkInfo.getSubtype();
			if (!((netType == ConnectivityManager.TYPE_MOBILE)
					&& (netSubtype == TelephonyManager.NETWORK_TYPE_EDGE || netSubtype == TelephonyManager.NETWORK_TYPE_GPRS))) {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Checked only when the active network is connected and background data is allowed; then a
	 * connected Wi-Fi network, or failing that WiMAX, or failing that Ethernet, gives true.
	 */
	public static boolean isOnWiFi(Context context) {
		boolean res = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

		if (activeNetworkInfo != null) {
			if (cm.getBackgroundDataSetting() && activeNetworkInfo.isConnected()) {
				NetworkInfo wifiNetworkInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				res = (wifiNetworkInfo != null && wifiNetworkInfo.isConnected());

				if (!res) {
					// try if we have wimax...
					NetworkInfo wimaxNetworkInfo = cm
							.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

					res = (wimaxNetworkInfo != null && wimaxNetworkInfo.isConnected());

					if (!res) {
						// try if ethernet available...
						NetworkInfo ethernetNetworkInfo = cm
								.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

						res = (ethernetNetworkInfo != null && ethernetNetworkInfo
								.isConnected());
					}
				}
			}
		}
		return res;
	}

	/**
	 * True for any connected active network, whatever its type.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		return net != null && net.isConnected();
	}

	/**
	 * Collects the package of every activity that answers the HOME intent. It then checks whether
	 * the base activity of the top running task, the only one requested, belongs to one of those
	 * packages, comparing names without regard to case.
	 */
	public static boolean isSystemLauncherShowing(Context context) {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		List<String> myHomes = new ArrayList<String>();
		List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(
				startMain, 0);
		for (ResolveInfo info : infos) {
			myHomes.add(info.activityInfo.packageName);
		}
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(1);
		if (runningTasks != null) {
			for (ActivityManager.RunningTaskInfo aInfo : runningTasks) {
				if (aInfo != null && aInfo.numRunning > 0) {
					ComponentName mComponentInfo = aInfo.baseActivity;
					for (String homeApp : myHomes) {
						if (homeApp.equalsIgnoreCase(mComponentInfo.getPackageName())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Asks PowerManager whether the screen is on.
	 */
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/**
	 * The largest heap, in bytes, that the VM will try to use.
	 */
	public static long getMaxMemoryBytes() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * Counts entries in the CPU directory whose whole name is "cpu" followed by one digit, so
	 * names such as cpufreq are excluded. Any exception, including one from a failed listing,
	 * gives 1.
	 */
	public static int getNumCores() {
		int cores;
		try {
			File dir = new File("/sys/devices/system/cpu/");

			File[] files = dir
					.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return Pattern.matches("cpu[0-9]", pathname.getName());
						}
					});
			cores = files.length;
		} catch (Exception e) {
			cores = 1;
		}

		return cores;
	}

	/**
	 * Returns the label of this package's ApplicationInfo, or "unknown" if the package is not
	 * found.
	 */
	public static String getAppName(Context context) {
		String result;

		PackageManager pm = context.getApplicationContext().getPackageManager();

		try {
			result = pm.getApplicationLabel(pm
					.getPackageInfo(context.getPackageName(), 0).applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			result = "unknown";
		}

		return result;
	}

	/**
	 * Returns the versionName of this package, or "unknown" if the package is not found.
	 */
	public static String getAppVersion(Context context) {
		String versionName;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "unknown";
		}
		return versionName;
	}

	/**
	 * Gives the diagonal in inches from the physical width and height. For example, 1080 by 1920
	 * pixels at 432 dpi is 2.5 by about 4.44 inches, so about 5.1 inches diagonally.
	 */
	public static double getScreenSizeInches(Resources res) {
		final DisplayMetrics dm = res.getDisplayMetrics();

		return Math.sqrt(
				Math.pow(dm.widthPixels / dm.xdpi, 2)
						+ Math.pow(dm.heightPixels / dm.ydpi, 2));
	}

	/**
	 * Width in pixels divided by horizontal dpi, as float division because xdpi is a float.
	 */
	public static float getScreenWidthInches(Resources res) {
		final DisplayMetrics dm = res.getDisplayMetrics();

		return dm.widthPixels / dm.xdpi;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn at its intrinsic
	 * size onto a new ARGB_8888 bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
					.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * Reports keyguard restricted-input mode, and false when no KeyguardManager is returned.
	 */
	public static boolean isScreenLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		//noinspection SimplifiableIfStatement
		if (km != null) {
			return km.inKeyguardRestrictedInputMode();
		}
		return false;
	}

	/**
	 * Maps SDK_INT to a label; unlisted levels fall to the default, so level 22 gives
	 * "Android_API_LVL_22".
	 */
	public static String getAndroidVersionAsString() {
		String codename;
		final int vers = Build.VERSION.SDK_INT;

		switch (vers) {
			case Build.VERSION_CODES.CUR_DEVELOPMENT:
				codename = "Android_DEV_Build";
				break;
			case Build.VERSION_CODES.BASE:
				codename = "Android_1_0";
				break;
			case Build.VERSION_CODES.BASE_1_1:
				codename = "Android_1_1";
				break;
			case Build.VERSION_CODES.CUPCAKE:
				codename = "Android_CUPCAKE";
				break;
			case Build.VERSION_CODES.DONUT:
				codename = "Android_DONUT";
				break;
			case Build.VERSION_CODES.ECLAIR:
				codename = "Android_ECLAIR";
				break;
			case Build.VERSION_CODES.ECLAIR_0_1:
				codename = "Android_ECLAIR_0_1";
				break;
			case Build.VERSION_CODES.ECLAIR_MR1:
				codename = "Android_ECLAIR_MR1";
				break;
			case Build.VERSION_CODES.FROYO:
				codename = "Android_FROYO";
				break;
			case Build.VERSION_CODES.GINGERBREAD:
				codename = "Android_GINGERBREAD";
				break;
			case Build.VERSION_CODES.GINGERBREAD_MR1:
				codename = "Android_GINGERBREAD_MR1";
				break;
			case Build.VERSION_CODES.HONEYCOMB:
				codename = "Android_HONEYCOMB";
				break;
			case Build.VERSION_CODES.HONEYCOMB_MR1:
				codename = "Android_HONEYCOMB_MR1";
				break;
			case Build.VERSION_CODES.HONEYCOMB_MR2:
				codename = "Android_HONEYCOMB_MR2";
				break;
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
				codename = "Android_ICE_CREAM_SANDWICH";
				break;
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
				codename = "Android_ICE_CREAM_SANDWICH_MR1";
				break;
			case Build.VERSION_CODES.JELLY_BEAN:
				codename = "Android_JELLY_BEAN";
				break;
			case Build.VERSION_CODES.JELLY_BEAN_MR1:
				codename = "Android_JELLY_BEAN_MR1";
				break;
			case Build.VERSION_CODES.JELLY_BEAN_MR2:
				codename = "Android_JELLY_BEAN_MR2";
				break;
			case Build.VERSION_CODES.KITKAT:
				codename = "Android_KITKAT";
				break;
			case Build.VERSION_CODES.KITKAT_WATCH:
				codename = "Android_KITKAT_WATCH";
				break;
			case Build.VERSION_CODES.LOLLIPOP:
				codename = "Android_LOLLIPOP";
				break;
			default:
				codename = "Android_API_LVL_" + vers;
				break;
		}

		return codename;
	}

	/**
	 * Prefixes the version name with "v.", so a missing package gives "v.unknown".
	 */
	public static String getFullVersionNumber(Context context) {
		return "v." + PackageUtils.getAppVersion(context);
	}
}
