package ru.beltabex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;
import ru.taboo.app.R;

/**
 * The fields the current user (User) and the other users (OtherUser) share. The columns here are
 * stored in the table of each subclass, through AbstractUser$$ActiveAndroidModelFiller. Photos are
 * rows of the Photo table keyed by the owner's uid: saveUser() rewrites them, initORMData() reads
 * them back. Meetings are not stored.
 */
public abstract class AbstractUser extends Model
{
    @Column(name = "uid", index = true)
    public long uid;
    @Column(name = "name")
    public String name = "";
    @Column(name = "age")
    public int age;
    // "M", "F", or "U" when unknown
    @Column(name = "gender")
    public String gender;
    // yyyy-MM-dd
    @Column(name = "birth")
    public String birth;
    @Column(name = "online")
    public boolean online;
    // may hold Photo.SIZE_PLACEHOLDER, see getCustomSizeImage
    @Column(name = "avatarURL")
    public String avatarURL = "";
    @Column(name = "isStar")
    public boolean isStar;
    @Column(name = "deleted")
    public boolean deleted;

    @Column(name = "height")
    public int height;
    // 3 = has a car
    @Column(name = "hasCar")
    public int hasCar;
    @Column(name = "cityName")
    public String cityName = "";
    @Column(name = "countryName")
    public String countryName = "";
    @Column(name = "cityId")
    public int cityId;
    @Column(name = "countryId")
    public int countryId;
    @Column(name = "regionId")
    public int regionId;
    @Column(name = "isCovid19Vaccinated")
    public boolean isCovid19Vaccinated;

    // the meeting search: whom the user looks for, and where the user's meeting is
    @Column(name = "searchForGender")
    public String searchForGender;
    @Column(name = "meetingsSearchForAgeFrom")
    public int meetingsSearchForAgeFrom = 18;
    @Column(name = "meetingsSearchForAgeTo")
    public int meetingsSearchForAgeTo = 45;
    @Column(name = "meetingsSearchWants")
    public int meetingsSearchWants;
    @Column(name = "searchForHeightFrom")
    public int searchForHeightFrom = 139;
    @Column(name = "searchForHeightTo")
    public int searchForHeightTo = 219;
    @Column(name = "searchForHasCar")
    public int searchForHasCar = 1;
    @Column(name = "searchForHasPlace")
    public int searchForHasPlace = 1;
    @Column(name = "meetingDescription")
    public String meetingDescription = "";

    // 0 / 0 = unknown
    @Column(name = "locationLatitude")
    public double locationLatitude;
    @Column(name = "locationLongitude")
    public double locationLongitude;
    @Column(name = "meetingLocationLatitude")
    public double meetingLocationLatitude;
    @Column(name = "meetingLocationLongitude")
    public double meetingLocationLongitude;

    public List<Photo> photos = new ArrayList<Photo>();
    public List<Meeting> meetings = new ArrayList<Meeting>();

