package com.ibm.rfidic.utils.db;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.RowProcessor;

/**
 * Stand-in for the server's row processor: each row as an Object[] of its column values.
 */
public class RFIDICRowProcessor {

    private static final RowProcessor instance = new BasicRowProcessor();

    public static RowProcessor instance() {
        return instance;
    }
}
