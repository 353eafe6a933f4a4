/*
 * Configuration bean, filled by Jackson, describing one installation's swipe source: its database
 * connection, file naming, table naming and field mapping. getDriver and getUrl derive the JDBC
 * driver class and URL from dbProvider, compared case-insensitively against the DB_TYPE constants;
 * an unknown provider gives null for both. fetchTableName picks the table to read, either the
 * fixed dbSwipeTable or a date-built name when dbIsDynamicTable is set, and isQuery tells a SELECT
 * statement apart from a table name. The derived getters are @JsonIgnore, so Jackson neither
 * writes them out nor expects them as input.
 */
package com.brirevan.cougar.asca.loader.mapping;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.brirevan.cougar.asca.exception.RequestProcessingException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Extra keys in the JSON are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MappingInfo {

    public static final String DB_TYPE_ORACLE = "oracle";
    public static final String DB_TYPE_MYSQL = "mysql";
    public static final String DB_TYPE_SQLSERVER = "sqlserver";
    public static final String DB_TYPE_POSTGRES = "postgresql";
    public static final String DB_TYPE_MSACCESS = "msaccess";
    public static final String DB_TYPE_SQLSERVER_MICROSOFT_JDBC_DRIVER = "microsoftsqlserver";

	/**
	 * AscaCSVWriter puts this in front of each door name in its output.
	 */
	private String installationName;
    private String fileType;
    private String vendor;

    // DB Connection Info
    private String dbProvider;    
    private String dbHost;    
    private String dbPort;    
    private String dbName;    
    private String dbUserName;
    private String dbPassword;    
    /**
     * Holds either a table name or a full statement beginning with "select "; see isQuery.
     */
    private String dbSwipeTable; 
    private String dbSchemaName; 
    
    // File Info
    private String fileLocation;
    private String filePrefix;
    private String fileDateFormat;
    private String fileSuffix;
    private String fileExtension;
    
    // misc
    private String notes;
    
    /**
     * Switches fetchTableName to the prefix, format and suffix fields, makes isQuery false, and
     * leaves memory=false out of the access URL.
     */
    private boolean dbIsDynamicTable;
    private String dbTableSuffix;
    private String dbTablePrefix;
    /**
     * A SimpleDateFormat pattern in which every upper-case Y is read as y.
     */
    private String dbTableFormat;
    
    /**
     * Path that the access URL tries first; it is skipped when null or missing on disk.
     */
    private String tempLinkedDB;
    private String accessQuery;
    
    private FieldMapping[] mapping;

	public String getInstallationName() {
		return installationName;
	}

	public void setInstallationName(String installationName) {
		this.installationName = installationName;
	}

	public String getDbTablePrefix() {
		return dbTablePrefix;
	}

	public void setDbTablePrefix(String dbTablePrefix) {
		this.dbTablePrefix = dbTablePrefix;
	}

	public String getDbTableFormat() {
		return dbTableFormat;
	}

	public void setDbTableFormat(String dbTableFormat) {
		this.dbTableFormat = dbTableFormat;
	}

	public String getDbTableSuffix() {
		return dbTableSuffix;
	}

	public void setDbTableSuffix(String dbTableSuffix) {
		this.dbTableSuffix = dbTableSuffix;
	}

	public boolean getDbIsDynamicTable() {
		return dbIsDynamicTable;
	}

	public void setDbIsDynamicTable(boolean dbIsDynamicTable) {
		this.dbIsDynamicTable = dbIsDynamicTable;
	}
	
    public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

    public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public FieldMapping[] getMapping() {
		return mapping;
	}

	public void setMapping(FieldMapping[] mapping) {
		this.mapping = mapping;
	}

    

    @JsonIgnore
    public String getDriver() {
        String driverClass = null;
        if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_ORACLE)) {
            driverClass = "oracle.jdbc.driver.OracleDriver";
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_MYSQL)) {
            driverClass = "com.mysql.jdbc.Driver";
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_POSTGRES)) {
            driverClass = "org.postgresql.Driver";
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_SQLSERVER)) {
            driverClass = "net.sourceforge.jtds.jdbc.Driver";
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_MSACCESS)) {
            driverClass = "net.ucanaccess.jdbc.UcanaccessDriver";
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_SQLSERVER_MICROSOFT_JDBC_DRIVER)) {
            driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } 
        return driverClass;
    }

    @JsonIgnore
    public String getUrl() {
        String url = null;
        if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_ORACLE)) {
            url =  "jdbc:oracle:thin:@//" + dbHost + ":" + dbPort + "/" + dbName;
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_MYSQL)) {
            url =  "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName;
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_POSTGRES)) {
            url =  "jdbc:postgresql://" + dbHost + ":" + dbPort + "/" + dbName;
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_SQLSERVER)) {
            url =  "jdbc:jtds:sqlserver://" + dbHost + ":" + dbPort + "/" + dbName;
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_MSACCESS)) {
        	// The file is looked up in this order: tempLinkedDB if it exists, then
        	// dbName.mdb, then dbName.accdb in fileLocation. With C:\data and swipes,
        	// that is C:\data\swipes.mdb, then C:\data\swipes.accdb.
        	File file = tempLinkedDB != null ? new File(tempLinkedDB) : null;
            if (file == null || !file.exists()) {
            	file = new File(fileLocation, dbName + ".mdb");
            }
            if (!file.exists()) {
            	file = new File(fileLocation, dbName + ".accdb");
            }
            if (!file.exists()) {
            	// When no file is found, the reported path is the .accdb one, the last tried.
            	throw new RequestProcessingException("File location is incorrect or file not found: " + file.getAbsolutePath());
            }
            url = "jdbc:ucanaccess://" + file.getAbsolutePath();
            
            // User name and password are added only when non-blank; each option ends with ';', so
            // later options append directly.
            if (StringUtils.isNotBlank(dbUserName)) url += ";username=" + dbUserName;
            if (StringUtils.isNotBlank(dbPassword)) url += ";password=" + dbPassword;
            // read-only and minimize I/O operations
            url += ";READONLY=true;preventReloading=true;skipIndexes=true;immediatelyReleaseResources=true;";
            // memory mode is turned off only when not using a dynamic table
            if (!dbIsDynamicTable) {
            	url += "memory=false;";
            }
        } else if (StringUtils.equalsIgnoreCase(dbProvider, DB_TYPE_SQLSERVER_MICROSOFT_JDBC_DRIVER)) {
            // This form carries no port and always includes user and password, so a null value
            // appears as "null".
            url =  "jdbc:sqlserver://" + dbHost + ";databaseName=" + dbName + ";user=" + dbUserName + ";password=" + dbPassword;
        } 
        return url;
    }

    public String getDbProvider() {
        return dbProvider;
    }

    public void setDbProvider(String dbProvider) {
        this.dbProvider = dbProvider;
    }

    public String getDbHost() {
        return dbHost;
    }

    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }

    public String getDbPort() {
        return dbPort;
    }

    public void setDbPort(String dbPort) {
        this.dbPort = dbPort;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbUserName() {
        return dbUserName;
    }

    public void setDbUserName(String dbUserName) {
        this.dbUserName = dbUserName;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getDbSwipeTable() {
        return dbSwipeTable;
    }

    public void setDbSwipeTable(String dbSwipeTable) {
        this.dbSwipeTable = dbSwipeTable;
    }

    public String getDbSchemaName() {
        return dbSchemaName;
    }

    public void setDbSchemaName(String dbSchemaName) {
        this.dbSchemaName = dbSchemaName;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public void setFilePrefix(String filePrefix) {
        this.filePrefix = filePrefix;
    }

    public String getFileDateFormat() {
        return fileDateFormat;
    }

    public void setFileDateFormat(String fileDateFormat) {
        this.fileDateFormat = fileDateFormat;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public boolean isAccess() {
        // Unlike getDriver and getUrl, this check is exact and case-sensitive: "MSAccess" gets the
        // access driver and URL but returns false here.
        return DB_TYPE_MSACCESS.equals(getDbProvider());
    }
    
    public boolean isQuery() {
    	// A null table is false. "  SELECT * FROM t" is true after trimming, but "select\t*" is
    	// false because a space must follow select.
    	return !dbIsDynamicTable && StringUtils.startsWithIgnoreCase(StringUtils.trim(getDbSwipeTable()), "select ");
    }
    
    /**
     * For a dynamic table the name is prefix + formatted date + suffix, trimmed. With prefix SW_,
     * format YYYYMM and an empty suffix, this is SW_ followed by the four-digit year and two-digit
     * month. Any failure, such as a null or invalid format, is rethrown as
     * RequestProcessingException.
     */
    public String fetchTableName(Date date) {
        if (getDbIsDynamicTable()) {
        	try {
        		// upper-case Y in the table format is turned into the year pattern y of SimpleDateFormat
        		return StringUtils.trim(getDbTablePrefix() + formatDate(date, getDbTableFormat().replace("Y", "y")) + getDbTableSuffix());
        	} catch (Exception ex) {
        		throw new RequestProcessingException("Error while fetching the columns!!! please verify the table format or table prefix.", ex);
        	}
        } else {
        	return StringUtils.trim(getDbSwipeTable());
        }
    }
    
	public String formatDate(Date d, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		// The formatter is built before the null check, so an invalid pattern throws even for a
		// null date. A null date formats as "", which leaves just prefix plus suffix in
		// fetchTableName. A new formatter is made for each call and never shared.
		return d == null ? "" : f.format(d);
	}

	public String getTempLinkedDB() {
		return tempLinkedDB;
	}

	public void setTempLinkedDB(String tempLinkedDB) {
		this.tempLinkedDB = tempLinkedDB;
	}

	public String getAccessQuery() {
		return accessQuery;
	}

	public void setAccessQuery(String accessQuery) {
		this.accessQuery = accessQuery;
	}

}
