/*
 * Signs HTTP calls to a server with OAuth 1.0 HMAC-SHA1, sends them through Apache HttpClient, and
 * offers static helpers that fetch or convert images and files. A caller fills the per-instance
 * params and headers lists with addParam, addHeader and attachFile, then calls callAPI or a
 * variant. That method adds the OAuth fields, builds and signs the base string, appends the
 * Authorization header and hands off to execute, which builds a form, multipart or query request
 * and reads the reply. The token pair is static, so a successful authenticate or login on one
 * instance signs later calls from every instance. Params and headers keep growing across calls
 * until prepare() replaces both lists, and the last status, reason phrase and body stay in fields
 * read through the getters.
 */
package esse.emc2.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import esse.emc2.authentication.LoginHandler;
import esse.emc2.client.util.Base64;
import esse.emc2.client.util.HMACSha1SignatureService;
import esse.emc2.client.util.OAuthEncoder;
import esse.emc2.services.SortableBasicNameValuePair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class allows to call the server. It does use OAuth for most of the
 * requests.
 */
public class RestClient {

	/**
	 * Request types callers can choose; execute sends DELETE through the same code path as GET.
	 */
	public enum RequestMethod {
		POST, GET, DELETE
	}

	/**
	 * Connection timeout in milliseconds (30 s), applied only by executeRequest; the no-timeout
	 * path never sets it.
	 */
	public static final int TIME_OUT = 30000;
	public static final String RESP_OK = "OK";

	/**
	 * Consumer credentials shared by every instance: the key goes into each Authorization header
	 * built here, and the secret is used only as the HMAC key.
	 */
	private static String oauth_consumer_key = "YOUR_CONSUMER_KEY";
	private static String oauth_consumer_secret = "YOUR_CONSUMER_SECRET";
	/**
	 * Static token pair filled by authenticate or login from the server reply, or set directly
	 * through the setters below; callAPI and callAPIWithNoTimeout sign with them, and until one of
	 * these runs both are null.
	 */
	private static String oauth_token;
	private static String oauth_token_secret;

	public static String getOauth_token() {
		return oauth_token;
	}

	public static void setOauth_token(String oauth_token) {
		RestClient.oauth_token = oauth_token;
	}

	public static String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public static void setOauth_token_secret(String oauth_token_secret) {
		RestClient.oauth_token_secret = oauth_token_secret;
	}

	/**
	 * Parameters and headers for the next request. Both lists grow with every addParam and
	 * addHeader and with every callAPI, which appends oauth_consumer_key and an Authorization
	 * header, so prepare() must run between calls or the old entries are sent and signed again.
	 */
	private ArrayList<SortableBasicNameValuePair> params;
	private ArrayList<SortableBasicNameValuePair> headers;

	/**
	 * The username.
	 */
	public String username;

	/**
	 * The password.
	 */
	public String password;

	/**
	 * Status code and reason phrase of the most recent request, overwritten by each
	 * executeRequest; on a transport failure the code becomes Response.CODE_NO_RESPONSE while
	 * message keeps its earlier value.
	 */
	private int responseCode;
	private String message;

	/**
	 * Set true only by a successful authenticate or login; login skips the network exchange while
	 * it is true.
	 */
	private boolean isLogin = false;

	/**
	 * the string return from the server.
	 */
	private String responseString;

	/**
	 * The gson for parsing json.
	 */
	Gson gson = new Gson();

	/**
	 * File to upload with the next POST; execute puts it in a multipart body under the part name
	 * media and then clears it, and while it is set the OAuth signature leaves out the ordinary
	 * parameters.
	 */
	File attach = null;

	/**
	 * Default constructor.
	 * 
	 * @param username
	 *            the username to authenticate to the server.
	 * @param password
	 *            pass the password to the server.
	 */
	public RestClient(String username, String password) {
		this.username = username;
		this.password = password;
		params = new ArrayList<SortableBasicNameValuePair>();
		headers = new ArrayList<SortableBasicNameValuePair>();
	}

	/**
	 * Prepare this client for another connection.
	 */
	public void prepare() {
		// reset the parameters
		params = new ArrayList<SortableBasicNameValuePair>();
		// Only params and headers are reset; attach, the last response fields, isLogin and the
		// static token pair are left as they are.
		headers = new ArrayList<SortableBasicNameValuePair>();
	}

	public boolean isLogin() {
		return isLogin;
	}

	/**
	 * get the response from the server.
	 * 
	 * @return The String response if there is anything.
	 */
	public String getResponse() {
		return responseString;
	}

	/**
	 * get the error message from the server.
	 * 
	 * @return The String message
	 */
	public String getErrorMessage() {
		return message;
	}

