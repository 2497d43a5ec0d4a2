/*
 * Runs signed HTTP API calls on a shared thread pool, reports each outcome to an
 * OnServiceListener, and falls back to a disk cache when I/O fails. loadMethod and loadCache wrap
 * the request in a ThreadLoad and queue it on the pool. Its run either reads the cache or calls
 * load. load signs the call with an OAuth 1.0 HMAC-SHA1 Authorization header and writes either a
 * form-encoded body or a multipart body carrying a File or Bitmap. On HTTP 200 it stores the
 * response text in the CCache, keyed by the request, before handing it to the listener. Calls made
 * after destroy are dropped without a callback.
 */
package esse.emc2.services;

import android.graphics.Bitmap;
import android.util.Log;

import esse.emc2.client.util.Base64;
import esse.emc2.client.util.HMACSha1SignatureService;
import esse.emc2.client.util.OAuthEncoder;
import esse.emc2.mimo.services.MimoServiceConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.util.EncodingUtils;

public class ServiceConnection {
	public static final int CONNECT_TIME_OUT = 20000;
	public static final int READ_TIME_OUT = 30000;
	/**
	 * Negative codes passed as the code argument of onDataError or onGetData, next to HTTP status
	 * codes that load forwards unchanged.
	 */
	public static final int NOT_DATA_ERROR = -1;
	public static final int UNKNOW_ERROR = -2;
	public static final int CONNECTION_ERROR = -3;
	public static final int CONNECTION_ERROR_WITH_CACHE = -4;
	public static final int ERROR_EXIT = -5;
	public static final int NOT_FOUND_ERROR = -6;

	/**
	 * Separates multipart parts in load and must equal the boundary named in the Content-Type
	 * header there.
	 */
	private static final String boundary = "MxHOHF2nJ1l563PQml7eF-va4AlOyy";
	private static final String twoHyphens = "--";
	private static final String crlf = "\r\n";
	private static final String tag = ServiceConnection.class.getSimpleName();
	/**
	 * Stays null when cacheDir is null or opening fails. The cache reads below then throw, the
	 * exception is swallowed, and no cached data is delivered.
	 */
	public CCache cache;
	private static final int MAX_DOWN_THREAD = 3;
	private static final String oauth_consumer_key = "YOUR_CONSUMER_KEY";
	private static final String oauth_consumer_secret = "YOUR_CONSUMER_SECRET";
	private static final int MAX_LENGTH = 40;
	private ThreadPoolExecutor pool;
	/**
	 * Bounded at 40. Once it is full the pool grows past its 3 core threads up to 40. Beyond that,
	 * execute throws RejectedExecutionException, which the load methods swallow, so the request is
	 * silently lost.
	 */
	private ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(MAX_LENGTH);

	public enum RequestMethod{
		POST, GET, DELETE
	};
	
