/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * the base of the stored models; the row id is null until the first save.
 */
package com.activeandroid.sebbia;

import com.activeandroid.sebbia.query.Select;

public abstract class Model {
	Long mId;

	public Model() {
	}

	public final Long getId() {
		return mId;
	}

	/** Inserts the model, or updates its row; returns its id. */
	public final Long save() {
		return TableInfo.get(getClass()).save(this);
	}

	public static <T extends Model> T load(Class<T> type, long id) {
		return new Select().from(type).where(TableInfo.get(type).idName + " = ?", id).executeSingle();
	}
}