	/**
	 * get the HTTP code response from the server.
	 * 
	 * @return The status code.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * add more parameter to the client.
	 * 
	 * @param name
	 *            Parameter name.
	 * @param value
	 *            the value.
	 */
	public void addParam(String name, String value) {
		// Duplicates are kept: a name added twice is sent twice and, after the stable name sort in
		// callAPI, signed in insertion order.
		params.add(new SortableBasicNameValuePair(name, value));
	}

	public void addHeader(String name, String value) {
		headers.add(new SortableBasicNameValuePair(name, value));
	}

	/**
	 * The file is read only when a POST with a non-empty parameter list is executed; other methods
	 * leave it attached for a later request.
	 */
	public void attachFile(File _att) {
		attach = _att;
	}

	/**
	 * 用来call 沒有username和password的api
	 * 
	 * @param url
	 * @param method
	 * @return
	 * @throws Exception
	 */
	public Response callApiWithOutUsernameAndPassword(String url,
			RequestMethod method) throws Exception {

		// The nonce is the Base64 of a random UUID string, so each call sends a new one; the
		// timestamp is whole seconds, e.g. 12999 ms gives 12.
		String nonce = Base64.encodeBase64String(UUID.randomUUID().toString()
				.getBytes());
		String sign_method = "HMAC-SHA1";
		long timestamp = System.currentTimeMillis() / 1000;

		ArrayList<SortableBasicNameValuePair> oauth_params = new ArrayList<SortableBasicNameValuePair>();
		oauth_params.add(new SortableBasicNameValuePair("oauth_nonce", nonce));
		oauth_params.add(new SortableBasicNameValuePair(
				"oauth_signature_method", sign_method));
		oauth_params.add(new SortableBasicNameValuePair("oauth_timestamp",
				String.valueOf(timestamp)));
		// Signs with an empty token, and getSignature below gets an empty token secret, so no user
		// token takes part in this request.
		oauth_params.add(new SortableBasicNameValuePair("oauth_token", ""));
		oauth_params.add(new SortableBasicNameValuePair("oauth_version", "1.0"));

		// Added to params so it is also sent as a form or query field. In the else branch it
		// reaches the signature through the params loop; in the attach branch it is added on its
		// own, because multipart body fields are not part of an OAuth 1.0 base string.
		params.add(new SortableBasicNameValuePair("oauth_consumer_key",
				oauth_consumer_key));

		if (attach != null) {
			oauth_params.add(new SortableBasicNameValuePair(
					"oauth_consumer_key", oauth_consumer_key));
		} else {
			for (int i = 0; i < params.size(); i++) {
				SortableBasicNameValuePair param = params.get(i);
				oauth_params.add(param);
			}
		}

		// Sorts by name only; Collections.sort is stable, so equal names keep their insertion
		// order.
		Collections.sort(oauth_params);

		// Each pair is appended with a leading &, which substring(1) drops below; e.g.
		// oauth_nonce=n and oauth_version=1.0 give &oauth_nonce=n&oauth_version=1.0, which is then
		// encoded and joined after the method and the encoded URL.
		String base_string = "";
		for (int i = 0, size = oauth_params.size(); i < size; i++) {
			SortableBasicNameValuePair param = oauth_params.get(i);
			base_string += "&" + param.getName() + "="
					+ OAuthEncoder.encode(param.getValue());

		}

		switch (method) {
		case POST:
			base_string = "POST&" + OAuthEncoder.encode(url) + "&"
					+ OAuthEncoder.encode(base_string.substring(1));
			break;
		case GET:
			base_string = "GET&" + OAuthEncoder.encode(url) + "&"
					+ OAuthEncoder.encode(base_string.substring(1));
			break;
		}

		HMACSha1SignatureService sign = new HMACSha1SignatureService();
		String signature = sign.getSignature(base_string,
				oauth_consumer_secret, "");

		String oauth_header = null;

		// The header repeats the signed oauth_* values; the ordinary parameters appear only in the
		// signature and in the request itself.
		oauth_header = "OAuth  oauth_nonce=\"" + nonce + "\""
				+ ",oauth_signature_method=\"" + sign_method + "\""
				+ ",oauth_timestamp=\"" + timestamp + "\""
				+ ",oauth_consumer_key=\"" + oauth_consumer_key + "\""
				+ ",oauth_token=\"" + "" + "\"" + ",oauth_signature=\""
				+ signature + "\"" + ",oauth_version=\"1.0\"";

		// Appended to headers, so execute copies it onto the outgoing request.
		addHeader("Authorization", oauth_header);

		// Returns the Response object; the fields read by the getters are updated as well.
		return execute(method, url);
	}

