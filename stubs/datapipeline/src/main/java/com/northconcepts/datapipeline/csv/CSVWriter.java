/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.csv;

import com.northconcepts.datapipeline.core.DataException;
import com.northconcepts.datapipeline.core.DataWriter;
import com.northconcepts.datapipeline.core.Field;
import com.northconcepts.datapipeline.core.Record;

import java.io.IOException;
import java.io.Writer;

/** Writes one line per record; subclasses shape the line in assembleLine. */
public class CSVWriter extends DataWriter {
    private final Writer writer;
    private boolean fieldNamesInFirstRow = true;
    private boolean first = true;

    public CSVWriter(Writer writer) {
        this.writer = writer;
    }

    public void setFieldNamesInFirstRow(boolean fieldNamesInFirstRow) {
        this.fieldNamesInFirstRow = fieldNamesInFirstRow;
    }

    protected void assembleLine(Record record, StringBuilder lineBuffer) throws Throwable {
        for (Field field : record.getFields()) {
            if (lineBuffer.length() > 0) {
                lineBuffer.append(',');
            }
            lineBuffer.append(field.getValueAsString());
        }
    }

    @Override
    public void write(Record record) throws DataException {
        try {
            StringBuilder line = new StringBuilder();
            if (first && fieldNamesInFirstRow) {
                for (Field field : record.getFields()) {
                    line.append(line.length() > 0 ? "," : "").append(field.getName());
                }
                writer.write(line + System.lineSeparator());
                line.setLength(0);
            }
            first = false;
            assembleLine(record, line);
            if (line.length() > 0) {
                writer.write(line + System.lineSeparator());
            }
        } catch (DataException e) {
            throw e;
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
    }

    @Override
    public void close() {
        try {
            writer.flush();
        } catch (IOException e) {
            throw DataException.wrap(e);
        }
    }
}
