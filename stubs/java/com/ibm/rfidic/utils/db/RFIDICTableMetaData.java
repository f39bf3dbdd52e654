package com.ibm.rfidic.utils.db;

/**
 * Stand-in for the server's table description: a table and the columns that an insert fills.
 */
public class RFIDICTableMetaData {

    private final String tableName;
    private final String[] insertColumns;

    public RFIDICTableMetaData(String tableName, String... insertColumns) {
        this.tableName = tableName;
        this.insertColumns = insertColumns;
    }

    String getInsertSql() {
        return "insert into " + tableName + " (" + String.join(", ", insertColumns) + ") values ("
                + "?, ".repeat(insertColumns.length - 1) + "?)";
    }
}
