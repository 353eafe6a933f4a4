/*
 * Finds and creates the application's data folders at construction. The base folder comes from
 * ALLUSERSPROFILE or /var/lib; under it sit a data subfolder, used as the Derby home, and a
 * configuration subfolder. Construction throws FileNotFoundException when no base can be found.
 */
package com.brirevan.cougar.asca.config;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AscaEnvironment {
	
	private Logger log =LoggerFactory.getLogger(AscaEnvironment.class);

	private String APPNAME="Brirevan-ASCA";
	
	private String dataDirectory;
	
	private String dbPath;
	
	private File configDirectory;
	
	public AscaEnvironment() throws FileNotFoundException {
		// ALLUSERSPROFILE is set on Windows. Elsewhere this falls back to /var/lib when /var
		// exists.
		String localData = System.getenv("ALLUSERSPROFILE");
		
		if (StringUtils.isBlank(localData) && new File("/var").exists()) {
			localData = "/var/lib";
		}
		
		if(localData==null || localData.length()==0) {
			String msg="Unable to locate app data folder!";
			log.error(msg);
			throw new FileNotFoundException(msg);
		}
		
		// For example, /var/lib gives /var/lib/Brirevan-ASCA2.
		File dataFolder=new File(localData,APPNAME+"2");
		// A plain file with the folder's name is removed so that the directory can be created in
		// its place.
		if(dataFolder.exists() && !dataFolder.isDirectory())
			dataFolder.delete();
		log.debug("Using {} as data directory",dataFolder);
		if(!dataFolder.exists())
			setupDataDirectory(dataFolder);
		dataDirectory=dataFolder.getPath();
		log.debug("%ALLUSERSPROFILE% folder: {}",dataDirectory);
		// AppConfig passes this path to Derby as derby.system.home.
		dbPath=new File(dataFolder,"data").getPath();
		
		configDirectory=new File(dataFolder,"configuration");
		
		// mkdirs also creates any missing parent folders.
		if(!configDirectory.exists())
			configDirectory.mkdirs();
	}
	
	private void setupDataDirectory(File dataFolder) {
		dataFolder.mkdirs();
		
	}
	
	public String getDataDirectory() {
		return dataDirectory;
	}
	
	public String getDbPath() {
		return dbPath;
	}
	
	public File getConfigDirectory() {
		return configDirectory;
	}
	
	
	
}
