/*
 * Converts a record's raw inout value into the integer asca-inout-indicator through a lookup built
 * from InOutMapping pairs, matched case-insensitively by upper-casing both sides; a null, unknown
 * or unmapped value becomes 0. With a pair "in" to 1, a raw "In" becomes "IN" and maps to 1.
 */
package com.brirevan.cougar.asca.loader.mapping;

import com.northconcepts.datapipeline.core.Record;
import com.northconcepts.datapipeline.transform.Transformer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InOutTransformer extends Transformer {
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	private Map<String, Integer> map = new HashMap<String, Integer>();
	
	public InOutTransformer(List<InOutMapping> list) {
		if (list != null) {
			for (InOutMapping e : list) {
				// When two pairs differ only in case, the later pair overwrites the earlier one.
				map.put(StringUtils.upperCase(e.getKey()), e.getValue());
			}
		}
	}
	
	public boolean transform(Record record) throws Throwable {
		String inout = record.getField(Field.INOUT).getValueAsString() == null ? "" : record.getField(Field.INOUT).getValueAsString().toUpperCase();
		Integer value = 0;
		if (map.containsKey(inout)) {
			value = map.get(inout);
		}
		record.getField(Field.INOUTINDICATOR).setValue(value);
		return true;
	}
	
}
