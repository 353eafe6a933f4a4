/*
 * Talks to a payroll server's signer endpoints over one shared Apache HttpClient, whose cookie
 * store carries the session that login sets up. Callers set the base URL and log in. They can then
 * list years and batches, download a sub-batch file, fetch its passwords, upload the signed file
 * and post status updates. Each request URL is the base URL plus a fixed path from getBuilder, and
 * JSON replies pass through executeJson, which records the status and parses the body with
 * JsonService. POSTs after login carry a CSRF token that is fetched once and cached until the next
 * login, and a successful login starts a background ping.
 */
package com.brirevan.cougar.utils.form16signer.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.brirevan.cougar.utils.form16signer.event.Callback;
import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;
import com.brirevan.cougar.utils.form16signer.http.entity.ProgressHttpEntityWrapper;
import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.model.FilePassword;
import com.brirevan.cougar.utils.form16signer.model.HttpProxy;
import com.brirevan.cougar.utils.form16signer.model.Version;
import com.brirevan.cougar.utils.form16signer.service.http.JsonResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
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

public class HttpService {

	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Only checks that "://" appears somewhere in the value, so any scheme counts; the
	 * case-insensitive flag changes nothing for these non-letter characters.
	 */
	private static Pattern BASE_URL_PROTOCOL_PATTERN = Pattern.compile("://", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Record state codes 1 to 5; updateStatus sends whatever int it is given as the status field
	 * and does not check it against these.
	 */
	public static final int RECORD_DOWNLOADING = 1;
	public static final int RECORD_SIGNING = 2;
	public static final int RECORD_UPLOADING = 3;
	public static final int RECORD_COMPLETED = 4;
	public static final int RECORD_ERROR = 5;

	private String baseURL;
	private JsonService jsonService;
	private CloseableHttpClient client;
	/**
	 * Value for X-CSRF-TOKEN headers; null means not fetched yet, and login resets it so the next
	 * POST fetches one for the new session.
	 */
	private String csrfToken;
	private Timer pingTimer;

	/**
	 * The client is built at once, but setBaseURL must be called before any request, since every
	 * request method builds its URI from baseURL.
	 */
	public HttpService(JsonService jsonService, HttpProxy proxy) {
		this.jsonService = jsonService;
		createClient(proxy);
	}

	/**
	 * Builds a new client and replaces the field; setProxy also calls it. Both timeouts are 60 *
	 * 60 * 1000 = 3,600,000 ms, which is one hour.
	 */
	private void createClient(HttpProxy proxy) {
		RequestConfig globalConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.DEFAULT).setSocketTimeout(60 * 60 * 1000)
				.setConnectTimeout(60 * 60 * 1000).build();

		HttpClientContext context = HttpClientContext.create();
		// The client is given this store, so the session cookie from login is sent on every later
		// request, including the ping.
		CookieStore cookieStore = new BasicCookieStore();
		context.setCookieStore(cookieStore);

		HttpClientBuilder builder = HttpClients.custom();
		
		// Proxy credentials are registered only when both host and user are non-blank, and are
		// scoped to that host and port; a host without a user gives a proxy without
		// authentication.
		if (proxy != null && StringUtils.isNotBlank(proxy.getHost()) && StringUtils.isNotBlank(proxy.getUser())) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()), new UsernamePasswordCredentials(proxy.getUser(), proxy.getPassword()));
			builder.setDefaultCredentialsProvider(credsProvider);
		}
		
		// A non-blank host routes every request through the proxy; a null proxy or a blank host
		// connects directly.
		if (proxy != null && StringUtils.isNotBlank(proxy.getHost())) {
			HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
	        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);
	        builder.setRoutePlanner(routePlanner);
		}
		
		client = builder.setDefaultRequestConfig(globalConfig).setDefaultCookieStore(cookieStore).build();
	}

	public void setBaseURL(String baseURL) {
		if(!BASE_URL_PROTOCOL_PATTERN.matcher(baseURL).find()) {
			baseURL = "https://" + baseURL;
		}
		
		this.baseURL = baseURL;
	}

	/**
	 * Sends the credentials as form fields in the body of a POST to the form-login URL and maps the
	 * reply. 403 with a parsed body means bad credentials, 302 means a wrong domain, and 200 with
	 * a body starts the ping. Anything else, including a 403 with an empty body, is a generic
	 * failure.
	 */
	public void login(String userName, String password) throws URISyntaxException, IOException, ClientProtocolException {

		logger.debug("Login for url: {}, userName: {}.", baseURL, userName);

		// Checked only when assertions are enabled; otherwise blank values are sent as they are.
		assert StringUtils.isNotBlank(baseURL) && StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password);

		// Drops any token from a previous session before the new login.
		this.csrfToken = null;
		
		URI loginUri = getBuilder("/j_spring_security_check").build();

		HttpPost post = new HttpPost(loginUri);
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("j_username", userName), new BasicNameValuePair("j_password", password)), StandardCharsets.UTF_8));
		post.addHeader("X-Requested-With", "XMLHttpRequest");
		
		JsonResult<Object> result = executeJson(post);

		Map<String, Object> response = result.getResponse();

		logger.info("Login request for {}[{}] responded with: {}[{}]", new Object[] { baseURL, userName, result.getStatus(), response });

		// response is null when the body was blank and the status was not 200, so such a 403 falls
		// through to the generic error.
		if (result.getStatus() == HttpStatus.SC_FORBIDDEN && response != null) {
			throw new ApplicationException("Login request failed since the server responded with status:" + result.getStatus() + " for request: "
					+ toString(post), "Invalid User Name/Password, kindly provide valid User Name & Password.");
		} else if (result.getStatus() == HttpStatus.SC_MOVED_TEMPORARILY) {
			throw new ApplicationException("Login request failed since the server responded with status:" + result.getStatus() + " for request: "
					+ toString(post), "Looks like you have provided a wrong Domain Name, please check the Domain Name again.");
		} else if(result.getStatus() == HttpStatus.SC_OK && response != null) {
			// Each successful login replaces the ping timer of the one before.
			schedulePing();
		} else {
			throw new ApplicationException("Login request failed since the server responded with status:" + result.getStatus() + " for request: "
					+ toString(post), "There was an error while processing the request, kindly check the domain name.");
		}
	}

	/**
	 * Parses the body as a map with untyped values, so nested objects arrive as maps and arrays as
	 * lists.
	 */
	private JsonResult<Object> executeJson(HttpRequestBase request) throws IOException, ClientProtocolException {
		return executeJson(request, new TypeReference<Map<String, Object>>() {});
	}

	/**
	 * Runs the request, reads the whole body as a string and fills a JsonResult with the status
	 * and the parsed map. A 200 with a blank body gives an empty map, and any non-blank body is
	 * parsed whatever the status; a blank body with another status leaves the response null. Parse
	 * failures, protocol errors and unknown hosts become ApplicationException with a message for
	 * the user, while other IOExceptions pass to the caller.
	 */
	private <T> JsonResult<T> executeJson(HttpRequestBase request, TypeReference<Map<String, T>> valueTypeRef) throws IOException, ClientProtocolException {
		JsonResult<T> result = null;
		
		request.addHeader("X-Requested-With", "XMLHttpRequest");
		try(CloseableHttpResponse response = client.execute(request)){
			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity);
			
			result = new JsonResult<T>();
			int statusCode = response.getStatusLine().getStatusCode();
			result.setStatus(statusCode);
			
			try {
				if (statusCode == HttpStatus.SC_OK && StringUtils.isBlank(content)) {
					result.setResponse(new HashMap<String, T>());
				}else if (StringUtils.isNotBlank(content)) {
					Map<String, T> map = jsonService.readValue(content, valueTypeRef);
					result.setResponse(map);
				}
			} catch (Exception e) {
				// The request goes through toString so that password values are left out of the
				// message, while the raw body is kept for diagnosis.
				throw new ApplicationException("Error while processig request: " + toString(request) + " with status: " + statusCode + "response: " + content, "Unknown error occurred while processing the request, kindly check the domian name again.", e);
			}
	
			EntityUtils.consume(entity);
		}catch(ClientProtocolException e){
			throw new ApplicationException("Kindly check the given domain name, it should start with http:// or https://", e);
		}catch(UnknownHostException e){
			throw new ApplicationException("Kindly specify the correct domain name, it is the part of the url which you enters in the browser address bar that ends with either hrportal.example, payroll.example", e);
		}

		return result;
	}

	/**
	 * Removes each "password=" and its value up to the next "&"; for example
	 * "j_username=a&j_password=b" reads "j_username=a&j_".
	 */
	protected String toString(HttpRequestBase request) {
		return request.toString().replaceAll("password=[^&]+", "");
	}

	public void close() throws IOException {
		if (pingTimer != null) {
			pingTimer.cancel();
		}
		client.close();
	}

	/**
	 * Fetches the signing details for a year and replaces a string "date" value with the date
	 * Utils.parseDate reads using a pattern with milliseconds and a zone offset; an absent or
	 * non-string date is left alone. Every failure, including the status error thrown inside the
	 * try, is wrapped again in ApplicationException.
	 */
	public Map<String, Object> getSignerContext(Integer year) {
		try {
			HttpGet get = new HttpGet(getBuilder("/v2/payroll/admin/form-16/external-signer/sign-details/" + year).build());
			JsonResult result = executeJson(get);

			if (result.getStatus() != HttpStatus.SC_OK) {
				throw new ApplicationException("Unknown error while getting Signer Context.");
			}
			
			@SuppressWarnings("unchecked")
			Map<String, Object> map = result.getResponse();
			
			Object objDate = map.get("date");
			if(objDate instanceof String){
				map.put("date", Utils.parseDate((String) objDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
			}
			
			return map;
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Returns the "batches" list, or null when the key is absent, as it is after a 200 with an
	 * empty body.
	 */
	public List<Map<String, Object>> getBatches(Integer financialYear) {
		try {
			HttpGet get = new HttpGet(getBuilder("/v2/payroll/admin/form-16/external-signer/batches/" + financialYear).build());
			JsonResult result = executeJson(get);

			if (result.getStatus() != HttpStatus.SC_OK) {
				throw new ApplicationException("Unknown error while getting batches.");
			}

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (List<Map<String, Object>>) result.getResponse().get("batches");
			return list;
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Returns the "batchYears" list as the server sent it, or null when the key is absent; a
	 * non-200 status ends in ApplicationException.
	 */
	@SuppressWarnings("unchecked")
	public List<Integer> getFinancialYears() {
		try {
			HttpGet get = new HttpGet(getBuilder("/v2/payroll/admin/form-16/external-signer/years").build());
			JsonResult result = executeJson(get);

			if (result.getStatus() != HttpStatus.SC_OK) {
				throw new ApplicationException("Unknown error while getting batches.");
			}

			return (List<Integer>) result.getResponse().get("batchYears");
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Saves one sub-batch file to output and forwards progress percentages to progressCallback
	 * when the size is known.
	 */
	public void downloadSubBatch(Integer year, Integer batchId, Integer subBatchId, File output, Callback<Float> progressCallback) {

		try {
			logger.info("Download started for : {}/{}", batchId, subBatchId);
			URIBuilder builder = getBuilder("/v2/payroll/admin/form-16/external-signer/download/years/" + year + "/batches/" + batchId + "/" + subBatchId);
			download(builder.build(), output, progressCallback);
			logger.info("Download completed for : {}/{}", batchId, subBatchId);
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	protected URIBuilder getBuilder(String path) throws URISyntaxException {
		URIBuilder builder = new URIBuilder(new URI(baseURL));
		builder.setPath(StringUtils.defaultString(builder.getPath()) + path);
		return builder;
	}

	/**
	 * Streams a GET reply into output; any status other than 200 throws before the file is opened.
	 */
	protected void download(URI uri, File output, Callback<Float> progressCallback) throws IOException, ClientProtocolException {
		HttpGet get = new HttpGet(uri);

		logger.debug("Requesting: {}", get);

		try(CloseableHttpResponse response = client.execute(get)){
			logger.debug("Received response: {}", response.getStatusLine());
	
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new ApplicationException(get.toString()+ " returned status " + response.getStatusLine(), "Unknown error occurred while downloading the resource.");
			}
			HttpEntity entity = response.getEntity();
			// HttpClient reports -1 when the length is unknown, which sends the download to the
			// plain copy branch.
			long contentLength = entity.getContentLength();
	
			if (contentLength > 0 && progressCallback != null) {
				InputStream input = entity.getContent();
				BufferedInputStream bufferedInput = new BufferedInputStream(input, 2048);
				try(FileOutputStream fos = new FileOutputStream(output); BufferedOutputStream bos = new BufferedOutputStream(fos)){
					final byte[] bytes = new byte[1024];
					int bytesRead = 0;
					float transferred = 0;
					while ((bytesRead = bufferedInput.read(bytes)) != -1) {
						bos.write(bytes, 0, bytesRead);
						transferred += bytesRead;
						// Percentage of the total received so far; for example, 512 of 2048 bytes
						// gives 25.0. The float keeps the fraction that integer division would
						// drop.
						progressCallback.handle((transferred / contentLength) * 100);
					}
				}
			} else {
				// Copies the whole stream with no progress calls; this branch runs when there is
				// no callback or no known length.
				FileUtils.copyInputStreamToFile(entity.getContent(), output);
			}
	
			// Drains anything left in the reply before the response is closed.
			EntityUtils.consumeQuietly(entity);
		}
	}

	/**
	 * Sends the signed file, with the year, batch and sub-batch ids, as a multipart POST; a
	 * non-200 status or any exception ends in ApplicationException.
	 */
	public void uploadSignedFile(Integer year, Integer batch, Integer subBatchId, File file, Callback<Float> progressCallback) {

		try {
			logger.info("Uploading signed file: {} for batch: {}/{}", file, batch, subBatchId);
			URI uri = getBuilder("/v2/payroll/admin/form-16/external-signer/upload").build();
			HttpEntity inEntity = MultipartEntityBuilder.create().addBinaryBody("file", file).addTextBody("year", String.valueOf(year))
					.addTextBody("subBatchId", String.valueOf(subBatchId)).addTextBody("batchId", String.valueOf(batch)).build();

			JsonResult result = uploadFile(uri, inEntity, progressCallback);

			if (result.getStatus() != HttpStatus.SC_OK) {
				throw new ApplicationException(String.format("Uploading file: %s for year: %d, batch: %d returned status: %d", file.getAbsolutePath(), year, batch, result.getStatus()), "Unknown error occurred while processing the request, kindly contact the support team");
			}
			
			logger.info("Upload completed for batch: {}/{}", batch, subBatchId);
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Posts the entity wrapped so that bytes sent are reported through progressCallback, with the
	 * CSRF token in a header. The body is parsed only when the Content-Type is exactly
	 * application/json. A value with a charset parameter, any other type, or none leaves the response
	 * null while the status is still set.
	 */
	@SuppressWarnings("unchecked")
	protected JsonResult uploadFile(URI uri, HttpEntity inEntity, final Callback<Float> progressCallback) throws ClientProtocolException,
			IOException, JsonParseException, JsonMappingException {

		ProgressHttpEntityWrapper.ProgressCallback uploadCallback = new ProgressHttpEntityWrapper.ProgressCallback() {

			@Override
			public void progress(float progress) {
				progressCallback.handle(progress);
			}
		};

		HttpPost httpPost = new HttpPost(uri);
		
		// Getting the token may itself send a GET, which completes before this POST is executed.
		httpPost.addHeader("X-CSRF-TOKEN", getCSRFToken());
		
		httpPost.setEntity(new ProgressHttpEntityWrapper(inEntity, uploadCallback));

		try(CloseableHttpResponse resp = client.execute(httpPost)){
			JsonResult result = new JsonResult<Map<String, Object>>();
			result.setStatus(resp.getStatusLine().getStatusCode());
			HttpEntity responseEntity = resp.getEntity();
			String responseBody = EntityUtils.toString(responseEntity);
			EntityUtils.consume(responseEntity);
			
			if (responseEntity.getContentType() != null && StringUtils.equals(responseEntity.getContentType().getValue(), "application/json") && StringUtils.isNotBlank(responseBody)) {
				Map<String, Object> map = jsonService.readValue(responseBody, Map.class);
				result.setResponse(map);
			}
			
			return result;
		}
	}

	/**
	 * Returns the cached token; otherwise it asks the server once and caches the "token" value,
	 * and a non-200 status is wrapped in ApplicationException.
	 */
	protected String getCSRFToken() throws ClientProtocolException, IOException {
		if(this.csrfToken != null){
			return this.csrfToken;
		}
		
		try{
			HttpGet get = new HttpGet(getBuilder("/v2/payroll/admin/form-16/external-signer/csrf-token").build());
			JsonResult result = executeJson(get);
	
			if(result.getStatus() != HttpStatus.SC_OK){
				throw new ApplicationException("Unknown error occurred while processing the request, kindly contact the support team");
			}
	
			this.csrfToken = (String) result.getResponse().get("token");
			return this.csrfToken;
		}catch(Exception e){
			throw new ApplicationException(e);
		}
	}

	/**
	 * Builds a fresh client for the new proxy with a new cookie store, so an earlier login session
	 * does not carry over.
	 */
	public void setProxy(HttpProxy proxy) {
		createClient(proxy);
	}

	/**
	 * Reads the per-file password map for a sub-batch; the type reference makes Jackson build
	 * FilePassword values in place of plain maps.
	 */
	public Map<String, FilePassword> getPasswords(Integer year, Integer batchId, Integer subBatchId) {
		try {
			HttpGet get = new HttpGet(getBuilder("/v2/payroll/admin/form-16/external-signer/years/" + year + "/batches/" + batchId + "/" + subBatchId + "/passwords")
					.build());
			JsonResult<FilePassword> result = executeJson(get, new TypeReference<Map<String, FilePassword>>() {
			});

			if (result.getStatus() != HttpStatus.SC_OK) {
				throw new ApplicationException("Unknown error while getting Signer Context.");
			}

			return result.getResponse();
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Posts {"status": status} as JSON through the overload that adds the CSRF token; a non-200
	 * reply is reported through ApplicationException.
	 */
	public void updateStatus(int year, int batch, int subBatchId, int status) {
		logger.info("Update status of {}/{} to {}", new Object[] {batch, subBatchId, status});
		
		try {
			HttpPost post = new HttpPost(getBuilder("/v2/payroll/admin/form-16/external-signer/years/" + year + "/batches/" + batch + "/" + subBatchId + "/status")
					.build());
			
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("status", status);
			
			JsonResult result = executeJson(post, body);

			if (result.getStatus() != HttpStatus.SC_OK) {
				throw new ApplicationException("Unknown error while updating status["+(result == null ? null : result.getStatus())+"].");
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Unlike the other lookups, this never throws: a non-200 status, or any error, which is
	 * logged, gives null.
	 */
	public Version getMinimumVersion() {
		try {
			HttpGet get = new HttpGet(getBuilder("/v2/payroll/admin/form-16/external-signer/minimum-version").build());
			JsonResult result = executeJson(get);

			if (result.getStatus() != HttpStatus.SC_OK) {
				return null;
			}
			
			return result.getResponse() != null ? new Version(String.valueOf(result.getResponse().get("digitalSignerMinVersion"))) : null;
		} catch (Exception e) {
			logger.error("Unknown error while getting version.", e);
			return null;
		}
	}
	
	/**
	 * Adds the CSRF token, a JSON content type and the serialized map as the body, then runs the
	 * normal JSON request; the token lookup comes first so the header is in place before sending.
	 */
	private JsonResult executeJson(HttpEntityEnclosingRequestBase request, Map<String, Object> object) throws UnsupportedEncodingException, JsonProcessingException, IOException,
			ClientProtocolException {
		request.addHeader("X-CSRF-TOKEN", getCSRFToken());
		request.addHeader("Content-Type", "application/json");
		request.setEntity(new StringEntity(jsonService.writeValueAsString(object)));
		return executeJson(request);
	}
	
	// Keeps the server session alive by pinging it periodically.
	private void schedulePing(){
		logger.info("Schedule session ping....");
		// A daemon timer, so it does not keep the JVM running once the other non-daemon threads
		// end. The timer of an earlier login is cancelled first.
		if (pingTimer != null) {
			pingTimer.cancel();
		}
		pingTimer = new Timer(true);
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				try {
					HttpService.this.ping();
				} catch (URISyntaxException|IOException|ApplicationException e) {
					// Errors are logged and not rethrown, because an exception escaping run would
					// cancel the Timer and stop all later pings.
					logger.info(e.getMessage(), e);
				}
			}
		};
		
		// The first ping comes after 150000 ms, or 2.5 minutes, and then repeats every 2.5 minutes
		// at a fixed rate.
		pingTimer.scheduleAtFixedRate(task, 150000L, 150000L);
	}

	/**
	 * Sends a GET carrying the session cookie; the result is thrown away, so only exceptions reach
	 * the caller.
	 */
	private void ping() throws URISyntaxException, ClientProtocolException, IOException {
		logger.info("Session pinging....");
		
		HttpGet get = new HttpGet(getBuilder("/ping.json").build());
		executeJson(get);
	}

}
