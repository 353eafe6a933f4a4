/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.core;

public enum FieldType {
    STRING, DATE, TIME, DATETIME
}
