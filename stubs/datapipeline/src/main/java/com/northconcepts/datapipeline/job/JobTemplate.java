/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.job;

import com.northconcepts.datapipeline.core.DataReader;
import com.northconcepts.datapipeline.core.DataWriter;
import com.northconcepts.datapipeline.core.Record;

public class JobTemplate {
    public static final JobTemplate DEFAULT = new JobTemplate();

    /** Copies every record from the reader to the writer, then closes both. */
    public void transfer(DataReader reader, DataWriter writer) {
        try {
            Record record;
            while ((record = reader.read()) != null) {
                writer.write(record);
            }
        } finally {
            try {
                reader.close();
            } finally {
                writer.close();
            }
        }
    }
}