	/**
	 * Calls the server like callAPI, but without a connection timeout.
	 * 
	 * @param url
	 * @param method
	 * @return
	 * @throws Exception
	 */
	public String callAPIWithNoTimeout(String url, RequestMethod method)
			throws Exception {
		// Same signing as callAPI with the stored token pair, but the request goes through
		// executeWithNoTimeout and the body is returned from the field.
		Log.i(RestClient.class.getSimpleName(),
				String.format("callAPI: %s", url));
		long startTime = System.currentTimeMillis();

		String nonce = Base64.encodeBase64String(UUID.randomUUID().toString()
				.getBytes());
		String sign_method = "HMAC-SHA1";
		long timestamp = System.currentTimeMillis() / 1000;

		ArrayList<SortableBasicNameValuePair> oauth_params = new ArrayList<SortableBasicNameValuePair>();
		oauth_params.add(new SortableBasicNameValuePair("oauth_nonce", nonce));
		oauth_params.add(new SortableBasicNameValuePair(
				"oauth_signature_method", sign_method));
		oauth_params.add(new SortableBasicNameValuePair("oauth_timestamp",
				String.valueOf(timestamp)));
		oauth_params.add(new SortableBasicNameValuePair("oauth_token",
				oauth_token));
		oauth_params.add(new SortableBasicNameValuePair("oauth_version", "1.0"));

		params.add(new SortableBasicNameValuePair("oauth_consumer_key",
				oauth_consumer_key));

		if (attach != null) {

			oauth_params.add(new SortableBasicNameValuePair(
					"oauth_consumer_key", oauth_consumer_key));
		} else {
			for (int i = 0; i < params.size(); i++) {
				SortableBasicNameValuePair param = params.get(i);
				oauth_params.add(param);
			}
		}

		Collections.sort(oauth_params);

		String base_string = "";
		for (int i = 0, size = oauth_params.size(); i < size; i++) {
			SortableBasicNameValuePair param = oauth_params.get(i);
			base_string += "&" + param.getName() + "="
					+ OAuthEncoder.encode(param.getValue());

		}

		switch (method) {
		case POST:
			base_string = "POST&" + OAuthEncoder.encode(url) + "&"
					+ OAuthEncoder.encode(base_string.substring(1));
			break;
		case GET:
			base_string = "GET&" + OAuthEncoder.encode(url) + "&"
					+ OAuthEncoder.encode(base_string.substring(1));

			break;
		case DELETE:
			base_string = "DELETE&" + OAuthEncoder.encode(url) + "&"
					+ OAuthEncoder.encode(base_string.substring(1));

			break;
		}

		HMACSha1SignatureService sign = new HMACSha1SignatureService();
		String signature = sign.getSignature(base_string,
				oauth_consumer_secret, oauth_token_secret);

		String oauth_header = null;

		oauth_header = "OAuth  oauth_nonce=\"" + nonce + "\","
				+ "oauth_signature_method=\"" + sign_method + "\","
				+ "oauth_timestamp=\"" + timestamp + "\","
				+ "oauth_consumer_key=\"" + oauth_consumer_key + "\","
				+ "oauth_token=\"" + oauth_token + "\","
				+ "oauth_signature=\"" + signature + "\","
				+ "oauth_version=\"1.0\"";

		addHeader("Authorization", oauth_header);

		// The returned Response is dropped; responseString was set by executeRequestWithNoTimeout,
		// is null after a failure, and keeps its earlier value if the reply had no entity.
		executeWithNoTimeout(method, url);

		Log.i(RestClient.class.getSimpleName(), String.format(
				"callAPI %s in %f seconds", url,
				(System.currentTimeMillis() - startTime) / 1000.0f));

		return responseString;
	}

	/**
	 * The central function that allows calling to the server.
	 * 
	 * @param url
	 *            The url to be called in string.
	 * @param method
	 *            GET or POST method.
	 * @return The String that server returned. In case of error, simply set the
	 *         exception with no string.
	 * @throws Exception
	 *             in case there is any error from calling the server.
	 */

