/*
 * Holds the application's settings as a Jackson-bound bean: connection and proxy details, three
 * secret strings routed through AESSerializer and AESDeserializer, the data folder, the field
 * mapping and the back-sweep settings. Unknown JSON properties are ignored on read, and the
 * derived getters marked JsonIgnore stay out of the JSON. Those getters create working folders
 * under dataPath on demand and build input file names from the mapping's prefix, date format,
 * suffix and extension. They also lazily build one HttpProxy from this object. The mapping can be
 * set either as a MappingInfo or as its JSON text.
 */
package com.brirevan.cougar.asca.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.brirevan.cougar.asca.exception.loader.SwipeFolderNotFoundException;
import com.brirevan.cougar.asca.jackson.AESDeserializer;
import com.brirevan.cougar.asca.jackson.AESSerializer;
import com.brirevan.cougar.asca.jackson.JacksonUtils;
import com.brirevan.cougar.asca.loader.mapping.FieldMapping;
import com.brirevan.cougar.asca.loader.mapping.MappingInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {

    private String customerUrl;
    private String authorizationId;
    @JsonSerialize(using = AESSerializer.class)
    @JsonDeserialize(using = AESDeserializer.class)
    private String publicKey;
    @JsonSerialize(using = AESSerializer.class)
    @JsonDeserialize(using = AESDeserializer.class)
    private String privateKey;
    private String dataPath;
    private MappingInfo mappingInfo;
    private boolean provisioned;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    @JsonSerialize(using = AESSerializer.class)
    @JsonDeserialize(using = AESDeserializer.class)
    private String proxyPassword;
    private HttpProxy httpProxy;
    private int backSweepScheduleTime;
    private int backSweepDays;  //No of days for back sweep

    public String getCustomerUrl() {
        return customerUrl;
    }

    public void setCustomerUrl(String customerUrl) {
        this.customerUrl = customerUrl;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getDataPath() {
        return dataPath;
    }

    @JsonIgnore
    public File getSwipeFilePath() {
        // The swipes folder is created with mkdir, which makes only the last level, so creation
        // fails unless dataPath already exists; failure raises SwipeFolderNotFoundException.
        // File's path normalization collapses the doubled slash.
        File folder = new File(dataPath + "//swipes");
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                throw new SwipeFolderNotFoundException(folder.getAbsolutePath());
            }
        }
        return folder;
    }

    @JsonIgnore
    public File getTempFilePath() {
        // Follows the same create-on-demand rule as the swipes folder, for a separate ucanaccess
        // folder, and throws the same exception type on failure.
        File folder = new File(dataPath + "//ucanaccess");
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                throw new SwipeFolderNotFoundException(folder.getAbsolutePath());
            }
        }
        return folder;
    }

    @JsonIgnore
    public File getDoneDir() {
        // Goes through getSwipeFilePath, so the swipes folder is created or checked first. A
        // failed mkdirs here is ignored and the File is returned anyway.
        File doneDir = new File(getSwipeFilePath(), "done");
        if (!doneDir.exists()) {
            doneDir.mkdirs();
        }
        return doneDir;
    }
    
    @JsonIgnore
    public File getArchiveDir() {
        // Works like getDoneDir: the swipes folder is checked first, and a failed mkdirs is
        // ignored.
        File archiveDir = new File(getSwipeFilePath(), "archive");
        if (!archiveDir.exists()) {
            archiveDir.mkdirs();
        }
        return archiveDir;
    }
    
    @JsonIgnore
    public String getInputFileName(DateTime date) {
        MappingInfo mappingInfo = getMappingInfo();

        // Null parts become empty, and the dot is added only when an extension is set. For
        // example, prefix "in_", format "yyyyMMdd", no suffix and extension "csv" give "in_", then
        // the eight-digit date, then ".csv".
        String prefix = mappingInfo.getFilePrefix() != null ? mappingInfo.getFilePrefix() : "";
        String format = mappingInfo.getFileDateFormat() != null ? mappingInfo.getFileDateFormat() : "";
        String formattedDate = date.toString(format);
        String suffix = mappingInfo.getFileSuffix() != null ? mappingInfo.getFileSuffix() : "";
        String extension = mappingInfo.getFileExtension() != null ? "." + mappingInfo.getFileExtension() : "";
        return prefix + formattedDate + suffix + extension;
    }

    @JsonIgnore
    public void setMappingJson(String mappingString) throws IOException {
        // Parses the text into a new MappingInfo and replaces the current one. Because the
        // assignment comes after parsing, a parse failure throws IOException and leaves the old
        // mapping in place.
        mappingInfo = JacksonUtils.getInstance().readValue(new StringReader(mappingString), MappingInfo.class);
    }

    @JsonIgnore
    public String getMappingJson() throws IOException {
        // Returns null when no mapping is set; otherwise it returns the mapping serialized back to
        // JSON text.
        return mappingInfo == null ? null : JacksonUtils.getInstance().asString(mappingInfo);
    }

    public void setMappingInfo(MappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
    }

    public MappingInfo getMappingInfo() {
        // Before returning the mapping, replaces each null entry in its array with
        // FieldMapping.IGNORE_MAPPING, so callers never meet a null entry. This runs on every call
        // and changes the stored array itself, not a copy made here.
        if (mappingInfo != null) {
            FieldMapping[] mappings = mappingInfo.getMapping();
            if (mappings != null) {
                for (int j = 0; j < mappings.length; j++) {
                    if (mappings[j] == null) {
                        mappings[j] = FieldMapping.IGNORE_MAPPING;
                    }
                }
            }
        }

        return mappingInfo;
    }

    public boolean isProvisioned() {
        return provisioned;
    }

    public void setProvisioned(boolean provisioned) {
        this.provisioned = provisioned;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public int getBackSweepScheduleTime() {
        return backSweepScheduleTime;
    }

    public void setBackSweepScheduleTime(int backSweepScheduleTime) {
        this.backSweepScheduleTime = backSweepScheduleTime;
    }

    public int getBackSweepDays() {
        return backSweepDays;
    }

    public void setBackSweepDays(int backSweepDays) {
        this.backSweepDays = backSweepDays;
    }

    @JsonIgnore
    public HttpProxy getHttpProxy() {
        // Double-checked lazy creation: the first caller builds one HttpProxy from this
        // configuration while holding the instance monitor. Later calls return the cached instance
        // without locking.
        if (httpProxy == null) {
            synchronized (this) {
                if (httpProxy == null) {
                    this.httpProxy = new HttpProxy(this);
                }
            }
        }
        return httpProxy;
    }



}
