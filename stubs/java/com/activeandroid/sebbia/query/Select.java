/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * new Select().from(Model.class).where(...).orderBy(...).limit(...).executeSingle().
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Select {
	public From from(Class<? extends Model> type) {
		return new From(type);
	}
}