	public String callAPI(String url, RequestMethod method) throws Exception {

		Log.i(RestClient.class.getSimpleName(),
				String.format("callAPI: %s", url));
		// The start time only feeds the duration log at the end.
		long startTime = System.currentTimeMillis();

		String nonce = Base64.encodeBase64String(UUID.randomUUID().toString()
				.getBytes());
		String sign_method = "HMAC-SHA1";
		long timestamp = System.currentTimeMillis() / 1000;

		ArrayList<SortableBasicNameValuePair> oauth_params = new ArrayList<SortableBasicNameValuePair>();
		oauth_params.add(new SortableBasicNameValuePair("oauth_nonce", nonce));
		oauth_params.add(new SortableBasicNameValuePair(
				"oauth_signature_method", sign_method));
		oauth_params.add(new SortableBasicNameValuePair("oauth_timestamp",
				String.valueOf(timestamp)));
		// Token and token secret come from the static fields filled by authenticate, login or the
		// setters.
		oauth_params.add(new SortableBasicNameValuePair("oauth_token",
				oauth_token));
		oauth_params.add(new SortableBasicNameValuePair("oauth_version", "1.0"));

		params.add(new SortableBasicNameValuePair("oauth_consumer_key",
				oauth_consumer_key));

		// With a file attached only the oauth_* fields and the consumer key are signed; otherwise
		// every queued parameter is signed, including any left from an earlier call without
		// prepare().
		if (attach != null) {

			oauth_params.add(new SortableBasicNameValuePair(
					"oauth_consumer_key", oauth_consumer_key));
		} else {
			for (int i = 0; i < params.size(); i++) {
				SortableBasicNameValuePair param = params.get(i);
				oauth_params.add(param);
			}
		}

		Collections.sort(oauth_params);

		String base_string = "";
		for (int i = 0, size = oauth_params.size(); i < size; i++) {
			SortableBasicNameValuePair param = oauth_params.get(i);
			base_string += "&" + param.getName() + "="
					+ OAuthEncoder.encode(param.getValue());

		}

		// The method name becomes the first part of the three-part base string METHOD&url&params.
		switch (method) {
		case POST:
			base_string = "POST&" + OAuthEncoder.encode(url) + "&"
					+ OAuthEncoder.encode(base_string.substring(1));
			break;
		case GET:
			base_string = "GET&" + OAuthEncoder.encode(url) + "&"
					+ OAuthEncoder.encode(base_string.substring(1));

			break;
		case DELETE:
			base_string = "DELETE&" + OAuthEncoder.encode(url) + "&"
					+ OAuthEncoder.encode(base_string.substring(1));

			break;
		}

		HMACSha1SignatureService sign = new HMACSha1SignatureService();
		// The HMAC is keyed by both the consumer secret and the token secret, as OAuth 1.0
		// HMAC-SHA1 signing uses both.
		String signature = sign.getSignature(base_string,
				oauth_consumer_secret, oauth_token_secret);

		String oauth_header = null;

		oauth_header = "OAuth  oauth_nonce=\"" + nonce + "\","
				+ "oauth_signature_method=\"" + sign_method + "\","
				+ "oauth_timestamp=\"" + timestamp + "\","
				+ "oauth_consumer_key=\"" + oauth_consumer_key + "\","
				+ "oauth_token=\"" + oauth_token + "\","
				+ "oauth_signature=\"" + signature + "\","
				+ "oauth_version=\"1.0\"";

		addHeader("Authorization", oauth_header);

		// execute also updates the responseCode, message and responseString fields behind the
		// getters.
		Response r = execute(method, url);

		Log.d(RestClient.class.getSimpleName(), String.format(
				"callAPI %s in %f seconds", url,
				(System.currentTimeMillis() - startTime) / 1000.0f));

		// Body text of the reply; null if the request failed or the reply had no entity.
		return r.responseString;
	}

	/**
	 * The central function that allows calling to the server, without a
	 * connection timeout.
	 * 
	 * @param url
	 *            The url to be called in string.
	 * @param method
	 *            GET or POST method.
	 * @return The response from the server, or null for an unsupported
	 *         method.
	 * @throws Exception
	 *             in case there is any error from calling the server.
	 */
	public Response executeWithNoTimeout(RequestMethod method, String url)
			throws Exception {

		// create a response
		Response response = null;
		// Only POST and GET are built here; any other method leaves response null.
		switch (method) {
		case POST:
			HttpPost request = new HttpPost(url);
			for (NameValuePair h : headers) {
				request.addHeader(h.getName(), h.getValue());
			}

			// Without a file the parameters go as a UTF-8 form body; with an empty list no body is
			// set.
			if (attach == null) {
				if (!params.isEmpty()) {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				}
			} else {
				// Multipart body: each parameter as a UTF-8 text part, then the file under media.
				// attach is cleared so the next request does not resend it; with an empty list the
				// file is neither sent nor cleared.
				if (!params.isEmpty()) {
					MultipartEntity mpEntity = new MultipartEntity();
					for (int i = 0; i < params.size(); i++) {
						NameValuePair param = params.get(i);
						FormBodyPart body = new FormBodyPart(param.getName(),
								new StringBody(param.getValue(), Charset
										.forName("UTF-8")));
						mpEntity.addPart(body);
					}

					ContentBody cbFile = new FileBody(attach);
					mpEntity.addPart("media", cbFile);
					attach = null;

					request.setEntity(mpEntity);
				}
			}

			response = executeRequestWithNoTimeout(request);
			break;
		case GET:
			// Query string built by hand: the first pair follows ?, later ones follow &; e.g. a=1
			// and b=x y give ?a=1&b=x+y. Only values are URL-encoded, names are used as given.
			String combinedParams = "";
			if (!params.isEmpty()) {
				combinedParams += "?";
				for (NameValuePair p : params) {
					String paramString = p.getName() + "="
							+ URLEncoder.encode(p.getValue(), "UTF-8");
					if (combinedParams.length() > 1) {
						combinedParams += "&" + paramString;
					} else {
						combinedParams += paramString;
					}
				}
			}
			HttpGet getRequest = new HttpGet(url + combinedParams);
			for (NameValuePair h : headers) {
				getRequest.addHeader(h.getName(), h.getValue());
			}

			response = executeRequestWithNoTimeout(getRequest);
			break;
		}
		return response;
	}

