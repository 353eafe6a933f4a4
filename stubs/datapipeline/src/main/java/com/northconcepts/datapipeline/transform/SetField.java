/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.transform;

import com.northconcepts.datapipeline.core.Record;

public class SetField extends Transformer {
    private final String name;
    private final Object value;

    public SetField(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean transform(Record record) {
        record.getField(name).setValue(value);
        return true;
    }
}
