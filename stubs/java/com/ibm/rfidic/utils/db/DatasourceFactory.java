package com.ibm.rfidic.utils.db;

import com.ibm.rfidic.common.RFIDICConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the server's data source factory: connections to the TS database, here an
 * embedded H2 file database under RFIDIC_HOME/db whose ALERTS tables come from alerts.sql. The
 * credentials are the system properties TS_DBA_DB_USER and TS_DBA_DB_PASSWORD (empty when unset).
 */
public class DatasourceFactory {

    public static RFIDICDataSource getConnection() throws DatabaseException {
        String url = "jdbc:h2:file:" + new File(RFIDICConfig.getRFIDIC_HOME(), "db/ts").getAbsolutePath()
                + ";NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:com/ibm/rfidic/utils/db/alerts.sql'";
        try {
            Connection connection = DriverManager.getConnection(url,
                    System.getProperty("TS_DBA_DB_USER", ""), System.getProperty("TS_DBA_DB_PASSWORD", ""));
            connection.setAutoCommit(false);
            return new RFIDICDataSource(connection);
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }
}