	public ServiceConnection(String cacheDir){
		if (cache == null && cacheDir != null){
			try {
				cache = new CCache(new File(cacheDir));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Threads above the core count end after 15 idle seconds.
		pool = new ThreadPoolExecutor(MAX_DOWN_THREAD, MAX_LENGTH, 15, TimeUnit.SECONDS, queue, new ThreadFactory() {
			
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("Mimo-api-thread");
				return t;
			}
		});
	}

	/**
	 * Drops queued tasks and lets running ones finish. Once the fields are nulled, every later
	 * execute throws NullPointerException, and the callers swallow it.
	 */
	public void destroy() {
		try {
			queue.clear();
			queue = null;
			pool.shutdown();
			pool = null;
		} catch (Exception e) {}
	}

	/**
	 * Discards only tasks not yet started; the pool stays usable.
	 */
	public void stop() {
		try {
			queue.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeCallback(int hashCode) {
	}

	/**
	 * Queues a cache-only read. On a hit the listener gets onGetData with
	 * CONNECTION_ERROR_WITH_CACHE; on a miss it gets no callback.
	 */
	public void loadCache(RequestObject robj, ResultObject result, MimoServiceConnection.ApiMethod methodType, Object info, OnServiceListener mCallback) {
		ThreadLoad td = new ThreadLoad(robj, result, mCallback, info, methodType,  cache);
		td.isFromCache = true;
		try {
			pool.execute(td);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Same lookup as loadCache but on the calling thread, so the callback runs on that thread.
	 */
	public void loadCacheSync(RequestObject robj, ResultObject result, MimoServiceConnection.ApiMethod methodType, Object info, OnServiceListener mCallback) {
		try{
			// Gives the request the same extra parameter that getAuthorizationHeader appends
			// before load caches a response, so the derived key can match.
			robj.addParam("oauth_consumer_key", oauth_consumer_key);
			String sCache = cache.get(ThreadLoad.getCacheKey(robj));
			if (sCache != null){
				result.isFromCache = true;		
				result.setData(sCache, true, info);
				mCallback.onGetData(result, CONNECTION_ERROR_WITH_CACHE, "Connection error. Use data from cache", methodType, info);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Always applies the connect and read timeouts.
	 */
	public void loadMethod(RequestObject robj, ResultObject result, MimoServiceConnection.ApiMethod methodType, Object info, OnServiceListener mCallback) {
		ThreadLoad td = new ThreadLoad(robj, result, mCallback, info, methodType,  cache);
		td.isTimeOut = true;
		try {
			pool.execute(td);
		} catch (Exception e) {
		}
	}
	
	/**
	 * With isTimeOut false no timeouts are set, leaving HttpURLConnection's defaults.
	 */
	public void loadMethod(RequestObject robj, ResultObject result, MimoServiceConnection.ApiMethod methodType,  Object info, OnServiceListener mCallback, boolean isTimeOut) {
		ThreadLoad td = new ThreadLoad(robj, result, mCallback, info, methodType, cache);
		td.isTimeOut = isTimeOut;
		try {
			pool.execute(td);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Carries one request through to a single listener callback path. Flags must be set before the
	 * task is queued.
	 */
	private static class ThreadLoad implements Runnable {
		RequestObject requestObject;
		OnServiceListener listener;
		ResultObject resultObject;
		Object info;
		/**
		 * isFromCache makes run skip the network entirely; isTimeOut chooses whether load sets
		 * timeouts.
		 */
		boolean isTimeOut = true, isFromCache = false;
		private CCache cache;
		private MimoServiceConnection.ApiMethod methodType;
		
		public ThreadLoad(RequestObject requestObject, ResultObject resultObject, OnServiceListener listener,  Object info, MimoServiceConnection.ApiMethod methodType, CCache cache){
			this.requestObject = requestObject;
			this.resultObject = resultObject;
			this.info = info;
			this.listener = listener;
			this.cache = cache;
			this.methodType=methodType;
		}
		
		
		// Cache key is the Base64 form of the request's string representation
		public static String getCacheKey(RequestObject requestObject) throws Exception{
			// Two requests share a cache entry only when their toString results are identical.
			return new String(Base64.encodeBase64(requestObject.toString().getBytes()));
		}
		
		@Override
		public void run() {
			if (isFromCache){
				requestObject.addParam("oauth_consumer_key", oauth_consumer_key);
				loadCache(false);					
			}else
				load(isTimeOut);
		}
		
		/**
		 * Builds the OAuth 1.0 header. The nonce and timestamp are put into both the signed base
		 * string and the header, so both carry the same values.
		 */
		private String getAuthorizationHeader(RequestMethod method, String url, ArrayList<SortableBasicNameValuePair> params, Object attach) throws Exception{			
			String nonce = Base64.encodeBase64String(UUID.randomUUID().toString().getBytes());
			// OAuth timestamps are in seconds, so milliseconds are divided by 1000.
			long timestamp = new Date().getTime()/1000;
			ArrayList<SortableBasicNameValuePair> values = new ArrayList<SortableBasicNameValuePair>();
			values.add(new SortableBasicNameValuePair("oauth_nonce", nonce));
			values.add(new SortableBasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
			values.add(new SortableBasicNameValuePair("oauth_timestamp", String.valueOf(timestamp)));
			values.add(new SortableBasicNameValuePair("oauth_version", "1.0"));
			values.add(new SortableBasicNameValuePair("oauth_token", requestObject.oauth_token));
			values.add(new SortableBasicNameValuePair("oauth_consumer_key", oauth_consumer_key));			
			// With an attachment the body is multipart, so request parameters are left out of the
			// signature.
			if (attach == null){
				for (int i = 0; i < params.size(); i++) {
					SortableBasicNameValuePair param = params.get(i);
					values.add(param);
				}
			}
			// Modifies the caller's params list after it has been copied into values. The key is
			// therefore sent in the body and affects the cache key, but is signed only once.
			params.add(new SortableBasicNameValuePair("oauth_consumer_key", oauth_consumer_key));
			// Sorts by name only; Collections.sort is stable, so pairs with equal names keep their
			// insertion order.
			Collections.sort(values);
			String baseString = "";
			// Names are left raw and values are encoded. For example, entries a=1 and b=2 give
			// "&a=1&b=2", and substring(1) removes the leading '&'. values always holds the six
			// oauth entries, so that '&' is always present.
			for (int i = 0, size = values.size(); i < size; i++) {
				SortableBasicNameValuePair param = values.get(i);
				baseString += "&" + param.getName() + "=" + OAuthEncoder.encode(param.getValue());
			}
			// Base string is METHOD&encoded-url&encoded-params. The URL must be the same one the
			// request is sent to.
			switch (method) {
				case POST:
					baseString = "POST&" + OAuthEncoder.encode(url) + "&" + OAuthEncoder.encode(baseString.substring(1));
					break;
				case GET:			
					baseString = "GET&" + OAuthEncoder.encode(url) + "&" + OAuthEncoder.encode(baseString.substring(1));
					break;
				case DELETE:
					baseString = "DELETE&" + OAuthEncoder.encode(url) + "&" + OAuthEncoder.encode(baseString.substring(1));
					break;
			}
			HMACSha1SignatureService sign = new HMACSha1SignatureService();
			// Signing key combines the consumer secret and the request's token secret.
			String signString = sign.getSignature(baseString, oauth_consumer_secret, requestObject.oauth_token_secret);
			String signHeader = "OAuth oauth_nonce=\""+ nonce +"\",oauth_signature_method=\"HMAC-SHA1\",oauth_timestamp=\""+ timestamp+"\"," + 
								"oauth_consumer_key=\""+oauth_consumer_key+"\",oauth_token=\""+requestObject.oauth_token+"\"," +
								"oauth_signature=\""+ signString + "\",oauth_version=\"1.0\"";
			return signHeader;
		}
		
		/**
		 * The POST and GET/DELETE branches produce the same string: name=value pairs with values
		 * URL-encoded as UTF-8. For example, a=1 and b="x y" give "a=1&b=x+y". '&' is added once
		 * the string is longer than one character.
		 */
		private String getStringParams(RequestMethod method, ArrayList<SortableBasicNameValuePair> params) throws UnsupportedEncodingException{			
			String combinedParams = null;
			switch (method) {
				case POST:
					combinedParams = "";
					if(!params.isEmpty()){
					    for (NameValuePair p : params)
					    {
					        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
					        if (combinedParams.length() >1)
					        {
					            combinedParams  += "&" + paramString;
					        }
					        else
					        {
					            combinedParams += paramString;
					        }
					    }
					}
					return combinedParams;
				case GET:
				case DELETE:
					combinedParams = "";
					if(!params.isEmpty()){
					    for (NameValuePair p : params)
					    {
					        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
					        if (combinedParams.length() >1)
					        {
					            combinedParams  += "&" + paramString;
					        }
					        else
					        {
					            combinedParams += paramString;
					        }
					    }
					}
					return combinedParams;
				default:
					return null;
			}
		}
												

		/**
		 * Runs on a pool thread. Every outcome ends in onGetData, onDataError, or, for I/O
		 * failures, a cache delivery followed by onDataError.
		 */
		protected void load(boolean isTimeOut) {
			Log.i(tag, "callApi: " + requestObject.url);
			URL url;
			try {
				url = new URL(requestObject.url);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				// A malformed URL is reported as UNKNOW_ERROR with no cache fallback.
				listener.onDataError(UNKNOW_ERROR, e1.getMessage(), methodType, info);
				return;
			};
			HttpURLConnection httpUrlConnection = null;
			// Set only after the success path has disconnected, so finally does not disconnect
			// twice.
			boolean done = false;
			try {
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				if (isTimeOut) {
					httpUrlConnection.setConnectTimeout(CONNECT_TIME_OUT);
					httpUrlConnection.setReadTimeout(READ_TIME_OUT);
				}
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setRequestMethod(requestObject.method.toString());
				// Request headers can only be set before connect(). This call also appends the
				// consumer key to params, which the form body below includes.
				String signHeader = getAuthorizationHeader(requestObject.method, requestObject.url, requestObject.params, requestObject.attach);
				httpUrlConnection.addRequestProperty("Authorization", signHeader);
				if (requestObject.attach != null){
					httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
					httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
					httpUrlConnection.addRequestProperty("charset", "utf-8");
					httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				}else{		
					httpUrlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					httpUrlConnection.addRequestProperty("charset", "utf-8");				
				}
				httpUrlConnection.connect();
				DataOutputStream os = new DataOutputStream(httpUrlConnection.getOutputStream());
				if (requestObject.attach != null){
					// Each parameter becomes its own part, with its value written as UTF-8 bytes.
					for (Iterator<SortableBasicNameValuePair> i = requestObject.params.iterator(); i.hasNext();){
						SortableBasicNameValuePair p = i.next();
						os.writeBytes(twoHyphens + boundary + crlf);
						os.writeBytes("Content-Disposition: form-data; name=\"" + p.getName() + "\";" + " Content-Type: application/x-www-form-urlencoded; charset=UTF-8; Content-Transfer-Encoding: 8bit"
								+ crlf);
						os.writeBytes(crlf);
						os.write(EncodingUtils.getBytes(p.getValue(), "UTF-8"));
						os.writeBytes(crlf);
						os.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
					}
					os.writeBytes(twoHyphens + boundary + crlf);
					// The file part is always named media with filename image.png, whatever the
					// source.
					os.writeBytes("Content-Disposition: form-data; name=\"media\"; filename=\"image.png\";" + " Content-Type: application/octet-stream; Content-Transfer-Encoding: binary" + crlf);
					os.writeBytes(crlf);
					// An attach that is neither File nor Bitmap leaves the media part empty.
					if (requestObject.attach instanceof File){
						FileInputStream fis = new FileInputStream((File) requestObject.attach);
						byte[] arr = new byte[fis.available()];
						fis.read(arr);
						fis.close();
						os.write(arr);
					}else if (requestObject.attach instanceof Bitmap){
						Bitmap bmp = (Bitmap) requestObject.attach;
						// Writes PNG straight into the request stream; PNG is lossless, so the
						// quality value 100 has no effect.
						bmp.compress(Bitmap.CompressFormat.PNG, 100, os);			
					}
					os.writeBytes(crlf);
					os.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
				}else{
					// Values are already URL-encoded to ASCII, so the default charset of getBytes
					// does not change them.
					byte[] params = getStringParams(requestObject.method, requestObject.params).getBytes();
					os.write(params);
				}
				os.flush();
				os.close();
				int responseCode = httpUrlConnection.getResponseCode();
				String message = httpUrlConnection.getResponseMessage();
				// Any status other than 200, including other 2xx codes, goes to onDataError with
				// the server's code and message and skips the cache.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					listener.onDataError(responseCode, message, methodType, info);
				} else {
					InputStream responseStream = httpUrlConnection.getInputStream();
					String responseString = convertStreamToString(responseStream);		
					// A read failure returns null, and throwing here routes it to the IOException
					// handler, which falls back to the cache.
					if (responseString == null)
						throw new IOException("Read error");
					if (cache != null){
						// Pool threads share one CCache, so writes are serialized on it. Cache
						// errors are swallowed so they never block delivery.
						synchronized (cache) {
							try{
								CObject cobj = new CObject();
								cobj.obj = responseString;
								cache.put(getCacheKey(requestObject), cobj);
								cache.flush();
							}catch (Exception e) {}
						}
					}		
					httpUrlConnection.disconnect();
					Log.i(tag, "Shutdown connection " + requestObject.url);
					// If setData or onGetData throws after this point, the generic catch reports
					// UNKNOW_ERROR.
					done = true;
					resultObject.setData(responseString, false, info);
					Log.i(tag, "Proceed data " + requestObject.url);
					listener.onGetData(resultObject, responseCode, message, methodType, info);
					Log.i(tag, "Set data to UI " + requestObject.url);
				}				
			} catch (SocketException e) {
				e.printStackTrace();
				loadCache(false);
				listener.onDataError(CONNECTION_ERROR, "Connection error", methodType, info);
				return;
			} catch (UnknownHostException  e) {
				e.printStackTrace();
				loadCache(false);
				listener.onDataError(CONNECTION_ERROR, "Connection error", methodType, info);
				return;
			} catch (ProtocolException e) {
				e.printStackTrace();
				loadCache(false);
				listener.onDataError(CONNECTION_ERROR, "Connection error", methodType, info);
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				loadCache(false);
				listener.onDataError(CONNECTION_ERROR, "Connection error", methodType, info);
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				loadCache(false);
				listener.onDataError(NOT_FOUND_ERROR, "Connection error", methodType, info);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				loadCache(false);
				listener.onDataError(CONNECTION_ERROR, "Connection error", methodType, info);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				listener.onDataError(UNKNOW_ERROR, "Connection error", methodType, info);
				return;
			} finally {
				if (!done && httpUrlConnection != null) {
					httpUrlConnection.disconnect();
					Log.i(tag, "Shutdown connection " + requestObject.url);
				}
			}
		}
		
		
		/**
		 * Every caller shown passes false, so a cache miss produces no callback. A null cache or a
		 * decode failure is swallowed the same way.
		 */
		private void loadCache(boolean isShowError){
			try{
				String sCache = cache.get(getCacheKey(requestObject));
				if (sCache != null){
					resultObject.isFromCache = true;		
					resultObject.setData(sCache, true, info);
					listener.onGetData(resultObject, CONNECTION_ERROR_WITH_CACHE, "Connection error. Use data from cache", methodType, info);
				}
			} catch (Exception e) {
			}
			if (isShowError)
				listener.onDataError(CONNECTION_ERROR, "Connection error", methodType, info);
		}

		/**
		 * Lines are rejoined with "\n", so CRLF becomes LF and a trailing newline is always added;
		 * the platform default charset is used. On a read error null is returned.
		 */
		private String convertStreamToString(InputStream is) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		}
		
	}
}
