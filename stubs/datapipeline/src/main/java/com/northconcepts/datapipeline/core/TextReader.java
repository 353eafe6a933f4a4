/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/** Reads a text file line by line; each non-blank line becomes one record. */
public abstract class TextReader extends DataReader {
    private final File file;
    private BufferedReader reader;
    private boolean fieldNamesInFirstRow = true;
    protected String[] fieldNames = new String[0];

    protected TextReader(File file) {
        this.file = file;
    }

    public void setFieldNamesInFirstRow(boolean fieldNamesInFirstRow) {
        this.fieldNamesInFirstRow = fieldNamesInFirstRow;
    }

    @Override
    protected void openImpl() {
        try {
            reader = new BufferedReader(new FileReader(file));
            if (fieldNamesInFirstRow) {
                String header = reader.readLine();
                fieldNames = header == null ? fieldNames : split(header).toArray(new String[0]);
            }
        } catch (IOException e) {
            throw DataException.wrap(e);
        }
    }

    @Override
    protected Record readImpl() throws IOException {
        String line;
        do {
            line = reader.readLine();
        } while (line != null && line.trim().isEmpty());
        if (line == null) {
            return null;
        }
        List<String> values = split(line);
        if (values.size() > fieldNames.length) {
            throw new DataException("Line has " + values.size() + " fields, expected " + fieldNames.length + ": " + line);
        }
        Record record = new Record();
        for (int i = 0; i < fieldNames.length; i++) {
            record.getField(fieldNames[i]).setValue(i < values.size() ? values.get(i) : null);
        }
        return record;
    }

    protected abstract List<String> split(String line);

    @Override
    public void close() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            throw DataException.wrap(e);
        }
    }
}
