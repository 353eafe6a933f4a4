/*
 * Extends the DataPipeline JDBC reader so that closing it also closes the JDBC connection it was
 * given, and traces each read.
 */
package com.brirevan.cougar.asca.datapipeline.jdbc;

import com.northconcepts.datapipeline.core.DataException;
import com.northconcepts.datapipeline.core.Record;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcReader extends com.northconcepts.datapipeline.jdbc.JdbcReader {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Kept here so close can release the connection after the parent reader has closed.
     */
    private Connection connection;

    public JdbcReader(Connection connection, String queryString) {
        super(connection, queryString);
        this.connection = connection;
    }

    public JdbcReader(Connection connection, String queryString, Object[] args, int[] argTypes) {
        super(connection, queryString, args, argTypes);
        this.connection = connection;
    }

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException e) {
                throw DataException.wrap(e);
            }
        }
    }

    @Override
    public Record read() throws DataException {
        logger.trace("Starting read");
        Record record = super.read();
        // Logs only whether a record was returned, not its contents.
        logger.trace("Got record: {}", record != null);
        return record;
    }
}
