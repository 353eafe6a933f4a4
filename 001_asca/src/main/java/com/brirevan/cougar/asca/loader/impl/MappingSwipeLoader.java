/*
 * Reads swipe records from a configured source and writes them out as CSV, and counts the swipes a
 * source holds for a date range. load checks for mapping info and asks getDataReader for a reader
 * chosen by file type: fixed-width, CSV or JDBC. It wraps that reader with applyTransformation and
 * transfers every record into an AscaCSVWriter, or a BackSweepCSVWriter on a back sweep. For an
 * "msaccess" JDBC source, getJdbcReader may first fill the file location from the Windows ODBC
 * registry and creates a temporary linked database file. getActualSwipeCount takes the same jdbc
 * or csv mapping to count rows instead of loading them.
 */
package com.brirevan.cougar.asca.loader.impl;

import com.brirevan.cougar.asca.core.Constants;
import com.brirevan.cougar.asca.datapipeline.jdbc.JdbcReader;
import com.brirevan.cougar.asca.exception.RequestProcessingException;
import com.brirevan.cougar.asca.exception.loader.IncorrectMappingException;
import com.brirevan.cougar.asca.exception.loader.NoSuitableReaderFoundException;
import com.brirevan.cougar.asca.loader.Context;
import com.brirevan.cougar.asca.loader.Result;
import com.brirevan.cougar.asca.loader.Result.State;
import com.brirevan.cougar.asca.loader.mapping.AscaCSVWriter;
import com.brirevan.cougar.asca.loader.mapping.DateTimeTransformer;
import com.brirevan.cougar.asca.loader.mapping.FieldMapping;
import com.brirevan.cougar.asca.loader.mapping.InOutTransformer;
import com.brirevan.cougar.asca.loader.mapping.MappingInfo;
import com.brirevan.cougar.asca.loader.mapping.writer.BackSweepCSVWriter;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.service.AscaManager;
import com.brirevan.cougar.asca.utils.DatabaseUtils;
import com.brirevan.cougar.asca.utils.Utils;
import com.brirevan.cougar.asca.utils.WinRegistryUtils;
import com.northconcepts.datapipeline.core.DataException;
import com.northconcepts.datapipeline.core.DataReader;
import com.northconcepts.datapipeline.core.Record;
import com.northconcepts.datapipeline.csv.CSVReader;
import com.northconcepts.datapipeline.fixedwidth.FixedWidthReader;
import com.northconcepts.datapipeline.job.JobTemplate;
import com.northconcepts.datapipeline.transform.BasicFieldTransformer;
import com.northconcepts.datapipeline.transform.RenameField;
import com.northconcepts.datapipeline.transform.SetField;
import com.northconcepts.datapipeline.transform.TransformingReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("defaultMappingSwipeLoader")
public class MappingSwipeLoader extends AbstractSwipeLoader {

	@Autowired
	public MappingSwipeLoader(AscaManager ascaManager) {
		super(ascaManager);
	}

	/**
	 * Only jdbc and csv sources are back-swept through this class's load with the back-sweep flag
	 * set; every other file type is left to the superclass.
	 */
	@Override
	public Result backSweep(Context context) throws IOException {
		MappingInfo info = context.getConfiguration().getMappingInfo();
		if(!"jdbc".equals(info.getFileType()) && !"csv".equals(info.getFileType())) {
			return super.backSweep(context);
		}
		return load(context, true);
	}

