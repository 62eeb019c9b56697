package ru.beltabex.data.location;

import org.json.JSONObject;

/**
 * A place from the location dictionary. A full location ({"country": {"id", "name"}, "region":
 * {...}, "city": {...}}) fills every level it has; a by-step entry ({"id", "name"}) fills only the
 * level it was loaded for.
 */
public class Location {

	/**
	 * A missing id gives 0 and a missing name gives "".
	 */
	public static class Place {
		public int id;
		public String name;

		public Place(JSONObject obj) {
			id = obj.optInt("id");
			name = obj.optString("name");
		}
	}

	private Place country;
	private Place region;
	private Place city;

	/**
	 * Empty: isFiltered gives false and toString gives "".
	 */
	public Location() {
	}

	public Location(JSONObject obj) {
		country = place(obj.optJSONObject("country"));
		region = place(obj.optJSONObject("region"));
		city = place(obj.optJSONObject("city"));
	}

	/**
	 * An unknown filterType leaves every level null.
	 */
	public Location(String filterType, JSONObject obj) {
		if ("country".equals(filterType)) {
			country = new Place(obj);
		} else if ("region".equals(filterType)) {
			region = new Place(obj);
		} else if ("city".equals(filterType)) {
			city = new Place(obj);
		}
	}

	private static Place place(JSONObject obj) {
		return obj != null ? new Place(obj) : null;
	}

	public Place getCountry() {
		return country;
	}

	public Place getRegion() {
		return region;
	}

	public Place getCity() {
		return city;
	}

	/**
	 * True when the name of the most precise level starts with the input, ignoring case.
	 */
	public boolean isFiltered(String input) {
		// The precise level is the city, else the region, else the country. input must not be
		// null.
		Place place = city != null ? city : (region != null ? region : country);
		return place != null && place.name.toLowerCase().startsWith(input.toLowerCase());
	}

	/**
	 * The shown name: the known levels from city to country, comma separated.
	 */
	@Override
	public String toString() {
		// A city "Tver", an empty region and a country "Russia" give "Tver, Russia". Empty names
		// are skipped.
		StringBuilder sb = new StringBuilder();
		for (Place place : new Place[]{city, region, country}) {
			if (place != null && !place.name.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append(place.name);
			}
		}
		return sb.toString();
	}
}
