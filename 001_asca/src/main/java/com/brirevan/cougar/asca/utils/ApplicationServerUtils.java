/*
 * Client for a remote attendance server: each public method builds an Apache HttpClient, sends a
 * form or GET request under /v2/attendance/..., checks for HTTP 200, and turns the body into a
 * result or a RequestProcessingException. Methods taking ServerCredentials go through
 * doInAuthenticatedConnection. It first posts the user and password to the login path and keeps
 * the session cookie in a store shared with a second client. Only then does it run the caller's
 * AuthenticatedCallback with that second client. The other public methods skip the login and send
 * a caller-supplied sign value with the request. Every client comes from getDefaultClientBuilder,
 * which applies the HttpProxy route, proxy credentials and two-minute timeouts, while
 * getSeverErrorMessage pulls a message out of error bodies or falls back to a fixed text.
 */
package com.brirevan.cougar.asca.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirevan.cougar.asca.exception.RequestProcessingException;
import com.brirevan.cougar.asca.exception.client.AccessDeniedException;
import com.brirevan.cougar.asca.exception.web.NetProxyAuthenticationException;
import com.brirevan.cougar.asca.jackson.JacksonUtils;
import com.brirevan.cougar.asca.loader.mapping.MappingInfo;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.model.HttpProxy;
import com.install4j.api.launcher.Variables;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Keeps no state between calls apart from the injected mapper and the logger; each call builds and
 * closes its own HTTP clients.
 */
@Component
public class ApplicationServerUtils {

    private static Logger logger = LoggerFactory.getLogger(ApplicationServerUtils.class);

