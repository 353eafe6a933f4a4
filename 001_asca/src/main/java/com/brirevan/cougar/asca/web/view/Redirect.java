package com.brirevan.cougar.asca.web.view;

/**
 * Returned as a JSON response body; the page's script goes to the location.
 */
public class Redirect {
    private final String redirect;

    public Redirect(String redirect) {
        this.redirect = redirect;
    }

    public String getRedirect() {
        return this.redirect;
    }
}
