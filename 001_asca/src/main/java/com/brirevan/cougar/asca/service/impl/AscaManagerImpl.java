/*
 * Keeps the agent's configuration and cursor as JSON files, each with a .bkp copy and .lck
 * markers. It also uploads swipe text files in signed batches and handles provisioning and linking
 * of Access databases. Configuration and cursor load lazily into cached fields under
 * double-checked locking, and every save writes both the main file and its backup, each guarded by
 * a lock file that readers take as a sign of an interrupted write. sync() holds a single-permit
 * semaphore, cuts the .txt swipe files into batches of up to 1000 lines, signs and uploads each
 * batch, and then moves fully consumed files to the done directory. Provisioning generates an RSA
 * key pair, registers the public key remotely and stores the returned authorization id, which the
 * later signed calls need.
 */
package com.brirevan.cougar.asca.service.impl;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirevan.cougar.asca.config.AscaEnvironment;
import com.brirevan.cougar.asca.core.Constants;
import com.brirevan.cougar.asca.dao.AscaDao;
import com.brirevan.cougar.asca.exception.RequestProcessingException;
import com.brirevan.cougar.asca.jackson.JacksonUtils;
import com.brirevan.cougar.asca.loader.mapping.MappingInfo;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.model.CursorInfo;
import com.brirevan.cougar.asca.model.HttpProxy;
import com.brirevan.cougar.asca.model.Swipe;
import com.brirevan.cougar.asca.service.AscaManager;
import com.brirevan.cougar.asca.utils.ApplicationServerUtils;
import com.brirevan.cougar.asca.utils.Utils;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexCursor;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.query.Query;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manager that retrieves, saves, and creates objects.
 */
@Service("ascaManager")
@Transactional(propagation = Propagation.REQUIRED, readOnly = true)
public class AscaManagerImpl implements AscaManager {

	/**
	 * Like the configuration file name, this is resolved against the environment's config
	 * directory, and it gets the same .bkp and .lck companions.
	 */
	private static final String FILE_CURSOR = "cursor.conf";

	private static final String FILE_CONFIGURATION = "configuration.conf";

	private Logger log = LoggerFactory.getLogger(AscaManagerImpl.class);

	@Autowired
	private AscaDao ascaDao;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private ApplicationServerUtils applicationServerUtils;

	@Autowired
	private AscaEnvironment environment;

	/**
	 * Cached configuration, filled once by getConfiguration and replaced by
	 * loadExistingConfiguration. save(Configuration) writes whatever instance it is given without
	 * touching this field, and the signing calls read the key and authorization id from here.
	 */
	private Configuration configuration;

	/**
	 * Cached cursor, filled once by getCursorInfo. Callers change the returned instance and then
	 * save it.
	 */
	private CursorInfo cursorInfo;

	/** Tracks transfer to prevent concurrent sweeps */
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Runs once after injection. It loads or creates the configuration, fills a blank data path,
	 * rewrites the file, and reports the version remotely when an authorization id exists. A
	 * failing remote call is only logged, so startup goes on.
	 */
	@PostConstruct
	public void postConstruct() throws Exception {
		Configuration configuration = getConfiguration();
		setDefaults(configuration);
		// The static type Configuration selects the file-writing overload, not the DAO
		// save(Object).
		save(configuration);

		try {
			if( configuration.getAuthorizationId() != null ) {
				// updating current Astra version to DB
				updateAstraVersion(configuration, configuration.getHttpProxy(), null);
			}
		} catch( Exception e ) {
			log.error("Exception occured while updating Astra version to DB " + e.toString());
		}
	}

	private Configuration createConfiguration() {
		Configuration configuration = new Configuration();
		setDefaults(configuration);
		return configuration;
	}

