/*
 * Builds the content of the map's info window for two kinds of markers by parsing each marker's
 * title and snippet text: bus stops, whose title ends in "м.)", and vehicles. getInfoContents
 * inflates one popup layout on first use and keeps it in a field. adaptBusStop or adaptTs then
 * fills that same view on every call, so each of them sets the visibility of every row it uses.
 * Row colours come from a category through textNColor, and listToStr joins a stop's route lists.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.model.CategoryType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public final class MapInfoWndAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Inflated lazily by getInfoContents and reused for every marker, so whatever one marker set
     * stays until the next call overwrites or hides it.
     */
    View popup = null;
    LayoutInflater inflater = null;
    
    MapInfoWndAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }
    
    
    /**
     * Returning null lets the map draw its default window frame and ask getInfoContents for the
     * inside.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        if (popup == null) {
            popup = inflater.inflate(R.layout.popup_on_map, null);
        }
        
        return isBusStop(marker) ? adaptBusStop(marker) : adaptTs(marker);
    }
    
    /**
     * Stops are told from vehicles only by this title suffix.
     */
    boolean isBusStop(Marker marker) {
        return marker.getTitle().endsWith("м.)");
    }
    
    
    View adaptBusStop(Marker marker) {
        String ttl = marker.getTitle();
        String desc = marker.getSnippet();
        
        TextView subType = (TextView) popup.findViewById(R.id.sub_type);
        ImageView typePic = (ImageView) popup.findViewById(R.id.type_pic);
        TextView title = (TextView) popup.findViewById(R.id.title);
        
        TextView p1Name = (TextView) popup.findViewById(R.id.p1_name);
        TextView p2Name = (TextView) popup.findViewById(R.id.p2_name);
        TextView p3Name = (TextView) popup.findViewById(R.id.p3_name);
        TextView p4Name = (TextView) popup.findViewById(R.id.p4_name);

        TextView p1Val = (TextView) popup.findViewById(R.id.p1_val);
        TextView p2Val = (TextView) popup.findViewById(R.id.p2_val);
        TextView p3Val = (TextView) popup.findViewById(R.id.p3_val);
        TextView p4Val = (TextView) popup.findViewById(R.id.p4_val);

        // Splits a title such as "Name (150 м.)". distStartIdx is 4, so bsName is "Name", and
        // bsDist takes indices 6 to 10, which drops the leading " (" and the final ".)" and gives
        // "150 м". A title without " (" makes indexOf return -1, and substring then throws.
        int distStartIdx = ttl.indexOf(" (");
        String bsName = ttl.substring(0, distStartIdx);
        String bsDist = ttl.substring(distStartIdx+2, ttl.length()-2);
        
        // The snippet is a ", "-separated list in which each entry begins with its category's
        // short name, followed by the route number.
        String tses[] = desc.split(", ");
        
        List<String> buses = new ArrayList<String>();
        List<String> miniBuses = new ArrayList<String>();
        List<String> trams = new ArrayList<String>();
        List<String> trols = new ArrayList<String>();
        List<String> cityBuses = new ArrayList<String>();
        
        // The first matching prefix wins, so the order of these checks decides the category when
        // one short name begins another. Any entry that matches none is counted as a bus and has
        // BUS's short-name length cut from its front, whether or not it starts with that name.
        for (String ts : tses) {
            if (ts.startsWith(CategoryType.TRAMWAY.getShortName())) {
                trams.add(ts.substring(CategoryType.TRAMWAY.getShortName().length()));
            } else if (ts.startsWith(CategoryType.TROLLEYBUS.getShortName())) {
                trols.add(ts.substring(CategoryType.TROLLEYBUS.getShortName().length()));
            } else if (ts.startsWith(CategoryType.CITY_BUS.getShortName())) {
                cityBuses.add(ts.substring(CategoryType.CITY_BUS.getShortName().length()));
            } else if (ts.startsWith(CategoryType.MINI_BUS.getShortName())) {
                miniBuses.add(ts.substring(CategoryType.MINI_BUS.getShortName().length()));
            } else { 
                buses.add(ts.substring(CategoryType.BUS.getShortName().length()));
            }
        }
        
        boolean hasBuses = !buses.isEmpty();
        boolean hasMiniBuses = !miniBuses.isEmpty();
        boolean hasCityBuses = !cityBuses.isEmpty();
        boolean hasTrams = !trams.isEmpty();
        boolean hasTrols = !trols.isEmpty();
        
        // listToStr gives null for an empty list, so each joined string below is read only when
        // its has-flag is true.
        String busesStr = listToStr(buses);
        String miniBusesStr = listToStr(miniBuses);
        String cityBusesStr = listToStr(cityBuses);
        String tramsStr = listToStr(trams);
        String trolsStr = listToStr(trols);
        
        
        // The distance goes into the small sub-type line in the city-bus colour, and the stop name
        // goes into the black title.
        subType.setVisibility(View.VISIBLE);
        textNColor(subType, bsDist, CategoryType.CITY_BUS);
        
        typePic.setVisibility(View.VISIBLE);
        typePic.setImageResource(R.drawable.bus_stop);
        
        title.setVisibility(View.VISIBLE);
        textNColor(title, bsName, inflater.getContext().getResources().getColor(R.color.black));
        
//      1
        if (hasBuses || hasCityBuses) {
            // Row 1 merges ordinary and city buses under the BUS label. With buses [5, 7] and city
            // buses [12] the value reads "5, 7, 12", and the separator is added only when both
            // lists are non-empty.
            p1Name.setVisibility(View.VISIBLE);
            p1Val.setVisibility(View.VISIBLE);
            textNColor(p1Name, CategoryType.BUS.getShortName(), CategoryType.BUS);
            String p1ValText = 
                    (!hasBuses ? "" : busesStr)
                    +(hasBuses && hasCityBuses ? ", " : "")
                    +(!hasCityBuses ? "" : cityBusesStr);
            textNColor(p1Val,  p1ValText, CategoryType.BUS);
        } else {
            // Rows without routes are set GONE rather than left alone, because the reused popup
            // still holds the previous marker's rows.
            p1Name.setVisibility(View.GONE);
            p1Val.setVisibility(View.GONE);
        }
        
//      2
        if (hasMiniBuses) {
            p2Name.setVisibility(View.VISIBLE);
            p2Val.setVisibility(View.VISIBLE);
            textNColor(p2Name, CategoryType.MINI_BUS.getShortName(), CategoryType.MINI_BUS);
            textNColor(p2Val, miniBusesStr, CategoryType.MINI_BUS);
        } else {
            p2Name.setVisibility(View.GONE);
            p2Val.setVisibility(View.GONE);
        }
        
//      3
        if (hasTrams) {
            p3Name.setVisibility(View.VISIBLE);
            p3Val.setVisibility(View.VISIBLE);
            textNColor(p3Name, CategoryType.TRAMWAY.getShortName(), CategoryType.TRAMWAY);
            textNColor(p3Val, tramsStr, CategoryType.TRAMWAY);
        } else {
            p3Name.setVisibility(View.GONE);
            p3Val.setVisibility(View.GONE);
        }
        
//      4
        if (hasTrols) {
            p4Name.setVisibility(View.VISIBLE);
            p4Val.setVisibility(View.VISIBLE);
            textNColor(p4Name, CategoryType.TROLLEYBUS.getShortName(), CategoryType.TROLLEYBUS);
            textNColor(p4Val, trolsStr, CategoryType.TROLLEYBUS);
        } else {
            p4Name.setVisibility(View.GONE);
            p4Val.setVisibility(View.GONE);
        }
        
        return popup;
    }

    View adaptTs(Marker marker) {
        String ttl = marker.getTitle();
        String desc = marker.getSnippet();
        
        TextView subType = (TextView) popup.findViewById(R.id.sub_type);
        ImageView typePic = (ImageView) popup.findViewById(R.id.type_pic);
        TextView title = (TextView) popup.findViewById(R.id.title);
        
        TextView p1_name = (TextView) popup.findViewById(R.id.p1_name);
        TextView p2_name = (TextView) popup.findViewById(R.id.p2_name);
        TextView p3_name = (TextView) popup.findViewById(R.id.p3_name);
        TextView p4_name = (TextView) popup.findViewById(R.id.p4_name);

        TextView p1_val = (TextView) popup.findViewById(R.id.p1_val);
        TextView p2_val = (TextView) popup.findViewById(R.id.p2_val);
        TextView p3_val = (TextView) popup.findViewById(R.id.p3_val);
        TextView p4_val = (TextView) popup.findViewById(R.id.p4_val);

        // Splits a vehicle title such as "Bus №12 (A123)". routeNumStartIdx is 3, and the search
        // for " (" starts after it and finds 7. So tsName is "Bus", tsRouteNum is "№12" with the
        // sign kept, and tsGosNum is "A123" without the closing bracket.
        int routeNumStartIdx = ttl.indexOf(" №");
        
        int gosNumStartIdx = ttl.indexOf(" (", routeNumStartIdx+1);
        
        String tsName = ttl.substring(0, routeNumStartIdx);
        String tsRouteNum = ttl.substring(routeNumStartIdx+1, gosNumStartIdx);
        String tsGosNum = ttl.substring(gosNumStartIdx+2, ttl.length()-1);
        
        // A one-line snippet holds only "speed, distance". With two or more lines, the first is
        // the route name, the second holds those two values, and any further lines are ignored.
        String descs[] = desc.split("\n");
        String tsRouteName = 
                descs.length == 1 ? null : descs[0];
        String speedParams[] = 
                descs.length == 1 ? descs[0].split(", ") : descs[1].split(", ");
        // The speed line must split into at least two items, or reading tsDist fails.
        String tsSpeed = speedParams[0];
        String tsDist = speedParams[1];
        
        // The vehicle name picks the category, which sets the icon and the colour of every row
        // below.
        CategoryType ct = CategoryType.fromName(tsName, inflater.getContext());

        subType.setVisibility(View.VISIBLE);
        textNColor(subType, tsRouteNum, ct);
            
        typePic.setVisibility(View.VISIBLE);
        typePic.setImageResource(ct.getIconResId());
        
        // Without a route name the title row is hidden, since the reused popup may still show a
        // stop name or another route.
        if (tsRouteName == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            textNColor(title, tsRouteName, inflater.getContext().getResources().getColor(R.color.black));
        }
        
        // Vehicles use only three rows, so row 4, which a bus stop may have shown, is hidden.
        p4_name.setVisibility(View.GONE);
        p4_val.setVisibility(View.GONE);
        
//      1
        p1_name.setVisibility(View.VISIBLE);
        // Rows 1 to 3 each pair a label from string resources with the registration number, speed
        // or distance parsed above.
        textNColor(p1_name, inflater.getContext().getString(R.string.tsNum), ct);
        p1_val.setVisibility(View.VISIBLE);
        textNColor(p1_val, tsGosNum, ct);
        
//      2
        p2_name.setVisibility(View.VISIBLE);
        textNColor(p2_name, inflater.getContext().getString(R.string.speed), ct);
        p2_val.setVisibility(View.VISIBLE);
        textNColor(p2_val, tsSpeed, ct);
        
//      3
        p3_name.setVisibility(View.VISIBLE);
        textNColor(p3_name, inflater.getContext().getString(R.string.distance), ct);
        p3_val.setVisibility(View.VISIBLE);
        textNColor(p3_val, tsDist, ct);
        
        return popup;
    }
    
    /**
     * Maps the category to its display colour through TsFilterAdapter.getColorByType and passes
     * that colour to the int overload.
     */
    void textNColor(TextView tv, String txt, CategoryType ct) {
        int clr = TsFilterAdapter.getColorByType(ct);
        
        textNColor(tv,  txt, clr);
    }
    
    void textNColor(TextView tv, String txt, int color) {
        tv.setText(txt);   
    	tv.setTextColor(color);
    }
    
    /**
     * Joins the items with ", " in list order, so [3, 15] gives "3, 15". A null or empty list
     * gives null rather than an empty string.
     */
    String listToStr(List<String> col) {
        String result;
        if (col == null || col.isEmpty()) {
            result = null;
        } else {
            StringBuilder sb = new StringBuilder("");
            boolean firstItem = true;
            for (String item : col) {
                if (!firstItem) {
                    sb.append(", ");
                } else {
                    firstItem = false;
                }
                sb.append(item);
            }
            result = sb.toString();
        }
                
        return result;
    }
}
