/*
 * Backs the loader setup screens, where a user describes a CSV or database source and maps its
 * columns. The page handler loads the vendor list using the server credentials and proxy that
 * login stored in the session. The AJAX endpoints then read a sample CSV header, test a database
 * connection, list tables and list columns, each opening and closing its own JDBC connection
 * through DatabaseUtils. For Access sources the manager builds a temporary linked database file in
 * the configured temp directory, which is deleted afterwards. The save endpoint stores the raw
 * mapping JSON on the configuration.
 */
package com.brirevan.cougar.asca.web.controller;

import com.brirevan.cougar.asca.exception.RequestProcessingException;
import com.brirevan.cougar.asca.jackson.ObjectMapper;
import com.brirevan.cougar.asca.loader.mapping.MappingInfo;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.model.HttpProxy;
import com.brirevan.cougar.asca.service.AscaManager;
import com.brirevan.cougar.asca.utils.ApplicationServerUtils;
import com.brirevan.cougar.asca.utils.DatabaseUtils;
import com.brirevan.cougar.asca.utils.Utils;
import com.brirevan.cougar.asca.web.RequestUtils;
import com.brirevan.cougar.asca.web.view.JSONView;
import com.brirevan.cougar.asca.web.view.Redirect;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles requests for the loader setup pages.
 */
@Controller
public class LoaderSetupController {

    private Logger log = LoggerFactory.getLogger(HomeController.class);

    @Autowired
    private AscaManager manager;
    @Autowired
    private RequestUtils requestUtils;

    @RequestMapping(value = "/loader/setup", method = RequestMethod.GET)
    public String base(HttpServletRequest request, ModelMap model) throws Exception {
        log.debug("Loader setup");
        // When nothing has been configured yet, an empty Configuration is used so the view always
        // has a "config" object to render.
        Configuration configuration = manager.getConfiguration();
        if (configuration == null) {
            configuration = new Configuration();
        }
        HttpSession session = request.getSession();
        // These session attribute names match the ones LoginController.login sets. In a session
        // without that login both values are null and are passed on as null.
        ApplicationServerUtils.ServerCredentials credentials = (ApplicationServerUtils.ServerCredentials) session.getAttribute("ServerCredentials");
        HttpProxy httpProxy = (HttpProxy) session.getAttribute("HttpProxy");
        model.put("vendors", manager.getAllVenors(credentials, httpProxy));
        model.put("config", configuration);
        requestUtils.putPageDefaults(request, model);
        return "loader/setup";
    }

    @RequestMapping(value = "/loader/setup/csv/file", method = RequestMethod.POST)
    public ModelAndView readCsvFile(MultipartHttpServletRequest request) throws IOException {
        log.debug("Processing submitted CSV file...");
        Map<String, Object> map = new HashMap<String, Object>();
        // "examplefile" is a sample CSV used only to read its header line; its contents are never
        // written to fileLocation.
        MultipartFile file = request.getFile("examplefile");
        String fileLocation = request.getParameter("fileLocation");

        // test for directory exists
        File tempFile = new File(fileLocation);
        if (!tempFile.exists() || !tempFile.isDirectory()) {
            throw new RequestProcessingException("File location is not exists or not a directory.");
        }

        byte[] bytes = file.getBytes();
        try {
            // The bytes are decoded with the platform default charset, and only the first line is
            // read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
            String line = reader.readLine();
            // Example: header "id,name,time" gives cols ["id","name","time"]. StringUtils.split
            // drops empty tokens, so "a,,b" yields only two columns. A blank first line or any
            // exception leaves "_success" unset, and the client receives JSON without it.
            if (StringUtils.isNotBlank(line)) {
                // this is column names
                map.put("line", line);
                map.put("cols", StringUtils.split(line, ","));
                map.put("_success", true);
            }
        } catch (Exception e) {
        }

        return new ModelAndView(new JSONView(map));
    }