	/**
	 * Only the data path gets a default, and only when it is null, empty or whitespace.
	 */
	private void setDefaults(Configuration configuration) {
		if (StringUtils.isBlank(configuration.getDataPath())) {
			configuration.setDataPath(environment.getDataDirectory());
		}
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#getConfiguration()
	 */
	@Override
	public Configuration getConfiguration() {
		// With no stored file (or no usable backup), a default configuration is built and written
		// at once, so later reads find it on disk.
		if (configuration == null) {
			synchronized (this) {
				if (configuration == null) {
					configuration = readConfiguration(FILE_CONFIGURATION, Configuration.class);
					if (configuration == null) {
						configuration = createConfiguration();
						// Save new config
						save(configuration);
					}
				}
			}
		}

		return configuration;
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#getCursorInfo()
	 */
	@Override
	public CursorInfo getCursorInfo() {
		if (cursorInfo == null) {
			synchronized (this) {
				if (cursorInfo == null) {
					// With no stored cursor, a new one starts at today's midnight from
					// LocalDate.toDate and is saved immediately.
					cursorInfo = readConfiguration(FILE_CURSOR, CursorInfo.class);

					if (cursorInfo == null) {
						cursorInfo = new CursorInfo();
						cursorInfo.setRunDate(LocalDate.now().toDate());
						save(cursorInfo);
					}
				}
			}
		}
		return cursorInfo;
	}

	/**
	 * Returns null when the main file does not exist; the backup is not consulted then. A leftover
	 * .lck beside the main file marks a write that did not finish, so the backup is read instead.
	 * An IOException also falls back to the backup, and any other exception is wrapped in the
	 * module's RuntimeException.
	 */
	protected <T> T readConfiguration(String name, Class<T> clazz) {
		File config = getConfigurationFile(name);
		try {
			if (config.exists()) {
				File lock = getLockFile(config);
				if (lock.exists()) {
					T value = readFromBackup(clazz, config);
					FileUtils.forceDelete(lock);
					return value;
				}
				return JacksonUtils.getInstance().readValue(new FileReader(config), clazz);
			} else
				return null;
		} catch (IOException e) {
			log.error(e.toString(), e);
			return readFromBackup(clazz, config);
		} catch (Exception e) {
			throw new com.brirevan.cougar.asca.exception.RuntimeException(e);
		}
	}

	/**
	 * The backup is read unless it is missing or carries its own lock. On success the value is
	 * rewritten to both the main file and the backup. It returns null when no usable backup exists
	 * or reading it fails, and callers treat that as no stored value.
	 */
	private <T> T readFromBackup(Class<T> clazz, File config) {
		try {
			File bkp = getBackupFile(config);
			if (bkp.exists() && !getLockFile(bkp).exists()) {
				T value = JacksonUtils.getInstance().readValue(new FileReader(bkp), clazz);
				saveToFile(config, value);
				return value;
			} else
				return null;
		} catch (IOException e) {
			log.error(e.toString(), e);
			return null;
		}
	}

	protected File getConfigurationFile(String name) {
		return new File(environment.getConfigDirectory(), name);
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#save(java.lang.Object)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void save(Object entity) {
		// Generic entities go to the DAO in a writable transaction. Arguments whose static type is
		// Configuration or CursorInfo resolve to the file-based overloads instead.
		ascaDao.save(entity);
	}

	@Override
	public void save(Configuration entity) {
		// Locking this monitor serializes file writes with the lazy loaders, which lock the same
		// monitor.
		synchronized (this) {
			saveToFile(getConfigurationFile(FILE_CONFIGURATION), entity);
		}
	}

	@Override
	public void save(CursorInfo entity) {
		synchronized (this) {
			saveToFile(getConfigurationFile(FILE_CURSOR), entity);
		}
	}

	/**
	 * The entity is serialized once and the same text goes to the main file, then the backup. If a
	 * write of the main file breaks off, its lock remains and the earlier backup is still
	 * readable. If the backup write breaks off, the main file holds no lock and is read normally.
	 */
	private void saveToFile(File file, Object entity) {
		try {
			String contents = JacksonUtils.getInstance().asString(entity);
			writeToFile(file, contents);
			writeToFile(getBackupFile(file), contents);
		} catch (IOException e) {
			throw new com.brirevan.cougar.asca.exception.RuntimeException(e);
		}

	}

	private File getBackupFile(File file) {
		// Example: config/cursor.conf becomes config/cursor.conf.bkp, whose own lock file is
		// cursor.conf.bkp.lck.
		return new File(file.getParentFile(), file.getName() + ".bkp");
	}

	/**
	 * The lock exists for the whole write. If the write throws, the lock is left behind, and
	 * readers then prefer the backup.
	 */
	private void writeToFile(File file, String contents) throws IOException {
		// Use lock file to prevent other processes from reading it
		File lockFile = getLockFile(file);
		FileUtils.touch(lockFile);
		FileUtils.write(file, contents);
		FileUtils.forceDelete(lockFile);
	}

	private File getLockFile(File file) {
		return new File(file.getParentFile(), file.getName() + ".lck");
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#sync()
	 */
	@Override
	public void sync() throws Exception {
		// Records whether this call got the permit, so that the finally block releases only what
		// it took.
		boolean acquired = false;
		try {
			log.debug("Trying to acquire the lock...");
			// tryAcquire does not wait: while another sync runs, this call returns at once and
			// does nothing.
			acquired = semaphore.tryAcquire();
			if (acquired) {
				log.info("Uploading swipes...");
				Configuration configuration = getConfiguration();
				File swipeFilePath = configuration.getSwipeFilePath();
				File[] files = swipeFilePath.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return StringUtils.endsWith(name, ".txt");
					}
				});
				log.debug("Processing {} files", files.length);
				// From one to MAX_SWIPE_FILE_COUNT minus one files are uploaded. With none, or
				// with MAX_SWIPE_FILE_COUNT or more, all found files are deleted unsent and the
				// cursor run date is set back by the back-sweep days, truncated to midnight.
				if (files.length > 0 && files.length < Constants.MAX_SWIPE_FILE_COUNT) {
					sync(files);
				} else {
					for (File deleteFile : files) {
						FileUtils.deleteQuietly(deleteFile);
					}
					DateTime runDate = new DateTime();
					// A back-sweep of zero means DEFAULT_BACK_SWEEP_DAYS. Example: 3 days, with
					// the time now 14:30 on the 10th, gives 00:00 on the 7th.
					int backSweepDays = configuration.getBackSweepDays() == 0 ? Constants.LongSweeper.DEFAULT_BACK_SWEEP_DAYS : configuration.getBackSweepDays();
					runDate = runDate.minusDays(backSweepDays);
					runDate = blankTimePart(runDate);
					CursorInfo cursor = getCursorInfo();
					cursor.setRunDate(runDate.toDate());
					save(cursor);
				}
			}
		} finally {
			// Only the holder of the permit may give it back
			if (acquired) {
				log.debug("Releasing the lock...");
				semaphore.release();
			}
		}
	}

