/*
 * Copies every persisted User field between the object and SQLite storage in three directions.
 * loadFromCursor reads a query row into the fields, fillContentValues writes the fields into a
 * ContentValues map, and bindStatement binds them to the parameters of a prepared SQLiteStatement.
 * Each method first hands the entity to superModelFiller when one is set, so the parent type's
 * columns are handled before the User columns. All three methods use the same thirty-one column
 * names, and two of them differ from the field names: position_in_city and
 * dailyGiftTodayrewardAvailable. Booleans are stored as integers, 1 for true and 0 for false.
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
 * The column names in every method here must stay equal to the Column annotation names in User,
 * and a renamed column has to be changed in all three methods.
 */
public class User$$ActiveAndroidModelFiller extends ModelFiller {

    /**
     * Fills entity from the row the cursor currently points at, so the caller must already have
     * moved the cursor onto a row. The entity is cast to User, so any other Model type throws
     * ClassCastException.
     */
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if(superModelFiller != null) superModelFiller.loadFromCursor(entity, cursor);
        // Column positions are looked up by name rather than by a fixed order, so the query may
        // return its columns in any order; indexOf yields -1 for a name the cursor does not
        // contain.
        List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        User concreteEntity = (User) entity;
        // SQLite has no boolean type, so any nonzero stored value reads as true: a stored 1 or 2
        // both give true, and only 0 gives false.
        concreteEntity.isLiveUser = cursor.getInt(columnsList.indexOf("isLiveUser")) != 0;
        concreteEntity.mainBlockIsChanged = cursor.getInt(columnsList.indexOf("mainBlockIsChanged")) != 0;
        concreteEntity.compatibilityCheckLeft = cursor.getInt(columnsList.indexOf("compatibilityCheckLeft"));
        // The column name has a lowercase r, unlike the field, and it must match the Column
        // annotation on dailyGiftTodayRewardAvailable.
        concreteEntity.dailyGiftTodayRewardAvailable = cursor.getInt(columnsList.indexOf("dailyGiftTodayrewardAvailable")) != 0;
        concreteEntity.iLikeCount = cursor.getInt(columnsList.indexOf("iLikeCount"));
        concreteEntity.searchBlockIsChanged = cursor.getInt(columnsList.indexOf("searchBlockIsChanged")) != 0;
        concreteEntity.matchesLikesCount = cursor.getInt(columnsList.indexOf("matchesLikesCount"));
        concreteEntity.balance = cursor.getInt(columnsList.indexOf("balance"));
        concreteEntity.lookTotalCount = cursor.getInt(columnsList.indexOf("lookTotalCount"));
        concreteEntity.pushReceiveStartTime = cursor.getInt(columnsList.indexOf("pushReceiveStartTime"));
        concreteEntity.newMessagesCount = cursor.getInt(columnsList.indexOf("newMessagesCount"));
        concreteEntity.pushNotifyFlags = cursor.getInt(columnsList.indexOf("pushNotifyFlags"));
        concreteEntity.isVideoCallEnabledFlag = cursor.getInt(columnsList.indexOf("isVideoCallEnabledFlag")) != 0;
        concreteEntity.newMatchesLikesCount = cursor.getInt(columnsList.indexOf("newMatchesLikesCount"));
        concreteEntity.lookPerTodayCount = cursor.getInt(columnsList.indexOf("lookPerTodayCount"));
        concreteEntity.likedMeCount = cursor.getInt(columnsList.indexOf("likedMeCount"));
        concreteEntity.pushSoundFlags = cursor.getInt(columnsList.indexOf("pushSoundFlags"));
        concreteEntity.unblursLeft = cursor.getInt(columnsList.indexOf("unblursLeft"));
        // Read with getLong because the field is a long, as are positionInCity and positionOnSite
        // below; the other numeric fields are int.
        concreteEntity.eliteExpireTime = cursor.getLong(columnsList.indexOf("eliteExpireTime"));
        concreteEntity.pushReceiveEndTime = cursor.getInt(columnsList.indexOf("pushReceiveEndTime"));
        concreteEntity.lookPerWeekCount = cursor.getInt(columnsList.indexOf("lookPerWeekCount"));
        concreteEntity.lookPerMonthCount = cursor.getInt(columnsList.indexOf("lookPerMonthCount"));
        concreteEntity.settingsBlockIsChanged = cursor.getInt(columnsList.indexOf("settingsBlockIsChanged")) != 0;
        concreteEntity.emailSubscribeFlags = cursor.getInt(columnsList.indexOf("emailSubscribeFlags"));
        // The column name uses underscores while the field is positionInCity.
        concreteEntity.positionInCity = cursor.getLong(columnsList.indexOf("position_in_city"));
        concreteEntity.greetingSettingsFlags = cursor.getInt(columnsList.indexOf("greetingSettingsFlags"));
        concreteEntity.isInvisible = cursor.getInt(columnsList.indexOf("isInvisible")) != 0;
        concreteEntity.positionOnSite = cursor.getLong(columnsList.indexOf("positionOnSite"));
        concreteEntity.newLikesCount = cursor.getInt(columnsList.indexOf("newLikesCount"));
        concreteEntity.emailNotifyFlags = cursor.getInt(columnsList.indexOf("emailNotifyFlags"));
        concreteEntity.dailyGiftConsistentCounter = cursor.getInt(columnsList.indexOf("dailyGiftConsistentCounter"));
    }

    /**
     * Puts every User column into values for an insert or update. ContentValues keeps the Java
     * types, so booleans go in as Boolean and the three long fields as Long.
     */
    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        // Parent columns are put first, so a User key equal to a parent key would overwrite the
        // parent's value in the same map.
        if(superModelFiller != null) superModelFiller.fillContentValues(entity, values);
        User concreteEntity = (User) entity;
        values.put("isLiveUser", concreteEntity.isLiveUser);
        values.put("mainBlockIsChanged", concreteEntity.mainBlockIsChanged);
        values.put("compatibilityCheckLeft", concreteEntity.compatibilityCheckLeft);
        values.put("dailyGiftTodayrewardAvailable", concreteEntity.dailyGiftTodayRewardAvailable);
        values.put("iLikeCount", concreteEntity.iLikeCount);
        values.put("searchBlockIsChanged", concreteEntity.searchBlockIsChanged);
        values.put("matchesLikesCount", concreteEntity.matchesLikesCount);
        values.put("balance", concreteEntity.balance);
        values.put("lookTotalCount", concreteEntity.lookTotalCount);
        values.put("pushReceiveStartTime", concreteEntity.pushReceiveStartTime);
        values.put("newMessagesCount", concreteEntity.newMessagesCount);
        values.put("pushNotifyFlags", concreteEntity.pushNotifyFlags);
        values.put("isVideoCallEnabledFlag", concreteEntity.isVideoCallEnabledFlag);
        values.put("newMatchesLikesCount", concreteEntity.newMatchesLikesCount);
        values.put("lookPerTodayCount", concreteEntity.lookPerTodayCount);
        values.put("likedMeCount", concreteEntity.likedMeCount);
        values.put("pushSoundFlags", concreteEntity.pushSoundFlags);
        values.put("unblursLeft", concreteEntity.unblursLeft);
        values.put("eliteExpireTime", concreteEntity.eliteExpireTime);
        values.put("pushReceiveEndTime", concreteEntity.pushReceiveEndTime);
        values.put("lookPerWeekCount", concreteEntity.lookPerWeekCount);
        values.put("lookPerMonthCount", concreteEntity.lookPerMonthCount);
        values.put("settingsBlockIsChanged", concreteEntity.settingsBlockIsChanged);
        values.put("emailSubscribeFlags", concreteEntity.emailSubscribeFlags);
        values.put("position_in_city", concreteEntity.positionInCity);
        values.put("greetingSettingsFlags", concreteEntity.greetingSettingsFlags);
        values.put("isInvisible", concreteEntity.isInvisible);
        values.put("positionOnSite", concreteEntity.positionOnSite);
        values.put("newLikesCount", concreteEntity.newLikesCount);
        values.put("emailNotifyFlags", concreteEntity.emailNotifyFlags);
        values.put("dailyGiftConsistentCounter", concreteEntity.dailyGiftConsistentCounter);
    }

    /**
     * Binds every User column to statement, using columns to map each column name to its parameter
     * index. All values go through bindLong, so int fields widen to long and booleans become 1 or
     * 0; for example, isInvisible true binds 1.
     */
    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
        // The parent binds its own parameters first against the same columns map.
        if(superModelFiller != null) superModelFiller.bindStatement(entity, statement, columns);
        User concreteEntity = (User) entity;
        // columns.get returns an Integer that is unboxed to the int index, so any column name
        // missing from the map throws NullPointerException at that line.
        statement.bindLong(columns.get("isLiveUser"), concreteEntity.isLiveUser  ? 1l: 0l);
        statement.bindLong(columns.get("mainBlockIsChanged"), concreteEntity.mainBlockIsChanged  ? 1l: 0l);
        statement.bindLong(columns.get("compatibilityCheckLeft"), concreteEntity.compatibilityCheckLeft);
        statement.bindLong(columns.get("dailyGiftTodayrewardAvailable"), concreteEntity.dailyGiftTodayRewardAvailable  ? 1l: 0l);
        statement.bindLong(columns.get("iLikeCount"), concreteEntity.iLikeCount);
        statement.bindLong(columns.get("searchBlockIsChanged"), concreteEntity.searchBlockIsChanged  ? 1l: 0l);
        statement.bindLong(columns.get("matchesLikesCount"), concreteEntity.matchesLikesCount);
        statement.bindLong(columns.get("balance"), concreteEntity.balance);
        statement.bindLong(columns.get("lookTotalCount"), concreteEntity.lookTotalCount);
        statement.bindLong(columns.get("pushReceiveStartTime"), concreteEntity.pushReceiveStartTime);
        statement.bindLong(columns.get("newMessagesCount"), concreteEntity.newMessagesCount);
        statement.bindLong(columns.get("pushNotifyFlags"), concreteEntity.pushNotifyFlags);
        statement.bindLong(columns.get("isVideoCallEnabledFlag"), concreteEntity.isVideoCallEnabledFlag  ? 1l: 0l);
        statement.bindLong(columns.get("newMatchesLikesCount"), concreteEntity.newMatchesLikesCount);
        statement.bindLong(columns.get("lookPerTodayCount"), concreteEntity.lookPerTodayCount);
        statement.bindLong(columns.get("likedMeCount"), concreteEntity.likedMeCount);
        statement.bindLong(columns.get("pushSoundFlags"), concreteEntity.pushSoundFlags);
        statement.bindLong(columns.get("unblursLeft"), concreteEntity.unblursLeft);
        statement.bindLong(columns.get("eliteExpireTime"), concreteEntity.eliteExpireTime);
        statement.bindLong(columns.get("pushReceiveEndTime"), concreteEntity.pushReceiveEndTime);
        statement.bindLong(columns.get("lookPerWeekCount"), concreteEntity.lookPerWeekCount);
        statement.bindLong(columns.get("lookPerMonthCount"), concreteEntity.lookPerMonthCount);
        statement.bindLong(columns.get("settingsBlockIsChanged"), concreteEntity.settingsBlockIsChanged  ? 1l: 0l);
        statement.bindLong(columns.get("emailSubscribeFlags"), concreteEntity.emailSubscribeFlags);
        statement.bindLong(columns.get("position_in_city"), concreteEntity.positionInCity);
        statement.bindLong(columns.get("greetingSettingsFlags"), concreteEntity.greetingSettingsFlags);
        statement.bindLong(columns.get("isInvisible"), concreteEntity.isInvisible  ? 1l: 0l);
        statement.bindLong(columns.get("positionOnSite"), concreteEntity.positionOnSite);
        statement.bindLong(columns.get("newLikesCount"), concreteEntity.newLikesCount);
        statement.bindLong(columns.get("emailNotifyFlags"), concreteEntity.emailNotifyFlags);
        statement.bindLong(columns.get("dailyGiftConsistentCounter"), concreteEntity.dailyGiftConsistentCounter);
    }

}
