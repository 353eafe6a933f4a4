/*
 * Spacer position for an entry; Navigation stores the suffix of every value except NONE.
 */
package com.brirevan.cougar.asca.web.core.navigation;

public enum Spacer {

    NONE(""), ABOVE("_above"), BELOW("_below");

    private String name;

    private Spacer(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

}
