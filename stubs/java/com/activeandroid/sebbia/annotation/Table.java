/*
 * Stand-in for the ActiveAndroid (sebbia fork) ORM, written for this project from its callers:
 * names the table of a model and its id column.
 */
package com.activeandroid.sebbia.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	String name();

	String id() default "Id";
}
