/*
 * Keeps one shared, disk-backed model of transport data: five fixed TransCat categories with their
 * routes and stops, the current set of Ts entries built from a GPS feed, and a Config. getInstance
 * waits out any running cache load, starts one if no instance exists, waits again, and falls back
 * to a fresh default model when the load yields nothing. syncDataToLocalDisk writes the whole
 * object graph back to SDCache on a background thread; the volatile flags s_serializing and
 * s_deserializing, the Model.class monitor and the tses set's own lock coordinate these threads.
 * loadRoutesStopsData parses semicolon tables of stops and routes and merges routes into the
 * categories by type, while loadGpsData rebuilds the Ts set from comma rows. The active flag on
 * each route, set by the selection methods, decides which Ts entries getTransport returns and
 * which stops findNearestStops considers.
 */
package com.blogspot.dordenix.krdtransit.model;

import android.content.Context;
import android.location.Location;

import com.blogspot.dordenix.krdtransit.cache.SDCache;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamException;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Model implements Serializable {

    public static final String CACHE_KEY = "key";

    /**
     * Kept fixed so caches written earlier still match this class; changing it makes an old cache
     * fail to read, and getInstance then builds a default model.
     */
    private static final long serialVersionUID = 1186311368403439632L;

    /**
     * Set by the load thread or by getInstance; both flags are raised under the class lock before
     * a worker thread starts and are lowered by that worker when it finishes.
     */
    static volatile Model s_instance = null;
    static volatile boolean s_serializing = false;
    static volatile boolean s_deserializing = false;

    /**
     * Used only when no cached model could be loaded. The category set is made unmodifiable, so
     * later route loading changes the five TransCat objects in place rather than adding
     * categories.
     */
    private Model() {
        this.appConfig = new Config(SortBy.DISTANCE);

        HashSet<TransCat> tmp = new HashSet<TransCat>();
        this.tses = new HashSet<Ts>();

        TransCat buses = new TransCat(CategoryType.BUS);
        TransCat miniBuses = new TransCat(CategoryType.MINI_BUS);
        TransCat trams = new TransCat(CategoryType.TRAMWAY);
        TransCat trolleybuses = new TransCat(CategoryType.TROLLEYBUS);
        TransCat cityBuses = new TransCat(CategoryType.CITY_BUS);
        tmp.add(buses);
        tmp.add(miniBuses);
        tmp.add(trams);
        tmp.add(trolleybuses);
        tmp.add(cityBuses);

        this.transportCategories = Collections.unmodifiableSet(tmp);

        // Only a freshly built model is marked as first start; a model read from the cache keeps
        // its saved flag.
        appConfig.setFirstStart(true);
    }

    /**
     * Example with an empty cache: deserializeData starts a thread and raises s_deserializing, the
     * second loop waits until that thread stores null in s_instance and lowers the flag, then a
     * default Model is built.
     */
    public static Model getInstance(Context ctx) {

        // Waits out a load started by another caller, so this call does not see s_instance as null
        // halfway through that load and start building a blank model.
        while (s_deserializing) {
            //Wait for model loading
            try {
                synchronized (Model.class) {
                    // wait releases the Model.class monitor, which the worker holds for its whole
                    // read or write. Nothing in this class calls notify, so the 10 ms timeout is
                    // what wakes the loop to re-check the flag.
                    Model.class.wait(10);
                }
            } catch (InterruptedException ex) {

            }
        }
        if (s_instance == null) {
            // Returns right after starting the worker thread, which is why the loop below has to
            // wait for the load to finish.
            deserializeData(ctx);

            while (s_deserializing) {
                try {
                    synchronized (Model.class) {
                        Model.class.wait(10);
                    }
                } catch (InterruptedException ex) {

                }
            }

            // Reached after a load that produced null (no cache stream, unreadable data or a
            // rejected class); the re-check under the lock lets only one caller create the default
            // model.
            synchronized (Model.class) {
                if (s_instance == null) {
                    s_instance = new Model();
                }
            }
        }

        return s_instance;
    }

    /**
     * A request while a save or load is running, or before any instance exists, is dropped rather
     * than queued.
     */
    public static synchronized void syncDataToLocalDisk(final Context ctx) {
        if (!s_serializing && !s_deserializing && s_instance != null) {
            serializeData(ctx);
        }
    }

    private static synchronized void serializeData(final Context ctx) {

        if (s_serializing) {
            return;
        }
        // Raised before the thread starts so a second call arriving now returns at the check above
        // instead of starting another writer.
        s_serializing = true;

        // The last constructor argument asks for about 1,000,000 bytes of stack for this thread,
        // which recursive writing of the nested route and stop graph uses; the VM may treat the
        // value only as a hint.
        Thread doWorkThread = new Thread(new ThreadGroup("LoSyncerN"), new Runnable() {
            @Override
            public void run() {
                s_serializing = true;
                // Holding the class lock for the whole write keeps a concurrent load from starting
                // and makes getInstance callers wait.
                synchronized (Model.class) {
                    //Serialize to cache
                    if (s_instance != null) {
                        // When the cache gives no stream, nothing is written and the flag is still
                        // lowered below.
                        OutputStream cacheOs = SDCache.getInstance(ctx).getStreamToPutBytes(CACHE_KEY);
                        if (cacheOs != null) {
                            ObjectOutputStream oos = null;
                            try {
                                oos = new ObjectOutputStream(cacheOs);
                                // The vehicle set's lock keeps a GPS update from changing it
                                // while it is written.
                                synchronized (s_instance.tses) {
                                    oos.writeObject(s_instance);
                                }
                                oos.flush();
                            } catch (Exception ex) {
                            } finally {
                                // Closing the ObjectOutputStream also closes cacheOs; cacheOs is
                                // closed directly only when wrapping it failed.
                                if (oos != null) {
                                    try {
                                        oos.close();
                                    } catch (IOException ex) {
                                    }
                                } else {
                                    try {
                                        cacheOs.close();
                                    } catch (IOException ex) {
                                    }
                                }
                            }
                        }
                    }
                }
                // Lowered outside the lock once the write ends or any Exception from it has been
                // caught, so later syncs can run.
                s_serializing = false;
            }
        }, "SerializeLoLib", 1000000);
        doWorkThread.start();
    }

    private static synchronized void deserializeData(final Context ctx) {
        // A caller that found s_instance null just before a load finished starts no second load.
        if (s_deserializing || s_instance != null) {
            return;
        }
        s_deserializing = true;

        Thread doWorkThread = new Thread(new ThreadGroup("LoSyncerN"), new Runnable() {
            @Override
            public void run() {
                s_deserializing = true;
                synchronized (Model.class) {
                    //Read from cache
                    InputStream cacheIs = SDCache.getInstance(ctx).getStreamBytes(CACHE_KEY);
                    // A missing cache stream stores null, which makes getInstance build a default
                    // model.
                    if (cacheIs != null) {
                        Model loadedModel = null;
                        try {
                            // Class resolution is limited to the names isModelStreamClass accepts
                            // and proxy classes are refused; a stream naming any other class ends
                            // the read with InvalidClassException, caught below.
                            ObjectInputStream ois = new ObjectInputStream(cacheIs) {
                                @Override
                                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                    if (!isModelStreamClass(desc.getName())) {
                                        throw new InvalidClassException(desc.getName(), "Unexpected class in model cache");
                                    }
                                    return super.resolveClass(desc);
                                }

                                @Override
                                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                                    throw new InvalidClassException("Unexpected proxy class in model cache");
                                }
                            };
                            // A stream whose root object is not a Model throws ClassCastException,
                            // which the RuntimeException catch absorbs, leaving loadedModel null.
                            loadedModel = (Model) ois.readObject();
                            ois.close();
                        } catch (StreamCorruptedException ex) {
                        } catch (OptionalDataException ex) {
                        } catch (IOException ex) {
                        } catch (ClassNotFoundException ex) {
                        } catch (RuntimeException ex) {
                        } finally {
                            // Runs on every path, including when the ObjectInputStream constructor
                            // throws on a bad stream header, so the cache stream is closed either
                            // way.
                            try {
                                cacheIs.close();
                            } catch (IOException ex) {
                            }
                        }
                        // Any failure above leaves loadedModel null, so a broken cache behaves
                        // like an empty one.
                        s_instance = loadedModel;
                    } else {
                        s_instance = null;
                    }
                }
                s_deserializing = false;
            }
        }, "DeserializeLoLib", 1000000);
        doWorkThread.start();
    }

    /**
     * Examples: "[[Ljava.util.HashSet;" loses both "[" then "L" and ";" to give
     * "java.util.HashSet", accepted because no dot follows "java.util."; "[I" becomes "I", a
     * one-letter primitive code, accepted; "java.util.concurrent.Foo" is refused because of the
     * dot after the prefix.
     */
    private static boolean isModelStreamClass(String name) {
        String className = name;
        // Strips each array dimension so an array is judged by its element type.
        while (className.startsWith("[")) {
            className = className.substring(1);
        }
        if (className.length() == 1) {
            return true;
        }
        if (className.startsWith("L") && className.endsWith(";")) {
            className = className.substring(1, className.length() - 1);
        }
        String modelName = Model.class.getName();
        // Keeps the trailing dot, so this package and its subpackages match but a sibling package
        // whose name merely starts the same way does not.
        String modelPackage = modelName.substring(0, modelName.lastIndexOf('.') + 1);
        if (className.startsWith(modelPackage)) {
            return true;
        }
        return (className.startsWith("java.lang.") && className.indexOf('.', "java.lang.".length()) < 0)
                || (className.startsWith("java.util.") && className.indexOf('.', "java.util.".length()) < 0);
    }

    /**
     * Writes the three instance fields with default serialization; exceptions from it are not
     * passed on to the caller.
     */
    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();

        } catch (Exception ex) {
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

    }

    private void readObjectNoData() throws ObjectStreamException {
    }

    /**
     * tses doubles as the lock for every change to the Ts set; putTs, loadGpsData, the save thread
     * and the lookups all synchronize on it.
     */
    volatile Config appConfig = null;
    volatile Set<TransCat> transportCategories = null;
    volatile Set<Ts> tses = null;

    public Config getAppConfig() {
        return this.appConfig;
    }

    /**
     * Returns a sorted, unmodifiable copy of the list, ordered by TransCat's own compareTo; the
     * TransCat objects inside are the model's own, so changes made through them reach the model.
     */
    public List<TransCat> getTransportCategories() {
        ArrayList<TransCat> result = new ArrayList<TransCat>(this.transportCategories);
        Collections.sort(result);
        return Collections.unmodifiableList(result);
    }

    public boolean isEmpty() {
        synchronized (this.tses) {
            return (this.tses == null) || this.tses.isEmpty();
        }
    }

    /**
     * Copies the set and removes entries whose route is inactive, iterating the original so the
     * copy can be changed safely; the returned set is a snapshot but shares the Ts objects.
     */
    public Set<Ts> getTransport() {
        synchronized (this.tses) {
            Set<Ts> filtered = new HashSet<Ts>(this.tses);
            Iterator<Ts> iter = this.tses.iterator();
            Ts curTs;
            while (iter.hasNext()) {
                curTs = iter.next();
                if (!curTs.getRoute().isActive()) {
                    filtered.remove(curTs);
                }
            }
            return Collections.unmodifiableSet(filtered);
        }
    }

    /**
     * Field order follows a feed row: type, route number, coord1, coord2, speed, angle, gos
     * number. Type, route, both coordinates and gos number are required; an empty speed or angle
     * becomes 0.
     */
    public void putTs(String strTsType, String strRouteNum, String strCoord1, String strCoord2, String strSpeed, String strAngle, String strGosNum, LatLng userPosition) {

        if (isEmptyString(strTsType) || isEmptyString(strRouteNum) || isEmptyString(strCoord1) || isEmptyString(strCoord2) || isEmptyString(strGosNum)) {
            return;
        }

        synchronized (this.tses) {

            Ts ts = new Ts();

            ts.setGeneration(0);
            ts.setGosNumber(strGosNum);
            // A non-numeric angle, speed or coordinate throws NumberFormatException out of this
            // method; loadGpsData skips that row.
            ts.setAngle(isEmptyString(strAngle) ? 0 : Integer.valueOf(strAngle));
            // An unknown type string leaves no matching category and the row is dropped here.
            ts.setTransCat(getTransCatFromStr(strTsType));
            if (ts.getTransCat() == null) {
                return;
            }
            ts.setSpeed(isEmptyString(strSpeed) ? 0 : Integer.valueOf(strSpeed));
            // A negative speed or angle also drops the row.
            if (ts.getSpeed() < 0 || ts.getAngle() < 0) {
                return;
            }

            // A route number not yet known in this category creates an active Route and registers
            // it, so GPS rows can add routes the route table never listed.
            Route oldRoute = getRouteFromStr(strRouteNum, ts.getTransCat());
            if (oldRoute == null) {
                Route newRoute = new Route();
                newRoute.setActive(true);
                newRoute.setRouteNumber(strRouteNum);
                ts.setRoute(newRoute);
                ts.getTransCat().putRoute(newRoute);
            } else {
                ts.setRoute(oldRoute);
            }

            // The feed gives longitude first and latitude second, hence the swapped setters below;
            // fixGps rescales values sent without a decimal point.
            Double coord1 = fixGps(Double.valueOf(strCoord1));
            Double coord2 = fixGps(Double.valueOf(strCoord2));
            ts.setLatitude(coord2);
            ts.setLongitude(coord1);

            // Uses -1.0 as the marker for an unknown distance. Location.distanceBetween reports
            // meters in results[0], so 2500 m becomes 2.5 km.
            if (userPosition == null) {
                ts.setDistanceKm(-1.0);
            } else {
                float[] results = new float[3];
                Location.distanceBetween(ts.getLatitude(false), ts.getLongitude(false), userPosition.latitude, userPosition.longitude, results);
                ts.setDistanceKm(results[0] / 1000.0);
            }

            // Entries that fixDuplicates rejects are simply not added; no error is reported.
            if (fixDuplicates(ts)) {
                this.tses.add(ts);
            }
        }
    }

    /**
     * Returns false when any existing entry has the same coordinates, whatever its gos number.
     * Same gos number at other coordinates renames the new entry and rescans from the start: "A12"
     * becomes "A12a", then "A12aa" if that is taken too. Coordinates are compared with
     * Double.equals, so only exact matches count.
     */
    boolean fixDuplicates(Ts ts) {

        for (Ts exists : this.tses) {
            if (exists.getGosNumber().equals(ts.getGosNumber())) {
                if (exists.getLatitude(true).equals(ts.getLatitude(true)) && exists.getLongitude(true).equals(ts.getLongitude(true))) {
                    return false;
                } else {
                    ts.setGosNumber(ts.getGosNumber() + "a");
                    return fixDuplicates(ts);
                }
            } else {
                if (exists.getLatitude(true).equals(ts.getLatitude(true)) && exists.getLongitude(true).equals(ts.getLongitude(true))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The lock is reentrant, so loadGpsData can call this while already holding it.
     */
    public void clearTransport() {
        synchronized (this.tses) {
            this.tses.clear();
        }
    }

    /**
     * A whitespace-only string counts as empty, so "  " in a required field drops the row.
     */
    boolean isEmptyString(String str) {
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    /**
     * Divides by ten until the value is below 100: 4503567.0 becomes 45.03567 and 389.7 becomes
     * 38.97. Values already below 100, including negatives, are returned unchanged.
     */
    Double fixGps(Double srcGps) {
        Double result = srcGps;
        while (result >= 100.0) {
            result = result / 10.0;
        }
        return result;
    }

    /**
     * Matching is left to TransCat.equalsCatId; returns null when no category accepts the string.
     */
    TransCat getTransCatFromStr(String transCatIdStr) {
        for (TransCat cat : this.transportCategories) {
            if (cat.equalsCatId(transCatIdStr)) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on route number within one category only, so the same number may
     * exist in several categories.
     */
    Route getRouteFromStr(String routeNum, TransCat tc) {
        Set<Route> routes = tc.getRoutesSet();
        for (Route route : routes) {
            if (routeNum.equals(route.getRouteNumber())) {
                return route;
            }
        }
        return null;
    }

    public boolean isFirstStart() {
        return this.appConfig.isFirstStart();
    }

    public void setFirstStart(boolean firstStart) {
        this.appConfig.setFirstStart(firstStart);
    }

    /**
     * Load GPS data to memory
     *
     * @param rawData
     * @throws IllegalArgumentException
     */
    public void loadGpsData(String rawData, Location userLocation) throws IllegalArgumentException {

        //split into lines
        String[] lines = rawData.split("\\n\\r|\\r|\\n");
        // split drops trailing empty strings, so input made only of line breaks, such as "\n\n",
        // gives zero lines and is rejected; an empty string still yields one empty line.
        if (lines.length < 1) {
            throwIllegalArgument("Raw data does not contain data lines!");
            return;
        }
        LatLng latLng;
        if (userLocation == null) {
            latLng = null;
        } else {
            latLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        }

        // The previous set is copied before clearing so entries missing from this batch can be
        // carried over below.
        Set<Ts> old;
        synchronized (this.tses) {
            old = new HashSet<Ts>(this.tses);
            clearTransport();
            for (String s : lines) {
                String[] params = s.split(",");
                // Rows with fewer than seven comma fields, including the empty rows a "\r\n" break
                // produces, are skipped; extra fields are ignored.
                if (params.length >= 7) {
                    try {
                        this.putTs(params[0], params[1], params[2], params[3], params[4], params[5], params[6], latLng);
                    } catch (NumberFormatException ex) {
                    }
                }
            }

            Ts sameTs;
            // An old entry whose gos number is absent from the new batch is kept with its
            // generation raised by one. New entries start at 0, so an entry survives six batches
            // without it (generations 1 to 6) and is dropped on the seventh; carried-over entries
            // skip the duplicate check and distance update.
            for (Ts oldTs : old) {
                sameTs = findTsByGosNum(oldTs.getGosNumber());
                if (sameTs == null) {

                    if (oldTs.getGeneration() < 6) {
                        oldTs.setGeneration(oldTs.getGeneration() + 1);
                        this.tses.add(oldTs);
                        sameTs = oldTs;
                    }
                }
                if (sameTs != null) {
                    // Gives the new entry, or the carried-over one itself, the previous
                    // coordinates and update time to work from.
                    sameTs.recalcCoords(oldTs.getLatitude(true), oldTs.getLongitude(true), oldTs.getLastUpdateGpsTs());
                }
            }
        }
    }

    public void loadRoutesStopsData(String routesData, String stopsData) throws IllegalArgumentException {
        //Parse stops
        String[] stops = stopsData.split("\\n\\r|\\r|\\n");
        // Both tables start with a header line that the parsing loops skip, so at least two lines
        // are needed; the thrown exception ends the whole load.
        if (stops.length < 2) {
            throwIllegalArgument("Stops data does not contain any lines!");
        }

        // Splits only at a newline followed by a first cell and ";", which may be empty for a
        // continuation row, so a line break inside a stop list does not start a new route.
        String[] routes = routesData.split("\\n(?=[^,;]*;)");
        if (routes.length < 2) {
            throwIllegalArgument("Routes data does not contain any lines!");
        }

        String[] params;

        int i = 0;

        //Start stops parsing
        //stops
        Map<String, Stop> allStopsMap = new HashMap<String, Stop>();
        Stop stop;
        Stop prevGood = null;
        for (String line : stops) {
            if (i > 0) {
                params = line.split(";");

                // Stop rows are id;lat;lon; followed by up to five name columns (4 to 8). The
                // longest name wins and ties keep the earlier column, so "St" in column 4 and
                // "Main Street" in column 5 give "Main Street".
                if (params.length >= 3) {
                    String id = params[0];
                    String lat = params[1];
                    String lon = params[2];

                    // A missing id, or a latitude or longitude shorter than four characters, skips
                    // the row.
                    if (id == null || id.length() < 1 || lat == null || lat.length() < 4 || lon == null || lon.length() < 4) {
                        i++;
                        continue;
                    }
                    StringBuilder name = new StringBuilder("");

                    if (params.length >= 5) {
                        name.append(params[4]);
                    }

                    if (params.length >= 6 && name.length() < params[5].length()) {
                        name.delete(0, name.length());
                        name.append(params[5]);
                    }
                    if (params.length >= 7 && name.length() < params[6].length()) {
                        name.delete(0, name.length());
                        name.append(params[6]);
                    }
                    if (params.length >= 8 && name.length() < params[7].length()) {
                        name.delete(0, name.length());
                        name.append(params[7]);
                    }
                    if (params.length >= 9 && name.length() < params[8].length()) {
                        name.delete(0, name.length());
                        name.append(params[8]);
                    }

                    String stopName;
                    if (name.length() == 0) {
                        stopName = "";
                    } else {
                        stopName = name.toString();
                    }

                    stop = new Stop();
                    stop.setId(id);
                    stop.setName(stopName);

                    stop.setLatitude(fixGps(Double.valueOf(lat)));
                    stop.setLongitude(fixGps(Double.valueOf(lon)));

                    // A later row with the same id replaces the earlier stop in the map.
                    allStopsMap.put(stop.getId(), stop);

                    //fix names
                    if (stop.isBadName()) {
                        if (prevGood != null) {
                            stop.setName(prevGood.getName());
                        }
                    } else {
                        prevGood = stop;
                    }
                }
            }
            i++;
        }

        //Start parse routes
        //routes
        i = 0;
        List<Route> allRoutes = new ArrayList<Route>();
        Route route;
        String routeNum, tsType, strStopsAb, strStopsBa, routeName;
        String[] strStopsAbItems, strStopsBaItems;
        List<Stop> stopsAb, stopsBa;
        Stop st;

        String prevGoodNum = null;
        String prevGoodName = null;
        int idx;
        String lastTsType = null;

        routesLoop:
        for (String line : routes) {
            if (i > 0) {
                params = line.split(";");
                // Route rows need 14 columns: number in 0, type in 3, name in 10, A-to-B stop ids
                // in 13 and optionally B-to-A ids in 27. A short type, empty number or name under
                // four characters is taken from the previous good row, so continuation rows
                // inherit them.
                if (params.length >= 14) {
                    routeNum = params[0];
                    routeName = params[10];

                    tsType = params[3];
                    if (tsType == null || tsType.length() < 3) {
                        tsType = lastTsType;
                    } else {
                        lastTsType = tsType;
                    }

                    if (prevGoodNum != null && (routeNum == null || routeNum.length() < 1)) {
                        routeNum = prevGoodNum;
                    }
                    if (prevGoodName != null && (routeName == null || routeName.length() < 4)) {
                        routeName = prevGoodName;
                    }
                    if (routeNum == null || routeNum.length() < 1 || routeName == null || routeName.length() < 4) {
                        i++;
                        continue routesLoop;
                    } else {
                        prevGoodNum = routeNum;
                        prevGoodName = routeName;
                    }

                    strStopsAb = params[13];
                    // A-to-B ids shorter than four characters skip the row, since no useful stop
                    // list can fit.
                    if (strStopsAb == null || strStopsAb.length() < 4) {
                        i++;
                        continue routesLoop;
                    }
                    // Without its own B-to-A list the route uses the A-to-B ids reversed: "1,2,3"
                    // gives "3,2,1".
                    if (params.length >= 28 && params[27].length() > 3) {
                        strStopsBa = params[27];
                    } else {

                        strStopsAbItems = strStopsAb.split(",");
                        int ssabiLen = strStopsAbItems.length;
                        StringBuilder baBuilder = new StringBuilder("");
                        for (int it = ssabiLen - 1; it >= 0; it--) {
                            if (baBuilder.length() > 0) {
                                baBuilder.append(",");
                            }
                            baBuilder.append(strStopsAbItems[it]);
                        }
                        strStopsBa = baBuilder.toString();

                    }

                    // append sub-route stops from every 14th column, each marked with '@'
                    idx = 42;
                    while (params.length >= idx && params[idx - 1].length() > 3) {
                        if (strStopsBa.endsWith(",")) {
                            strStopsBa = strStopsBa + "@" + params[idx - 1];
                        } else {
                            strStopsBa = strStopsBa + ",@" + params[idx - 1];
                        }
                        idx += 14;
                    }

                    strStopsAbItems = strStopsAb.split(",");
                    strStopsBaItems = strStopsBa.split(",");
                    // At least two ids per direction are required; unknown ids are dropped below,
                    // so the final lists may still be shorter.
                    if (strStopsAbItems.length < 2 || strStopsBaItems.length < 2) {
                        i++;
                        continue routesLoop;
                    }

                    stopsAb = new ArrayList<Stop>();
                    stopsBa = new ArrayList<Stop>();

                    boolean newSubRoute;
                    String baId;
                    for (String abId : strStopsAbItems) {
                        st = allStopsMap.get(abId);
                        if (st != null) {
                            stopsAb.add(st);
                        }
                    }

                    // For an "@" id whose stop exists, a stop with null id goes in first as a
                    // separator; if the marked stop is unknown, no separator is added and its
                    // sub-route runs on from the previous one.
                    for (String rawBaId : strStopsBaItems) {
                        newSubRoute = rawBaId.startsWith("@");
                        baId = newSubRoute ? rawBaId.substring(1) : rawBaId;
                        st = allStopsMap.get(baId);
                        if (st != null) {
                            if (newSubRoute) {
                                //no named terminus
                                Stop terminus = new Stop();
                                terminus.setId(null);
                                stopsBa.add(terminus);
                            }
                            stopsBa.add(st);
                        }
                    }

                    route = new Route();
                    route.setRouteNumber(routeNum);
                    route.setRouteName(routeName);
                    route.setActive(true);
                    route.setStopsAb(stopsAb);
                    route.setStopsBa(stopsBa);
                    route.setTsType(tsType);
                    allRoutes.add(route);
                }
            }
            i++;
        }
        // Merges rather than replaces: routes already in a category that are missing from this
        // data stay there.
        updateRoutesData(allRoutes);
    }

    /**
     * Type strings "bus", "tram", "trol" and "minibus" map to their categories regardless of case;
     * any other non-null type goes to CITY_BUS, and a route with null type, possible when the
     * first rows lacked a type, is dropped.
     */
    void updateRoutesData(List<Route> newRoutes) {

        List<Route> buses = new ArrayList<Route>();
        List<Route> cityBuses = new ArrayList<Route>();
        List<Route> miniBuses = new ArrayList<Route>();
        List<Route> trams = new ArrayList<Route>();
        List<Route> trolleys = new ArrayList<Route>();
        CategoryType currentCat = CategoryType.BUS;

        for (Route route : newRoutes) {
            if (route.getTsType() != null) {

                if ("bus".equalsIgnoreCase(route.getTsType())) {
                    currentCat = CategoryType.BUS;
                } else if ("tram".equalsIgnoreCase(route.getTsType())) {
                    currentCat = CategoryType.TRAMWAY;
                } else if ("trol".equalsIgnoreCase(route.getTsType())) {
                    currentCat = CategoryType.TROLLEYBUS;
                } else if ("minibus".equalsIgnoreCase(route.getTsType())) {
                    currentCat = CategoryType.MINI_BUS;
                } else {
                    currentCat = CategoryType.CITY_BUS;
                }

                switch (currentCat) {
                    case TROLLEYBUS: {
                        trolleys.add(route);
                    }
                    break;
                    case BUS: {
                        buses.add(route);
                    }
                    break;
                    case TRAMWAY: {
                        trams.add(route);
                    }
                    break;
                    case MINI_BUS: {
                        miniBuses.add(route);
                    }
                    break;
                    case CITY_BUS: {
                        cityBuses.add(route);
                    }
                    break;
                }
            }
        }

        List<TransCat> tcs = getTransportCategories();
        for (TransCat tc : tcs) {
            switch (tc.getCategoryType()) {
                case TROLLEYBUS: {
                    updateRoutesInCat(tc, trolleys);
                }
                break;
                case BUS: {
                    updateRoutesInCat(tc, buses);
                }
                break;
                case TRAMWAY: {
                    updateRoutesInCat(tc, trams);
                }
                break;
                case MINI_BUS: {
                    updateRoutesInCat(tc, miniBuses);
                }
                break;
                case CITY_BUS: {
                    updateRoutesInCat(tc, cityBuses);
                }
                break;
            }

        }
    }

    /**
     * Whether a route already exists is decided by TransCat.hasRoute; a replaced route comes in
     * active, whatever the old one's flag was.
     */
    void updateRoutesInCat(TransCat tc, List<Route> routes) {
        for (Route newRoute : routes) {
            if (tc.hasRoute(newRoute)) {
                tc.replaceRoute(newRoute);
            } else {
                tc.putRoute(newRoute);
            }
        }
    }

    void throwIllegalArgument(String txt) throws IllegalArgumentException {
        throw new IllegalArgumentException(txt);
    }

    /**
     * For each category in sorted order, adds one item with a null route, then one item per route
     * of that category.
     */
    public List<FilterItem> prepareFilterItems() {
        List<FilterItem> result = new ArrayList<FilterItem>();
        List<TransCat> transCats = getTransportCategories();

        for (TransCat tc : transCats) {
            result.add(new FilterItem(tc, null));
            List<Route> tcRoutes = tc.getRoutes();
            for (Route tcr : tcRoutes) {
                result.add(new FilterItem(tc, tcr));
            }
        }
        return result;
    }

    /**
     * Only active routes contribute stops, and the HashSet keeps one copy of stops that are equal
     * by Stop.equals. Returns null, not an empty list, when there are no stops, and leaves the
     * list unsorted when to is null.
     */
    public List<Stop> findNearestStops(final LatLng to) {
        Set<Stop> allStops = new HashSet<Stop>();
        List<TransCat> tcs = getTransportCategories();
        for (TransCat tc : tcs) {
            List<Route> tcRoutes = tc.getRoutes();
            for (Route r : tcRoutes) {
                if (r.isActive()) {
                    allStops.addAll(r.getStopsAb());
                    allStops.addAll(r.getStopsBa(false));
                }
            }
        }

        List<Stop> nearestStops;
        if (allStops.isEmpty()) {
            nearestStops = null;
        } else {
            nearestStops = new ArrayList<Stop>(allStops);
            if (to != null) {
                // Each comparison computes both distances afresh with Location.distanceBetween, so
                // the nearest stop ends up first.
                Collections.sort(nearestStops, new Comparator<Stop>() {
                    public int compare(Stop lhs, Stop rhs) {

                        float[] distances1 = new float[3];
                        Location.distanceBetween(lhs.getLatitude(), lhs.getLongitude(), to.latitude, to.longitude, distances1);
                        float[] distances2 = new float[3];
                        Location.distanceBetween(rhs.getLatitude(), rhs.getLongitude(), to.latitude, to.longitude, distances2);
                        return Float.valueOf(distances1[0]).compareTo(distances2[0]);

                    }
                });
            }
        }
        return nearestStops;
    }

    /**
     * Exact match on gos number; renamed duplicates such as "A12a" are found only by their full
     * new number.
     */
    public Ts findTsByGosNum(String gosNum) {
        synchronized (this.tses) {
            for (Ts ts : this.tses) {
                if (ts.getGosNumber().equals(gosNum)) {
                    return ts;
                }
            }
            return null;
        }
    }

    /**
     * Unlike findNearestStops, searches inactive routes too; returns the first stop with this id,
     * or null.
     */
    public Stop findStopById(String id) {
        Set<Stop> allStops = new HashSet<Stop>();
        List<TransCat> tcs = getTransportCategories();
        for (TransCat tc : tcs) {
            List<Route> tcRoutes = tc.getRoutes();
            for (Route r : tcRoutes) {
                allStops.addAll(r.getStopsAb());
                allStops.addAll(r.getStopsBa(false));
            }
        }
        if (!allStops.isEmpty()) {
            for (Stop stop : allStops) {
                if (stop.getId().equals(id)) {
                    return stop;
                }
            }
        }
        return null;
    }

    /**
     * Builds a list like "X5, Y12" from each category's short name plus route number; the break
     * lists each route at most once even if the stop appears in both directions.
     */
    public String buildStopRoutesString(Stop stop) {

        List<TransCat> tcs = getTransportCategories();
        StringBuilder sb = new StringBuilder("");

        for (TransCat tc : tcs) {
            List<Route> routes = tc.getRoutes();

            for (Route r : routes) {
                List<Stop> abba = new ArrayList<Stop>(r.getStopsAb());
                abba.addAll(r.getStopsBa(false));

                for (Stop s : abba) {
                    if (s.equals(stop)) {
                        if (sb.length() > 0) {
                            sb.append(", ");

                        }
                        sb.append(tc.getCategoryType().getShortName()).append(r.getRouteNumber());
                        break;
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Activates only the route equal to route inside the category equal to tcat; a route with the
     * same equality in another category is switched off.
     */
    public void setOnlySelectedRoute(Route route, TransCat tcat) {
        List<TransCat> tcs = getTransportCategories();

        for (TransCat tc : tcs) {
            List<Route> routes = tc.getRoutes();

            for (Route r : routes) {
                r.setActive(r.equals(route) && tcat.equals(tc));
            }
        }
    }

    public void setAllRoutesSelected() {
        List<TransCat> tcs = getTransportCategories();
        for (TransCat tc : tcs) {
            List<Route> routes = tc.getRoutes();
            for (Route route : routes) {
                route.setActive(true);
            }
        }
    }

    public void setNoRoutesSelected() {
        List<TransCat> tcs = getTransportCategories();
        for (TransCat tc : tcs) {
            List<Route> routes = tc.getRoutes();
            for (Route route : routes) {
                route.setActive(false);
            }
        }
    }

    /**
     * Depends on TransCat.isSelected for each of the five categories; switchRouteSelection uses it
     * to toggle between all and none.
     */
    public boolean isAllRoutesSelected() {
        List<TransCat> tcs = getTransportCategories();
        for (TransCat tc : tcs) {
            if (!tc.isSelected()) {

                return false;
            }
        }
        return true;
    }

    public void switchRouteSelection() {
        if (isAllRoutesSelected()) {
            setNoRoutesSelected();
        } else {
            setAllRoutesSelected();
        }
    }

    /**
     * A route stays active only if the stop appears in either direction, using Stop.equals.
     */
    public void setOnlySelectedRoutesByStop(Stop stop) {
        List<TransCat> tcs = getTransportCategories();

        for (TransCat tc : tcs) {
            List<Route> routes = tc.getRoutes();

            for (Route r : routes) {
                List<Stop> abba = new ArrayList<Stop>(r.getStopsAb());
                abba.addAll(r.getStopsBa(false));
                boolean hasStop = false;
                for (Stop s : abba) {
                    if (s.equals(stop)) {
                        hasStop = true;
                        break;
                    }
                }
                r.setActive(hasStop);
            }
        }
    }

    /**
     * Empties every category's routes but keeps the categories; Ts entries still hold the Route
     * objects they were given.
     */
    public void clearRoutes() {
        if (this.transportCategories != null) {
            synchronized (this.transportCategories) {
                for (TransCat tc : this.transportCategories) {
                    tc.clearRoutes();
                }
            }
        }
    }
}