	@Override
	protected Result load(Context context, Writer writer, Result result, boolean backSweep) {
		if(!validate(context)) {
			logger.debug("Not running swipe collector task since system is not yet configured!");
			result.setState(State.NOTCONFIGURED);
			return result;
		}
		DataReader reader = getDataReader(context, result, backSweep);

		if(reader == null) {
			if(State.UNSUPPORTED.equals(result.getState())) {
				logger.debug("un supported reader...");
				result.setState(State.NOSOURCE);
			}else {
				logger.debug("Reader is null. Perhaps there is no input file to read...");
				result.setState(State.NOSOURCE);
			}
			return result;
		}
		TransformingReader treader = applyTransformation(context, reader);
		AscaCSVWriter csvWriter = backSweep ? new BackSweepCSVWriter(this.ascaManager, writer, context, result) :new AscaCSVWriter(this.ascaManager, writer, context, result);
		// The transfer pulls every record through the transformation chain into the writer; LOADED
		// is set only after it returns, so a failure thrown during transfer leaves the earlier
		// state.
		JobTemplate.DEFAULT.transfer(treader, csvWriter);
		result.setState(State.LOADED);
		MappingInfo info = context.getConfiguration().getMappingInfo();
		// Any temporary linked database path recorded on the mapping info is deleted and cleared
		// after each load, so the next run starts without it.
		if(info.getTempLinkedDB() != null && !StringUtils.isEmpty(info.getTempLinkedDB())){
			File tempLinker = new File(info.getTempLinkedDB());
			if(tempLinker.exists()) tempLinker.delete();
			info.setTempLinkedDB(null);
		}
		return result;
	}

	/**
	 * Only the presence of mapping info is checked; file type, location and mappings are not.
	 */
	protected boolean validate(Context context) {
		return context.getConfiguration().getMappingInfo() != null;
	}

	/**
	 * Transformations run in the order they are added, so the in/out indicator is first set to an
	 * empty value on every record, renames come before the date and time steps, and the date-time
	 * merge comes last.
	 */
	protected TransformingReader applyTransformation(Context context, DataReader reader) {
		TransformingReader treader = new TransformingReader(reader);
		treader.add(new SetField("asca-inout-indicator", ""));
		MappingInfo info = context.getConfiguration().getMappingInfo();
		int dateTimeFlag = 0;
		boolean jdbcFileType = "jdbc".equals(info.getFileType());
		for (FieldMapping map : info.getMapping()) {
			// Only JDBC columns are renamed from source to destination, because the CSV and
			// fixed-width readers already name their fields by destination; mappings to "ignore"
			// are not renamed.
			if(jdbcFileType && map.getSource() != null && !map.getSource().equalsIgnoreCase(map.getDestination()) && !map.getDestination().equalsIgnoreCase("ignore")){
				treader.add(new RenameField(map.getSource(), map.getDestination()));
			}
			// Date and time text is parsed with each mapping's format only for file sources, while
			// JDBC values skip parsing; dateTimeFlag counts each "date" and "time" mapping, and a
			// "datetime" mapping is not counted.
			if ("date".equals(map.getDestination())) {
				if(!jdbcFileType){
					treader.add(new BasicFieldTransformer("date").stringToDate(map.getFormat())).setExceptionOnFailure(false);
				}
				dateTimeFlag++;
			} else if ("time".equals(map.getDestination())) {
				if(!jdbcFileType){
					treader.add(new BasicFieldTransformer("time").stringToTime(map.getFormat())).setExceptionOnFailure(false);
				}
				dateTimeFlag++;
			} else if ("datetime".equals(map.getDestination())){
				if(!jdbcFileType){
					treader.add(new BasicFieldTransformer("datetime").stringToDateTime(map.getFormat())).setExceptionOnFailure(false);
				}
			} else if ("inout".equals(map.getDestination())){
				treader.add(new InOutTransformer(map.getInoutFormat()));
			}
		}
		// A count of 2, as with one date and one time mapping, adds a "datetime" field set to 0
		// and then the DateTimeTransformer; a count of 1, only a date or only a time, is rejected
		// as an incorrect mapping, and 0 adds nothing.
		if(dateTimeFlag > 0) {
			if(dateTimeFlag == 2) {
				treader.add(new SetField("datetime", 0));
				treader.add(new DateTimeTransformer());
			} else {
				throw new IncorrectMappingException("If date & time fields are distinct, both the fields need to be mapped instead of only one field!");
			}
		}
		return treader;
	}

	/**
	 * The file type must match one of three exact lowercase strings; anything else, null included,
	 * throws NoSuitableReaderFoundException.
	 */
	protected DataReader getDataReader(Context context, Result result, boolean backSweep) {
		Configuration config = context.getConfiguration();
		MappingInfo info = config.getMappingInfo();
		if("fixed-width".equals(info.getFileType())){
			return getFixedWidthReader(context, result, backSweep);
		}else if("csv".equals(info.getFileType())) {
			return getCSVReader(context, result, backSweep);
		}else if("jdbc".equals(info.getFileType())) {
			return getJdbcReader(context, result, backSweep);
		}
		throw new NoSuitableReaderFoundException();
	}

