/*
 * Shows a full list of locations for a step-by-step country, region or city picker and highlights
 * one row as selected. The constructor shows the loading indicator and fetches the list from
 * LocationByStepManager on a new background thread. It then posts back to the main looper to
 * install the list and preselect the row matching the signed-in user's stored id for the given
 * type. That same step refreshes the rows and hides the indicator. dataIsReady turns true only
 * after this main-thread step, so callers can tell whether the list and selectedItem come from
 * loaded data.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.location.Location;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.LocationByStepManager;
import ru.taboo.app.R;

public class LocationByStepAdapter extends BaseAdapter {
    private ProgressBar loadingIndicator;
    private String prevSearchString = "";
    private int selectedItem = 0;
    /**
     * Set once on the main thread after the loaded list is installed; nothing resets it.
     */
    private boolean dataIsReady = false;
    /**
     * Color resource for the highlighted row, replaceable through setSelectedItemColorRes.
     */
    private int selectedItemColorRes = R.color.brown;
    /**
     * A flag that callers set and read; no code in this class changes it.
     */
    private boolean hasUserSelection = false;

    LocationByStepManager manager;
    private final Context mContext;
    private List<Location> currentLocationList;

    public LocationByStepAdapter(Context context, final String type, int countryId, int regionId, ProgressBar loadingIndicator) {

        mContext = context;
        currentLocationList = new ArrayList<Location>();
        this.loadingIndicator = loadingIndicator;

        manager = new LocationByStepManager(type, countryId, regionId);

        Log.v("TEST","type:"+type+" countryId:"+countryId+" regionId:"+regionId);

        setLoadingIndicatorVisibility(View.VISIBLE);
        // Обновление данных в адаптере
        final User user = ChocoApplication.getInstance().getAccountService().getUser();
        new Thread(new Runnable() {
            public void run() {
                // The manager call runs off the main thread. Its result is handed over through a
                // main-looper Handler because views may only be touched on the UI thread.
                final ArrayList<Location> list = manager.getLocationList();
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        currentLocationList = list;
                        if (user != null)
                            for (int i = 0; i < currentLocationList.size(); i++) {
                                Location item = currentLocationList.get(i);
                                if ("country".equals(type) && user.countryId == item.getCountry().id) {
                                    selectedItem = i;
                                    break;
                                }
                                if ("region".equals(type) && user.regionId == item.getRegion().id) {
                                    selectedItem = i;
                                    break;
                                }
                                if ("city".equals(type) && user.cityId == item.getCity().id) {
                                    selectedItem = i;
                                    break;
                                }
                            }

                        notifyDataSetChanged();
                        // The indicator is hidden and dataIsReady set only after the list is
                        // installed and refreshed, so readiness is never reported over an empty
                        // list.
                        setLoadingIndicatorVisibility(View.INVISIBLE);
                        dataIsReady = true;
                    }

                });
            }
        }).start();
    }

    @Override
    public int getCount() {
        return currentLocationList.size();
    }

    @Override
    public Location getItem(int position) {
        // Positions past the end return a blank Location instead of throwing, for example any
        // position while the list is still empty before loading finishes.
        if (position < currentLocationList.size()) {
            return currentLocationList.get(position);
        } else {
            return  new Location();
        }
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

        Location item = getItem(pos);

        TextView text1 = (TextView) view.findViewById(R.id.text1);
        text1.setText(item == null? ChocoApplication.getInstance().getString(R.string.str_not_set_value):item.toString());
        // Rows are recycled, so both branches set a background. Otherwise a reused view could keep
        // the highlight of another position.
        if (selectedItem == pos)
            view.setBackgroundResource(selectedItemColorRes);
        else
            view.setBackgroundResource(R.color.white);

        return view;
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }
    public void setLoadingIndicatorVisibility(int visibility) {
        // A missing indicator is ignored, so the adapter also works without one.
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(visibility);
        }
    }

    /**
     * Only stores the index and refreshes nothing; the highlight moves when rows are next bound. A
     * background load that finishes later with a match overwrites this value.
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItemColorRes(int selectedItemColorRes) {
        this.selectedItemColorRes = selectedItemColorRes;
    }

    public boolean isDataIsReady() {
        return dataIsReady;
    }

    public boolean isHasUserSelection() {
        return hasUserSelection;
    }

    public void setHasUserSelection(boolean isHasUserSelection) {
        hasUserSelection = isHasUserSelection;
    }
}