	/**
	 * Lines are taken from the files in array order and packed into batches of exactly
	 * maxSwipesPerUpload lines, plus one final shorter batch, so a file can be split across
	 * batches. A file is moved to the done directory only with the batch that holds its last line.
	 * Example with 1000 per batch and files of 600 and 700 lines: the first batch takes 600 lines
	 * plus the first 400 of the second file and moves only the first file. The remaining 300 go in
	 * the final batch, which moves the second file.
	 */
	protected void sync(File[] files) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, SignatureException,
			URISyntaxException {
		log.debug("Synching {} files.", files.length);
		Configuration configuration = getConfiguration();
		List<String> lines = new ArrayList<String>();
		List<String> currentLines = null;
		List<File> done = new ArrayList<File>();
		int i = 0;
		int cursor = 0;
		File doneDir = configuration.getDoneDir();
		int maxSwipesPerUpload = 1000;
		do {
			// A cursor of zero means a new file. Its lines are read once and kept while that file
			// is consumed across batches.
			if (cursor == 0) {
				currentLines = FileUtils.readLines(files[i]);
			}
			// How many elements we can add to accumulator from current file
			int allowed = maxSwipesPerUpload - lines.size();
			int available = currentLines.size() - cursor;
			// Takes the smaller of the room left in the batch and the lines left in the file.
			// Example: 400 of room and 700 left gives toIndex = cursor + 400.
			int toIndex = allowed >= available ? cursor + available : cursor + allowed;
			log.debug("Processing file: {}, lines {} to {}", files[i], cursor, toIndex);
			lines.addAll(currentLines.subList(cursor, toIndex));
			// When the file is fully consumed, it joins this batch's done list and the next file
			// starts at line zero.
			if (toIndex == currentLines.size()) {
				done.add(files[i]);
				i++;
				cursor = 0;
			} else {
				cursor = toIndex;
			}

			// A full batch is joined with CRLF, uploaded, and its finished files moved; both
			// accumulators then restart empty.
			if (lines.size() == maxSwipesPerUpload) {
				log.debug("Uploading {} lines from files: {} and {}", lines.size(), done, i < files.length ? files[i] : null);
				uploadSwipes(configuration, StringUtils.join(lines, "\r\n"));
				moveFiles(doneDir, done);
				lines = new ArrayList<String>();
				done = new ArrayList<File>();
			}

		} while (i < files.length);

		// Non empty accumulator - upload files
		if (lines.size() > 0) {
			log.debug("Uploading {} lines from files: {}", lines.size(), done);
			uploadSwipes(configuration, StringUtils.join(lines, "\r\n"));
			moveFiles(doneDir, done);
		}

		log.debug("Syncing completed");
	}

