/*
 * Copies OtherUser's own columns (unread count, last message, vote, blocked and favourite flags)
 * between the entity and SQLite: loadFromCursor reads a row, fillContentValues fills a
 * ContentValues, and bindStatement binds a prepared statement. Each method first hands the entity
 * to superModelFiller when there is one, so the inherited columns are handled before these.
 * Booleans are kept as the integers 0 and 1.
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

public class OtherUser$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        // The parent filler reads the inherited columns; only then are this class's columns set.
        if(superModelFiller != null) superModelFiller.loadFromCursor(entity, cursor);
        // Columns are found by name in the cursor's column list, so the order of the query's
        // columns does not matter.
        List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        OtherUser concreteEntity = (OtherUser) entity;
        concreteEntity.newmessage = cursor.getInt(columnsList.indexOf("newmessage"));
        concreteEntity.lastMessage = cursor.getString(columnsList.indexOf("lastMessage"));
        concreteEntity.voted = cursor.getString(columnsList.indexOf("voted"));
        // A stored 0 reads as false and any other number as true.
        concreteEntity.isBlocked = cursor.getInt(columnsList.indexOf("isBlocked")) != 0;
        concreteEntity.isFavourite = cursor.getInt(columnsList.indexOf("isFavourite")) != 0;
    }

    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        if(superModelFiller != null) superModelFiller.fillContentValues(entity, values);
        OtherUser concreteEntity = (OtherUser) entity;
        values.put("newmessage", concreteEntity.newmessage);
        // A null string is written as an explicit NULL, because put() takes a non-null String
        // here.
        if (concreteEntity.lastMessage != null) {
            values.put("lastMessage", concreteEntity.lastMessage);
        } else {
            values.putNull("lastMessage");
        }
        if (concreteEntity.voted != null) {
            values.put("voted", concreteEntity.voted);
        } else {
            values.putNull("voted");
        }
        // ContentValues stores the boolean as it is; the column keeps it as 0 or 1.
        values.put("isBlocked", concreteEntity.isBlocked);
        values.put("isFavourite", concreteEntity.isFavourite);
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
        // The columns map turns a column name into its bind index in the statement.
        if(superModelFiller != null) superModelFiller.bindStatement(entity, statement, columns);
        OtherUser concreteEntity = (OtherUser) entity;
        statement.bindLong(columns.get("newmessage"), concreteEntity.newmessage);
        // A null lastMessage or voted is not bound.
        if (concreteEntity.lastMessage != null) {
            statement.bindString(columns.get("lastMessage"), concreteEntity.lastMessage);
        }
        if (concreteEntity.voted != null) {
            statement.bindString(columns.get("voted"), concreteEntity.voted);
        }
        // Booleans are bound as 1 or 0, matching the != 0 test in loadFromCursor.
        statement.bindLong(columns.get("isBlocked"), concreteEntity.isBlocked  ? 1l: 0l);
        statement.bindLong(columns.get("isFavourite"), concreteEntity.isFavourite  ? 1l: 0l);
    }

}