	protected DataReader getJdbcReader(Context context, Result result, boolean backSweep) {
		String fileLocation = context.getConfiguration().getMappingInfo().getFileLocation();
		String dbProvider = context.getConfiguration().getMappingInfo().getDbProvider();
		File file = context.getConfiguration().getTempFilePath();
		// An msaccess source with no file location takes its location, password and name from the
		// ODBC registry entry matching the database name before anything is opened.
		if (StringUtils.isEmpty(fileLocation) && StringUtils.equalsIgnoreCase(dbProvider, "msaccess")) {
			updateAstraConfigurationFromRegistryFilePath(context);
		}
		DateTime runDateTime = new DateTime(context.getDate());
		File tempLinker = null;
		MappingInfo info = context.getConfiguration().getMappingInfo();
		if(info.getDbProvider().equalsIgnoreCase("msaccess")){
			try {
				// The temporary linked database file is created in the configuration's temp
				// directory with a generated name, and is filled for the run date by the manager
				// before the connection is opened.
				tempLinker = File.createTempFile("ucaTempLinker",".tmp",file.getAbsoluteFile());
			} catch (IOException e) {
				throw new RequestProcessingException("Unable to create temp linked database", e);
			}
			ascaManager.createLinkedDatabase(info, tempLinker, runDateTime.toDate());
		}
		Connection conn = getConnection(context);
		String dateFieldName = "";
		String timeFieldName = "";
		// The table name is resolved for the run date, so a mapping can point each day at its own
		// table.
		String tableName = info.fetchTableName(runDateTime.toDate());
		List<Object> params = new ArrayList<>();
		List<Integer> paramTypes = new ArrayList<>();
		String sql = tableName;
		// The column list and date filter are built only when the configured table name is not
		// itself a select statement, which is otherwise run as it is.
		if(!tableName.toLowerCase().startsWith("select ")) {
			List<String> cols = new ArrayList<>();
			// The last mapping to name a date, time or datetime destination wins; a single
			// "datetime" source such as "ts" serves as both filter and order column, giving "where
			// ts >= ? and ts < ? order by ts".
			for (FieldMapping map : info.getMapping()) {
				if ("date".equals(map.getDestination())) {
					dateFieldName = map.getSource();
				} else if ("datetime".equals(map.getDestination())){
					dateFieldName = map.getSource();
					timeFieldName = map.getSource();
				} else if ("time".equals(map.getDestination())) {
					timeFieldName = map.getSource();
				}
				if(!StringUtils.equalsIgnoreCase(map.getDestination(), "ignore")){
					cols.add(map.getSource());
				}
			}
			sql = "select distinct " + StringUtils.join(cols, ", ") + " from ";
			// A configured access query is used in place of the table as a bracketed subquery, and
			// the table name then goes into the statement only through this branch's absence.
			if(info.getAccessQuery() != null){
				sql=sql+"("+info.getAccessQuery()+")";
			}else{
				sql += tableName;
			}
			// The filter is half-open, from the run date up to one day later, with that end
			// excluded, so consecutive runs neither skip nor repeat a row; both bounds are bound
			// as timestamps below.
			sql +=" where "+dateFieldName+" >= ? and "+dateFieldName+" < ? order by "+timeFieldName;
			params.add(new Timestamp(runDateTime.getMillis()));
			paramTypes.add(Types.TIMESTAMP);
			params.add(new Timestamp(runDateTime.plusDays(1).getMillis()));
			paramTypes.add(Types.TIMESTAMP);
		}

		// The start-time and end-time keys are handled for both built statements and configured
		// select statements, with the same run date and next day as the bound parameters.
		sql = Utils.replaceDateKey(info, sql, "start-time", runDateTime);
		sql = Utils.replaceDateKey(info, sql, "end-time", runDateTime.plusDays(1));
		logger.debug("Query string: {} with params: {}", sql, params);
		// The boxed types are copied to an int array; for a configured select statement both lists
		// stay empty and the array has length zero.
		int[] parameterTypes = new int[paramTypes.size()];
		for(int i=0;i<paramTypes.size();i++){
			parameterTypes[i] = paramTypes.get(i);
		}
		return createJdbcReader(conn, sql, params, parameterTypes);
	}