	/**
	 * If the target already holds a file of that name, that file is deleted and the move retried.
	 * If the delete fails, the source stays where it is and no error is raised.
	 */
	protected void moveFiles(File dir, List<File> files) throws IOException {
		for (File file : files) {
			try {
				FileUtils.moveFileToDirectory(file, dir, true);
			} catch (FileExistsException e) {
				File f = new File(dir, file.getName());
				if (FileUtils.deleteQuietly(f)) {
					FileUtils.moveFileToDirectory(file, dir, true);
				}
			}
		}

	}

	/**
	 * The exact batch text is signed with the stored private key, then sent with the signature and
	 * authorization id to the customer URL through a proxy built from the configuration.
	 */
	protected void uploadSwipes(Configuration configuration, String swipes) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException,
			SignatureException, IOException, URISyntaxException {
		PrivateKey pk = Utils.createRSAPrivateKey(configuration.getPrivateKey());
		String sign = Utils.signRSA(swipes, pk);
		applicationServerUtils.uploadSwipes(configuration.getCustomerUrl(), new HttpProxy(configuration), configuration.getAuthorizationId(), swipes, sign);
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#getSwipeList()
	 */
	@Override
	public List<Swipe> getSwipeList() {
		return ascaDao.getSwipeList();
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#provision(com.brirevan.cougar.asca.model.Configuration, HttpProxy,
	 *      ApplicationServerUtils.ServerCredentials)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = Exception.class)
	public void provision(Configuration config, HttpProxy httpProxy, ApplicationServerUtils.ServerCredentials credentials) throws Exception {
		log.info("Provisioning account...");
		log.debug("Creating keypair");
		// Each call makes a new key pair, so provisioning again replaces the stored keys and the
		// authorization id. Both keys are kept as Base64 of their encoded forms; only the public
		// key is sent.
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(1024);
		KeyPair genKeyPair = keyGen.genKeyPair();
		// Generate keys
		String publicKey = Base64.encodeBase64String(genKeyPair.getPublic().getEncoded());
		String privateKey = Base64.encodeBase64String(genKeyPair.getPrivate().getEncoded());

		log.debug("Initializing remote provisioning");
		// Submit provisioning to server and get back authorization id
		String uid = applicationServerUtils.doProvisioning(credentials, httpProxy, publicKey);

		log.debug("Saving provisioning credentials");
		// Set credentials to config and save
		config.setPrivateKey(privateKey);
		config.setPublicKey(publicKey);
		config.setAuthorizationId(uid);
		config.setProvisioned(true);
		// The installation name is set to this host's IP address, creating an empty MappingInfo
		// first when there is none.
		MappingInfo mappingInfo = config.getMappingInfo();
		if (mappingInfo == null) {
			mappingInfo = new MappingInfo();
			config.setMappingInfo(mappingInfo);
		}
		String hostAddress = InetAddress.getLocalHost().getHostAddress();
		mappingInfo.setInstallationName(hostAddress);
		// Credentials are passed, so the remote update uses them rather than a signature.
		// rollbackFor makes any exception roll back the transaction.
		save(config, httpProxy, credentials);
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#setCursorSource(java.lang.String)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void setCursorSource(String source) {
		CursorInfo cursorInfo = getCursorInfo();
		cursorInfo.setSource(source);
		save(cursorInfo);
	}