    /**
     * Injected by Spring and used to parse every JSON response and error body in this class,
     * including through the static error-message helper.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Logs in with the credentials, then posts the public key as a UTF-8 form field to the
     * repository endpoint. A 200 body is mapped onto RemoteRepository; any other status becomes a
     * RequestProcessingException carrying the body's _page-message text or the fallback.
     */
    public RemoteRepository getRemoteRepository(final ServerCredentials credentials, final HttpProxy proxy, final String publicKey) throws Exception {
        return doInAuthenticatedConnection(credentials, proxy, new AuthenticatedCallback<RemoteRepository>() {

            @Override
            protected RemoteRepository doInConnection(HttpClient httpclient) throws URISyntaxException, ClientProtocolException,
                    IOException {
                HttpPost httpPost = new HttpPost(getUrl(credentials.getUrl(),
                        "/v2/attendance/provisioning/repository"));
                // Set on every request in this class, the login request included.
                httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("publicKey", publicKey));
                httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                // The body is read fully before the status check so it can be logged and searched
                // for an error message; reading it to the end also frees the connection.
                String responseText = EntityUtils.toString(entity);
                if (response.getStatusLine()
                        .getStatusCode() != HttpStatus.OK.value()) {
                    logger.error("Exception occured while provisioning repository with status [{}] and response [{}].", response.getStatusLine().getStatusCode(), responseText);
                    throw new RequestProcessingException(getSeverErrorMessage(responseText, "An internal exception occured while processing the request."));
                }

                return objectMapper.readValue(responseText, RemoteRepository.class);
            }

        });
    }

    /**
     * Checks an authorization id against the server after logging in. The id is URL-encoded into
     * the path, so a/b becomes a%2Fb and stays one path segment. The result is true only for
     * status 200 with a JSON valid entry equal to Boolean.TRUE.
     */
    public boolean isAuthenticUser(final ServerCredentials credentials, HttpProxy proxy, final String id) throws Exception {
        return doInAuthenticatedConnection(credentials, proxy, new AuthenticatedCallback<Boolean>() {

            @Override
            protected Boolean doInConnection(HttpClient httpclient) throws Exception {
                logger.debug("Validating auth-id [{}] for account [{}].", id, credentials.getUrl());
                // A blank id counts as authentic without asking the server, but the login has
                // already run by this point, so bad credentials still throw first.
                if (StringUtils.isBlank(id)) {
                    return true;
                }
                HttpGet httpget = new HttpGet(getUrl(credentials.getUrl(),
                        "/v2/attendance/asca/validate-access/" + URLEncoder.encode(id, "UTF-8")));
                httpget.setHeader("X-Requested-With", "XMLHttpRequest");

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();

                String responseText = EntityUtils.toString(entity);

                if (response.getStatusLine()
                        .getStatusCode() == HttpStatus.OK.value()) {
                    Map<String, Object> map = objectMapper.readValue(
                            responseText,
                            new TypeReference<Map<String, Object>>() {
                            });

                    // A missing valid entry, a string "true" or a JSON null body, which Jackson
                    // reads as a null map, all fall through to false.
                    if (map != null && Boolean.TRUE.equals(map.get("valid"))) {
                        logger.info("Valid access");
                        return true;
                    }
                }
                logger.warn("Invalid access");
                return false;
            }
        });

    }

    /**
     * Registers this machine: after login it posts the public key and the local host's IP address
     * and returns the trimmed body, so a body of "abc\n" gives "abc".
     */
    public String doProvisioning(final ServerCredentials credentials, HttpProxy proxy, final String publicKey) throws Exception {
        return doInAuthenticatedConnection(credentials, proxy, new AuthenticatedCallback<String>() {

            @Override
            protected String doInConnection(HttpClient httpclient) throws Exception {
                HttpPost httpPost = new HttpPost(getUrl(credentials.getUrl(),
                        "/v2/attendance/asca/provision"));
                httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("publicKey", publicKey));
                // getLocalHost resolves this machine's own name, so on a host with several
                // interfaces the address sent is whichever one that name maps to, not necessarily
                // the one used to reach the server.
                String hostAddress = InetAddress.getLocalHost().getHostAddress();
                nvps.add(new BasicNameValuePair("ipAddress", hostAddress));
                httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                String responseText = EntityUtils.toString(entity);
                if (response.getStatusLine()
                        .getStatusCode() != HttpStatus.OK.value()) {
                    // The first placeholder prints the tc-host response header, or null when the
                    // server sends none, ahead of the status code.
                    logger.error("Exception occured while provisioning repository with status [{}][{}] and response [{}].", response.getFirstHeader("tc-host"), response.getStatusLine().getStatusCode(), responseText);
                    throw new RequestProcessingException(getSeverErrorMessage(responseText, "An internal exception occured while processing the request."));
                }

                return StringUtils.trim(responseText);
            }

        });
    }

    /**
     * Logs in with the credentials, then posts the whole Configuration as JSON, the reader type,
     * vendor and installation name from its MappingInfo, and the application.version system
     * property. The target URL comes from the configuration's customer URL and authorization id,
     * not from the credentials' URL used for the login.
     */
    public void updateConfigurationToDB(final Configuration config, HttpProxy proxy, final ServerCredentials credentials) throws Exception {
        doInAuthenticatedConnection(credentials, proxy, new AuthenticatedCallback<Void>() {

            @Override
            protected Void doInConnection(HttpClient httpclient) throws Exception {

                // URLEncoder.encode throws a NullPointerException when the configuration has no
                // authorization id, before this request is sent.
                HttpPost httpPost = new HttpPost(getUrl(config.getCustomerUrl(), "/v2/attendance/asca/" + URLEncoder.encode(config.getAuthorizationId(), "UTF-8") + "/configuration"));
                httpPost.setHeader("X-Requested-With", "XMLHttpRequest");

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                MappingInfo mappingInfo = config.getMappingInfo();
                // With no MappingInfo the three mapping fields are still added, with null values,
                // which the form encoder writes as bare names with no value.
                nvps.add(new BasicNameValuePair("ascaReaderType", mappingInfo == null ? null : mappingInfo.getFileType()));
                nvps.add(new BasicNameValuePair("ascaConfiguration", JacksonUtils.getInstance().asString(config)));
                nvps.add(new BasicNameValuePair("ascaVendor", mappingInfo == null ? null : mappingInfo.getVendor()));
                // Null when the JVM was started without an application.version property, giving
                // the same bare field.
                nvps.add(new BasicNameValuePair("ascaVersion", System.getProperty("application.version")));
                nvps.add(new BasicNameValuePair("installationName", mappingInfo == null ? null : mappingInfo.getInstallationName()));

                httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                String responseText = EntityUtils.toString(entity);
                if (response.getStatusLine()
                        .getStatusCode() != HttpStatus.OK.value()) {
                    logger.error("Exception occured while updating configuration to DB with status [{}] and response [{}].", response.getStatusLine().getStatusCode(), responseText);
                    throw new RequestProcessingException(getSeverErrorMessage(responseText, "An internal exception occured while processing the request."));
                }

                // Void callback, so null is the only possible return and the outer call discards
                // it.
                return null;
            }

        });
    }

    public Map<String, String> getConfiguration(final ServerCredentials credentials, HttpProxy proxy) throws Exception {
        return doInAuthenticatedConnection(credentials, proxy, new AuthenticatedCallback<Map<String, String>>() {

            @Override
            protected Map<String, String> doInConnection(HttpClient httpclient) throws Exception {

                String hostAddress = InetAddress.getLocalHost().getHostAddress();
                HttpGet httpget = new HttpGet(getUrl(credentials.getUrl(),
                        "/v2/attendance/asca/" + URLEncoder.encode(hostAddress, "UTF-8") + "/configuration"));
                httpget.setHeader("X-Requested-With", "XMLHttpRequest");

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();

                String responseText = EntityUtils.toString(entity);

                if (response.getStatusLine()
                        .getStatusCode() == HttpStatus.OK.value()) {
                    // The body must be a flat JSON object; a nested object or array under any key
                    // makes Jackson throw, and that exception leaves this method unchanged.
                    return objectMapper.readValue(
                            responseText,
                            new TypeReference<Map<String, String>>() {
                            });
                }

                return null;
            }

        });
    }

    /**
     * Lists vendors after login. The body is returned as a JSON map whose values may be nested
     * objects or lists, and any non-200 status yields null rather than an exception.
     */
    public Map<String, Object> getAllVendors(final ServerCredentials credentials, HttpProxy proxy) throws Exception {
        return doInAuthenticatedConnection(credentials, proxy, new AuthenticatedCallback<Map<String, Object>>() {

            @Override
            protected Map<String, Object> doInConnection(HttpClient httpclient) throws Exception {
                HttpGet httpget = new HttpGet(getUrl(credentials.getUrl(),
                        "/v2/attendance/asca/vendor"));
                httpget.setHeader("X-Requested-With", "XMLHttpRequest");

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();

                String responseText = EntityUtils.toString(entity);

                if (response.getStatusLine()
                        .getStatusCode() == HttpStatus.OK.value()) {
                    return objectMapper.readValue(
                            responseText,
                            new TypeReference<Map<String, Object>>() {
                            });
                }

                return null;
            }

        });
    }

    /**
     * Sends swipe data without logging in. The client gets no cookie store, and the id, swipes
     * payload and sign travel as plain form fields. A non-200 status throws
     * RequestProcessingException; a 200 body is read and discarded.
     */
    public void uploadSwipes(String url, HttpProxy proxy, final String id, final String swipes, final String sign) throws IOException, URISyntaxException {

        HttpClientBuilder builder = getDefaultClientBuilder(proxy, null);

        try (CloseableHttpClient httpclient = builder.build()) {

            HttpPost httpPost = new HttpPost(getUrl(url,
                    "/v2/attendance/asca/swipes"));
            httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("id", id));
            nvps.add(new BasicNameValuePair("swipes", swipes));
            nvps.add(new BasicNameValuePair("sign", sign));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            String responseText = EntityUtils.toString(entity);
            if (response.getStatusLine()
                    .getStatusCode() != HttpStatus.OK.value()) {
                logger.error("Exception occured while uploading swipes.", response.getStatusLine().getStatusCode(), responseText);
                throw new RequestProcessingException(getSeverErrorMessage(responseText, "An internal exception occured while processing the request."));
            }
        }
    }

    private static String getUrl(String url, String path) throws URISyntaxException {
        return url + path;
    }

    /**
     * Reads the _page-message field, the key used for error bodies from every endpoint here except
     * the login, which uses reason.
     */
    private String getSeverErrorMessage(String responseText, String defaultMessage) throws IOException, JsonParseException, JsonMappingException {
        return getSeverErrorMessage(responseText, "_page-message", defaultMessage);
    }

    private String getSeverErrorMessage(String responseText, String key, String defaultMessage) throws IOException, JsonParseException, JsonMappingException {
        return getSeverErrorMessage(objectMapper, responseText, key, defaultMessage);
    }

    /**
     * Parses the body as a JSON object and returns the value under key. It falls back to
     * defaultMessage when the body is not JSON, is JSON null, lacks the key, holds a non-string
     * value there or holds an empty string. For example, {"_page-message":"Key revoked"} gives Key
     * revoked, while an HTML error page gives the fallback.
     */
    private static String getSeverErrorMessage(ObjectMapper objectMapper, String responseText, String key, String defaultMessage) throws IOException, JsonParseException, JsonMappingException {
        String message = null;

        try {
            // The raw Map makes the String cast happen at the assignment below, so a non-string
            // value throws ClassCastException inside this try and ends in the fallback, just as a
            // parse failure or a null map does.
            Map<String, String> error = objectMapper.readValue(responseText, Map.class);
            message = error.get(key);
        } catch (Exception ex) {
            //Don't propogate
        }
        return StringUtils.isEmpty(message) ? defaultMessage : message;
    }

    /**
     * Runs callback inside a logged-in session. It posts j_username and j_password to the login
     * path and, on status 200, hands the callback a second client built over the same cookie
     * store. Both clients are closed when the callback returns or throws, so all of the callback's
     * requests must finish inside doInConnection. Exceptions from the callback pass through
     * unchanged.
     */
    private <T> T doInAuthenticatedConnection(ServerCredentials credentials, HttpProxy proxy, AuthenticatedCallback<T> callback) throws Exception {
        // The login session cookie is shared with the client handed to the callback
        CookieStore cookieStore = new BasicCookieStore();

        // Login form target. Any status other than 200 ends the call before the callback runs.
        String path = "/j_spring_security_check";

        HttpClientBuilder builder = getDefaultClientBuilder(proxy, cookieStore);

        try (CloseableHttpClient httpclient = builder.build()) {
            HttpPost httpPost = new HttpPost(getUrl(credentials.getUrl(), path));
            httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            nvps.add(new BasicNameValuePair("j_username", credentials.getUser()));
            nvps.add(new BasicNameValuePair("j_password", credentials.getPassword()));

            httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            String responseText = EntityUtils.toString(entity);
            if (response.getStatusLine()
                    .getStatusCode() != HttpStatus.OK.value()) {

                logger.error("Access denied with status {} and response {}", response.getStatusLine().getStatusCode(), responseText);
                // A 407 means the proxy itself rejected the request, so the caller is asked for
                // proxy details instead. Every other non-200 status becomes AccessDeniedException
                // with the body's reason field or the fallback text.
                if (response.getStatusLine().getStatusCode() == HttpStatus.PROXY_AUTHENTICATION_REQUIRED.value()) {
                    throw new NetProxyAuthenticationException("Please enter the network proxy details.");
                } else {
                    throw new AccessDeniedException(getSeverErrorMessage(objectMapper, responseText, "reason", "Access to the requested resouce denied."));
                }
            }
            // Built after the login so it reuses the now-filled cookieStore; the login client
            // stays open until this inner block ends.
            try (CloseableHttpClient authenticatedClient = getDefaultClientBuilder(proxy, cookieStore).build()) {
                logger.debug("Calling callback with authenticated session.");
                return callback.doInConnection(authenticatedClient);
            }
        }
    }

    /**
     * proxy must not be null, since its host is read without a check. cookieStore may be null for
     * the calls that keep no session, and then the builder keeps its own default store.
     */
    private HttpClientBuilder getDefaultClientBuilder(HttpProxy proxy, CookieStore cookieStore) {
        HttpClientBuilder builder = HttpClients.custom();

        if (cookieStore != null) {
            builder.setDefaultCookieStore(cookieStore);
        }

        // Proxy credentials are registered only when both host and user are non-blank, and they
        // are scoped to the proxy's host and port, so they are not offered to the target server.
        if (StringUtils.isNotBlank(proxy.getHost()) && StringUtils.isNotBlank(proxy.getUser())) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope(proxy.getHost(), proxy.getPort()),
                    new UsernamePasswordCredentials(proxy.getUser(), proxy.getPassword()));
            builder.setDefaultCredentialsProvider(credsProvider);
        }

        // A blank host leaves the default direct route; otherwise every request, for any target,
        // goes through this one proxy.
        if (StringUtils.isNotBlank(proxy.getHost())) {
            HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);
            builder.setRoutePlanner(routePlanner);
        }

        // 120000 ms is two minutes, applied both to opening the connection and to each wait for
        // data on the socket.
        RequestConfig config = RequestConfig.custom()
                .setSocketTimeout(120000)
                .setConnectTimeout(120000)
                .build();
        builder.setDefaultRequestConfig(config);
        return builder;
    }


    /**
     * Installs on builder a TLS context whose trust manager wraps the JVM's default X509 trust
     * manager, taken from a factory initialised with a null KeyStore and so using the platform
     * trust store. Server and client checks are delegated unchanged, so certificates the platform
     * rejects still fail; the wrapper only adds trace logging of the presented chain. Checked
     * setup errors are rethrown as RuntimeException.
     */
    protected void setAsNoSSL(HttpClientBuilder builder) {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager platformTrustManager = null;
            // The first X509TrustManager the factory offers is used; if there is none, the method
            // stops with IllegalStateException.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    platformTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (platformTrustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }
            final X509TrustManager defaultTrustManager = platformTrustManager;

            sslcontext.init(null, new TrustManager[]{new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Tracing is checked first so the joining of the certificate text, which can
                    // be long, is skipped when trace logging is off.
                    if (logger.isTraceEnabled()) {
                        if (chain == null || chain.length == 0) {
                            logger.trace("Empty chain...");
                        } else {
                            logger.trace("Found {} certificates in the chain", chain.length);
                            logger.trace("Certificates: {}", StringUtils.join(chain, "\r\n==================================================================\r\n"));
                        }
                    }
                    defaultTrustManager.checkServerTrusted(chain, authType);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }
            }}, null);

            builder.setSslcontext(sslcontext);
            // Replaces the default hostname verifier with the browser-compatible one, which lets a
            // wildcard certificate name match hosts several subdomain levels deep.
            builder.setHostnameVerifier(SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Repository details the server hands out for a public key; unknown properties are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RemoteRepository {
    }

    /**
     * Mutable holder for the server base URL and the login pair. Every endpoint path is appended
     * to the URL, and the user and password go out as the j_username and j_password login fields.
     */
    public static class ServerCredentials {

        private String url;
        private String user;
        private String password;

        public ServerCredentials() {
            super();
        }

        public ServerCredentials(String url, String user, String password) {
            super();
            this.url = url;
            this.user = user;
            this.password = password;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }


    }

    /**
     * Work run by doInAuthenticatedConnection after a successful login. The client passed in
     * carries the session cookie and is closed as soon as doInConnection returns, and the value
     * returned becomes the outer method's result.
     */
    public static abstract class AuthenticatedCallback<T> {

        protected abstract T doInConnection(HttpClient httpClient) throws Exception;

    }

    /**
     * Polls for commands without logging in, posting the caller's current date-time string and
     * sign. The authorization id goes into the path as given, not URL-encoded as in the other
     * endpoints. A 200 body is returned as a JSON map, and any other status throws
     * RequestProcessingException.
     */
    public Map<String, Object> fetchCommands(String customerUrl, HttpProxy proxy, String authorizationId, String currentDateTime, String sign) throws URISyntaxException, ClientProtocolException, IOException {
        HttpClientBuilder builder = getDefaultClientBuilder(proxy, null);

        try (CloseableHttpClient httpclient = builder.build()) {

            HttpPost httpPost = new HttpPost(getUrl(customerUrl,
                    "/v2/attendance/asca/" + authorizationId + "/commands"));
            httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("currentDateTime", currentDateTime));
            nvps.add(new BasicNameValuePair("sign", sign));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            String responseText = EntityUtils.toString(entity);
            if (response.getStatusLine()
                    .getStatusCode() != HttpStatus.OK.value()) {
                logger.error("Exception occured while fetching commands.", response.getStatusLine().getStatusCode(), responseText);
                throw new RequestProcessingException(getSeverErrorMessage(responseText, "An internal exception occured while processing the request."));
            }

            if (response.getStatusLine()
                    .getStatusCode() == HttpStatus.OK.value()) {
                return objectMapper.readValue(
                        responseText,
                        new TypeReference<Map<String, Object>>() {
                        });
            }
            return null;
        }
    }

    /**
     * Variant of updateConfigurationToDB that sends no login. Along with the configuration JSON
     * and application.version, it sends the mapping JSON as config plus the caller's id and sign.
     * The path ends in /config/update under the URL-encoded authorization id.
     */
    public void updateConfigToDB(final Configuration config, HttpProxy proxy, String id, String sign) throws IOException, URISyntaxException {

        HttpClientBuilder builder = getDefaultClientBuilder(proxy, null);

        try (CloseableHttpClient httpclient = builder.build()) {

            HttpPost httpPost = new HttpPost(getUrl(config.getCustomerUrl(), "/v2/attendance/asca/" + URLEncoder.encode(config.getAuthorizationId(), "UTF-8") + "/config/update"));
            httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("ascaConfiguration", JacksonUtils.getInstance().asString(config)));
            nvps.add(new BasicNameValuePair("ascaVersion", System.getProperty("application.version")));
            nvps.add(new BasicNameValuePair("sign", sign));
            nvps.add(new BasicNameValuePair("config", config.getMappingJson()));
            nvps.add(new BasicNameValuePair("id", id));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            String responseText = EntityUtils.toString(entity);
            if (response.getStatusLine()
                    .getStatusCode() != HttpStatus.OK.value()) {
                logger.error("Exception occured while updating configuration to DB with status [{}] and response [{}].", response.getStatusLine().getStatusCode(), responseText);
                throw new RequestProcessingException(getSeverErrorMessage(responseText, "An internal exception occured while processing the request."));
            }
        }
    }

    /**
     * Same form and path prefix as updateConfigToDB, but it posts to /version/update. ascaVersion
     * comes from the install4j installer variable astra.version rather than a system property, and
     * toString throws NullPointerException when that variable is unset.
     */
    public void updateAstraVersionToDB(final Configuration config, HttpProxy proxy, String id, String sign) throws IOException, URISyntaxException {
        HttpClientBuilder builder = getDefaultClientBuilder(proxy, null);

        try (CloseableHttpClient httpclient = builder.build()) {

            HttpPost httpPost = new HttpPost(getUrl(config.getCustomerUrl(), "/v2/attendance/asca/" + URLEncoder.encode(config.getAuthorizationId(), "UTF-8") + "/version/update"));
            httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("ascaConfiguration", JacksonUtils.getInstance().asString(config)));
            nvps.add(new BasicNameValuePair("ascaVersion", Variables.getInstallerVariable("astra.version").toString()));
            nvps.add(new BasicNameValuePair("sign", sign));
            nvps.add(new BasicNameValuePair("config", config.getMappingJson()));
            nvps.add(new BasicNameValuePair("id", id));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            String responseText = EntityUtils.toString(entity);
            if (response.getStatusLine()
                    .getStatusCode() != HttpStatus.OK.value()) {
                logger.error("Exception occured while updating Astra version to DB with status [{}] and response [{}].", response.getStatusLine().getStatusCode(), responseText);
                throw new RequestProcessingException(getSeverErrorMessage(responseText, "An internal exception occured while processing the request."));
            }
        }
    }

}