    @RequestMapping(value = "/loader/setup/csv/csvmappingdata", method = RequestMethod.POST)
    @ResponseBody
    public Object addCSVMapping(HttpServletRequest request) throws Exception {
        log.debug("Saving loader setup...");
        Map<String, Object> map = new HashMap<String, Object>();
        Configuration configuration = manager.getConfiguration();
        HttpSession session = request.getSession();
        ApplicationServerUtils.ServerCredentials credentials = (ApplicationServerUtils.ServerCredentials) session.getAttribute("ServerCredentials");
        String mappingJson = request.getParameter("mappingJson");
        log.trace("mappingJson: {}", mappingJson);
        // The JSON is parsed only to validate the file location. The raw parameter string, not
        // this parsed map, is what gets stored.
        Map data = new ObjectMapper().readValue(mappingJson, Map.class);

        // CSV and Access mappings both name a directory in fileLocation, which must exist and be a
        // directory before anything is saved. "fileType" must be present in the JSON; "dbProvider"
        // is read only when fileType is not "csv".
        if (data.get("fileType").equals("csv") || data.get("dbProvider").equals("msaccess")) {
            log.debug("Checking if file path is valid...");
            String filePath = (String) data.get("fileLocation");
            File file = new File(filePath);
            if (!file.exists()) {
                throw new RequestProcessingException("File location is incorrect: " + file.getAbsolutePath());
            } else if (!file.isDirectory()) {
                throw new RequestProcessingException("File location is not a directory: " + file.getAbsolutePath());
            }
        }

        configuration.setMappingJson(request.getParameter("mappingJson"));
        // The configuration is saved with its own stored proxy and with the credentials taken from
        // the session at login.
        manager.save(configuration, configuration.getHttpProxy(), credentials);

        RequestUtils.addAjaxMessage(map, RequestUtils.MessageType.SUCCESS, "CSV Mapping configuration saved.");
        map.put("configuration", configuration);

        return new Redirect("/home");
    }

    /**
     * This method test the DB connection.
     *
     * @param info is the mapping information for the selected mapping
     * @return success
     * @throws IOException
     * @throws SQLException
     */
    @RequestMapping(value = "/loader/setup/db/dbTestConnection", method = RequestMethod.POST)
    public ModelAndView dbTestConnection(MappingInfo info) throws IOException, SQLException {
        Map<String, Object> map = new HashMap<String, Object>();

        // The configured temp directory is needed only for the Access branch, where the linked
        // database file is created.
        Configuration config = manager.getConfiguration();
        File file = config.getTempFilePath();

        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;

        File tempLinker = null;

        // For Access, a temp file is created and the manager builds a linked database into it
        // before connecting. The provider test here ignores case, but DatabaseUtils skips
        // credentials only for an exact "msaccess".
        if (info.getDbProvider().equalsIgnoreCase("msaccess")) {
            try {
                tempLinker = File.createTempFile("ucaTempLinker", ".tmp", file.getAbsoluteFile());
            } catch (IOException e) {
                throw new RequestProcessingException("Unable to create temp linked database", e);
            }
            manager.createLinkedDatabase(info, tempLinker, new Date());
        }

        try {
            // Success means no exception was thrown: the returned JSON map is empty, and the
            // connection is closed again at once in the finally block.
            connection = DatabaseUtils.getConnection(info);
        } catch (ClassNotFoundException e) {
            log.error("Driver not found", e);
            throw new RequestProcessingException("Unknow database provider!!! please select a valid database provider.");
        } catch (SQLException e) {
            log.error("Connection failed", e);
            throw new RequestProcessingException("Unable to connect to the specified database, Please verify the database properties.", e);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
            // The temp file is deleted, and the mapping's linked-database reference cleared,
            // whether or not the connection succeeded.
            if (tempLinker != null) {
                tempLinker.delete();
                info.setTempLinkedDB(null);
            }
        }
        return new ModelAndView(new JSONView(map));
    }