	/**
	 * The central function that allows calling to the server.
	 * 
	 * @param url
	 *            The url to be called in string.
	 * @param method
	 *            GET, POST or DELETE method.
	 * @return The response from the server, or null for an unsupported
	 *         method.
	 * @throws Exception
	 *             in case there is any error from calling the server.
	 */
	public Response execute(RequestMethod method, String url) throws Exception {

		// create a response
		Response response = null;
		// Same request building as executeWithNoTimeout, but each request goes through
		// executeRequest with its connection timeout.
		switch (method) {
		case POST:
			HttpPost request = new HttpPost(url);
			for (NameValuePair h : headers) {
				request.addHeader(h.getName(), h.getValue());
			}

			if (attach == null) {
				if (!params.isEmpty()) {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				}
			} else {
				if (!params.isEmpty()) {
					MultipartEntity mpEntity = new MultipartEntity();
					for (int i = 0; i < params.size(); i++) {
						NameValuePair param = params.get(i);
						FormBodyPart body = new FormBodyPart(param.getName(),
								new StringBody(param.getValue(), Charset
										.forName("UTF-8")));
						mpEntity.addPart(body);
					}

					ContentBody cbFile = new FileBody(attach);
					mpEntity.addPart("media", cbFile);
					attach = null;

					request.setEntity(mpEntity);
				}
			}

			response = executeRequest(request);
			break;
		// DELETE shares this branch and is sent as an HttpGet with the parameters in the query
		// string.
		case GET:
		case DELETE:
			String combinedParams = "";
			if (!params.isEmpty()) {
				combinedParams += "?";

				for (NameValuePair p : params) {
					String paramString = p.getName() + "="
							+ URLEncoder.encode(p.getValue(), "UTF-8");
					if (combinedParams.length() > 1) {
						combinedParams += "&" + paramString;
					} else {
						combinedParams += paramString;
					}
				}
			}
			HttpGet getRequest = new HttpGet(url + combinedParams);
			for (NameValuePair h : headers) {
				getRequest.addHeader(h.getName(), h.getValue());
			}

			response = executeRequest(getRequest);
			break;
		}
		return response;
	}

	/**
	 * Real perform an Http request to the server with no timeout
	 * 
	 * @param request
	 *            The pass on request.
	 * @return The output in string.
	 */
	private Response executeRequestWithNoTimeout(HttpUriRequest request) {

		// A client with no extra params, so the connection timeout is left at the library's
		// default.
		HttpClient client = new DefaultHttpClient();

		Response mResponse = new Response();
		try {
			HttpResponse httpResponse = client.execute(request);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			message = httpResponse.getStatusLine().getReasonPhrase();

			HttpEntity entity = httpResponse.getEntity();

			// set the http code and message to a response object
			mResponse.responseCode = responseCode;
			mResponse.message = message;

			// result the string into response object
			if (entity != null) {
				InputStream instream = entity.getContent();
				responseString = convertStreamToString(instream);
				mResponse.responseString = responseString;
				instream.close();
			}
		} catch (Exception e) {
			// On any failure the field reports no response, and the returned Response keeps its
			// defaults, code -1 and a null body.
			responseCode = Response.CODE_NO_RESPONSE;
			responseString = null;
			client.getConnectionManager().shutdown();
			e.printStackTrace();
		}
		return mResponse;
	}

