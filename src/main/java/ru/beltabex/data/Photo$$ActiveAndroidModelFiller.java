/*
 * Moves a Photo's photoId, photoUrl and userUid between the object and SQLite: from a Cursor row,
 * into ContentValues, and into a compiled SQLiteStatement. Each method first passes the parent
 * model's columns to superModelFiller when there is one.
 */
package ru.beltabex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Photo$$ActiveAndroidModelFiller extends ModelFiller {
	public void loadFromCursor(Model entity, Cursor cursor) {
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(entity, cursor);
		}
		// Columns are found by name, so the query may return them in any order.
		List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		final ru.beltabex.data.Photo castEntity = ((ru.beltabex.data.Photo) (entity));
		// The photoId column holds the server's photo id, not the table's own _id.
		castEntity.id =  cursor.getInt(columnsOrdered.indexOf("photoId"));
		castEntity.photoUrl =  cursor.getString(columnsOrdered.indexOf("photoUrl"));
		castEntity.userUid =  cursor.getLong(columnsOrdered.indexOf("userUid"));
	}

	public void fillContentValues(Model entity, ContentValues values) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(entity, values);
		}
		final ru.beltabex.data.Photo castEntity = ((ru.beltabex.data.Photo) (entity));
		values.put("photoId", castEntity.id);
		// A null URL is written as an explicit NULL, so an update clears the stored URL instead of
		// leaving the column out.
		if (castEntity.photoUrl != null) {
			values.put("photoUrl", castEntity.photoUrl.toString());
		} else {
			values.putNull("photoUrl");
		}
		values.put("userUid", castEntity.userUid);
	}

	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(entity, statement, columns);
		}
		final ru.beltabex.data.Photo castEntity = ((ru.beltabex.data.Photo) (entity));
		statement.bindLong(columns.get("photoId"), castEntity.id);
		// A null URL is not bound; SQLite reads a parameter that was never bound as NULL.
		if (castEntity.photoUrl != null) {
			statement.bindString(columns.get("photoUrl"), castEntity.photoUrl.toString());
		}
		statement.bindLong(columns.get("userUid"), castEntity.userUid);
	}

}
