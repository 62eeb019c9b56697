/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * a query of one model's table. WHERE, ORDER BY and LIMIT go into the SQL in that order, whatever
 * order they were given in; the values are bound as parameters.
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
	private final Class<? extends Model> type;
	private String where;
	private Object[] whereArgs = new Object[0];
	private String orderBy;
	private Integer limit;

	From(Class<? extends Model> type) {
		this.type = type;
	}

	/**
	 * Here a later where replaces the clause and its args. ActiveAndroid joins successive where
	 * calls with AND.
	 */
	public From where(String clause, Object... args) {
		where = clause;
		whereArgs = args;
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public From limit(int limit) {
		this.limit = limit;
		return this;
	}

	public <T extends Model> List<T> execute() {
		TableInfo table = TableInfo.get(type);
		List<Object> args = new ArrayList<Object>(Arrays.asList(whereArgs));
		StringBuilder sql = new StringBuilder("SELECT * FROM \"" + table.name + "\"");
		if (where != null)
			sql.append(" WHERE ").append(where);
		if (orderBy != null)
			sql.append(" ORDER BY ").append(orderBy);
		if (limit != null) {
			sql.append(" LIMIT ?");
			args.add(limit);
		}
		return table.query(sql.toString(), args.toArray());
	}

	/** The first row, or null. */
	public <T extends Model> T executeSingle() {
		limit(1);
		List<T> rows = execute();
		return rows.isEmpty() ? null : rows.get(0);
	}
}
