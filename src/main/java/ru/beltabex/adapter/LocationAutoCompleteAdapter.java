/*
 * Backs an autocomplete dropdown of locations. Its filter fetches candidates from LocationManager
 * using the first three typed letters, caches them, and narrows them locally as the user keeps
 * typing. performFiltering runs on the Filter's worker thread and returns its matches in
 * FilterResults. publishResults then swaps those matches into currentLocationList on the UI
 * thread, where getCount, getItem and getView read them. searchedLocations and prevSearchString
 * carry state between filter calls, so a fetch happens only when the three-letter prefix changes
 * or the cache has been dropped.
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
import ru.beltabex.manager.LocationManager;
import ru.taboo.app.R;

public class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    /**
     * Rows currently shown. Only publishResults replaces this list, so getItem positions refer to
     * the last published filter result.
     */
    private List<Location> currentLocationList;

    /**
     * Fallback source for short input when nothing usable is cached. It starts empty and nothing
     * in this class adds to it.
     */
    private ArrayList<Location> defaultLocationList = new ArrayList<Location>();

    LocationManager manager;
    /**
     * Cache of the last fetch for a three-letter prefix. A null value means the next input of
     * three or more characters triggers a new fetch.
     */
    private List<Location> searchedLocations;
    /**
     * Lower-cased, trimmed text of the last input with three or more characters. Its start is
     * compared with the new input's first three letters to decide whether to refetch.
     */
    private String prevSearchString = "";

    public LocationAutoCompleteAdapter(Context context, String type) {

        mContext = context;
        currentLocationList = new ArrayList<Location>();
        // The type string is handed to the manager as is and decides what it fetches.
        manager = new LocationManager(type);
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

                    // new three-letter prefix or nothing loaded yet:
                    if (inputCheck.length() > 2 && !prevSearchString.startsWith(inputCheck.substring(0, 3)) || inputCheck.length() > 2 && searchedLocations == null) {

                        // load locations for the first three letters:
                        manager.setNameSuggestion(constraint.toString().trim().substring(0, 3));
                        // Worked example: typing "mos" with nothing cached fetches for "mos".
                        // Typing "mosc" next keeps the prefix "mos" of prevSearchString, so it
                        // skips this branch and reuses the cache. Typing "lon" differs from "mos"
                        // and fetches again. The fetch gets the original-case letters, while the
                        // comparison uses lower case.
                        searchedLocations = manager.getLocationList(null);
                        locations = searchedLocations;
                    } else if (searchedLocations != null && constraint.length() > 1 && searchedLocations.size() > 0) {
                        // This branch tests the raw constraint length, including surrounding
                        // spaces, so two characters with a non-empty cache already filter the
                        // cached list.
                        locations = searchedLocations;
                    } else if (searchedLocations == null || constraint.length() < 3) {
                        // Reached for one-letter input with no cache, or when the cached fetch
                        // came back empty and the input is short.
                        locations = defaultLocationList;
                    }

                    if (inputCheck.length() == 0) {
                        // Clearing the text drops the cache, so the next input of three or more
                        // characters always refetches.
                        searchedLocations = null;
                    }

                    if (inputCheck.length() > 2) {
                        prevSearchString = inputCheck;
                    }

                    List<Location> filteredLocationList = new ArrayList<Location>();
                    // Every call narrows its source through Location.isFiltered with the
                    // lower-cased input, including the call right after a fetch.
                    for (Location l : locations) {
                        if (l.isFiltered(inputCheck)) {
                            filteredLocationList.add(l);
                        }
                    }

                    results.values = filteredLocationList;
                    results.count = filteredLocationList.size();

                } else {
                    // A null constraint leaves results at count 0 and drops the cache.
                    searchedLocations = null;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Empty results empty the list and invalidate, so no stale items stay in the
                // adapter.
                if (results != null && results.count > 0) {
                    // results.values always holds the list built in performFiltering, so this cast
                    // matches it.
                    currentLocationList = (List<Location>) results.values;
                    notifyDataSetChanged();
                } else {
                    currentLocationList = new ArrayList<Location>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