	protected DataReader createJdbcReader(Connection conn, String sql,
										  List<Object> params, int[] parameterTypes) {
		// Empty parameters are passed as null rather than an empty array; the connection opened in
		// getJdbcReader is not closed here but handed to the reader with auto close set.
		JdbcReader reader=new JdbcReader(conn, sql,
				CollectionUtils.isEmpty(params) ? null : params.toArray(), parameterTypes);
		reader.setAutoCloseConnection(true);
		return reader;
	}

	protected Connection getConnection(Context context) {
		return getConnection(context.getConfiguration().getMappingInfo());
	}

	/**
	 * A missing driver class is wrapped in an SQLException so both kinds of failure surface as
	 * Spring's unchecked CannotGetJdbcConnectionException.
	 */
	protected Connection getConnection(MappingInfo mappingInfo) {
		try {
			return DatabaseUtils.getConnection(mappingInfo);
		} catch (ClassNotFoundException e) {
			SQLException se = new SQLException(e);
			throw new CannotGetJdbcConnectionException("Unable to open JDBC connection", se);
		} catch (SQLException e) {
			throw new CannotGetJdbcConnectionException("Unable to open JDBC connection", e);
		}
	}

	protected DataReader getCSVReader(Context context, Result result, boolean backSweep) {
		Configuration config = context.getConfiguration();
		MappingInfo info = config.getMappingInfo();
		// The input file name comes from the configuration for the context's date, and is looked
		// up in the mapping's file location.
		String source = config.getInputFileName(context.getDate());
		File file = new File(config.getMappingInfo().getFileLocation(), source);
		if(!file.exists()) {
			logger.debug("File does not exist: {}", file.getPath());
			return null;
		}
		// The cursor source is recorded only once the file is known to exist, before any record is
		// read.
		ascaManager.setCursorSource(source);
		logger.debug("running loader for source file: " + file.getPath());
		CSVReader reader = new CSVReader(file) {
			@Override
			public Record read() throws DataException {
				try {
					return super.read();
				} catch(DataException e) {
				    MappingSwipeLoader.this.logger.warn("Ignoring invalid line in CSV Reader", e);
					return read();
				}
			}
		};
		// No header row is assumed; columns get the mapping destinations in mapping order, so the
		// first mapping names the first column.
		reader.setFieldNamesInFirstRow(false);
		List<String> fieldNames = new ArrayList<>();
		for (FieldMapping map : info.getMapping()) {
			logger.debug("adding reader field for mapping: " + map.getDestination());
			fieldNames.add(map.getDestination());
		}
		reader.setFieldNames(fieldNames.toArray(new String[] {}));
		return reader;
	}

	protected DataReader getFixedWidthReader(Context context, Result result, boolean backSweep) {
		Configuration config = context.getConfiguration();
		MappingInfo info = config.getMappingInfo();
		String source = config.getInputFileName(context.getDate());
		// A missing file returns null without logging, which load reports as NOSOURCE.
		File file = new File(info.getFileLocation(), source);
		if(!file.exists()) {
			return null;
		}
		ascaManager.setCursorSource(source);
		logger.debug("running loader for source file: " + file.getPath());
		FixedWidthReader reader = new FixedWidthReader(file);
		reader.setFieldNamesInFirstRow(false);
		// Field widths are added in mapping order, so each mapping's width takes the next slice of
		// every line.
		for (FieldMapping map : info.getMapping()) {
			logger.debug("adding reader field for mapping: " + map.getDestination() + ", width: " + map.getWidth());
			reader.addField(map.getDestination(), map.getWidth());
		}
		return reader;
	}

