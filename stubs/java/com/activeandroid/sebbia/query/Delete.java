/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * new Delete().from(Model.class).where(...).execute() deletes the matching rows of the model's
 * table (every row without where); the values are bound as parameters.
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.TableInfo;

public final class Delete {
	private Class<? extends Model> type;
	private String where;
	private Object[] whereArgs = new Object[0];

	public Delete from(Class<? extends Model> type) {
		this.type = type;
		return this;
	}

	public Delete where(String clause, Object... args) {
		where = clause;
		whereArgs = args;
		return this;
	}

	public void execute() {
		TableInfo.get(type).delete(where, whereArgs);
	}
}