	/**
	 * Real perform an Http request to the server.
	 * 
	 * @param request
	 *            The pass on request.
	 * @return The output in string.
	 */
	private Response executeRequest(HttpUriRequest request) {

		// add timeout to the execution
		HttpParams httpParams = new BasicHttpParams();
		// Limits connection setup to TIME_OUT (30 000 ms); reading the reply is not limited here.
		HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
		HttpClient client = new DefaultHttpClient(httpParams);
		Response mResponse = new Response();

		try {
			HttpResponse httpResponse = client.execute(request);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			message = httpResponse.getStatusLine().getReasonPhrase();

			HttpEntity entity = httpResponse.getEntity();

			// set the http code and message to a response object
			mResponse.responseCode = responseCode;
			mResponse.message = message;

			// result the string into response object
			if (entity != null) {
				InputStream instream = entity.getContent();
				responseString = convertStreamToString(instream);
				mResponse.responseString = responseString;
				instream.close();
			}
		} catch (Exception e) {
			responseCode = Response.CODE_NO_RESPONSE;
			responseString = null;
			e.printStackTrace();
		} finally {
			// A new client is made per request, and shutting it down in finally releases its
			// connections on success and on failure.
			client.getConnectionManager().shutdown();
		}
		return mResponse;
	}

	public void executeRequest(String url, RequestMethod method) {

	}

