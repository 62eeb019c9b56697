/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * the per-model code (the X$$ActiveAndroidModelFiller classes beside the models) that moves a
 * model's own columns between its fields and the database; superModelFiller does the columns
 * of the superclass.
 */
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public abstract class ModelFiller {
	public ModelFiller superModelFiller;

	public abstract void loadFromCursor(Model entity, Cursor cursor);

	public abstract void fillContentValues(Model entity, ContentValues values);

	/** columns: column name -> bind index in the statement. */
	public abstract void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns);
}
