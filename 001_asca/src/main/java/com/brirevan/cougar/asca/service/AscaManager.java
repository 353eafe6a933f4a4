/*
 * Declares the service contract for reading and saving a Configuration and CursorInfo, counting
 * and deleting Swipe records between DateTime bounds, and operations that take an HttpProxy with
 * ServerCredentials and may throw checked exceptions. Implementations hold the behaviour, and
 * callers depend only on these signatures.
 */
package com.brirevan.cougar.asca.service;

import com.brirevan.cougar.asca.loader.mapping.MappingInfo;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.model.CursorInfo;
import com.brirevan.cougar.asca.model.HttpProxy;
import com.brirevan.cougar.asca.model.Swipe;
import com.brirevan.cougar.asca.utils.ApplicationServerUtils;
import com.brirevan.cougar.asca.utils.ApplicationServerUtils.ServerCredentials;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface AscaManager {
	public Configuration getConfiguration();
	public CursorInfo getCursorInfo();
	/**
	 * Overloaded with the Configuration and CursorInfo versions below. Java picks the overload
	 * from the argument's static type, so a Configuration passed through an Object variable
	 * reaches this method instead.
	 */
	void save(Object obj);
	public void sync() throws Exception ;
	public List<Swipe> getSwipeList();
	public void provision(Configuration alternateConfig, HttpProxy proxy,
			ApplicationServerUtils.ServerCredentials credentials) throws Exception;
	public void setCursorSource(String tableName);
	public boolean isLoaded(Swipe swipe);
	public void removeOlderSwipes(DateTime localTime);
	public boolean isConfigured();
	public long getReadSwipeCount(DateTime start,DateTime end);
	public void removeSwipes(DateTime start,DateTime end);
	public void save(Configuration configuration);
	public void save(CursorInfo cursorInfo);
	public Configuration loadExistingConfiguration(Configuration asca,
			HttpProxy proxy, ServerCredentials credentials) throws Exception;
	/**
	 * Differs from save(Configuration) by also taking proxy and credentials, and unlike it
	 * declares a checked Exception.
	 */
	public void save(Configuration asca, HttpProxy proxy,
			ServerCredentials credentials) throws Exception;
	public List<Map<String, String>> getAllVenors(
			ServerCredentials credentials, HttpProxy proxy) throws Exception;
	public List<String> loadAccessTables(MappingInfo mappingInfo)
			throws IOException;
	public void createLinkedDatabase(MappingInfo mappingInfo, File dbPath,
			Date oldestLocalCloseDate);
	public void updateAstraVersion(Configuration asca, HttpProxy proxy,
			ServerCredentials credentials) throws Exception;
	public DateTime blankTimePart(DateTime localTime);
}
