package com.ibm.rfidic.utils.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Stand-in for the server's data source: one JDBC connection with auto-commit off. The caller
 * commits or aborts; closing without a commit discards the work.
 */
public class RFIDICDataSource {

    private final Connection connection;
    private final QueryRunner runner = new QueryRunner();

    RFIDICDataSource(Connection connection) {
        this.connection = connection;
    }

    public int update(String sql, Object[] params) throws DatabaseException {
        try {
            return runner.update(connection, sql, params);
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public Object runQuery(String sql, Object[] params, ResultSetHandler handler) throws DatabaseException {
        try {
            return runner.query(connection, sql, handler, params);
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /** Prepares the inserts of this connection. */
    public RFIDICDataSource getPreparedStmtFactory() {
        return this;
    }

    public ParametrizedQuery getInsertStatement(RFIDICTableMetaData table) {
        return new ParametrizedQuery(connection, table.getInsertSql());
    }

    public ParametrizedQuery getInsertGeneratedKeyStatement(RFIDICTableMetaData table) {
        return new ParametrizedQuery(connection, table.getInsertSql());
    }

    public void commit() throws DatabaseException {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public void abort() throws DatabaseException {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public void close() throws DatabaseException {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }
}
