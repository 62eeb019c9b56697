/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * marks a model field stored in a column of the model's table.
 */
package com.activeandroid.sebbia.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	enum ConflictAction { ROLLBACK, ABORT, FAIL, IGNORE, REPLACE }

	enum ForeignKeyAction { SET_NULL, SET_DEFAULT, CASCADE, RESTRICT, NO_ACTION }

	String name();

	/** true: an index is made on this column. */
	boolean index() default false;

	/** Columns naming the same group are unique together: UNIQUE(...) ON CONFLICT onUniqueConflicts. */
	String[] uniqueGroups() default {};

	ConflictAction onUniqueConflicts() default ConflictAction.ABORT;

	/** For a column holding a model: what happens to this row when the referenced row is deleted. */
	ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
