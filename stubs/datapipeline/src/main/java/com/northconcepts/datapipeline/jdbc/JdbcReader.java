/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.jdbc;

import com.northconcepts.datapipeline.core.DataException;
import com.northconcepts.datapipeline.core.DataReader;
import com.northconcepts.datapipeline.core.Record;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** Runs the query with its parameters and gives one record per row, named by column label. */
public class JdbcReader extends DataReader {
    private final Connection connection;
    private final String query;
    private final Object[] args;
    private final int[] argTypes;
    private boolean autoCloseConnection;
    private PreparedStatement statement;
    private ResultSet resultSet;

    public JdbcReader(Connection connection, String query) {
        this(connection, query, null, null);
    }

    public JdbcReader(Connection connection, String query, Object[] args, int[] argTypes) {
        this.connection = connection;
        this.query = query;
        this.args = args;
        this.argTypes = argTypes;
    }

    public JdbcReader setAutoCloseConnection(boolean autoCloseConnection) {
        this.autoCloseConnection = autoCloseConnection;
        return this;
    }

    @Override
    protected void openImpl() {
        try {
            statement = connection.prepareStatement(query);
            for (int i = 0; args != null && i < args.length; i++) {
                statement.setObject(i + 1, args[i], argTypes[i]);
            }
            resultSet = statement.executeQuery();
        } catch (SQLException e) {
            throw DataException.wrap(e);
        }
    }

    @Override
    protected Record readImpl() throws SQLException {
        if (!resultSet.next()) {
            return null;
        }
        ResultSetMetaData meta = resultSet.getMetaData();
        Record record = new Record();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            record.getField(meta.getColumnLabel(i)).setValue(resultSet.getObject(i));
        }
        return record;
    }

    @Override
    public void close() {
        try {
            if (statement != null) {
                statement.close();
            }
            if (autoCloseConnection) {
                connection.close();
            }
        } catch (SQLException e) {
            throw DataException.wrap(e);
        }
    }
}
