/*
 * Hosts a map, a transport list and a side drawer, with a "blind" control that splits the screen
 * between the map and a bottom panel; the blind's position is saved in preferences and reapplied
 * on first window focus. A background thread, started in onStart, polls a GPS text feed every four
 * seconds. On every 100th cycle it also scrapes the site page for the current GPS file name and
 * reloads routes and stops. Parsed data goes into the application-wide Model, and the list and
 * drawer are then refreshed on the UI thread. The volatile updating flag and updateTask reference
 * tie the worker to the lifecycle: onStop clears the flag, interrupts the thread and persists the
 * last GPS time and the model to disk. Transport data older than ten minutes is cleared on start
 * and whenever a GPS download fails.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.RndApp;
import com.blogspot.dordenix.krdtransit.commons.CustomWaitWindow;
import com.blogspot.dordenix.krdtransit.commons.Prefs;
import com.blogspot.dordenix.krdtransit.model.Model;
import com.blogspot.dordenix.krdtransit.model.Ts;
import com.blogspot.dordenix.krdtransit.net.TextLoader;
import com.blogspot.dordenix.krdtransit.ui.transport.TransportListFragment;
import com.blogspot.dordenix.krdtransit.util.LocationUtils;
import com.blogspot.dordenix.krdtransit.util.PackageUtils;
import com.blogspot.dordenix.krdtransit.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends AppCompatActivity {
	
	public static final String CUR_GRAVITY = "curGravity";
	/**
	 * Pause between GPS polls, so the 100-cycle route and stops refresh recurs roughly every 400
	 * seconds plus download time.
	 */
	static final long DATA_UPDATE_INTERVAL_MS = 4000L;
	/**
	 * Prefix joined with the file name that updateGpsUrl extracts from the site page.
	 */
	static final String GPS_URL_START = "http://marsruty.ru/krasnodar/";
	static final String ROUTES_URL = "http://marsruty.ru/krasnodar/krasnodar/routes.txt";
	static final String SITE_URL = "http://marsruty.ru/krasnodar/#bus/map";
	static final String STOPS_URL = "http://marsruty.ru/krasnodar/krasnodar/stops.txt";
	
	SideMenuLeftFragment mSideMenuLeftFragment = null;
	ImageView mover = null;
	LinearLayout moverLine = null;
	FrameLayout bottomContent = null;
	FrameLayout contentRoot = null;
	FrameLayout map = null;
	
	/**
	 * -1 means no blind position has been applied yet; onWindowFocusChanged relies on this to
	 * restore the saved position only once.
	 */
	int curGravity = -1;
	int moverHeightPx = 0;
	
	TransportListFragment transportListFragment = null;
	MapFragment mapFragment = null;
	
	String lastClickedTsNum = null;
	
	/**
	 * Volatile because the worker thread and the UI thread both read and write these fields.
	 */
	volatile boolean updating = false;
	volatile Thread updateTask = null;
	volatile TextLoader gpsLoader = null;
	volatile TextLoader stopsLoader = null;
	volatile TextLoader routesLoader = null;
	
	/**
	 * Millisecond time of the last successful GPS download; 0 means unknown, so
	 * clearObsoleteTsIfNeeded falls back to the persisted value.
	 */
	volatile long lastGpsTime = 0;
	volatile boolean resumed = false;
	
	CustomWaitWindow dlg = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resumed = false;
		// Initial feed address, replaced by updateGpsUrl once the site page yields a file name.
		gpsLoader = new TextLoader("http://marsruty.ru/krasnodar/gps.txt");
		stopsLoader = new TextLoader(STOPS_URL);
		routesLoader = new TextLoader(ROUTES_URL);
		
		lastClickedTsNum = null;
		
		setContentView(R.layout.activity_main);
		
		// 5 * 30 / 3 = 50 dp; at density 2.0 this gives 100 px, and moveBlind shifts the mover by
		// a third of it (-33 px).
		moverHeightPx = Math.round(5 * 30 * getResources().getDisplayMetrics().density / 3);
		
		mSideMenuLeftFragment = (SideMenuLeftFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.setRouteBtn((ImageButton)findViewById(R.id.route_to_btn));
		transportListFragment = (TransportListFragment) getSupportFragmentManager().findFragmentById(R.id.list_frag);
		// Set up the drawer.
		mSideMenuLeftFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		mover = (ImageView) findViewById(R.id.mover);
		moverLine = (LinearLayout) findViewById(R.id.mover_line);
		bottomContent = (FrameLayout) findViewById(R.id.containerBottom);
		contentRoot = (FrameLayout)findViewById(R.id.content_root);
		map = (FrameLayout)findViewById(R.id.map);
		
		mover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nextBlindPosition();
			}
		});
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs only while curGravity is still -1. Deferring this from onCreate matters because the
		// CENTER case reads contentRoot's height.
		if(hasFocus && (curGravity == -1)) {
			if(Prefs.isPrefExist(CUR_GRAVITY, this)){
				moveBlind(Prefs.readInt(CUR_GRAVITY, this));
			} else {
				moveBlind(Gravity.CENTER);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Drops stale transport and routes before polling starts, using the persisted timestamp
		// when lastGpsTime is still 0.
		clearObsoleteTsIfNeeded();
		// Resets the flag so startPeriodicallyUpdates always launches a new thread; an older
		// thread exits once updateTask no longer points at it.
		updating = false;
		startPeriodicallyUpdates();
	}

	/**
	 * Stores the gravity in preferences, then sizes the map and bottom panel and places the mover
	 * and its line. TOP and BOTTOM leave the map full height; BOTTOM shrinks the panel to 1 px.
	 */
	void moveBlind(int gravity) {
		Prefs.putInt(gravity, CUR_GRAVITY, this);
		curGravity = gravity;
		FrameLayout.LayoutParams lpMover = (FrameLayout.LayoutParams)mover.getLayoutParams();
		FrameLayout.LayoutParams lpLine = (FrameLayout.LayoutParams)moverLine.getLayoutParams();
		FrameLayout.LayoutParams lpBottomContent = (FrameLayout.LayoutParams)bottomContent.getLayoutParams();
		FrameLayout.LayoutParams lpMapContent = (FrameLayout.LayoutParams)map.getLayoutParams();
		if(Gravity.TOP == gravity) {
			// A negative third of the mover's height pushes part of it past the top edge.
			lpMover.topMargin = -moverHeightPx / 3;
			lpMover.bottomMargin = 0;
			lpMover.gravity = Gravity.TOP | Gravity.RIGHT;
			mover.setLayoutParams(lpMover);
			
			lpLine.bottomMargin = 0;
			lpLine.topMargin = 0;
			lpLine.gravity = Gravity.TOP;
			moverLine.setLayoutParams(lpLine);
			
			lpBottomContent.height = FrameLayout.LayoutParams.MATCH_PARENT;
			bottomContent.setLayoutParams(lpBottomContent);
			
			lpMapContent.height = FrameLayout.LayoutParams.MATCH_PARENT;
			map.setLayoutParams(lpMapContent);
		} else if(Gravity.BOTTOM == gravity) {
			lpMover.bottomMargin = -moverHeightPx / 3;
			lpMover.topMargin = 0;
			lpMover.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			mover.setLayoutParams(lpMover);
			
			lpLine.bottomMargin = 0;
			lpLine.topMargin = 0;
			lpLine.gravity = Gravity.BOTTOM;
			moverLine.setLayoutParams(lpLine);
			
			lpBottomContent.height = 1;
			bottomContent.setLayoutParams(lpBottomContent);

			lpMapContent.height = FrameLayout.LayoutParams.MATCH_PARENT;
			map.setLayoutParams(lpMapContent);
		} else if(Gravity.CENTER == gravity) {
			int rootH = contentRoot.getHeight();
			int centerDy = rootH / 9;
			lpMover.bottomMargin = 0;
			lpMover.topMargin = centerDy;
			lpMover.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			mover.setLayoutParams(lpMover);
			
			lpLine.bottomMargin = 0;
			lpLine.topMargin = centerDy;
			lpLine.gravity = Gravity.CENTER_VERTICAL;
			moverLine.setLayoutParams(lpLine);
			
			lpBottomContent.height = (rootH / 2) - centerDy;
			bottomContent.setLayoutParams(lpBottomContent);

			lpMapContent.height = (rootH / 2) + centerDy;
			map.setLayoutParams(lpMapContent);
		}
	}

	/**
	 * Toggles CENTER to BOTTOM; any other position, including TOP, goes to CENTER.
	 */
	void nextBlindPosition(){
		if(Gravity.CENTER == curGravity){
			moveBlind(Gravity.BOTTOM);
		} else {
			moveBlind(Gravity.CENTER);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only CENTER depends on the root height, so it is recomputed 100 ms later, letting the
		// new layout settle first.
		if(Gravity.CENTER == curGravity) {
			contentRoot.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					moveBlind(Gravity.CENTER);
				}
			}, 100);
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			UIUtils.setCoolTitle4ActionBar(actionBar, getString(R.string.app_name_en), this);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mSideMenuLeftFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The home button toggles the drawer and consumes the click.
		if(id == android.R.id.home) {
			if (mSideMenuLeftFragment.isDrawerOpen()) {
				mSideMenuLeftFragment.closeDrawer();
			} else {
				mSideMenuLeftFragment.openDrawer();
			}
			return true;
		}
		// Each action item acts on the map and then returns whatever the superclass returns.
		if (id == R.id.action_cur_location) {
			mapFragment.centerMapOnCurrentLocation(true);
			return super.onOptionsItemSelected(item);
		} else if (id == R.id.action_bus_stops) {
			mapFragment.switchNearStops();
			return super.onOptionsItemSelected(item);
		} else if (id == R.id.action_routes) {
			mapFragment.switchTraffic();
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the wait dialog, if one is showing.
			if(dlg != null && dlg.isShowing()) {
				dlg.dismiss();
				dlg = null;
				return true;
			}
			if (mSideMenuLeftFragment.isDrawerOpen()) {
				// resetFilter returning true consumes Back while leaving the drawer open; only
				// false closes it.
				if(!mSideMenuLeftFragment.resetFilter()) {
					mSideMenuLeftFragment.closeDrawer();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		alertIfLocationServicesDisabled();
		// After 500 ms, and only while polling runs, warns when offline and redraws from the
		// current model.
		map.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(updating) {
					if(!PackageUtils.isOnline(MainActivity.this)) {
						UIUtils.showErrToast(MainActivity.this, getString(R.string.error_no_inet_access), Gravity.CENTER, 0, 0);
					}
					updateUi();
				}
			}
		}, 500);

	}

	@Override
	protected void onStop() {
		if(dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
		// Polling is stopped before the superclass call; then the last GPS time is stored in the
		// app config and the model is written to disk.
		stopPeriodicallyUpdates();
		super.onStop();
		getModel().getAppConfig().setLastUpdateTs(lastGpsTime);
		Model.syncDataToLocalDisk(this);
	}
	
	/**
	 * When location services are off, offers to open location settings, falling back to general
	 * settings. If neither screen exists, nothing happens.
	 */
	void alertIfLocationServicesDisabled() {
		if (!LocationUtils.isLocationServicesEnabled(this)) {
			// Невозможно получить местоположение!
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getResources().getString(R.string.gps_disabled));
			dialog.setPositiveButton(
					getResources().getString(R.string.open_location_settings),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface paramDialogInterface,
								int paramInt) {
							paramDialogInterface.dismiss();
							try {
								Intent myIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								UIUtils.startActivityFadeAnim(MainActivity.this, myIntent);
								return;
							} catch (ActivityNotFoundException e) {
								try {
									Intent myIntent = new Intent(
											Settings.ACTION_SETTINGS);
									UIUtils.startActivityFadeAnim(MainActivity.this, myIntent);
									return;
								} catch (ActivityNotFoundException e1) {
									return;
								}
							}
						}
					});
			dialog.setNegativeButton(
					getString(R.string.do_not_open_location_settings),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface paramDialogInterface,
								int paramInt) {
							paramDialogInterface.dismiss();
						}
					});
			dialog.show();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// The worker copies each loader into a local before use, so nulling them here cannot fail
		// mid-download.
		gpsLoader = null;
		stopsLoader = null;
		routesLoader = null;
		super.onDestroy();
	}

	void startPeriodicallyUpdates() {
		// Guarded so repeated calls do not start a second thread while one is running.
		if(!updating) {
			updating = true;
			updateTask = new Thread(new Runnable() {
				
				@Override
				public void run() {
					long cycles = 0;
					// The loop ends when updating is cleared, the thread reference is dropped or
					// points at a newer thread, or the thread is interrupted.
					while (updating && (updateTask == Thread.currentThread()) && !Thread.currentThread().isInterrupted()) {
						// refresh the GPS url and the routes/stops data every 100 cycles
						if((cycles % 100) == 0) { 
							updateGpsUrl();
							updateRoutesData();
						}
						updateGpsData();
						// wait needs the Runnable's monitor. Nothing in this class calls notify,
						// so the wait ends by timeout or by interrupt.
						synchronized (this) {
							try {
								wait(DATA_UPDATE_INTERVAL_MS);
							} catch (InterruptedException e) {
								// The thrown exception clears the interrupt status, so the loop
								// condition would not see it; the break is required.
								break;
							}
							cycles++;
						}
					}
					// Also reached when the thread ends by itself, so a later start can launch a
					// new thread; an old thread leaves the flag to the thread started after it.
					if (updateTask == Thread.currentThread()) {
						updating = false;
					}
				}
			});
			updateTask.start();
		}
	}
	
	void stopPeriodicallyUpdates() {
		// interrupt wakes the worker's wait. Nulling updateTask makes the exiting thread's final
		// check leave updating alone.
		if (updating) {
			updating = false;
			if (updateTask != null) {
				updateTask.interrupt();
				updateTask = null;
			}
		}
	}

	void updateRoutesData() {
		// Read once, since onDestroy may null the loaders while this thread runs.
		TextLoader stops = stopsLoader;
		TextLoader routes = routesLoader;
		if (updating && stops != null && routes != null) {
			String stopsData = stops.download();
			String routesData = routes.download();
			// Both files must download. A model rejection (IllegalArgumentException) is ignored,
			// and the previous routes stay in place.
			if((stopsData != null) && (routesData != null)){
				try {
					getModel().loadRoutesStopsData(routesData, stopsData);
				} catch (IllegalArgumentException ignored) {						
				}
			}
		}
	}
	
	/**
	 * Finds the ", krasnodar: {" block, then the quoted urlGPS value, and keeps only the part
	 * after its last slash. For example, a value ending in /x.txt makes the loader fetch
	 * GPS_URL_START + "x.txt". On any miss, gpsLoader is left unchanged.
	 */
	void updateGpsUrl() {
		if (updating) {
			TextLoader siteLoader = new TextLoader(SITE_URL);
			String siteText = siteLoader.download();
			if(siteText != null) {
				int jsonStartIdx = siteText.indexOf(", krasnodar: {");
				if(jsonStartIdx != -1) {
					String paramName = ", urlGPS:  '";
					int paramStartIdx = siteText.indexOf(paramName, jsonStartIdx);
					if(paramStartIdx != -1) {
						int valueStartIdx = paramStartIdx + paramName.length();
						int valueEndIdx = siteText.indexOf("'", valueStartIdx + 1);
						if(valueEndIdx != -1) {
							String dynamicGpsUrl = siteText.substring(valueStartIdx, valueEndIdx);
							int lastSlashIdx = dynamicGpsUrl.lastIndexOf("/");
							if(lastSlashIdx != -1) {
								dynamicGpsUrl = dynamicGpsUrl.substring(lastSlashIdx + 1);
							}
							gpsLoader = new TextLoader(GPS_URL_START + dynamicGpsUrl);
						}
					}
				}
			}
		}
	}
	
	void updateGpsData() {
		// Read once, since updateGpsUrl or onDestroy may replace the loader concurrently.
		TextLoader loader = gpsLoader;
		if (updating && loader != null) {
			String gpsData = loader.download();
			if(gpsData != null) {
				// Stamped before parsing, so even a payload the model rejects counts as fresh
				// data.
				lastGpsTime = System.currentTimeMillis();
				try {
					getModel().loadGpsData(gpsData, mapFragment.getCurrentLocation());
					// Checked again on the UI thread, because polling may stop between posting and
					// running.
					if (updating) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (updating) {
									updateUi();
								}
							}
						}); 
					}
				} catch (IllegalArgumentException ignored) {
				}
			} else {
				// A failed download triggers the age check, so ten minutes without data empties
				// the transport and routes.
				clearObsoleteTsIfNeeded();
			}
		}
	}
	
	void clearObsoleteTsIfNeeded() {
		// On the first call after launch, the time persisted in onStop is used.
		if (lastGpsTime == 0) {
			lastGpsTime = getModel().getAppConfig().getLastUpdateTs();
		}

		// data older than 10 minutes is dropped
		if (lastGpsTime + 600000L < System
				.currentTimeMillis()) {
			getModel().clearTransport();
			getModel().clearRoutes();
		}
	}

	void updateUi() {
		if (updating) {
			Model model = ((RndApp)getApplication()).getModel();
			// The fragment receives a copy, so later changes to the model's collection do not
			// alter the list it holds.
			List<Ts> tses = new ArrayList<Ts>(model.getTransport());
			transportListFragment.updateUi(model, tses);
			mSideMenuLeftFragment.updateUi(model);
		}
	}

	public Model getModel() {
		return ((RndApp)getApplication()).getModel();
	}

	public void showTsOnMap(Ts ts) {
		// Ignored while polling is stopped.
		if (updating) {
			mapFragment.showTsOnMap(ts);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
}
