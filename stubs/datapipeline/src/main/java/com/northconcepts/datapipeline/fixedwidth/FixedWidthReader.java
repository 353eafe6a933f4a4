/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.fixedwidth;

import com.northconcepts.datapipeline.core.TextReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cuts each line into trimmed fields of the widths added, in order. */
public class FixedWidthReader extends TextReader {
    private final List<Integer> widths = new ArrayList<Integer>();

    public FixedWidthReader(File file) {
        super(file);
    }

    public FixedWidthReader addField(String name, int width) {
        fieldNames = Arrays.copyOf(fieldNames, fieldNames.length + 1);
        fieldNames[fieldNames.length - 1] = name;
        widths.add(width);
        return this;
    }

    @Override
    protected List<String> split(String line) {
        List<String> values = new ArrayList<String>();
        int start = 0;
        for (int width : widths) {
            int end = Math.min(line.length(), start + width);
            values.add(start < end ? line.substring(start, end).trim() : null);
            start = end;
        }
        return values;
    }
}
