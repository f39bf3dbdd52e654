package com.ibm.rfidic.utils.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the server's prepared insert: run with a row of values at a time.
 */
public class ParametrizedQuery {

    private final Connection connection;
    private final String sql;

    ParametrizedQuery(Connection connection, String sql) {
        this.connection = connection;
        this.sql = sql;
    }

    public int update(Object[] values) throws DatabaseException {
        try (PreparedStatement statement = prepare(values, Statement.NO_GENERATED_KEYS)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public int insertAndReturnGenKey(Object[] values) throws DatabaseException {
        try (PreparedStatement statement = prepare(values, Statement.RETURN_GENERATED_KEYS)) {
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    private PreparedStatement prepare(Object[] values, int keys) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, keys);
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
        return statement;
    }
}
