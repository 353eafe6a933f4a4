/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Named fields in insertion order; getField adds a missing field with a null value. */
public class Record {
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public int getFieldCount() {
        return fields.size();
    }

    public boolean containsField(String name) {
        return fields.containsKey(name);
    }

    public Field getField(String name) {
        return fields.computeIfAbsent(name, n -> new Field(n, null));
    }

    public List<Field> getFields() {
        return new ArrayList<Field>(fields.values());
    }

    public void renameField(String oldName, String newName) {
        Field field = fields.remove(oldName);
        if (field != null) {
            fields.put(newName, new Field(newName, field.getValue()));
        }
    }
}
