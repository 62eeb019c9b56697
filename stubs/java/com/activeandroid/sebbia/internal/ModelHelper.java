/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * helpers of the model fillers. A column of a type that is neither a number, boolean, text nor
 * a model, but Serializable, is stored as a BLOB of its Java serialization.
 */
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public final class ModelHelper {
	private ModelHelper() {
	}

	public static boolean isSerializable(Class<?> type) {
		return Serializable.class.isAssignableFrom(type) && !type.isPrimitive()
				&& !Number.class.isAssignableFrom(type) && type != Boolean.class
				&& !CharSequence.class.isAssignableFrom(type) && !Model.class.isAssignableFrom(type);
	}

	public static Object getSerializable(Cursor cursor, Class<?> type, int index) {
		if (cursor.isNull(index))
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(index)));
			return type.cast(in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Loads the row whose id is in the column at index, or null. */
	public static Model getModel(Cursor cursor, Class<? extends Model> type, int index) {
		return cursor.isNull(index) ? null : Model.load(type, cursor.getLong(index));
	}

	public static void setSerializable(ContentValues values, Class<?> type, Object value, String column) {
		values.put(column, serialize(value));
	}

	public static void setSerializable(SQLiteStatement statement, Map<String, Integer> columns, Class<?> type, Object value, String column) {
		statement.bindBlob(columns.get(column), serialize(value));
	}

	private static byte[] serialize(Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
