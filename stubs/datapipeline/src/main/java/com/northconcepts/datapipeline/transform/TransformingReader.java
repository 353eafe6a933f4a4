/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.transform;

import com.northconcepts.datapipeline.core.DataException;
import com.northconcepts.datapipeline.core.DataReader;
import com.northconcepts.datapipeline.core.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each record through the transformers in order. A failing transformer throws, or, with
 * exceptionOnFailure off, drops the record.
 */
public class TransformingReader extends DataReader {
    private final DataReader reader;
    private final List<Transformer> transformers = new ArrayList<Transformer>();

    public TransformingReader(DataReader reader) {
        this.reader = reader;
    }

    public Transformer add(Transformer transformer) {
        transformers.add(transformer);
        return transformer;
    }

    @Override
    protected Record readImpl() {
        Record record;
        while ((record = reader.read()) != null) {
            if (apply(record)) {
                return record;
            }
        }
        return null;
    }

    private boolean apply(Record record) {
        for (Transformer transformer : transformers) {
            try {
                if (!transformer.transform(record)) {
                    return false;
                }
            } catch (Throwable e) {
                if (transformer.isExceptionOnFailure()) {
                    throw DataException.wrap(e);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        reader.close();
    }
}