    /**
     * Reads the user JSON, from a nested "user" object when there is one, else from the top
     * level. Absent keys keep the current values. Fails (changing nothing) when there is no uid.
     */
    public synchronized ChocoResponse updateUserData(JSONObject userData)
    {
        // The server sends the user either wrapped in "user" or bare at the top level; both forms
        // are parsed the same way.
        JSONObject juser = userData.optJSONObject("user") != null ? userData.optJSONObject("user") : userData;
        // Checked before any field is touched, so a reply without a uid leaves the whole object as
        // it was.
        if (!juser.has("uid")) {
            return new ChocoResponse(ChocoResponse.ERR_CODE_INVALID_PARAM, ChocoApplication.getInstance().getString(R.string.err_unknown), null);
        }

        // Each opt* call gets the current value as its fallback, so a partial reply changes only
        // the keys it carries.
        uid         = juser.optLong("uid", uid);
        name        = juser.optString("name", name);
        age         = juser.optInt("age", age);
        gender      = juser.optString("gender", gender);
        birth       = juser.optString("birth", birth);
        online      = juser.optBoolean("online", online);
        avatarURL   = juser.optString("avatar", avatarURL);
        isStar      = juser.optBoolean("is_vip", isStar);
        deleted     = juser.optBoolean("is_deleted", deleted);
        height      = juser.optInt("height", height);
        hasCar      = juser.optInt("car", hasCar);
        cityName    = juser.optString("city_name", cityName);
        countryName = juser.optString("country_name", countryName);
        cityId      = juser.optInt("city_id", cityId);
        countryId   = juser.optInt("country_id", countryId);
        regionId    = juser.optInt("region_id", regionId);
        // The server sends this flag as a number: only 1 reads as true, and any other number reads
        // as false.
        isCovid19Vaccinated = juser.optInt("covid19_vaccinated", isCovid19Vaccinated ? 1 : 0) == 1;

        // Without a "geo" object the old coordinates stay, which may be the 0 / 0 "unknown" pair.
        JSONObject geo = juser.optJSONObject("geo");
        if (geo != null) {
            locationLatitude  = geo.optDouble("lat", locationLatitude);
            locationLongitude = geo.optDouble("lng", locationLongitude);
        }

        // Without "user_search" the search settings keep their values, including the field
        // defaults such as ages 18 to 45.
        JSONObject search = juser.optJSONObject("user_search");
        if (search != null) {
            searchForGender          = search.optString("gender", searchForGender);
            meetingsSearchForAgeFrom = search.optInt("age_from", meetingsSearchForAgeFrom);
            meetingsSearchForAgeTo   = search.optInt("age_to", meetingsSearchForAgeTo);
            meetingsSearchWants      = search.optInt("wants", meetingsSearchWants);
            searchForHeightFrom      = search.optInt("height_from", searchForHeightFrom);
            searchForHeightTo        = search.optInt("height_to", searchForHeightTo);
            searchForHasCar          = search.optInt("car", searchForHasCar);
            searchForHasPlace        = search.optInt("place", searchForHasPlace);
            meetingDescription       = search.optString("description", meetingDescription);
            meetingLocationLatitude  = search.optDouble("lat", meetingLocationLatitude);
            meetingLocationLongitude = search.optDouble("lng", meetingLocationLongitude);
        }

        // A present array replaces the whole list, and an empty array clears it. A missing
        // "photos" key keeps the old list.
        JSONArray jsPhotos = juser.optJSONArray("photos");
        if (jsPhotos != null) {
            // a new list, so holders of the old one can tell the photos changed
            List<Photo> newPhotos = new ArrayList<Photo>();
            for (int i = 0; i < jsPhotos.length(); i++) {
                JSONObject jsPhoto = jsPhotos.optJSONObject(i);
                // Entries that are not objects are skipped rather than failing the whole parse.
                if (jsPhoto == null) continue;
                Photo photo = new Photo();
                // A missing id gives 0 and a missing url gives the empty string.
                photo.id = jsPhoto.optInt("id");
                photo.setUrl(jsPhoto.optString("url"));
                newPhotos.add(photo);
            }
            photos = newPhotos;
        }

        return new ChocoResponse();
    }

    /**
     * Stores the photos; the subclasses save their own row first.
     */
    public synchronized void saveUser()
    {
        // The rows are deleted, then inserted again, so the stored photos match the list exactly,
        // removals included. The uid must be set before this runs.
        new Delete().from(Photo.class).where("userUid = ?", uid).execute();
        for (Photo photo : photos) {
            // The owner's uid is the link; initORMData selects the photos by it.
            photo.userUid = uid;
            photo.save();
        }
    }

    /**
     * Call after loading the user from the database: reads its photos back.
     */
    public void initORMData()
    {
        // Ordering by _id returns the photos in insertion order, which is the order saveUser wrote
        // them.
        List<Photo> storedPhotos = new Select().from(Photo.class).where("userUid = ?", uid).orderBy("_id").execute();
        photos = new ArrayList<Photo>(storedPhotos);
    }

    public boolean chatWithoutLiveIsAllow()
    {
        return false;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public String getAvatar()
    {
        return getCustomSizeImage("300sq");
    }

    /**
     * The avatar at the given size ("300sq", "1024"...), or the empty string when there is none.
     */
    public String getCustomSizeImage(String size)
    {
        // Every occurrence of the placeholder is replaced. A URL without the placeholder comes
        // back unchanged.
        return avatarURL == null ? "" : avatarURL.replace(Photo.SIZE_PLACEHOLDER, size);
    }

    /**
     * A copy of the photos with the avatar's photo first.
     */
    public ArrayList<Photo> getSortedPhotoList()
    {
        // This works on a copy, so the photos field keeps its order. When no photo matches the
        // avatar, the copy keeps the original order.
        ArrayList<Photo> sorted = new ArrayList<Photo>(photos);
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).photoUrl != null && sorted.get(i).photoUrl.equals(avatarURL)) {
                // Only the first match moves, and the others keep their relative order: [a, b, c]
                // with c as the avatar gives [c, a, b].
                sorted.add(0, sorted.remove(i));
                break;
            }
        }
        return sorted;
    }

    /**
     * Metres between this user's and the given user's locations; -1 when one of them is unknown.
     */
    public float getDistanceBetweenUser(User user)
    {
        // A null user gives -1, the same result as an unknown location.
        if (user == null) {
            return -1;
        }
        return distance(locationLatitude, locationLongitude, user.locationLatitude, user.locationLongitude);
    }

    protected static float distance(double lat1, double lon1, double lat2, double lon2)
    {
        // Only the exact 0 / 0 pair means unknown. A latitude of 0 alone is a real point, but a
        // place at exactly 0 / 0 also reads as unknown.
        if ((lat1 == 0 && lon1 == 0) || (lat2 == 0 && lon2 == 0)) {
            return -1;
        }
        float[] results = new float[1];
        // distanceBetween writes the metres into results[0]; a longer array would also receive
        // bearings.
        android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }
}
