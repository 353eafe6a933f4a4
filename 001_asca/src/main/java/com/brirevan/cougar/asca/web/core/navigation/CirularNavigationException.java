/*
 * Server exception for navigation errors; each of its four constructors passes its arguments
 * unchanged to the matching ServerException constructor.
 */
package com.brirevan.cougar.asca.web.core.navigation;

import com.brirevan.cougar.asca.exception.server.ServerException;

public class CirularNavigationException extends ServerException {

    private static final long serialVersionUID = 1L;

    public CirularNavigationException() {
        super();
    }

    public CirularNavigationException(String msg, Throwable ise) {
        super(msg, ise);
    }

    public CirularNavigationException(String msg) {
        super(msg);
    }

    public CirularNavigationException(Throwable ex) {
        super(ex);
    }

}
