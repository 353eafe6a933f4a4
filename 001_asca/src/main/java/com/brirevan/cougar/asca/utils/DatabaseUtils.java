package com.brirevan.cougar.asca.utils;

import com.brirevan.cougar.asca.loader.mapping.MappingInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class DatabaseUtils {

    /**
     * This method connect to a database using the java.sql.
     *
     * @param mapping                    store all the details for the selected configuration.
     * @return connection
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public static Connection getConnection(MappingInfo mapping) throws ClassNotFoundException, SQLException {
        String url = mapping.getUrl();
        String driverClass = mapping.getDriver();
        /* Load the specified jdbc driver */
        Class.forName(driverClass);

        Connection connection = null;
        if ((StringUtils.isBlank(mapping.getDbUserName()) && StringUtils.isBlank(mapping.getDbPassword()))
                || StringUtils.equals(mapping.getDbProvider(), "msaccess")) {
            connection = DriverManager.getConnection(url);
        } else {
            connection = DriverManager.getConnection(url, mapping.getDbUserName(), mapping.getDbPassword());
        }
        return connection;
    }

}