	@Override
	public int getActualSwipeCount(DateTime start, DateTime end) throws Exception {
		Configuration configuration = ascaManager.getConfiguration();
		// IGNORE_SWIPES means no count is available: no configuration, no mapping, or a file type
		// other than jdbc or csv.
		if(configuration == null) return Constants.IGNORE_SWIPES;
		MappingInfo info = configuration.getMappingInfo();
		if(info != null){
			if("jdbc".equals(info.getFileType())){
				return getJDBCActualSwipeCount(start, end, info);
			}else if("csv".equals(info.getFileType())){
				return getCSVActualSwipeCount(start, configuration);
			}
		}
		return Constants.IGNORE_SWIPES;
	}




	private int getCSVActualSwipeCount(DateTime date, Configuration config) throws IOException {
		String source = config.getInputFileName(date);
		File file = new File(config.getMappingInfo().getFileLocation(), source);
		if(!file.exists()) {
			logger.info("File does not exist: {}", file.getPath());
			return Constants.IGNORE_SWIPES;
		}
		// getLineNumber counts the lines, an unterminated last line included: "a\nb\nc" gives 3.
		// Every line counts as a swipe, because the CSV reader treats the first row as data.
		try(LineNumberReader reader = new LineNumberReader(new FileReader(file))) {
			// Skipping to the end reads the whole file so the line number reflects every line.
			reader.skip(Long.MAX_VALUE);
			return reader.getLineNumber();
		}
	}

	protected int getJDBCActualSwipeCount(DateTime start, DateTime end, MappingInfo info) throws SQLException {
		// The connection is closed when counting ends, whether or not a query fails.
		try (Connection conn = getConnection(info)) {
			String dateFieldName = "";
			String sql = "";
			List<String> cols = new ArrayList<>();
			for (FieldMapping map : info.getMapping()) {
				if ("date".equals(map.getDestination())) {
					dateFieldName = map.getSource();
				} else if ("datetime".equals(map.getDestination())){
					dateFieldName = map.getSource();
				}
				if(!StringUtils.equalsIgnoreCase(map.getDestination(), "ignore")){
					cols.add(map.getSource());
				}
			}
			// A dynamic table is counted one day at a time with each day's own table; a day is
			// counted only if the day after it is not past end, so start at day D and end at D+2
			// at the same time count D and D+1, and a range shorter than a day counts 0.
			if(info.getDbIsDynamicTable()){
				int swipeCount = 0;
				for(DateTime loopDate=start; loopDate.compareTo(end) <= 0; loopDate=loopDate.plusDays(1)) {
					DateTime nextDate = loopDate.plusDays(1);
					if(nextDate.isAfter(end)) break;
					sql = StringUtils.trim(info.fetchTableName(loopDate.toDate()));
					swipeCount += getActualSwipeCountBasedOnTableName(loopDate, nextDate, info, conn, dateFieldName, sql, cols);
				}
				return swipeCount;
			}else{
				// A fixed table is counted in one query over the whole range.
				sql = StringUtils.trim(info.getDbSwipeTable());
				return getActualSwipeCountBasedOnTableName(start, end, info, conn, dateFieldName, sql, cols);
			}
		}
	}

