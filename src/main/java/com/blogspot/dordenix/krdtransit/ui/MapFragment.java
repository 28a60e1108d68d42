/*
 * Shows live transit vehicles, nearby stops and drawn routes on a Google map centred on the user's
 * location. init, called from onAttach and onStart, checks Play services, configures the map and
 * builds a location client that onStart connects. On connection, startPeriodicUpdates reads the
 * last location, subscribes to fused location updates and starts a low-priority loop. Every two
 * seconds that loop copies the model's vehicles, recalculates their coordinates and posts
 * updateUi. updateUi waits on a worker until the camera stops moving, chooses a search radius,
 * then adds, moves, dims or removes markers on the UI thread. The UI and worker threads share the
 * synchronized marker maps and the volatile flags running and uiUpdating; stops and routes are
 * drawn on demand from map clicks.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.cache.Cache;
import com.blogspot.dordenix.krdtransit.cache.SDCache;
import com.blogspot.dordenix.krdtransit.model.CategoryType;
import com.blogspot.dordenix.krdtransit.model.Model;
import com.blogspot.dordenix.krdtransit.model.Route;
import com.blogspot.dordenix.krdtransit.model.Stop;
import com.blogspot.dordenix.krdtransit.model.TransCat;
import com.blogspot.dordenix.krdtransit.model.Ts;
import com.blogspot.dordenix.krdtransit.util.LocationUtils;
import com.blogspot.dordenix.krdtransit.util.PackageUtils;
import com.blogspot.dordenix.krdtransit.util.UIUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ErrorDialogFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MapFragment extends SupportMapFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Used by setDefaultLocation when the fused provider has no last known location.
     */
    static final LatLng CENTER_GPS = new LatLng(45.041404, 38.977003); // координаты Краснодара

    /**
     * One request code for the Play services error dialog and the connection resolution activity;
     * onActivityResult reacts only to this code.
     */
    static final int CONNECTION_FAILURE_RES_REQ = 9000;

    static final float STD_MARKER_ALPHA = 1.0f;
    /**
     * updateUi treats an options alpha above 0.2 as "marker already on the map", so both display
     * alphas must stay above 0.2 and the 0.1 set in moFromTs must stay below it.
     */
    static final float STOPPED_MARKER_ALPHA = 0.3f;
    /**
     * Count of active vehicles kept inside the search radius; drawStops uses a third of it, so
     * with 120 it draws at most 42 stops (j runs from 0 to 41).
     */
    static final int MAX_PINS_COUNT = 120;

    /**
     * Length of the wait between background refresh cycles; location fixes are requested at the
     * same rate.
     */
    static final long MARKERS_UPDATE_INTERVAL_MS = 2 * 1000;
    static final long LOCATION_UPDATE_INTERVAL_MS = 2 * 1000;

    /**
     * Formats kilometres with at most two decimals, e.g. 1.236 becomes "1.24"; the decimal
     * separator follows the default locale.
     */
    final DecimalFormat doubleFormatter = new DecimalFormat("#.##");

    /**
     * Set by init from the Play services check and by onActivityResult; connection and location
     * calls are guarded by it.
     */
    volatile boolean googlePlayServicesAvailable = false;

    GoogleMap map = null;

    /**
     * Written by onLocationChanged and readLastLocation, and read on the UI thread and the worker
     * threads, so it is volatile.
     */
    volatile Location currentLocation = null;
    volatile GoogleApiClient googleApiClient = null;
    volatile LocationRequest locationRequest = null;

    /**
     * True between onStart and onStop; the background loop, the camera-settle worker and every
     * posted runnable check it so that no work continues after the fragment stops.
     */
    volatile boolean running = false;
    volatile Cache sdCache = null;

    /**
     * Marker options per vehicle, keyed by gos number. moFromTs fills it on the worker thread and
     * the UI runnable mutates the same objects, so the map is synchronized.
     */
    final Map<String, MarkerOptions> tsesMarkerOptions = Collections.synchronizedMap(new HashMap<String, MarkerOptions>());
    /**
     * Markers actually added to the map, keyed by gos number; getTsByMarker scans it to map a
     * clicked marker back to a vehicle.
     */
    final Map<String, Marker> onMapTses = Collections.synchronizedMap(new HashMap<String, Marker>());

    /**
     * Created lazily by drawSearchAreaCircle and reset to null whenever the map is cleared, so a
     * fresh circle is added after a clear.
     */
    Circle searchArea = null;

    /**
     * Set when a refresh cycle begins and cleared when it ends, so updateUi calls that arrive
     * during a cycle are dropped, not queued.
     */
    volatile boolean uiUpdating = false;
    /**
     * Latest camera sample, read on the UI thread and compared on the settle worker.
     */
    volatile CameraPosition cameraPosition = null;
    /**
     * Previous camera sample for the settle loop. While it is null no cycle has run yet, and
     * readLastLocation uses that to centre the map only once.
     */
    volatile CameraPosition oldPosition = null;

    /**
     * Stop markers keyed by stop id; getStopByMarker scans it in reverse.
     */
    final Map<String, Marker> onMapStops = Collections.synchronizedMap(new HashMap<String, Marker>());
    /**
     * Route polylines keyed by "<category id>~<route number>" plus "_1", "_2" or "_2_<n>", as
     * built by drawRoute.
     */
    final Map<String, Polyline> onMapRoutes = Collections.synchronizedMap(new HashMap<String, Polyline>());
    /**
     * One icon shared by all stop markers, built on first use and dropped in onDestroy.
     */
    volatile BitmapDescriptor stopIcon = null;

    /**
     * In-memory layer over the SD cache, keyed by uniqueTsId, so vehicles on the same route reuse
     * one descriptor.
     */
    volatile Map<String, BitmapDescriptor> markersCache = null;

    /**
     * The value 1 means "not yet set": updateUi and drawStops replace it with MAX_PINS_COUNT on
     * first use, and onDestroy restores 1.
     */
    volatile int maxPins = 1;

    /**
     * Destination for the route button; set by stop clicks, long presses and the first stop drawn
     * by drawStops.
     */
    LatLng lastClickedMarkerPosition = null;

    /**
     * initMap installs a click listener on this button and the map listeners toggle its
     * visibility, so it must be set through setRouteBtn before initMap runs.
     */
    ImageButton routeBtn = null;

    public void setRouteBtn(ImageButton routeBtn) {
        this.routeBtn = routeBtn;
    }

    /**
     * Creates the cache on first use from the current activity and reuses it after that.
     */
    Cache getSdCache() {
        if (sdCache == null)
            sdCache = SDCache.getInstance(getActivity());
        
        return sdCache;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs the Play services check and map setup before onStart tries to connect the client.
        init(activity);
    }

    @Override
    public void onStop() {
        // Location updates are removed while the client is still connected, and only then is it
        // disconnected; running is cleared last.
        if (googlePlayServicesAvailable && googleApiClient.isConnected()) {
            stopPeriodicUpdates();
            googleApiClient.disconnect();
        }

        running = false;

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        running = true;
        
        if (googlePlayServicesAvailable) {
            // When the earlier check failed, init runs again, so a user who resolved the Play
            // services problem meanwhile gets a client and a connection here.
            googleApiClient.connect();
        } else {
            init(getActivity());
            if (googlePlayServicesAvailable)
                googleApiClient.connect();
        }
    }

    void initMapIfNeeded() {
        // Fetches the map only when none is held, e.g. after onDestroy cleared it; initMap then
        // wipes every bookkeeping map so they match the empty map.
        if (map == null) {
            map = getMap();
            searchArea = null;
            uiUpdating = false;
            initMap();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing maxPins to its "not yet set" value makes the next cycle reapply MAX_PINS_COUNT.
        map = null;
        stopIcon = null;
        markersCache = null;
        maxPins = 1;
    }

    /**
     * Clears the map together with all marker, route and circle bookkeeping so that no stale entry
     * points at a removed map object, then applies UI settings and installs listeners.
     */
    void initMap() {
        if (map != null) {
            map.clear();
            tsesMarkerOptions.clear();
            onMapTses.clear();
            onMapStops.clear();
            onMapRoutes.clear();
            searchArea = null;

            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Any marker not found among vehicle markers counts as a stop here, so only
                    // vehicle markers hide the route button.
                    boolean isStop = getTsByMarker(marker) == null;
                    if (isStop) {
                        lastClickedMarkerPosition = marker.getPosition();
                    }

                    routeBtn.setVisibility(isStop ? View.VISIBLE : View.GONE);

                    marker.showInfoWindow();
                    // Returning false also lets the map run its default marker-click behaviour,
                    // which moves the camera to the marker.
                    return false;
                }
            });

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    routeBtn.setVisibility(View.GONE);
                }
            });

            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(final LatLng latLng) {
                    if (!onMapStops.isEmpty()) {
                        // если показаны остановки - убираем их все с карты

                        Set<String> keySet = onMapStops.keySet();
                        for (String stopId : keySet) {
                            onMapStops.get(stopId).remove();
                        }

                        onMapStops.clear();
                    }

                    // The long-pressed point becomes the route destination, and drawStops draws
                    // stops nearest to it instead of nearest to the user.
                    lastClickedMarkerPosition = latLng;
                    routeBtn.setVisibility(View.VISIBLE);
                    drawStops(latLng);
                }
            });

            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // A marker is looked up as a vehicle first; only when that fails is it looked
                    // up as a stop.
                    Ts ts = getTsByMarker(marker);
                    boolean isTs = ts != null;
                    if (!isTs) {
                        Stop stop = getStopByMarker(marker);
                        if (stop == null) {
                            // клик совершен не по остановке и не по ТС, это - где-то на карте.
                            // даем ему спрятаться
                            marker.hideInfoWindow();
                        } else {
                            // клик по маркеру "остановка"
                            // выбираем маршруты, проходящие через нее
                            Model model = ((MainActivity) getActivity()).getModel();
                            model.setOnlySelectedRoutesByStop(stop);
                            UIUtils.showInfoToast(getActivity(), getString(R.string.selected_routes) + " " + stop.getName(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                        }
                    } else {
                        // клик по маркеру ТС
                        if (onMapRoutes.isEmpty()) {
                            // клик по маркеру ТС, когда нет маршрутов на карте
                            // выбираем только его маршрут и рисуем его на карте

                            Model model = ((MainActivity) getActivity()).getModel();
                            model.setOnlySelectedRoute(ts.getRoute(), ts.getTransCat());
                            // drawRoute measures stop distances from currentLocation; vehicle
                            // markers exist only after startPeriodicUpdates, which runs
                            // readLastLocation first and so sets it.
                            drawRoute(ts.getRoute(), ts.getTransCat());

                            UIUtils.showInfoToast(getActivity(), getString(R.string.selected_route) + ts.getRoute().getRouteNumber() + "\n" + ts.getRoute().getRouteName(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                        } else {
                            // клик по маркеру ТС, когда маршруты на карте отображаются
                            // выбираем все маршруты, переключаем показ остановок

                            Model model = ((MainActivity) getActivity()).getModel();
                            model.setAllRoutesSelected();
                            // With stops shown this removes all stop markers and route polylines;
                            // with none shown it draws stops near the user.
                            switchNearStops();

                            marker.hideInfoWindow();

                            UIUtils.showErrToast(getActivity(), getString(R.string.selected_all_routes) + ts.getRoute().getRouteNumber() + "\n" + ts.getRoute().getRouteName(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                        }
                    }
                }
            });

            routeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only stop clicks, long presses and drawStop set a destination; until then
                    // the button does nothing.
                    if (lastClickedMarkerPosition != null) {
                        buildTransportRouteOnGoogleMaps(lastClickedMarkerPosition);
                    }
                }
            });

            map.setInfoWindowAdapter(new MapInfoWndAdapter(getActivity().getLayoutInflater()));
        }
    }

    void init(Activity ctx) {
        // The map is set up before the location request, and the client is built here but only
        // connected in onStart.
        googlePlayServicesAvailable = isGooglePlayServicesConnected(ctx);
        if (googlePlayServicesAvailable) {
            map = getMap();
            searchArea = null;
            uiUpdating = false;
            initMap();

            locationRequest = LocationRequest.create();
            locationRequest.setInterval(LOCATION_UPDATE_INTERVAL_MS);
            // A fastest interval of 1 s lets fixes arrive faster than the requested 2 s when they
            // are available.
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            googleApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Returns true only for SUCCESS; for any other code it shows the Play services error dialog
     * when one exists and returns false.
     */
    boolean isGooglePlayServicesConnected(Activity ctx) {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode)
            return true;
        else {
            // Get the error dialog from Google Play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, ctx, CONNECTION_FAILURE_RES_REQ);
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = ErrorDialogFragment.newInstance(errorDialog);
                errorFragment.show(ctx.getFragmentManager(), getClass().getName());
            }

            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The connection can complete after onStop, so updates start only while the fragment is
        // running.
        if (googlePlayServicesAvailable && running) {
            // после успешного соединения с сервисами google инициируем обновления позиции
            startPeriodicUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (googlePlayServicesAvailable)
            stopPeriodicUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // If the error has a resolution, try to resolve it
        if (connectionResult.hasResolution()) {
            // If sending the resolution intent fails the error is dropped, and location updates do
            // not start.
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RES_REQ);
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {}
        } else {
            // Without a resolution the user sees the error code in a long toast; nothing retries
            // here.
            String msg = getString(R.string.error_no_inet_access) + ", " + getString(R.string.error) + ": " + connectionResult.getErrorCode();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the previous location stays in place.
        if (location != null)
            currentLocation = new Location(location);
    }

    void setDefaultLocation() {
        // The provider name only labels the fallback fix; the coordinates come from CENTER_GPS.
        currentLocation = new Location("default");
        currentLocation.setLatitude(CENTER_GPS.latitude);
        currentLocation.setLongitude(CENTER_GPS.longitude);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Decide what to do based on the original request code
        switch (requestCode) {

            case CONNECTION_FAILURE_RES_REQ :
                /*
                 * If the result code is Activity.RESULT_OK, Google Play services are available
                 */
                switch (resultCode) {
                    case Activity.RESULT_OK :
                        // Only the resolution result changes the flag; any other request code
                        // falls through untouched.
                        googlePlayServicesAvailable = true;
                        break;
                    default:
                        googlePlayServicesAvailable = false;
                }
                break;
        }
    }

    void readLastLocation() {
        if (googlePlayServicesAvailable) {
            // Falls back to the city centre when no last location exists, so later code that reads
            // currentLocation finds a value once the client is connected.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (currentLocation == null)
                setDefaultLocation();

            // The camera jumps to the user only before the first refresh cycle, so a reconnect
            // does not move a map the user has already panned.
            if (oldPosition == null)
                centerMapOnCurrentLocation(false);
        }
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    void startPeriodicUpdates() {
        readLastLocation();
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

        // Interrupting the old thread makes its wait throw, and it returns, so only one refresh
        // loop runs at a time.
        if (uiRefreshThread != null)
            uiRefreshThread.interrupt();

        uiRefreshThread = new Thread(uiUpdater);
        uiRefreshThread.start();
    }

    void stopPeriodicUpdates() {
        if (uiRefreshThread != null) {
            uiRefreshThread.interrupt();
            uiRefreshThread = null;
        }

        // Runs after the loop is stopped; onStop and onConnectionSuspended reach this only when
        // Play services were available.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    volatile Thread uiRefreshThread = null;

    /**
     * Background refresh loop: sleeps, snapshots vehicles, recalculates coordinates and hands the
     * list to updateUi on the UI thread. It exits on interrupt, on stop or when the activity is
     * gone.
     */
    final Runnable uiUpdater = new Runnable() {
        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            while (running) {
                // The wait on the runnable works as an interruptible sleep; nothing in the
                // document notifies this monitor.
                synchronized (this) {
                    try {
                        wait(MARKERS_UPDATE_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running)
                    break;

                final Model model = ((MainActivity)(getActivity())).getModel();
                // The copy keeps later model changes from affecting this cycle's iteration and the
                // list passed to updateUi.
                final List<Ts> tses = new ArrayList<>(model.getTransport());

                if (tses.isEmpty())
                    continue;

                for (Ts ts : tses) {
                    // Each vehicle gets its coordinates read with the true flag plus its last GPS
                    // timestamp; markers later read the coordinates with the false flag.
                    ts.recalcCoords(ts.getLatitude(true), ts.getLongitude(true), ts.getLastUpdateGpsTs());
                }

                final Activity act = getActivity();
                // Without an activity the loop ends; startPeriodicUpdates starts a new one on the
                // next connection.
                if (act != null && running) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUi(tses);
                        }
                    });
                } else
                    break;
            }
        }
    };

    /**
     * Runs on the UI thread: samples the camera, then hands sorting, radius selection and removals
     * to a worker, and posts marker changes back. At most one cycle runs at a time, and calls
     * during a cycle are dropped.
     */
    public void updateUi(final List<Ts> tsez) {
        if (running && !uiUpdating && map != null) {
            // uiUpdating makes sure only one update cycle is in flight. It is cleared by the
            // background thread's early returns or at the end of the UI runnable, also when the
            // fragment stopped before that runnable ran.
            uiUpdating = true;

            initMapIfNeeded();
            final Activity act = getActivity();

            // Camera state must be read on the UI thread, so the first sample is taken before the
            // worker starts.
            cameraPosition = map.getCameraPosition();

            Thread mapCameraStableThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                    if (!running) {
                        uiUpdating = false;
                        return;
                    }

                    while (running) {
                        // Waits until two samples about 500 ms apart are equal: on each move it
                        // stores the sample, waits 400 ms, posts a resample, waits 100 ms for that
                        // post to land, then compares again. The first cycle always takes this
                        // path because oldPosition is null.
                        if (oldPosition == null || cameraPosition.zoom != oldPosition.zoom || !cameraPosition.target.equals(oldPosition.target)) {
                            oldPosition = cameraPosition;

                            // ждем - возможно, пользователь двигает гугл-карту
                            // хотим сработать на паузу между движениями
                            synchronized (this) {
                                try {
                                    wait(400);
                                } catch (InterruptedException e) {}
                            }

                            // обновляем информацию о позиции карты
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (running)
                                        cameraPosition = map.getCameraPosition();
                                }
                            });

                            // повторно ждем 100 мс, поскольку после паузы возможно продолжение движений
                            // хотим сработать только после паузы во всех видах движений карты (если она вообще двигается)
                            synchronized (this) {
                                try {
                                    wait(100);
                                } catch (InterruptedException e) {}
                            }
                        } else {
                            break;
                        }
                    }

                    if (!running) {
                        uiUpdating = false;
                        return;
                    }

                    final List<Ts> tses = new ArrayList<>(tsez);
                    // Ascending distance order matters for the radius choice below and for the
                    // pairing of mos with tses by index in the UI runnable.
                    Collections.sort(tses, Ts.distanceComparatorAsc());

                    final List<MarkerOptions> mos = new ArrayList<>(tses.size());

                    Double distance = null;
                    int k = 0;

                    if (maxPins == 1)
                        maxPins = MAX_PINS_COUNT;

                    // Only active-route vehicles advance k; every vehicle seen while k equals
                    // maxPins overwrites distance. With maxPins 120, distance ends as the distance
                    // of the 121st active vehicle, or of the farthest vehicle when no 121st active
                    // one exists.
                    for (Ts ts : tses) {
                        mos.add(moFromTs(ts, act));

                        if (k == maxPins)
                            distance = ts.getDistanceKm();

                        if (ts.isActiveRoute())
                            k++;
                    }

                    // With fewer vehicles the radius covers the farthest one; an empty list gives
                    // a 1 km radius.
                    if (distance == null) {
                        if (tses.isEmpty())
                            distance = 1d;
                        else
                            distance = tses.get(tses.size() - 1).getDistanceKm();
                    }

                    // На карте должна быть область минимум в 1 метр
                    if (distance < 0.001d)
                        distance = 0.001d;

                    // + один сантиметр
                    final double distKm = distance + 0.00001d;

                    // Vehicles absent from this snapshot lose their cached options and marker
                    // entries here on the worker; removing the marker from the map itself has to
                    // be posted to the UI thread.
                    Set<String> onMapKeys = new HashSet<>(tsesMarkerOptions.keySet());
                    Set<String> newKeys = new HashSet<>(tses.size());
                    for (Ts ts : tses) {
                        String newKey = ts.getGosNumber();
                        newKeys.add(newKey);
                    }

                    for (String mkey : onMapKeys) {
                        if (!newKeys.contains(mkey)) {
                            tsesMarkerOptions.remove(mkey);
                            final Marker deleted = onMapTses.remove(mkey);
                            if (deleted != null) {
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleted.remove();
                                    }
                                });
                            }
                        }
                    }

                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (running) {
                                // Example: distance 0.85 km gives distKm 0.85001 and a radius of
                                // 850.01 m; the added centimetre keeps the vehicle that set the
                                // radius inside the strict comparison below.
                                final double radius = distKm * 1000d;
                                drawSearchAreaCircle(radius);

                                int i = 0;
                                for (MarkerOptions mo : mos) {
                                    Ts ts = tses.get(i);
                                    // A vehicle counts as nearby only when its distance is above
                                    // 0.000001 km and below distKm.
                                    boolean nearByTs = ts.getDistanceKm() > 0.000001d && ts.getDistanceKm() < distKm;

                                    mo.visible(nearByTs);

                                    // новые маркеры создаются с alpha 0.1, больше 0.2 - маркер уже добавлен на карту
                                    if (mo.getAlpha() > 0.2f) {
                                        final Marker marker = onMapTses.get(ts.getGosNumber());
                                        final LatLng ll = new LatLng(ts.getLatitude(false), ts.getLongitude(false));

                                        // A marker whose info window is open stays visible even
                                        // when its vehicle leaves the radius.
                                        final boolean infoWndShown = marker.isInfoWindowShown();
                                        final boolean shouldBeVisible = nearByTs || infoWndShown;

                                        marker.setVisible(shouldBeVisible);
                                        if (shouldBeVisible) {
                                            // Markers of vehicles slower than 3 km/h, or not
                                            // updated for more than 30 s, are dimmed. New markers,
                                            // added below, use only the speed test.
                                            marker.setAlpha(ts.getSpeed().intValue() < 3 || ts.getSecondsUpdatedAgo() > 30 ? STOPPED_MARKER_ALPHA : STD_MARKER_ALPHA);
                                        }

                                        // Snippet, rotation and an open info window are refreshed
                                        // only for vehicles whose position changed; hiding and
                                        // reshowing the window redraws the new snippet, and the
                                        // camera follows the vehicle.
                                        if (!marker.getPosition().equals(ll)) {
                                            moveMarkerSmoothly(marker, marker.getPosition(), ll, 1000);

                                            if (shouldBeVisible) {
                                                String speed = (ts.getSpeed().intValue() < 0 ? "?" : ts.getSpeed().toString()) + " км/ч";
                                                String dist = (ts.getDistanceKm() < 0d ? "?" : (doubleFormatter.format(ts.getDistanceKm()))) + " км";
                                                final String snip = (ts.getRoute().getRouteName() == null ? "" : ts.getRoute().getRouteName() + "\n") + speed + ", " + dist;
                                                marker.setSnippet(snip);
                                                marker.setRotation(ts.getAngle().intValue());

                                                if (infoWndShown) {
                                                    marker.hideInfoWindow();
                                                    marker.showInfoWindow();
                                                    followLocation(ll);
                                                }
                                            }
                                        }
                                    } else {
                                        // Once alpha is set to a display value the options exceed
                                        // 0.2, so the next cycle takes the update branch for this
                                        // gos number instead of adding a second marker.
                                        mo.alpha(ts.getSpeed().intValue() < 3 ? STOPPED_MARKER_ALPHA : STD_MARKER_ALPHA);
                                        onMapTses.put(ts.getGosNumber(), map.addMarker(mo));
                                    }

                                    i++;
                                } // for
                            } // UI thread

                            // Cleared even when running became false before this runnable ran, so
                            // a later start can begin new cycles.
                            uiUpdating = false;
                        }
                    });
                } // main runnable run
            });

            mapCameraStableThread.start();
        }
    }

    public void switchNearStops() {
        if (onMapStops.isEmpty()) {
            // Stops near the user's current location, or nothing when no location is known.
            drawStops(null);
        } else {
            // если показаны остановки - убираем их и маршруты с карты

            routeBtn.setVisibility(View.GONE);

            Set<String> keySet = onMapStops.keySet();
            for (String stopId : keySet) {
                onMapStops.get(stopId).remove();
            }

            onMapStops.clear();
            clearRoutes();
        }
    }

    public void drawStops(LatLng nearTo) {
        // With no point given, the user's current location is used when one exists.
        if (nearTo == null && currentLocation != null)
            nearTo = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        if (nearTo != null) {
            final Model model = ((MainActivity)(getActivity())).getModel();
            final List<Stop> stops =  model.findNearestStops(nearTo);

            if (stops != null && !stops.isEmpty()) {
                // The first stop in the list gets its info window opened and the camera animated
                // to it at zoom 17.
                LatLng stopCoords = stops.get(0).getPosition();
                if (stopCoords != null) {
                    int j = 0;

                    if (maxPins == 1)
                        maxPins = MAX_PINS_COUNT;

                    for (Stop s : stops) {
                        drawStop(s, nearTo, j == 0);

                        // The check comes after drawing, so with maxPins 120 stops j = 0 to 41 are
                        // drawn, 42 in all.
                        if (j > maxPins / 3)
                            break;

                        j++;
                    }

                    animateMapToLocation(stopCoords, 17);
                }
            }
        }
    }

    /**
     * Adds a marker for a stop that is not already shown. The title carries the whole-metre
     * distance to nearTo, e.g. 152.7 m becomes "152м.". With showInfo it also becomes the route
     * destination and opens its info window.
     */
    void drawStop(Stop stop, LatLng nearTo, boolean showInfo) {
        if (!onMapStops.containsKey(stop.getId())) {
            float[] rv1 = new float[3];
            // первый элемент - метры
            Location.distanceBetween(stop.getLatitude(), stop.getLongitude(), nearTo.latitude, nearTo.longitude, rv1);
            final float distMetres = rv1[0];

            final Activity act = getActivity();
            final Model model = ((MainActivity)(act)).getModel();
            final MarkerOptions mo = new MarkerOptions();

            if (this.stopIcon == null)
                this.stopIcon = BitmapDescriptorFactory.fromBitmap(PackageUtils.drawableToBitmap(act.getResources().getDrawable(R.drawable.map_marker_stop)));

            mo.icon(this.stopIcon);

            LatLng ll = new LatLng(stop.getLatitude(), stop.getLongitude());

            String dist = Float.valueOf(distMetres).intValue() + "м.";

            mo.title(stop.getName() + " (" + dist + ")");
            mo.snippet(model.buildStopRoutesString(stop));
            mo.position(ll);
            mo.anchor(0.5f, 0.5f);
            mo.draggable(false);
            mo.infoWindowAnchor(0.5f, 0.5f);

            Marker marker = map.addMarker(mo);
            onMapStops.put(stop.getId(), marker);

            if (showInfo) {
                lastClickedMarkerPosition = marker.getPosition();
                routeBtn.setVisibility(View.VISIBLE);
                marker.showInfoWindow();
            }
        }
    }

    void drawRoute(Route route, TransCat tc) {
        // Example key: a category id of 3 and route "5" give "3~5", with polylines "3~5_1",
        // "3~5_2", "3~5_2_1" and so on.
        String routeKey = tc.getCategoryType().getId().toString() + "~" + route.getRouteNumber();

        // A route already on the map is not drawn again; each polyline gets the next colour from
        // UIUtils.
        if (!onMapRoutes.containsKey(routeKey + "_1") && !onMapRoutes.containsKey(routeKey + "_2")) {
            final Activity act = getActivity();
            PolylineOptions po = new PolylineOptions();
            po.color(UIUtils.getNextMapLineColor(act));
            po.width(5 * act.getResources().getDisplayMetrics().density);

            List<Stop> stopsAb = route.getStopsAb();
            // Distances in the titles of the route's stops are measured from the user, not from a
            // clicked point.
            LatLng nearTo = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            for (Stop stop : stopsAb) {
                LatLng ll = stop.getPosition();
                po.add(ll);
                drawStop(stop, nearTo, false);
            }

            Polyline polyline = map.addPolyline(po);
            onMapRoutes.put(routeKey + "_1", polyline);

            po = new PolylineOptions();
            po.color(UIUtils.getNextMapLineColor(act));
            po.width(5 * act.getResources().getDisplayMetrics().density);

            List<Stop> stopsBa = route.getStopsBa(true);
            int subRoute = 0;
            for (Stop stop : stopsBa) {
                // In the reverse list a stop with a null id separates segments: the current
                // polyline is closed under the next "_2" key and a new colour starts. Example: A,
                // B, null, C gives "_2" for A–B and "_2_1" for C.
                if (stop.getId() == null) {
                    polyline = map.addPolyline(po);
                    onMapRoutes.put(routeKey + "_2" + (subRoute == 0 ? "" : "_" + subRoute), polyline);

                    po = new PolylineOptions();
                    po.color(UIUtils.getNextMapLineColor(act));
                    po.width(5 * act.getResources().getDisplayMetrics().density);

                    subRoute++;
                } else {
                    LatLng ll = stop.getPosition();
                    po.add(ll);
                    drawStop(stop, nearTo, false);
                }
            }

            polyline = map.addPolyline(po);
            onMapRoutes.put(routeKey + "_2" + (subRoute == 0 ? "" : "_" + subRoute), polyline);
        }
    }

    /**
     * Removes only polylines; stop markers drawn with a route stay in onMapStops until
     * switchNearStops or a long press removes them.
     */
    public void clearRoutes() {
        if (!onMapRoutes.isEmpty()) {
            Set<String> keySet = onMapRoutes.keySet();
            for (String routeId : keySet) {
                onMapRoutes.get(routeId).remove();
            }

            onMapRoutes.clear();
        }
    }

    /**
     * Returns the cached options for a gos number, or builds new ones. The icon is looked up in
     * markersCache, then on the SD cache, and otherwise generated and written to both, keyed by
     * category and route number.
     */
    MarkerOptions moFromTs(Ts ts, Activity act) {
        MarkerOptions mo;

        if (tsesMarkerOptions.containsKey(ts.getGosNumber())) {
            mo = tsesMarkerOptions.get(ts.getGosNumber());
        } else {
            mo = new MarkerOptions();
            final String tsCacheId = uniqueTsId(ts);
            BitmapDescriptor bd;
            boolean hasBdInCache = false;

            // The first call only creates the cache, so the lookup is skipped and the icon comes
            // from the SD cache or the generator.
            if (markersCache == null) markersCache = new HashMap<>();
            else {
                bd = markersCache.get(tsCacheId);

                if (bd != null) {
                    mo.icon(bd);
                    hasBdInCache = true;
                }
            }

            if (!hasBdInCache) {
                Bitmap bmp = getSdCache().getBitmap(tsCacheId);

                if (bmp != null) {
                    bd = BitmapDescriptorFactory.fromBitmap(bmp);
                    markersCache.put(tsCacheId, bd);
                    mo.icon(bd);
                } else {
                    IconGenerator ig = new IconGenerator(act);
                    ig.setBackground(act.getResources().getDrawable(getMarkerByType(ts.getTransCat().getCategoryType())));
                    ig.setTextAppearance(R.style.mapIconText);
                    bmp = ig.makeIcon(formatTxtForIcon(ts.getRoute().getRouteNumber()));
                    getSdCache().putBitmap(tsCacheId, bmp);

                    bd = BitmapDescriptorFactory.fromBitmap(bmp);
                    markersCache.put(tsCacheId, bd);
                    mo.icon(bd);
                }
            }

            LatLng ll = new LatLng(ts.getLatitude(false), ts.getLongitude(false));

            mo.title(ts.getTransCat().getCategoryType().getName(act) + " №" + ts.getRoute().getRouteNumber() + " (" + ts.getGosNumber() + ")");

            String speed = (ts.getSpeed().intValue() < 0 ? "?" : ts.getSpeed().toString()) + " км/ч";
            String dist = (ts.getDistanceKm() < 0d ? "?" : (doubleFormatter.format(ts.getDistanceKm()))) + " км";

            mo.snippet((ts.getRoute().getRouteName() == null ? "" : ts.getRoute().getRouteName() + "\n") + speed + ", " + dist);
            mo.position(ll);
            // Alpha 0.1 marks options whose marker has not been added yet; updateUi tests this
            // against 0.2.
            mo.alpha(0.1f);
            mo.rotation(ts.getAngle().intValue());
            mo.anchor(0.5f, 0.6f);
            mo.draggable(false);
            mo.infoWindowAnchor(0.5f, 0.5f);

            tsesMarkerOptions.put(ts.getGosNumber(), mo);
        }

        return mo;
    }

    /**
     * Works only for vehicles that already have a marker. It places the marker at once without
     * animation, forces it visible, opens its window and zooms to it at level 15.
     */
    public void showTsOnMap(Ts ts) {
        if (ts != null && running) {
            final String gosNum = ts.getGosNumber();
            Marker marker = onMapTses.get(gosNum);

            if (marker != null) {
                LatLng ll = new LatLng(ts.getLatitude(false), ts.getLongitude(false));

                String speed = (ts.getSpeed().intValue() < 0 ? "?" : ts.getSpeed().toString()) + " км/ч";
                String dist = (ts.getDistanceKm() < 0d ? "?" : (doubleFormatter.format(ts.getDistanceKm()))) + " км";
                String snip = (ts.getRoute().getRouteName() == null ? "" : ts.getRoute().getRouteName() + "\n") + speed + ", " + dist;

                marker.setSnippet(snip);
                marker.setRotation(ts.getAngle().intValue());
                marker.setPosition(ll);
                marker.setVisible(true);

                marker.showInfoWindow();
                animateMapToMarker(marker);
            }
        }
    }

    /**
     * This and the camera helpers below do nothing while the fragment is not running.
     */
    public void animateMapToMarker(Marker marker) {
        if (running) {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15);
            map.animateCamera(cameraUpdate);
        }
    }

    public void animateMapToLocation(LatLng loc, int zoom) {
        if (running) {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(loc, zoom);
            map.animateCamera(cameraUpdate);
        }
    }

    public void followMarker(Marker marker) {
        if (running) {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
            map.animateCamera(cameraUpdate);
        }
    }

    public void followLocation(LatLng ll) {
        if (running) {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(ll);
            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Adds the circle on first use and afterwards only moves it to the current location and
     * resizes it; it is skipped while no location is known.
     */
    void drawSearchAreaCircle(double radiusMetres) {
        if (running && currentLocation != null) {
            if (searchArea == null) {
                CircleOptions co = new CircleOptions();
                co.visible(true);
                co.fillColor(getResources().getColor(R.color.searchAreaColor));
                co.radius(radiusMetres);
                co.strokeColor(getResources().getColor(R.color.searchAreaStrokecolor));
                co.strokeWidth(1.0f * getResources().getDisplayMetrics().density);
                co.center(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));

                searchArea = map.addCircle(co);
            } else {
                searchArea.setRadius(radiusMetres);
                searchArea.setCenter(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            }
        }
    }

    /**
     * Example: category BUS and route "12" give "BUS12", so every vehicle on that route shares one
     * icon.
     */
    String uniqueTsId(Ts ts) {
        return ts.getTransCat().getCategoryType().name() + ts.getRoute().getRouteNumber();
    }

    /**
     * Also turns on the map's own location layer; camera zoom is 16, animated or instant as
     * requested.
     */
    public void centerMapOnCurrentLocation(boolean animate) {
        initMapIfNeeded();
        map.setMyLocationEnabled(true);

        if (currentLocation != null) {
            LatLng zoomTo = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            if (animate)
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(zoomTo, 16));
            else
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(zoomTo, 16));
        }
    }

    /**
     * Keeps at most four characters, puts them after a newline, and pads shorter numbers with
     * leading spaces: "7" becomes "\n   7", "12" becomes "\n  12", "12345" becomes "\n1234".
     */
    String formatTxtForIcon(String srcTxt) {
        int len = srcTxt.length();

        if (len > 4) {
            srcTxt = srcTxt.substring(0, 4);
            len = 4;
        }

        String txt;

        if (len == 1)
            txt = "\n   " + srcTxt;
        else if (len == 2)
            txt = "\n  " + srcTxt;
        else if (len == 3)
            txt = "\n " + srcTxt;
        else
            txt = "\n" + srcTxt;

        return txt;
    }

    /**
     * Picks the marker background for a category; any category not listed gets the blue marker.
     */
    int getMarkerByType(CategoryType ct) {
        int drawable;

        switch (ct) {
            case TRAMWAY :
                drawable = R.drawable.map_marker_red;
                break;
            case TROLLEYBUS :
                drawable = R.drawable.map_marker_tial;
                break;
            case BUS :
                drawable = R.drawable.map_marker_green;
                break;
            case MINI_BUS :
                drawable = R.drawable.map_marker_grey;
                break;
            default :
                drawable = R.drawable.map_marker_blue;
                break;
        }

        return drawable;
    }

    public void switchTraffic() {
        // Toggles the map's traffic layer and does nothing while the fragment is not running.
        if (running)
            map.setTrafficEnabled(!map.isTrafficEnabled());
    }

    /**
     * Scans vehicle markers in a linear pass and returns the model's vehicle for the matching gos
     * number; the model can still return null for that number.
     */
    Ts getTsByMarker(Marker marker) {
        Set<String> allKeys = onMapTses.keySet();
        Model model = ((MainActivity)(getActivity())).getModel();

        // The update thread removes vehicles from this map, so its keys are walked under its lock.
        synchronized (onMapTses) {
            for (String key : allKeys) {
                Marker onMapTs = onMapTses.get(key);
                if (marker.equals(onMapTs)) {
                    return model.findTsByGosNum(key);
                }
            }
        }

        return null;
    }

    /**
     * Same linear scan over stop markers, resolving the stop id through the model.
     */
    Stop getStopByMarker(Marker marker) {
        Set<String> allKeys = onMapStops.keySet();
        Model model = ((MainActivity)(getActivity())).getModel();

        for (String key : allKeys) {
            Marker onMapStop = onMapStops.get(key);
            if (marker.equals(onMapStop)) {
                return model.findStopById(key);
            }
        }

        return null;
    }

    /**
     * Moves of under 135 m jump straight to the target. Longer ones interpolate latitude and
     * longitude linearly, re-posting every 50 ms on a Handler of the calling thread; e.g. with
     * 1000 ms, at 500 ms elapsed the marker sits at the midpoint. Stopping the fragment ends the
     * animation where it is.
     */
    void moveMarkerSmoothly(final Marker marker, LatLng fromPosition, final LatLng finalPosition, final long durationMs) {
        float[] rv = new float[3];
        // стоит ли двигать маркер?
        Location.distanceBetween(fromPosition.latitude, fromPosition.longitude, finalPosition.latitude, finalPosition.longitude, rv);

        if (rv[0] < 135)
            marker.setPosition(finalPosition);
        else {
            // The start is read from the marker itself rather than from fromPosition.
            final LatLng startPosition = marker.getPosition();

            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        long elapsed = SystemClock.uptimeMillis() - start;

                        if (elapsed > durationMs) {
                            marker.setPosition(finalPosition);
                        } else {
                            float t = elapsed / (float) durationMs;
                            LatLng currentPosition = new LatLng(startPosition.latitude * (1 - t) + finalPosition.latitude * t,
                                    startPosition.longitude * (1 - t) + finalPosition.longitude * t);
                            marker.setPosition(currentPosition);

                            // Post again 50ms later.
                            handler.postDelayed(this, 50);
                        }
                    }
                }
            });
        }
    }

    void buildTransportRouteOnGoogleMaps(LatLng dest) {
        if (running && currentLocation != null) {
            // Builds "lat,lng" strings from the raw double values, e.g. "45.04,38.97", for both
            // ends of the route.
            String from = String.valueOf(currentLocation.getLatitude()) + "," + String.valueOf(currentLocation.getLongitude());
            String to = String.valueOf(dest.latitude) + "," + String.valueOf(dest.longitude);

            LocationUtils.buildGoogleMapsRoute(from, to, getActivity(), false);
        }
    }
}