	/**
	 * Helper class for change response stream to string.
	 * 
	 * @param is
	 *            Stream to change to string.
	 * @return The String generate by the stream.
	 */
	private static String convertStreamToString(InputStream is) {
		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// readLine drops line endings and one \n is appended per line, so \r\n becomes \n and
			// a non-empty body always ends in \n; e.g. a=1\r\nb=2 gives a=1\nb=2\n.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Read errors are rethrown unchecked; executeRequest catches them as a failed request.
			throw new RuntimeException(e);
		} finally {
			try {
				// Closes the stream whether or not reading succeeded.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * authenticate a user on the server + xAuth authentication + encode
	 * process.
	 * 
	 * @param context
	 *            the app context.
	 * @return The response form the server if any.
	 * @throws Exception
	 *             this is generate if the error cause the server going wrong.
	 */
	public XAuthResponse authenticate(Context context) throws Exception {
		String url = null;
		HMACSha1SignatureService sign = new HMACSha1SignatureService();

		Log.e("RestClient", String.format("authenticate user %s", username));

		// The sign-in URL can be overridden by a system property; otherwise the built-in address
		// is used.
		url = System.getProperty("mimo.signin.url", "https://www.service.example/api/oauth/access_token");

		/* OAUTH params */
		addParam("oauth_consumer_key", oauth_consumer_key);
		String nonce = Base64.encodeBase64String(UUID.randomUUID().toString()
				.getBytes());
		addParam("oauth_nonce", nonce);

		String sign_method = "HMAC-SHA1";
		addParam("oauth_signature_method", sign_method);

		long timestamp = System.currentTimeMillis() / 1000;
		addParam("oauth_timestamp", timestamp + "");

		addParam("oauth_version", "1.0");

		/* xAuth params */
		addParam("x_auth_mode", "client_auth");
		addParam("x_auth_password", password);
		addParam("x_auth_username", username);

		String base_string = "";
		// No sort here: the parameters above were added in alphabetical name order, so insertion
		// order already is the OAuth order. This relies on params holding nothing else beforehand,
		// and adding a parameter out of order would change the signature.
		for (int i = 0; i < params.size(); i++) {
			NameValuePair param = params.get(i);
			base_string += "&" + param.getName() + "="
					+ OAuthEncoder.encode(param.getValue());
		}
		base_string = "POST&" + OAuthEncoder.encode(url) + "&"
				+ OAuthEncoder.encode(base_string.substring(1));

		// Two-argument getSignature: no token secret exists yet at sign-in.
		String signature = sign.getSignature(base_string,
				oauth_consumer_secret);

		String oauth_header = "OAuth oauth_nonce=\"" + nonce + "\","
				+ "oauth_signature_method=\"" + sign_method + "\","
				+ "oauth_timestamp=\"" + timestamp + "\","
				+ "oauth_consumer_key=\"" + oauth_consumer_key + "\","
				+ "oauth_signature=\"" + signature + "\","
				+ "oauth_version=\"1.0\"";

		addHeader("Authorization", oauth_header);

		// After signing, the body keeps only the three xAuth fields; the oauth_* values reach the
		// server solely through the Authorization header.
		params = new ArrayList<SortableBasicNameValuePair>();
		addParam("x_auth_mode", "client_auth");
		addParam("x_auth_password", password);
		addParam("x_auth_username", username);

		execute(RequestMethod.POST, url);

		// Success needs status 200 and a body starting with oauth_token. E.g.
		// oauth_token=abc&oauth_token_secret=def\n splits into two pairs, and trim() removes the
		// trailing newline, giving abc and def. A network failure leaves responseCode at -1, so
		// startsWith is never reached with a null body.
		if (responseCode == HttpURLConnection.HTTP_OK && responseString.startsWith("oauth_token")) {
			String[] tokens = responseString.split("&");
			for (int i = 0; i < tokens.length; i++) {
				String[] tmp = tokens[i].split("=");
				if (tmp[0].equalsIgnoreCase("oauth_token")) {
					oauth_token = tmp[1].trim();
				} else if (tmp[0].equalsIgnoreCase("oauth_token_secret")) {
					oauth_token_secret = tmp[1].trim();
				}
			}

			// Hands the credentials and the new token pair to LoginHandler; login() does not make
			// this call.
			LoginHandler.handleNewUser(context, username, password,
					oauth_token, oauth_token_secret);
			XAuthResponse resp = new XAuthResponse();
			resp.setError("OK");
			isLogin = true;
			Log.e(RestClient.class.getSimpleName(), String.format(
					"authenticate %s ok", username));
			return resp;
		} else {
			// Any other reply is parsed as JSON into an XAuthResponse and returned as is.
			XAuthResponse resp = gson.fromJson(responseString,
					XAuthResponse.class);
			Log.e(RestClient.class.getSimpleName(), String.format(
					"authenticate %s failed", username));
			isLogin = false;
			return resp;
		}
	}

	/**
	 * Same xAuth exchange as authenticate but without a Context: it answers OK at once when this
	 * instance is already logged in, and on success keeps the token pair only in the static
	 * fields.
	 */
	public XAuthResponse login() throws Exception {
		String url = null;
		HMACSha1SignatureService sign = new HMACSha1SignatureService();

		if (!isLogin) {

			Log.e("RestClient", "login");
			url = System.getProperty("mimo.signin.url", "https://www.service.example/api/oauth/access_token");

			/* OAUTH params */
			addParam("oauth_consumer_key", oauth_consumer_key);
			String nonce = Base64.encodeBase64String(UUID.randomUUID()
					.toString().getBytes());
			addParam("oauth_nonce", nonce);

			String sign_method = "HMAC-SHA1";
			addParam("oauth_signature_method", sign_method);

			long timestamp = System.currentTimeMillis() / 1000;
			addParam("oauth_timestamp", timestamp + "");

			addParam("oauth_version", "1.0");

			/* xAuth params */
			addParam("x_auth_mode", "client_auth");
			addParam("x_auth_password", password);
			addParam("x_auth_username", username);

			String base_string = "";
			for (int i = 0; i < params.size(); i++) {
				NameValuePair param = params.get(i);
				base_string += "&" + param.getName() + "="
						+ OAuthEncoder.encode(param.getValue());
			}
			base_string = "POST&" + OAuthEncoder.encode(url) + "&"
					+ OAuthEncoder.encode(base_string.substring(1));

			String signature = sign.getSignature(base_string,
					oauth_consumer_secret);

			String oauth_header = "OAuth oauth_nonce=\"" + nonce + "\","
					+ "oauth_signature_method=\"" + sign_method + "\","
					+ "oauth_timestamp=\"" + timestamp + "\","
					+ "oauth_consumer_key=\"" + oauth_consumer_key + "\","
					+ "oauth_signature=\"" + signature + "\","
					+ "oauth_version=\"1.0\"";

			addHeader("Authorization", oauth_header);

			// As in authenticate, the signed oauth_* parameters are dropped from the body and only
			// the xAuth fields are posted.
			params = new ArrayList<SortableBasicNameValuePair>();
			addParam("x_auth_mode", "client_auth");
			addParam("x_auth_password", password);
			addParam("x_auth_username", username);

			this.execute(RequestMethod.POST, url);

			if (responseCode == HttpURLConnection.HTTP_OK && responseString.startsWith("oauth_token")) {
				String[] tokens = responseString.split("&");
				for (int i = 0; i < tokens.length; i++) {
					String[] tmp = tokens[i].split("=");
					if (tmp[0].equalsIgnoreCase("oauth_token")) {
						oauth_token = tmp[1].trim();
					} else if (tmp[0].equalsIgnoreCase("oauth_token_secret")) {
						oauth_token_secret = tmp[1].trim();
					}
				}

				XAuthResponse callback = new XAuthResponse();
				callback.setError("OK");
				isLogin = true;
				Log.e(RestClient.class.getSimpleName(), "login ok");
				return callback;
			} else {
				// On failure isLogin stays false, so the next call runs the exchange again.
				XAuthResponse resp = gson.fromJson(responseString,
						XAuthResponse.class);
				Log.e(RestClient.class.getSimpleName(), "login failed");
				return resp;
			}
		} else {
			XAuthResponse callback = new XAuthResponse();
			callback.setError("OK");
			isLogin = true;
			return callback;
		}
	}

	/**
	 * PNG compression is lossless, so the quality argument 100 has no effect; null is returned if
	 * compression throws, e.g. for a null bitmap.
	 */
	public static byte[] getBytes(Bitmap bitmap) {
		byte[] image = null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			image = stream.toByteArray();
		} catch (Exception ex) {
			Log.e(RestClient.class.getName(), "fail to change bitmap to byte");
		}

		return image;
	}

	/**
	 * Returns null when decoding fails or throws, e.g. for a null array, whose length access is
	 * caught.
	 */
	public static Bitmap getImage(byte[] image) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		} catch (Exception ex) {
		}

