/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.core;

public abstract class DataWriter implements AutoCloseable {

    public abstract void write(Record record) throws DataException;

    public void close() throws DataException {
    }
}