	/**
	 * @see AscaManager#isLoaded(com.brirevan.cougar.asca.model.Swipe)
	 */
	@Override
	public boolean isLoaded(Swipe swipe) {
		return ascaDao.isLoaded(swipe);
	}

	/**
	 * @see AscaManager#removeOlderSwipes(DateTime)
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void removeOlderSwipes(DateTime time) {
		ascaDao.removeOlderSwipes(time);
	}

	/**
	 * @see AscaManager#isConfigured()
	 */
	@Override
	public boolean isConfigured() {
		Configuration config = getConfiguration();
		// Configured means provisioned and holding mapping info.
		return config != null && config.isProvisioned() && config.getMappingInfo() != null;
	}

	@Override
	public long getReadSwipeCount(DateTime start, DateTime end) {
		return ascaDao.getReadSwipeCount(start, end);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void removeSwipes(DateTime start, DateTime end) {
		ascaDao.removeSwipes(start, end);

	}

	@Override
	public Configuration loadExistingConfiguration(Configuration existingConfig, HttpProxy httpProxy, ApplicationServerUtils.ServerCredentials credentials) throws Exception {
		// The asca-configuration JSON may arrive JavaScript-escaped, so each parse is retried once
		// on the unescaped text. JSON without authorizationId is treated as 1.x and copied field
		// by field, keeping the local data path. The result replaces the cached field and is
		// returned; with an empty map or blank JSON the current cached value is returned
		// unchanged.
		Map<String, String> map = applicationServerUtils.getConfiguration(credentials, httpProxy);
		log.debug("Loaded configuration: {}", map);

		if (map != null && !map.isEmpty()) {
			String storedJson = map.get("asca-configuration");
			if (StringUtils.isNotBlank(storedJson)) {

				Map<String, Object> storedMap = null;
				try {
					storedMap = JacksonUtils.getInstance().readValue(new StringReader(storedJson), Map.class);
				} catch (JsonParseException ex) {
					storedMap = JacksonUtils.getInstance().readValue(new StringReader(StringEscapeUtils.unescapeJavaScript(storedJson)), Map.class);
				}

				boolean is1x = !storedMap.containsKey("authorizationId");

				if (is1x) {
					// That's 1.x configuration, needs to be converted
					Configuration config = new Configuration();
					config.setCustomerUrl((String) storedMap.get("customerUrl"));
					// Set old data path (as we won't be able to safely get current one)
					config.setDataPath(existingConfig.getDataPath());
					String json = (String) storedMap.get("mappingJson");
					if (StringUtils.isNotBlank(json)) {
						config.setMappingJson(json);
					}
					config.setProxyHost((String) storedMap.get("proxyHost"));
					config.setProxyPassword((String) storedMap.get("proxyPassword"));
					// The cast needs the stored port to be a JSON integer or absent; a string
					// value fails with ClassCastException.
					config.setProxyPort((Integer) storedMap.get("proxyPort"));
					config.setProxyUser((String) storedMap.get("proxyUser"));
					configuration = config;
				} else {
					Configuration config = null;
					try {
						try {
							config = JacksonUtils.getInstance().readValue(new StringReader(storedJson), Configuration.class);
						} catch (JsonParseException ex) {
							config = JacksonUtils.getInstance().readValue(new StringReader(StringEscapeUtils.unescapeJavaScript(storedJson)), Configuration.class);
						}
					} catch (JsonParseException ex) {
						log.error(ex.toString(), ex);
						// Create new config but with the old customer URL
						config = createConfiguration();
						config.setCustomerUrl(existingConfig.getCustomerUrl());
					}
					configuration = config;
				}
			}
		}

		// Whatever the source, a configuration without an authorization id is marked not
		// provisioned.
		if (configuration != null && StringUtils.isBlank(configuration.getAuthorizationId())) {
			configuration.setProvisioned(false);
		}

		return configuration;
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#save(com.brirevan.cougar.asca.model.Configuration, com.brirevan.cougar.asca.model.HttpProxy, com.brirevan.cougar.asca.utils.ApplicationServerUtils.ServerCredentials)
	 */
	@Override
	public void save(Configuration entity, HttpProxy httpProxy, ApplicationServerUtils.ServerCredentials credentials) throws Exception {
		// The local files are written first. With credentials, the remote update uses them.
		// Without, the mapping JSON is signed with the cached configuration's key and sent with
		// its authorization id, which requires a prior provisioning.
		save(entity);
		if (credentials != null) {
			applicationServerUtils.updateConfigurationToDB(entity, httpProxy, credentials);
		} else {
			PrivateKey pk = Utils.createRSAPrivateKey(configuration.getPrivateKey());
			String sign = Utils.signRSA(entity.getMappingJson(), pk);
			applicationServerUtils.updateConfigToDB(entity, httpProxy, configuration.getAuthorizationId(), sign);
		}
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#getAllVenors(com.brirevan.cougar.asca.utils.ApplicationServerUtils.ServerCredentials, com.brirevan.cougar.asca.model.HttpProxy)
	 */
	@Override
	public List<Map<String, String>> getAllVenors(ApplicationServerUtils.ServerCredentials credentials, HttpProxy proxy) throws Exception {
		Map<String, Object> map = applicationServerUtils.getAllVendors(credentials, proxy);
		// Returns the vendorList entry of the reply, cast without checking; a missing key gives
		// null.
		return (List<Map<String, String>>) map.get("vendorList");
	}

	/**
	 * 
	 * @see com.brirevan.cougar.asca.service.AscaManager#createLinkedDatabase(com.brirevan.cougar.asca.loader.mapping.MappingInfo, java.io.File , java.util.Date)
	 */
	@Override
	public void createLinkedDatabase(MappingInfo info, File tempLinker, Date runDateTime) {
		// .mdb is tried first, then .accdb, both in the file location.
		File file = new File(info.getFileLocation(), info.getDbName() + ".mdb");
		if (!file.exists()) {
			// try accdb
			file = new File(info.getFileLocation(), info.getDbName() + ".accdb");
		}
		if (!file.exists()) {
			throw new RequestProcessingException("File location is incorrect or file not found: " + file.getAbsolutePath());
		}

		// Source tables are collected from the mapped database before the new Access 2010 file is
		// created at tempLinker. One MSysObjects row per table then points at the source file. An
		// IOException while building is logged, and tempLinkedDB is left unset.
		Set<String> tableList = getLinkedTableList(file, info, runDateTime);
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2010, tempLinker)) {

			Table mso = db.getSystemTable("MSysObjects");

			// find next free object id
			IndexCursor crsr = CursorBuilder.createCursor(mso.getPrimaryKeyIndex());
			// Positions at the primary-key entry closest to 0. That row's ParentId is copied to
			// every new row, and the preceding row's Id plus one becomes the first new id.
			crsr.findClosestRowByEntry(0);
			int msoParentId = (Integer) crsr.getCurrentRowValue(mso.getColumn("ParentId"));
			crsr.moveToPreviousRow();
			int newMsoId = 1 + (Integer) crsr.getCurrentRowValue(mso.getColumn("Id"));

			Map<String, Object> newRow = new HashMap<String, Object>();
			newRow.put("ParentId", msoParentId);
			newRow.put("Type", (short) 6);
			newRow.put("Flags", 0x00200000);

			for (String tableName : tableList) {
				// One map is reused: Id, Database, ForeignName and Name are overwritten for each
				// table, while ParentId, Type and Flags stay fixed, and each link keeps the source
				// table's name.
				newRow.put("Id", newMsoId++);
				newRow.put("Database", file.getAbsolutePath());
				newRow.put("ForeignName", tableName);
				newRow.put("Name", tableName);
				mso.addRowFromMap(newRow);
			}
			info.setTempLinkedDB(tempLinker.getAbsolutePath());

		} catch (IOException e) {
			log.error("Unable to create temp linked database", e);
		}
	}

	/**
	 * @see com.brirevan.cougar.asca.service.AscaManager#loadAccessTables(com.brirevan.cougar.asca.loader.mapping.MappingInfo)
	 */
	@Override
	public List<String> loadAccessTables(MappingInfo info) throws IOException {
		// Lists table names, then saved query names, from the .mdb, or from the .accdb when no
		// .mdb exists. An IOException while opening or reading is logged, and tableList is
		// returned as far as it was filled, which is empty if the failure came before the names
		// were added.
		File file = new File(info.getFileLocation(), info.getDbName() + ".mdb");
		if (!file.exists()) {
			// try accdb
			file = new File(info.getFileLocation(), info.getDbName() + ".accdb");
		}
		if (!file.exists()) {
			throw new RequestProcessingException("File location is incorrect or file not found: " + file.getAbsolutePath());
		}
		List<String> tableList = new ArrayList<String>();
		Database db = null;
		try {
			db = DatabaseBuilder.open(file);
			Set<String> tableNames = db.getTableNames();
			List<Query> queryNames = db.getQueries();
			tableList.addAll(tableNames);
			for (Query query : queryNames) {
				tableList.add(query.getName());

			}
		} catch (IOException e) {
			log.error("Unable to load tables from : ", file.getAbsolutePath());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return tableList;
	}

	/**
	 * 
	 * @see com.brirevan.cougar.asca.service.AscaManager#updateAstraVersion(com.brirevan.cougar.asca.model.Configuration, com.brirevan.cougar.asca.model.HttpProxy, com.brirevan.cougar.asca.utils.ApplicationServerUtils.ServerCredentials)
	 */
	@Override
	public void updateAstraVersion(Configuration entity, HttpProxy httpProxy, ApplicationServerUtils.ServerCredentials credentials) throws Exception {
		// The given entity's mapping JSON is signed with the cached configuration's key and sent
		// with the cached authorization id.
		PrivateKey pk = Utils.createRSAPrivateKey(configuration.getPrivateKey());
		String sign = Utils.signRSA(entity.getMappingJson(), pk);
		applicationServerUtils.updateAstraVersionToDB(entity, httpProxy, configuration.getAuthorizationId(), sign);
	}

	/**
	 * @see AscaManager#blankTimePart(DateTime)
	 */
	@Override
	public DateTime blankTimePart(DateTime date) {
		DateTime.Property millisOfDay = date.millisOfDay();
		// Subtracts the milliseconds since midnight: 14:30:00.250 is 52,200,250 ms, which leaves
		// 00:00 of the same day in the date's zone.
		return date.minus(millisOfDay.get());
	}

	/**
	 * Collects the source tables behind the table or query configured for the given run date.
	 */
	private Set<String> getLinkedTableList(File file, MappingInfo info, Date runDateTime) {
		Set<String> tableList = new HashSet<String>();
		// The mapping picks the table or query name for the run date.
		String tableName = info.fetchTableName(runDateTime);
		try (Database db = DatabaseBuilder.open(file)) {
			// A real table is returned alone, and any stored query is cleared. Otherwise each
			// query whose name matches case-insensitively is scanned. Example: "select * from
			// orders where id = 1" yields segments whose tokens are each checked, and only
			// "orders" can name a table. With no match at all, the set stays empty.
			if (db.getTable(tableName) != null) {
				info.setAccessQuery(null);
				Table table = db.getTable(tableName);
				tableList.add(table.getName());
				log.debug("Table name: " + table.getName());
			} else {
				String[] queryString = null;
				List<Query> queryNames = db.getQueries();

				for (Query query : queryNames) {
					if (query.getName().equalsIgnoreCase(tableName)) {
						// Query SQL is stored without semicolons. The lowercased text is then
						// split on the words from, where, union and on, and each whitespace token is
						// kept only when a table of that name exists.
						info.setAccessQuery(StringUtils.replace(query.toSQLString(), ";", ""));
						// save the query string in mapping info
						queryString = info.getAccessQuery().toLowerCase().split("\\b(from|where|union|on)\\b");
						for (int i = 0; i < queryString.length; i++) {
							String[] queryList = queryString[i].trim().split("[\\s]");
							for (int j = 0; j < queryList.length; j++) {
								if (db.getTable(queryList[j]) != null) {
									tableList.add(queryList[j]);
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			log.error("Unable to load tables from : ", file.getAbsolutePath());
		}
		return tableList;
	}
}
