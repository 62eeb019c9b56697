/*
 * Copies the stored user fields of an AbstractUser between the object and SQLite in three ways:
 * reading a row from a Cursor, filling ContentValues, and binding a compiled SQLiteStatement. Each
 * method first lets superModelFiller handle the parent model's columns and then handles its own,
 * so both levels are covered by one call. The three methods use the same column names, and adding
 * a stored field means adding it to all three. Booleans are written as 1 or 0 and read back as
 * true for any non-zero value. The remaining numbers keep their own int, long or double type.
 */
package ru.beltabex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own; superModelFiller, inherited from ModelFiller, links to the parent
 * model's filler when there is one.
 */
public class AbstractUser$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        // Parent columns are filled first; a null superModelFiller means only the columns below
        // are read.
        if(superModelFiller != null) superModelFiller.loadFromCursor(entity, cursor);
        // Each position is looked up by column name, so the query may return the columns in any
        // order and may include others.
        List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        // The entity must be an AbstractUser or a subclass of it, or the cast throws
        // ClassCastException.
        AbstractUser concreteEntity = (AbstractUser) entity;
        concreteEntity.uid = cursor.getLong(columnsList.indexOf("uid"));
        // getString gives null for a NULL cell, and fillContentValues writes NULL for a null
        // string, so a missing name round-trips as null.
        concreteEntity.name = cursor.getString(columnsList.indexOf("name"));
        concreteEntity.age = cursor.getInt(columnsList.indexOf("age"));
        concreteEntity.gender = cursor.getString(columnsList.indexOf("gender"));
        concreteEntity.birth = cursor.getString(columnsList.indexOf("birth"));
        // Stored as an integer flag: 1 reads as true and 0 as false, and any other non-zero value
        // also reads as true.
        concreteEntity.online = cursor.getInt(columnsList.indexOf("online")) != 0;
        concreteEntity.avatarURL = cursor.getString(columnsList.indexOf("avatarURL"));
        concreteEntity.isStar = cursor.getInt(columnsList.indexOf("isStar")) != 0;
        concreteEntity.deleted = cursor.getInt(columnsList.indexOf("deleted")) != 0;
        concreteEntity.height = cursor.getInt(columnsList.indexOf("height"));
        // hasCar is kept as the stored int with no conversion to a boolean, and so are
        // searchForHasCar and searchForHasPlace below.
        concreteEntity.hasCar = cursor.getInt(columnsList.indexOf("hasCar"));
        concreteEntity.cityName = cursor.getString(columnsList.indexOf("cityName"));
        concreteEntity.countryName = cursor.getString(columnsList.indexOf("countryName"));
        // The ids are plain ints kept beside cityName and countryName. A regionId is read, but no
        // region name column is.
        concreteEntity.cityId = cursor.getInt(columnsList.indexOf("cityId"));
        concreteEntity.countryId = cursor.getInt(columnsList.indexOf("countryId"));
        concreteEntity.regionId = cursor.getInt(columnsList.indexOf("regionId"));
        // Same 0/1 integer flag encoding as online, isStar and deleted.
        concreteEntity.isCovid19Vaccinated = cursor.getInt(columnsList.indexOf("isCovid19Vaccinated")) != 0;
        concreteEntity.searchForGender = cursor.getString(columnsList.indexOf("searchForGender"));
        concreteEntity.meetingsSearchForAgeFrom = cursor.getInt(columnsList.indexOf("meetingsSearchForAgeFrom"));
        concreteEntity.meetingsSearchForAgeTo = cursor.getInt(columnsList.indexOf("meetingsSearchForAgeTo"));
        concreteEntity.meetingsSearchWants = cursor.getInt(columnsList.indexOf("meetingsSearchWants"));
        concreteEntity.searchForHeightFrom = cursor.getInt(columnsList.indexOf("searchForHeightFrom"));
        concreteEntity.searchForHeightTo = cursor.getInt(columnsList.indexOf("searchForHeightTo"));
        concreteEntity.searchForHasCar = cursor.getInt(columnsList.indexOf("searchForHasCar"));
        concreteEntity.searchForHasPlace = cursor.getInt(columnsList.indexOf("searchForHasPlace"));
        concreteEntity.meetingDescription = cursor.getString(columnsList.indexOf("meetingDescription"));
        // Coordinates are read with getDouble so their fractional part survives, for example 55.75
        // stays 55.75.
        concreteEntity.locationLatitude = cursor.getDouble(columnsList.indexOf("locationLatitude"));
        concreteEntity.locationLongitude = cursor.getDouble(columnsList.indexOf("locationLongitude"));
        concreteEntity.meetingLocationLatitude = cursor.getDouble(columnsList.indexOf("meetingLocationLatitude"));
        concreteEntity.meetingLocationLongitude = cursor.getDouble(columnsList.indexOf("meetingLocationLongitude"));
    }

    /**
     * Builds the map used for an insert or update. Every column is given a value, so an update
     * rewrites all of the user's columns.
     */
    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        // Parent columns go in first; this method adds only AbstractUser's own keys.
        if(superModelFiller != null) superModelFiller.fillContentValues(entity, values);
        AbstractUser concreteEntity = (AbstractUser) entity;
        values.put("uid", concreteEntity.uid);
        // A null string gets an explicit putNull because a missing key would leave an update's old
        // value in place; with putNull the column is cleared.
        if (concreteEntity.name != null) {
            values.put("name", concreteEntity.name);
        } else {
            values.putNull("name");
        }
        values.put("age", concreteEntity.age);
        if (concreteEntity.gender != null) {
            values.put("gender", concreteEntity.gender);
        } else {
            values.putNull("gender");
        }
        if (concreteEntity.birth != null) {
            values.put("birth", concreteEntity.birth);
        } else {
            values.putNull("birth");
        }
        // Put as a Boolean, which SQLite stores as 1 or 0, the encoding loadFromCursor reads back
        // with != 0.
        values.put("online", concreteEntity.online);
        if (concreteEntity.avatarURL != null) {
            values.put("avatarURL", concreteEntity.avatarURL);
        } else {
            values.putNull("avatarURL");
        }
        values.put("isStar", concreteEntity.isStar);
        values.put("deleted", concreteEntity.deleted);
        values.put("height", concreteEntity.height);
        // hasCar goes in as its int value, unchanged, matching how loadFromCursor reads it.
        values.put("hasCar", concreteEntity.hasCar);
        if (concreteEntity.cityName != null) {
            values.put("cityName", concreteEntity.cityName);
        } else {
            values.putNull("cityName");
        }
        if (concreteEntity.countryName != null) {
            values.put("countryName", concreteEntity.countryName);
        } else {
            values.putNull("countryName");
        }
        values.put("cityId", concreteEntity.cityId);
        values.put("countryId", concreteEntity.countryId);
        values.put("regionId", concreteEntity.regionId);
        values.put("isCovid19Vaccinated", concreteEntity.isCovid19Vaccinated);
        if (concreteEntity.searchForGender != null) {
            values.put("searchForGender", concreteEntity.searchForGender);
        } else {
            values.putNull("searchForGender");
        }
        values.put("meetingsSearchForAgeFrom", concreteEntity.meetingsSearchForAgeFrom);
        values.put("meetingsSearchForAgeTo", concreteEntity.meetingsSearchForAgeTo);
        values.put("meetingsSearchWants", concreteEntity.meetingsSearchWants);
        values.put("searchForHeightFrom", concreteEntity.searchForHeightFrom);
        values.put("searchForHeightTo", concreteEntity.searchForHeightTo);
        values.put("searchForHasCar", concreteEntity.searchForHasCar);
        values.put("searchForHasPlace", concreteEntity.searchForHasPlace);
        if (concreteEntity.meetingDescription != null) {
            values.put("meetingDescription", concreteEntity.meetingDescription);
        } else {
            values.putNull("meetingDescription");
        }
        // Coordinates go in as doubles, keeping the fractions that getDouble reads back.
        values.put("locationLatitude", concreteEntity.locationLatitude);
        values.put("locationLongitude", concreteEntity.locationLongitude);
        values.put("meetingLocationLatitude", concreteEntity.meetingLocationLatitude);
        values.put("meetingLocationLongitude", concreteEntity.meetingLocationLongitude);
    }

    /**
     * Binds the same fields into a precompiled statement. columns maps each column name to the
     * statement's parameter index, which SQLite counts from 1.
     */
    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
        // The parent binds its parameters first; its indexes come from the same columns map.
        if(superModelFiller != null) superModelFiller.bindStatement(entity, statement, columns);
        AbstractUser concreteEntity = (AbstractUser) entity;
        // Every name used here must be in columns: a missing name gives null, and unboxing it for
        // the bind call throws NullPointerException.
        statement.bindLong(columns.get("uid"), concreteEntity.uid);
        // Unlike fillContentValues, a null string is not bound at all; SQLite reads a parameter
        // that was never bound as NULL.
        if (concreteEntity.name != null) {
            statement.bindString(columns.get("name"), concreteEntity.name);
        }
        statement.bindLong(columns.get("age"), concreteEntity.age);
        if (concreteEntity.gender != null) {
            statement.bindString(columns.get("gender"), concreteEntity.gender);
        }
        if (concreteEntity.birth != null) {
            statement.bindString(columns.get("birth"), concreteEntity.birth);
        }
        // Booleans are bound as 1L or 0L, the same encoding as the ContentValues path, so rows
        // written either way read back alike.
        statement.bindLong(columns.get("online"), concreteEntity.online  ? 1l: 0l);
        if (concreteEntity.avatarURL != null) {
            statement.bindString(columns.get("avatarURL"), concreteEntity.avatarURL);
        }
        statement.bindLong(columns.get("isStar"), concreteEntity.isStar  ? 1l: 0l);
        statement.bindLong(columns.get("deleted"), concreteEntity.deleted  ? 1l: 0l);
        statement.bindLong(columns.get("height"), concreteEntity.height);
        statement.bindLong(columns.get("hasCar"), concreteEntity.hasCar);
        if (concreteEntity.cityName != null) {
            statement.bindString(columns.get("cityName"), concreteEntity.cityName);
        }
        if (concreteEntity.countryName != null) {
            statement.bindString(columns.get("countryName"), concreteEntity.countryName);
        }
        // The int ids widen to long for bindLong without changing their value, for example cityId
        // 42 is bound as 42L.
        statement.bindLong(columns.get("cityId"), concreteEntity.cityId);
        statement.bindLong(columns.get("countryId"), concreteEntity.countryId);
        statement.bindLong(columns.get("regionId"), concreteEntity.regionId);
        statement.bindLong(columns.get("isCovid19Vaccinated"), concreteEntity.isCovid19Vaccinated  ? 1l: 0l);
        if (concreteEntity.searchForGender != null) {
            statement.bindString(columns.get("searchForGender"), concreteEntity.searchForGender);
        }
        statement.bindLong(columns.get("meetingsSearchForAgeFrom"), concreteEntity.meetingsSearchForAgeFrom);
        statement.bindLong(columns.get("meetingsSearchForAgeTo"), concreteEntity.meetingsSearchForAgeTo);
        statement.bindLong(columns.get("meetingsSearchWants"), concreteEntity.meetingsSearchWants);
        statement.bindLong(columns.get("searchForHeightFrom"), concreteEntity.searchForHeightFrom);
        statement.bindLong(columns.get("searchForHeightTo"), concreteEntity.searchForHeightTo);
        statement.bindLong(columns.get("searchForHasCar"), concreteEntity.searchForHasCar);
        statement.bindLong(columns.get("searchForHasPlace"), concreteEntity.searchForHasPlace);
        if (concreteEntity.meetingDescription != null) {
            statement.bindString(columns.get("meetingDescription"), concreteEntity.meetingDescription);
        }
        // bindDouble keeps fractional coordinates intact; binding them through bindLong would drop
        // the fraction, turning 55.75 into 55.
        statement.bindDouble(columns.get("locationLatitude"), concreteEntity.locationLatitude);
        statement.bindDouble(columns.get("locationLongitude"), concreteEntity.locationLongitude);
        statement.bindDouble(columns.get("meetingLocationLatitude"), concreteEntity.meetingLocationLatitude);
        statement.bindDouble(columns.get("meetingLocationLongitude"), concreteEntity.meetingLocationLongitude);
    }

}
