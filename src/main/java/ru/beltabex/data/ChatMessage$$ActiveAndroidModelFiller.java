/*
 * Maps a ChatMessage to and from its chat_message table row for the ActiveAndroid ORM.
 * loadFromCursor reads a query row into the entity's fields, fillContentValues builds a
 * ContentValues for an insert or update, and bindStatement binds the same fields into a
 * precompiled SQLiteStatement. Each method first delegates to superModelFiller when one is set, so
 * a parent model's columns are handled before this class's own fields. The column names used here
 * must match the @Column names declared on ChatMessage.
 */
package ru.beltabex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.beltabex.data.user.OtherUser;

public class ChatMessage$$ActiveAndroidModelFiller extends ModelFiller {
	public void loadFromCursor(Model entity, Cursor cursor) {
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(entity, cursor);
		}
		// Column positions are looked up by name rather than assumed, so the column order of the
		// query does not matter; the list copy exists only to get indexOf.
		List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		final ru.beltabex.data.ChatMessage castEntity = ((ru.beltabex.data.ChatMessage) (entity));
		castEntity.date =  cursor.getString(columnsOrdered.indexOf("date"));
		castEntity.muid =  cursor.getLong(columnsOrdered.indexOf("muid"));
		castEntity.message =  cursor.getString(columnsOrdered.indexOf("message"));
		castEntity.attachData =  cursor.getString(columnsOrdered.indexOf("attachData"));
		castEntity.isRead =  cursor.getInt(columnsOrdered.indexOf("isRead"));
		castEntity.mid =  cursor.getLong(columnsOrdered.indexOf("mid"));
		castEntity.photoIdToUpload =  cursor.getInt(columnsOrdered.indexOf("photoIdToUpload"));
		// otherUser is stored either as a serialized value or as a reference to another model row.
		// ModelHelper decides which, and fillContentValues and bindStatement make the same choice,
		// so the stored form is read back the same way.
		if (ModelHelper.isSerializable(ru.beltabex.data.user.OtherUser.class)) {
			castEntity.otherUser = ((ru.beltabex.data.user.OtherUser) (ModelHelper.getSerializable(cursor, ru.beltabex.data.user.OtherUser.class, columnsOrdered.indexOf("otherUser"))));
		} else {
			castEntity.otherUser = ((ru.beltabex.data.user.OtherUser) (ModelHelper.getModel(cursor, ru.beltabex.data.user.OtherUser.class, columnsOrdered.indexOf("otherUser"))));
		}
		// Booleans are stored as integers; any nonzero value reads as true, which matches the 1
		// and 0 written in bindStatement.
		castEntity.showRestrictions =  0 != cursor.getInt(columnsOrdered.indexOf("showRestrictions"));
		castEntity.timestamp =  cursor.getLong(columnsOrdered.indexOf("timestamp"));
		castEntity.sendInProgress =  0 != cursor.getInt(columnsOrdered.indexOf("sendInProgress"));
		castEntity.sent =  0 != cursor.getInt(columnsOrdered.indexOf("sent"));
		castEntity.type =  cursor.getInt(columnsOrdered.indexOf("type"));
		castEntity.lastSendingTryTime =  cursor.getLong(columnsOrdered.indexOf("lastSendingTryTime"));
		castEntity.time =  cursor.getString(columnsOrdered.indexOf("time"));
	}

	public void fillContentValues(Model entity, ContentValues values) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(entity, values);
		}
		final ru.beltabex.data.ChatMessage castEntity = ((ru.beltabex.data.ChatMessage) (entity));
		// Null string fields are written as an explicit SQL NULL, so an update clears the old
		// value rather than leaving it in place.
		if (castEntity.date != null) {
			values.put("date", castEntity.date.toString());
		} else {
			values.putNull("date");
		}
		values.put("muid", castEntity.muid);
		if (castEntity.message != null) {
			values.put("message", castEntity.message.toString());
		} else {
			values.putNull("message");
		}
		if (castEntity.attachData != null) {
			values.put("attachData", castEntity.attachData.toString());
		} else {
			values.putNull("attachData");
		}
		values.put("isRead", castEntity.isRead);
		values.put("mid", castEntity.mid);
		values.put("photoIdToUpload", castEntity.photoIdToUpload);
		if (castEntity.otherUser != null) {
			if (ModelHelper.isSerializable(ru.beltabex.data.user.OtherUser.class)) {
				ModelHelper.setSerializable(values, ru.beltabex.data.user.OtherUser.class, castEntity.otherUser, "otherUser");
			} else {
				// In the model case only the value returned by getId() is stored. The getModel
				// call in loadFromCursor resolves that value back into a user.
				values.put("otherUser", castEntity.otherUser.getId());
			}
		} else {
			values.putNull("otherUser");
		}
		values.put("showRestrictions", castEntity.showRestrictions);
		values.put("timestamp", castEntity.timestamp);
		values.put("sendInProgress", castEntity.sendInProgress);
		values.put("sent", castEntity.sent);
		values.put("type", castEntity.type);
		values.put("lastSendingTryTime", castEntity.lastSendingTryTime);
		if (castEntity.time != null) {
			values.put("time", castEntity.time.toString());
		} else {
			values.putNull("time");
		}
	}

	/**
	 * columns maps each column name to its bind index in the statement, and every name used below
	 * must be present in it.
	 */
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(entity, statement, columns);
		}
		final ru.beltabex.data.ChatMessage castEntity = ((ru.beltabex.data.ChatMessage) (entity));
		// Nullable fields are bound only when they are non-null. There is no bindNull call here,
		// unlike the putNull branches in fillContentValues.
		if (castEntity.date != null) {
			statement.bindString(columns.get("date"), castEntity.date.toString());
		}
		statement.bindLong(columns.get("muid"), castEntity.muid);
		if (castEntity.message != null) {
			statement.bindString(columns.get("message"), castEntity.message.toString());
		}
		if (castEntity.attachData != null) {
			statement.bindString(columns.get("attachData"), castEntity.attachData.toString());
		}
		statement.bindLong(columns.get("isRead"), castEntity.isRead);
		statement.bindLong(columns.get("mid"), castEntity.mid);
		statement.bindLong(columns.get("photoIdToUpload"), castEntity.photoIdToUpload);
		if (castEntity.otherUser != null) {
			if (ModelHelper.isSerializable(ru.beltabex.data.user.OtherUser.class)) {
				ModelHelper.setSerializable(statement, columns, ru.beltabex.data.user.OtherUser.class, castEntity.otherUser, "otherUser");
			} else {
				statement.bindLong(columns.get("otherUser"), castEntity.otherUser.getId());
			}
		}
		// Booleans are bound as 1L or 0L, the form that loadFromCursor tests against zero.
		statement.bindLong(columns.get("showRestrictions"), castEntity.showRestrictions ? 1L : 0L);
		statement.bindLong(columns.get("timestamp"), castEntity.timestamp);
		statement.bindLong(columns.get("sendInProgress"), castEntity.sendInProgress ? 1L : 0L);
		statement.bindLong(columns.get("sent"), castEntity.sent ? 1L : 0L);
		statement.bindLong(columns.get("type"), castEntity.type);
		statement.bindLong(columns.get("lastSendingTryTime"), castEntity.lastSendingTryTime);
		if (castEntity.time != null) {
			statement.bindString(columns.get("time"), castEntity.time.toString());
		}
	}

}
