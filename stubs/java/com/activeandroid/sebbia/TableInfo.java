/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * the database, and the table of each model class. A table is made (CREATE TABLE IF NOT EXISTS,
 * with its indexes, unique groups and foreign keys, the tables it references first) the first
 * time its model class is used. Rows move through the class's X$$ActiveAndroidModelFiller.
 */
package com.activeandroid.sebbia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one TableInfo per model class, made, with its table, on first use, and saves, queries and
 * deletes rows itself through the class's filler; in the library, TableInfo only describes a
 * table, and the saving and querying is done in Model and the query classes.
 */
public final class TableInfo {
	private static final String DATABASE_NAME = "models.db";

	private static SQLiteOpenHelper helper;
	private static final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

	public final Class<? extends Model> type;
	public final String name;
	public final String idName;
	private final ModelFiller filler;
	private final Map<String, Integer> bindIndexes = new LinkedHashMap<String, Integer>();
	private String insertSql;

	/** Opens the database file (foreign keys on); tables come when their models are first used. */
	public static synchronized void openDatabase(Context context) {
		if (helper != null)
			helper.close();
		tables.clear();
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onConfigure(SQLiteDatabase db) {
				db.setForeignKeyConstraintsEnabled(true);
			}

			// The library's helper creates the table of every model in onCreate and runs migration
			// scripts in onUpgrade; here both do nothing, and each table comes from create() when
			// its model is first used.
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static SQLiteDatabase database() {
		return helper.getWritableDatabase();
	}

	public static synchronized TableInfo get(Class<? extends Model> type) {
		TableInfo info = tables.get(type);
		if (info == null) {
			info = new TableInfo(type);
			tables.put(type, info);
			info.create();
		}
		return info;
	}

	private TableInfo(Class<? extends Model> type) {
		this.type = type;
		Table table = type.getAnnotation(Table.class);
		name = table != null ? table.name() : type.getSimpleName();
		idName = table != null ? table.id() : "Id";
		filler = fillerOf(type);
	}

	/** The filler of the class, or of its nearest superclass that has one; chained upwards. */
	private static ModelFiller fillerOf(Class<?> type) {
		if (type == Model.class || type == Object.class)
			return null;
		try {
			Class<?> fillerClass = Class.forName(type.getName() + "$$ActiveAndroidModelFiller", true, type.getClassLoader());
			ModelFiller filler = (ModelFiller) fillerClass.getDeclaredConstructor().newInstance();
			filler.superModelFiller = fillerOf(type.getSuperclass());
			return filler;
		} catch (ClassNotFoundException e) {
			return fillerOf(type.getSuperclass());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private static String sqlType(Class<?> type) {
		if (type == float.class || type == double.class || type == Float.class || type == Double.class)
			return "REAL";
		if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class)
			return "INTEGER";
		if (CharSequence.class.isAssignableFrom(type))
			return "TEXT";
		if (ModelHelper.isSerializable(type))
			return "BLOB";
		throw new IllegalArgumentException("No column type for " + type);
	}

	@SuppressWarnings("unchecked")
	private void create() {
		StringBuilder defs = new StringBuilder(quote(idName) + " INTEGER PRIMARY KEY AUTOINCREMENT");
		StringBuilder insertColumns = new StringBuilder(quote(idName));
		StringBuilder insertValues = new StringBuilder("?");
		Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		Map<String, Column.ConflictAction> groupActions = new HashMap<String, Column.ConflictAction>();
		List<String> indexed = new ArrayList<String>();

		for (Class<?> k = type; k != Model.class; k = k.getSuperclass()) {
			for (Field field : k.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column == null)
					continue;
				String col = column.name();
				Class<?> fieldType = field.getType();
				defs.append(", ").append(quote(col)).append(' ');
				if (Model.class.isAssignableFrom(fieldType)) {
					TableInfo ref = get((Class<? extends Model>) fieldType);
					defs.append("INTEGER REFERENCES ").append(quote(ref.name)).append('(').append(quote(ref.idName))
							.append(") ON DELETE ").append(column.onDelete().name().replace('_', ' '));
				} else {
					defs.append(sqlType(fieldType));
				}
				bindIndexes.put(col, bindIndexes.size() + 2);
				insertColumns.append(", ").append(quote(col));
				insertValues.append(", ?");
				if (column.index())
					indexed.add(col);
				for (String group : column.uniqueGroups()) {
					if (!groups.containsKey(group))
						groups.put(group, new ArrayList<String>());
					groups.get(group).add(quote(col));
					groupActions.put(group, column.onUniqueConflicts());
				}
			}
		}
		for (Map.Entry<String, List<String>> group : groups.entrySet()) {
			defs.append(", UNIQUE(").append(android.text.TextUtils.join(", ", group.getValue()))
					.append(") ON CONFLICT ").append(groupActions.get(group.getKey()).name());
		}

		SQLiteDatabase db = database();
		db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(name) + " (" + defs + ")");
		for (String col : indexed) {
			db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + name + "_" + col)
					+ " ON " + quote(name) + " (" + quote(col) + ")");
		}
		insertSql = "INSERT INTO " + quote(name) + " (" + insertColumns + ") VALUES (" + insertValues + ")";
	}

	/** Updates the model's row by id, or inserts one (keeping the id the model has, if any). */
	Long save(Model model) {
		SQLiteDatabase db = database();
		if (model.mId != null) {
			ContentValues values = new ContentValues();
			filler.fillContentValues(model, values);
			// When no row has this id, the code falls through to an insert that keeps the id; the
			// library updates when the id is set and inserts only when it is null.
			if (db.update(quote(name), values, quote(idName) + " = ?", new String[] { String.valueOf(model.mId) }) > 0)
				return model.mId;
		}
		SQLiteStatement statement = db.compileStatement(insertSql);
		try {
			if (model.mId != null)
				statement.bindLong(1, model.mId);
			filler.bindStatement(model, statement, bindIndexes);
			model.mId = statement.executeInsert();
		} finally {
			statement.close();
		}
		return model.mId;
	}

	/** Rows of the query (SELECT * of this table), the args bound as parameters in their own types. */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> query(String sql, final Object[] args) {
		// The args are bound in their own types, where the library hands them to the query as
		// strings.
		Cursor cursor = database().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				for (int i = 0; i < args.length; i++)
					bind(query, i + 1, args[i]);
				return new SQLiteCursor(driver, editTable, query);
			}
		}, sql, null, null);
		List<T> result = new ArrayList<T>();
		try {
			int idIndex = cursor.getColumnIndexOrThrow(idName);
			while (cursor.moveToNext()) {
				// Each row gives a new instance; the library first looks in its cache for an
				// instance with that id and reuses it.
				Model model = type.getDeclaredConstructor().newInstance();
				model.mId = cursor.getLong(idIndex);
				filler.loadFromCursor(model, cursor);
				result.add((T) model);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return result;
	}

	private static void bind(SQLiteProgram program, int index, Object value) {
		if (value == null)
			program.bindNull(index);
		else if (value instanceof Float || value instanceof Double)
			program.bindDouble(index, ((Number) value).doubleValue());
		else if (value instanceof Number)
			program.bindLong(index, ((Number) value).longValue());
		else if (value instanceof Boolean)
			program.bindLong(index, (Boolean) value ? 1 : 0);
		else if (value instanceof Model)
			bind(program, index, ((Model) value).getId());
		else
			program.bindString(index, value.toString());
	}

	/** Deletes the rows matching where (all rows if null), the args bound as parameters. */
	public void delete(String where, Object[] args) {
		SQLiteStatement statement = database().compileStatement("DELETE FROM " + quote(name) + (where != null ? " WHERE " + where : ""));
		try {
			for (int i = 0; i < args.length; i++)
				bind(statement, i + 1, args[i]);
			statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}
}
