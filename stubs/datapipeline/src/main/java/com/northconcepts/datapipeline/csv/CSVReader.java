/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.csv;

import com.northconcepts.datapipeline.core.DataException;
import com.northconcepts.datapipeline.core.TextReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Comma separated values; a quoted value may hold commas and doubled quotes. */
public class CSVReader extends TextReader {

    public CSVReader(File file) {
        super(file);
    }

    public void setFieldNames(String... fieldNames) {
        this.fieldNames = fieldNames;
    }

    @Override
    protected List<String> split(String line) {
        List<String> values = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                value.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        if (quoted) {
            throw new DataException("Unclosed quote in line: " + line);
        }
        values.add(value.toString());
        return values;
    }
}
