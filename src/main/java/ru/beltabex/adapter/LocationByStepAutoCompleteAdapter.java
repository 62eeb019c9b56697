/*
 * Backs an autocomplete dropdown for one step of the country, region or city choice. On the first
 * non-empty input, the filter loads the whole list once from LocationByStepManager and afterwards
 * only narrows that cached list locally. performFiltering runs on the Filter's worker thread and
 * hands its matches to publishResults, which replaces currentLocationList on the UI thread for
 * getCount, getItem and getView. The cache in searchedLocations lasts until the filter receives a
 * null constraint.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.beltabex.data.location.Location;
import ru.beltabex.manager.LocationByStepManager;
import ru.taboo.app.R;

public class LocationByStepAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    private List<Location> currentLocationList;

    /**
     * Fallback for short input when nothing usable is cached. It starts empty and nothing in this
     * class adds to it.
     */
    private ArrayList<Location> defaultLocationList = new ArrayList<Location>();

    LocationByStepManager manager;
    /**
     * Cached full list. It is filled once and reset only on a null constraint, not when the text
     * is cleared.
     */
    private List<Location> searchedLocations;
    private String prevSearchString = "";

    public LocationByStepAutoCompleteAdapter(Context context, String type, int countryId, int regionId) {

        mContext = context;
        currentLocationList = new ArrayList<Location>();
        // type, countryId and regionId are fixed here, so one adapter instance always queries the
        // same scope.
        manager = new LocationByStepManager(type, countryId, regionId);
    }

    @Override
    public int getCount() {
        return currentLocationList.size();
    }

    @Override
    public Location getItem(int position) {
        return currentLocationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.view_location_autocompletion, parent, false);
        }

        Location location = getItem(pos);

        TextView text1 = (TextView) view.findViewById(R.id.text1);
        text1.setText(location.toString());

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();

                List<Location> locations = new ArrayList<Location>();
                if (constraint != null) {

                    String inputCheck = constraint.toString().trim().toLowerCase();

                    // Worked example: typing "a" with no cache loads everything and filters it by
                    // "a". Typing "ab" next reuses the cache through the following branch. The
                    // load runs on the filter's worker thread.
                    if (inputCheck.length() > 0 && searchedLocations == null) {
                        // load all locations:
                        searchedLocations = manager.getLocationList();
                        locations = searchedLocations;
                    } else if (searchedLocations != null && constraint.length() > 1 && searchedLocations.size() > 0) {
                        locations = searchedLocations;
                    } else if (searchedLocations == null || constraint.length() < 3) {
                        // Reached, for example, by empty text while a cache exists. The raw
                        // constraint length 0 fails the previous branch, so the source becomes the
                        // default list.
                        locations = defaultLocationList;
                    }

                    if (inputCheck.length() > 2) {
                        prevSearchString = inputCheck;
                    }

                    List<Location> filteredLocationList = new ArrayList<Location>();
                    for (Location l : locations) {
                        // Every result, a fresh load included, is narrowed by Location.isFiltered
                        // against the trimmed, lower-cased input.
                        if (l.isFiltered(inputCheck)) {
                            filteredLocationList.add(l);
                        }
                    }

                    results.values = filteredLocationList;
                    results.count = filteredLocationList.size();

                } else {
                    // A null constraint gives empty results and forces a full reload on the next
                    // non-empty input.
                    searchedLocations = null;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                if (results != null && results.count > 0) {
                    currentLocationList = (List<Location>) results.values;
                    notifyDataSetChanged();
                } else {
                    // Unlike a hit, a miss keeps the previous currentLocationList and only
                    // invalidates the views.
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
