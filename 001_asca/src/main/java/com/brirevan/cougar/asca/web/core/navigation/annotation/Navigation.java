package com.brirevan.cougar.asca.web.core.navigation.annotation;

import com.brirevan.cougar.asca.web.core.navigation.NavType;
import com.brirevan.cougar.asca.web.core.navigation.Spacer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so reflection can read it; only methods may carry it, and type, parent and title
 * have no default, so every use must set them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Navigation {
	/**
	 * nav type
	 */
	NavType type();
	/**
	 * nav id
	 */
	String id() default "";

	/**
	 * parent id
	 */
	String parent();

	String href() default "";

	String title();

	String ui() default "";

	String display() default "";

	Spacer spacer() default Spacer.NONE;

	int weight() default 0;

	/**
	 * hide in sidebar menu and favourites
	 */
	boolean hide() default false;

	/**
	 * sub menu cant be collapsed
	 */
	boolean container() default false;

	/**
	 * nav item can be added to user's favourites
	 */
	boolean favouritable() default false;
}
