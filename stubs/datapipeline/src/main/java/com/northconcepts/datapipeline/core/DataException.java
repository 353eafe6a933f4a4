/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.core;

public class DataException extends RuntimeException {

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

    public static DataException wrap(Throwable e) {
        return e instanceof DataException ? (DataException) e : new DataException(e.toString(), e);
    }
}
