/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.transform;

import com.northconcepts.datapipeline.core.Record;

/** Changes a record in place; returning false drops the record. */
public abstract class Transformer {
    private boolean exceptionOnFailure = true;

    public abstract boolean transform(Record record) throws Throwable;

    public boolean isExceptionOnFailure() {
        return exceptionOnFailure;
    }

    public Transformer setExceptionOnFailure(boolean exceptionOnFailure) {
        this.exceptionOnFailure = exceptionOnFailure;
        return this;
    }
}