    /**
     * This method lists out all the tables for the selected database.
     *
     * @param info is the mapping information for the selected mapping
     * @return All table names
     * @throws IOException
     * @throws SQLException
     */
    @RequestMapping(value = "/loader/setup/db/fecthtables", method = RequestMethod.POST)
    public ModelAndView fecthtables(MappingInfo info) throws IOException, SQLException {
        Map<String, Object> map = new HashMap<String, Object>();

        // Non-Access sources are listed through JDBC metadata. Access tables come from
        // manager.loadAccessTables, which needs no temp file here.
        if (!info.getDbProvider().equalsIgnoreCase("msaccess")) {
            Connection connection = null;
            Statement stmt = null;
            ResultSet rs = null;

            try {
                try {
                    connection = DatabaseUtils.getConnection(info);
                } catch (ClassNotFoundException e) {
                    log.error("Driver not found", e);
                    throw new RequestProcessingException("Unknow database provider!!! please select a valid database provider.");
                } catch (SQLException e) {
                    log.error("Connection failed", e);
                    throw new RequestProcessingException("Unable to connect to the specified database, Please verify the database properties.", e);
                }

                try {
                    stmt = connection.createStatement();
                    DatabaseMetaData md = connection.getMetaData();
                    // trimToNull turns a blank schema into null, so getTables does not filter by
                    // schema. "%" matches every name, and only TABLE and VIEW types are returned.
                    // Column 3 of the getTables result is TABLE_NAME.
                    rs = md.getTables(null, StringUtils.trimToNull(info.getDbSchemaName()), "%", new String[]{"TABLE", "VIEW"});

                    List<String> tableList = new ArrayList<String>();
                    map.put("tableList", tableList);

                    while (rs.next()) {
                        tableList.add(rs.getString(3));
                    }
                } catch (SQLException e) {
                    log.error("Unknown server error", e);
                    throw new RequestProcessingException("Error while fetching the columns!!! please verify the database settings.");
                }
            } finally {
                // Resources are closed in reverse order of opening, even when listing fails.
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        } else {
            map.put("tableList", manager.loadAccessTables(info));
        }
        return new ModelAndView(new JSONView(map));
    }

    /**
     * This method list out all the columns for the selected table for the database.
     *
     * @param info is the mapping information for the selected mapping
     * @return All column names
     * @throws IOException
     * @throws SQLException
     */
    @RequestMapping(value = "/loader/setup/db/fecthcolumns", method = RequestMethod.POST)
    public ModelAndView fecthcolumns(MappingInfo info) throws IOException, SQLException {
        Configuration config = manager.getConfiguration();
        File file = config.getTempFilePath();
        Map<String, Object> map = new HashMap<String, Object>();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        File tempLinker = null;
        // Same temp linked-database setup as the connection test, so Access column metadata can be
        // read through a normal JDBC connection.
        if (info.getDbProvider().equalsIgnoreCase("msaccess")) {
            try {
                tempLinker = File.createTempFile("ucaTempLinker", ".tmp", file.getAbsoluteFile());
            } catch (IOException e) {
                throw new RequestProcessingException("Unable to create temp linked database", e);
            }
            manager.createLinkedDatabase(info, tempLinker, new Date());
        }
        boolean cancelled = false;
        try {
            try {
                connection = DatabaseUtils.getConnection(info);
            } catch (ClassNotFoundException e) {
                log.debug("Driver not found", e);
                throw new RequestProcessingException("Unknow database provider!!! please select a valid database provider.");
            } catch (SQLException e) {
                log.error("Connection failed", e);
                throw new RequestProcessingException("Unable to connect to the specified database, Please verify the database properties.", e);
            }

            try {
                stmt = connection.createStatement();
                // The table name is resolved with the current date. A blank result skips the query
                // and leaves "tblColumnName" out of the response.
                String tableName = info.fetchTableName(new Date());
                if (StringUtils.isNotBlank(tableName)) {
                    String sql;
                    // For a query mapping, the table name holds SQL, so it is wrapped as a derived
                    // table. Otherwise an Access query is wrapped the same way if present, and a
                    // plain table is selected from directly.
                    if (info.isQuery()) {
                        // "where 1 = 0" returns no rows, only the column metadata
                        sql = "SELECT t.* FROM (" + tableName + ") t where 1 = 0";
                    } else {
                        if (info.getAccessQuery() != null) {
                            sql = "SELECT t.* FROM (" + info.getAccessQuery() + ") t where 1 = 0";
                        } else {
                            sql = "SELECT * FROM " + tableName + " where 1 = 0";
                        }
                    }
                    // substitute the start / end time placeholders
                    sql = Utils.replaceDateKeys(info, sql, DateTime.now());
                    rs = stmt.executeQuery(sql);

                    ResultSetMetaData rsmd = rs.getMetaData();
                    int numColumns = rsmd.getColumnCount();
                    List<String> colName = new ArrayList<String>();
                    // JDBC column indexes are 1-based, so the loop runs from 1 to numColumns
                    // inclusive. Three columns give indexes 1, 2 and 3.
                    for (int i = 1; i < numColumns + 1; i++) {
                        colName.add(rsmd.getColumnName(i));
                    }
                    map.put("tblColumnName", colName);
                }
            } catch (SQLException e) {
                throw new RequestProcessingException("Error while fetching the columns!!! please verify the database settings.", e);
            }

            try {
                // When cancel succeeds, the result set is not closed directly. stmt.close in
                // finally closes it, since closing a JDBC Statement closes its current ResultSet.
                // A failed cancel is ignored, and rs is then closed explicitly.
                stmt.cancel();
                cancelled = true;
            } catch (SQLException e) {
                //ignore
            }

        } finally {

            if (!cancelled && rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
            if (tempLinker != null) {
                // Cleanup runs whether or not column fetching succeeded, so a failed request
                // leaves no temp file behind.
                tempLinker.delete();
                info.setTempLinkedDB(null);
            }
        }
        return new ModelAndView(new JSONView(map));
    }


}
