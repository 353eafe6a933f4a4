/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.core;

/** Opens itself on the first read. */
public abstract class DataReader implements AutoCloseable {
    private boolean open;

    public void open() throws DataException {
        if (!open) {
            open = true;
            openImpl();
        }
    }

    protected void openImpl() throws DataException {
    }

    public Record read() throws DataException {
        open();
        try {
            return readImpl();
        } catch (DataException e) {
            throw e;
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
    }

    protected abstract Record readImpl() throws Throwable;

    public void close() throws DataException {
    }
}
