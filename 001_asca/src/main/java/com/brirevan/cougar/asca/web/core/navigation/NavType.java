/*
 * Kinds of navigation tree; Navigation builds one separate tree for each constant.
 */
package com.brirevan.cougar.asca.web.core.navigation;

public enum NavType {

    MENU;

}
