package com.galberio.actions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method that is offered as a menu action.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionMethod {

	/**
	 * True to offer one action per value that the method's companion "&lt;method&gt;Values()"
	 * returns.
	 */
	boolean select() default false;

}
