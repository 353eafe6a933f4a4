/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.transform;

import com.northconcepts.datapipeline.core.Record;

public class RenameField extends Transformer {
    private final String oldName;
    private final String newName;

    public RenameField(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public boolean transform(Record record) {
        record.renameField(oldName, newName);
        return true;
    }
}
