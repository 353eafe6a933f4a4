/*
 * A CSV writer that works like its parent AscaCSVWriter, except that it sets the inherited
 * skipCount to zero after the parent constructor runs; write passes each record straight to the
 * parent.
 */
package com.brirevan.cougar.asca.loader.mapping.writer;

import com.brirevan.cougar.asca.loader.Context;
import com.brirevan.cougar.asca.loader.Result;
import com.brirevan.cougar.asca.loader.mapping.AscaCSVWriter;
import com.brirevan.cougar.asca.service.AscaManager;
import com.northconcepts.datapipeline.core.DataException;
import com.northconcepts.datapipeline.core.Record;

import java.io.Writer;

public class BackSweepCSVWriter extends AscaCSVWriter {

	public BackSweepCSVWriter(AscaManager ascaManager, Writer writer, Context context, Result result) {
		super(ascaManager, writer, context, result);
		skipCount = 0;
	}

	@Override
	public void write(Record record) throws DataException {
		super.write(record);
	}
}