	private int getActualSwipeCountBasedOnTableName(DateTime start, DateTime end, MappingInfo info, Connection conn, String dateFieldName, String sql, List<String> cols) throws SQLException {
		int swipeCount;
		boolean isQuery = sql.toLowerCase().startsWith("select ");
		// A plain table name gets a generated count over a half-open date range; for msaccess,
		// distinct rows are taken over all columns, elsewhere over the mapped columns only.
		if (!isQuery) {
			if ("msaccess".equals(info.getDbProvider())) {
				sql = "select count(*) from (select distinct * from " + sql
						+ " where " + dateFieldName + " >= ? and "
						+ dateFieldName + " < ?) t ";
			} else {
				sql = "select count(*) from (select distinct "
						+ StringUtils.join(cols, ", ") + " from " + sql
						+ " where " + dateFieldName + " >= ? and "
						+ dateFieldName + " < ? ) swipecount";
			}
		} else if (info.isAccess()) {
			// A configured select statement for an Access source is counted as given, wrapped as a
			// subquery.
			sql = "select count(*) from (" + sql + ") t ";
		} else {
			// For other select statements the distinct mapped columns are counted over everything
			// after the first lowercase "from", since substringAfter matches case-sensitively.
			sql = "select count(distinct (" + StringUtils.join(cols, ", ")+ ")) from "
					+ StringUtils.substringAfter(sql, "from");
		}
		sql = Utils.replaceDateKey(info, sql, "start-time", start);
		sql = Utils.replaceDateKey(info, sql, "end-time", end);
		logger.debug("Query string: {} with params: {}", sql, Arrays.asList(start, end));
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			// Only the generated statements have the two placeholders; select statements rely on
			// the start-time and end-time keys replaced above.
			if (!isQuery) {
				ps.setTimestamp(1, new Timestamp(start.getMillis()));
				ps.setTimestamp(2, new Timestamp(end.getMillis()));
			}
			try (ResultSet rs = ps.executeQuery()) {
				swipeCount = 0;
				// A query that returns no row gives a count of 0.
				if(rs.next()) {
					swipeCount = rs.getInt(1);
				}
				return swipeCount;
			}
		}
	}

	private void updateAstraConfigurationFromRegistryFilePath(Context context) {
		Map<String, String> regValue = new HashMap<String, String>();
		String dbName = context.getConfiguration().getMappingInfo().getDbName();
		try{
			// The 32-bit ODBC node is searched first, and the native path only when no subkey
			// there matches the database name.
			String regPath = "SOFTWARE\\WOW6432Node\\ODBC\\ODBC.INI";
			List<String> value = WinRegistryUtils.subKeysForPath(WinRegistryUtils.HKEY_LOCAL_MACHINE, regPath);
			regValue = getRegistryValue(value,dbName,regPath);
			if(regValue == null){
				regPath = "Software\\ODBC\\ODBC.INI";
				value = WinRegistryUtils.subKeysForPath(WinRegistryUtils.HKEY_LOCAL_MACHINE, regPath);
				regValue = getRegistryValue(value,dbName,regPath);
			}
			// The registry values are written both to the context's mapping info and to the
			// manager's stored configuration, which is then saved.
			Configuration configuration = ascaManager.getConfiguration();
			context.getConfiguration().getMappingInfo().setFileLocation(regValue.get("dbPath"));
			context.getConfiguration().getMappingInfo().setDbPassword(regValue.get("dbPWD"));
			context.getConfiguration().getMappingInfo().setDbName(regValue.get("dbName"));
			Configuration config = ascaManager.getConfiguration();
			config.getMappingInfo().setFileLocation(regValue.get("dbPath"));
			config.getMappingInfo().setDbPassword(regValue.get("dbPWD"));
			config.getMappingInfo().setDbName(regValue.get("dbName"));
			try {
				ascaManager.save(configuration, configuration.getHttpProxy(), null);
			} catch (Exception e) {
				throw new RequestProcessingException("Error while updating configuration", e);
			}
		}
		catch(Exception e){
			logger.debug("No access to read registry from specified path");
		}
	}

	/**
	 * Returns null when no subkey matches the database name, ignoring case, and otherwise the
	 * first match's values.
	 */
	private Map<String, String> getRegistryValue(List<String> value, String dbName, String regPath) {
		Map<String, String> regValue = new HashMap<String, String>();
		for(int i=0;i<value.size();i++){
			String registryKey =  value.get(i);
			if(registryKey.equalsIgnoreCase(dbName)){
				String regDbPath = WinRegistryUtils.readRegistry("HKEY_LOCAL_MACHINE\\"+regPath+"\\"+registryKey, "DBQ");
				// The DBQ path is split at its last backslash: "C:\data\door.mdb" gives dbPath
				// "C:\data" and dbName "door", the name ending before ".mdb".
				String regDbName = StringUtils.substring(regDbPath, regDbPath.lastIndexOf("\\")+1, regDbPath.indexOf(".mdb"));
				regValue.put("dbPath", StringUtils.substring(regDbPath, 0, regDbPath.lastIndexOf("\\")));
				regValue.put("dbName", regDbName);
				String regDbPWD = WinRegistryUtils.readRegistry("HKEY_LOCAL_MACHINE\\"+regPath+"\\"+registryKey, "PWD");
				regValue.put("dbPWD", regDbPWD);
				return regValue;
			}
		}
		return null;
	}
}
