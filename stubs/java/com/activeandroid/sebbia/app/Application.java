/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * the Application that opens the models' database.
 */
package com.activeandroid.sebbia.app;

import com.activeandroid.sebbia.TableInfo;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();
		TableInfo.openDatabase(this);
	}
}