		return bitmap;
	}

	/**
	 * 從網站上讀取圖片
	 * 
	 * @param src
	 * @return
	 */
	public static Bitmap getBitmapFromURL(String src) {
		// GIF addresses are decoded straight from the network each time; other images are cached
		// on external storage under the URL's String.hashCode, which may be negative, e.g.
		// -123456.
		Bitmap bitmap = null;
		try {
			if (src.endsWith("gif")) {

				bitmap = getBitmapFromUrl(src);
			} else {
				File mimofilepath = new File(
						Environment.getExternalStorageDirectory(),
						src.hashCode() + "");
				// Downloads into name.tmp and renames only after the copy finishes, so a failed
				// copy never leaves a partial file under the cached name and the next call tries
				// again.
				if (!mimofilepath.exists()) {
					InputStream is = new URL(src).openStream();
					File tmp = new File(mimofilepath.getPath() + ".tmp");
					OutputStream os = new FileOutputStream(tmp);
					copyStream(is, os);
					os.close();
					is.close();
					tmp.renameTo(mimofilepath);
				}
				bitmap = BitmapFactory.decodeFile(mimofilepath
						.getAbsolutePath());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Opens a plain connection and decodes the stream without caching; returns null on any
	 * failure.
	 */
	private static Bitmap getBitmapFromUrl(String src) {
		Bitmap myBitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myBitmap;
	}

	/**
	 * Neither stream is closed here; the caller closes both.
	 */
	private static void copyStream(InputStream is, OutputStream os) {
		try {
			byte[] bytes = new byte[1024];
			for (;;) {
				// Copies in 1 KB chunks. A read or write error ends the copy and is
				// rethrown unchecked.
				int count = is.read(bytes, 0, 1024);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static String getFileFromURL(String src) {
		// src must contain a dot, since lastIndexOf gives -1 otherwise and substring(-1) throws
		// before the try. E.g. a path ending in report.pdf gives .pdf and the file
		// mimofiledownload.pdf; every download with the same extension overwrites that one file.
		String extend = src.substring(src.lastIndexOf("."));
		File myPath = new File(Environment.getExternalStorageDirectory(),
				"mimofiledownload" + extend);

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		String ret_path = null;

		try {
			URL url = new URL(src);
			URLConnection ucon = url.openConnection();

			InputStream is = ucon.getInputStream();
			bis = new BufferedInputStream(is);
			bos = new BufferedOutputStream(new FileOutputStream(
					myPath.getPath()));

			int current = 0;
			// Copies byte by byte through the buffered streams.
			while ((current = bis.read()) != -1) {
				bos.write(current);
			}

			ret_path = myPath.getPath();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Path of the saved file, or null if the download failed.
		return ret_path;

	}

	/**
	 * A refactor response with http response code and the string output.
	 */
	public class Response {

		/**
		 * Indicate the error don't have anything from the server.
		 */
		public static final int CODE_NO_RESPONSE = -1;
		public String responseString;
		public String message;
		/**
		 * Starts at CODE_NO_RESPONSE, so a request that fails before any reply still reports -1.
		 */
		public int responseCode = CODE_NO_RESPONSE;

		@Override
		public String toString() {
			return "Response [responseString=" + responseString + ", message="
					+ message + ", responseCode=" + responseCode + "]";
		}

	}

	/**
	 * Pair ordered by name only, for sorting OAuth parameters; String.compareTo compares UTF-16
	 * code units, so uppercase names sort before lowercase ones and equal names compare as 0.
	 */
	private class SortableBasicNameValuePair extends BasicNameValuePair
			implements Comparable {

		public SortableBasicNameValuePair(String name, String value) {
			super(name, value);
		}

		@Override
		public int compareTo(Object another) {
			// Any argument of another type makes this cast throw ClassCastException.
			SortableBasicNameValuePair tmp = (SortableBasicNameValuePair) another;
			return this.getName().compareTo(tmp.getName());
		}

	}
}
