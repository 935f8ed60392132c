/*
 * Performs one configurable network request in the background and turns its result into a
 * URLResponse. Callers set the URL, method, query, headers, credentials, a single body source and
 * a single receiver, then call start(). The background step either reads an Android asset or opens
 * an HTTP(S) connection, uploads the body and copies the response into memory, a file or a stream.
 * Progress is posted through ThreadUtils.runOnUIThread, and the finished result goes to the
 * ResponseListener. When a step fails, the result is null and the error field records which stage
 * failed.
 */
package com.lorrirel.utils.io.request;

import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import com.lorrirel.utils.ThreadUtils;
import com.lorrirel.utils.URLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all request settings as mutable fields. They are read only while the request runs, so
 * every setter must be called before start().
 */
public class URLRequest extends BackgroundOperation<URLResponse> {
	public static final String TAG = "URLRequest";
	public static final int BUFFER_SIZE = 4096;
	/**
	 * Only the URL-taking constructor copies this into the instance, so it has to be set before
	 * that constructor runs; requests built from a String never get an asset manager.
	 */
	private static AssetManager globalAssetManager;
	private static final int DEFAULT_TIMEOUT = 15000;
	/**
	 * When a URL begins with this prefix and an asset manager is present, the text after the
	 * prefix is passed to AssetManager.open as the asset path.
	 */
	private static final String ASSET_URL_PREFIX= "file:///android_asset/";

	public enum Method {
		GET,
		POST,
		PUT,
		DELETE 
	}
	
	public enum Error {
		  UNKOWN
		, OPEN_ASSET
		, CREATE 
		, PROTOCOL 
		, OUTPUT_ERROR 
		, INPUT_ERROR 
		, CONNECTION
		, UNABLE_TO_READ_INPUT_STREAM
		, SSL_ERROR
	}
	
	public static void setAssetManager(AssetManager assetManager) {
		globalAssetManager = assetManager;
	}
	
	public static AssetManager getAssetManager() {
		return globalAssetManager;
	}

	private static enum SendType {
		  NONE
		, FILE
		, INPUT_STREAM
		, JSON_OBJECT
		, JSON_ARRAY
		, MAP
	}

	public static interface ProgressListener {
		public void onProgress(long current, long expected);
	}
	
	public static interface ResponseListener {
		public void onResponse(URLResponse response);
		public void onCancelled();
	}

	public static interface StartListener {
		public void onStart();
	}
	
	//**********************************************
	//* Obligatory
	//**********************************************
	private URL URL;
	/**
	 * The asset check, query appending and credential lookup all use this string rather than the
	 * URL field.
	 */
	private String URLString;

	//**********************************************
	//* Optional
	//**********************************************
	private URLCredential credential = null;
	private URLCredentialManager credentialManager = null;
	private Method mMethod = Method.GET;
	/**
	 * A negative value leaves streaming mode unchanged; zero or more enables chunked streaming,
	 * and HttpURLConnection picks its own default chunk size for zero.
	 */
	private int chunkLength = -1;
	
	/**
	 * Stored by reference, so setURLParams replaces it with the caller's own map (possibly null),
	 * and later addURLParam calls then write into that map.
	 */
	private Map<String, String> mURLParams = new HashMap<String, String>();
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	
	//*********************************************************
	//* Send Data Stream
	//*********************************************************
	private InputStream mSendDataStream = null;
	private JSONObject  mSendDataJSONObject = null;
	private JSONArray   mSendDataJSONArray = null;
	private File        mSendDataFile = null;
	private URLRequestFilter mSendingDataFilter;
	/**
	 * When this is true and a filter is set, the filter's output buffer is written in place of the
	 * raw bytes; when false, the filter still runs but the raw bytes are written.
	 */
	private boolean mSendingDataFilterEnabled = false;
	/**
	 * Starts as an empty map and counts as a body source only once it holds at least one entry.
	 */
	private Map<String, ?> mSendDataMap = new HashMap<String, String>();

	private boolean mEnableGZIP = false;
	
	//*********************************************************
	//* Receive Data Stream
	//*********************************************************
	private File mReceiverFile;
	private OutputStream mReceiverStream = null;
	private URLRequestFilter mReceivingDataFilter;
	private boolean mReceivingDataFilterEnabled = false;

	//**********************************************
	//* Listeners
	//**********************************************
	protected ProgressListener mUploadProgressListener;
	protected ProgressListener mDownloadProgressListener;
	private ResponseListener mResponseListener;
	private Runnable mPreProcess, mPostProcess;
	private StartListener mStartListener;

	private AssetManager mAssetManager = null;
	
	private String mUserAgent;

	private int mTimeout = DEFAULT_TIMEOUT;
	/**
	 * When set, HTTPS connections get a TLS socket factory built from these trust managers instead
	 * of the default factory.
	 */
	private TrustManager[] tms=null;

	/**
	 * Records the stage of the most recent failure and accompanies a null result.
	 */
	protected URLRequest.Error error;
	
	/**
	 * This constructor leaves mAssetManager null, so asset-prefixed strings given here are opened
	 * as ordinary URL connections.
	 */
	public URLRequest(String aURLString) throws MalformedURLException {
		this.URL = new URL(aURLString);
		URLString = aURLString;
	}

	public URLRequest(URL anURL) {
		this.URL = anURL;
		// URL.toString() drops the empty authority ("file:/android_asset/..."); the asset check needs it.
		URLString = URL.toString().replaceFirst("^file:/android_asset/", ASSET_URL_PREFIX);
		// The manager is captured once, so calling setAssetManager later does not affect requests
		// that already exist.
		mAssetManager = globalAssetManager;
	}
	
	public URLRequest start() {
		super.start();
		return this;
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStarted");
		int inputSources = 0;
		if (mSendDataStream!=null)
			inputSources++;
		if (mSendDataFile!=null)
			inputSources++;
		if (mSendDataJSONObject!=null)
			inputSources++;
		if (mSendDataJSONArray!=null)
			inputSources++;
		if (mSendDataMap!=null && mSendDataMap.size()>0) 
			inputSources++;
		// For example, setting both a JSONObject and a File gives inputSources = 2, and the
		// request fails here before any I/O.
		if (inputSources>1) 
			throw new IllegalStateException("More then one Input Source defined!");
		
		int outputSources = 0;
		if (mReceiverFile!=null)
			outputSources++;
		if (mReceiverStream!=null)
			outputSources++;
		if (outputSources>1) 
			throw new IllegalStateException("More then one Output Source defined!");
		if (mStartListener!=null)
			mStartListener.onStart();
	}

	@Override
	protected URLResponse doInBackground() {
		Log.v(TAG, "doInBackground");
		if (isCancelled()){
			Log.v(TAG, "Cancelled");
			return null;
		}

		if (mPreProcess!=null)
			mPreProcess.run();

		URLResponse result = null;
		final boolean hasAsserManager = mAssetManager!=null;

		// Both conditions are required; an asset URL without a manager falls through to a normal
		// URL connection.
		if (URLString.startsWith(ASSET_URL_PREFIX) && hasAsserManager){
			result = respondWithAssetFile(URLString.substring(ASSET_URL_PREFIX.length()));
		} 
		else { 
			try {
				// A SocketTimeoutException escaping this call leaves the result null and does not
				// set error.
				result = respondWithURLConnection();
			} catch (SocketTimeoutException e) {
			}
		} 

		if (mPostProcess!=null)
			mPostProcess.run();
		return result;
	}

	private URLResponse respondWithAssetFile(final String anURL) {
		try {
			// The size is unknown (-1), so an in-memory buffer starts empty and grows; the status
			// is fixed at 200 because assets have no HTTP status.
			return respondWithInputStream(mAssetManager.open(anURL), -1, 200);

		} catch (IOException e) {
			error = Error.OPEN_ASSET;
			return null;
		}
	}

	/**
	 * Runs in order: build the URL with its query, open and configure the connection, set the
	 * method and headers, upload the body if there is one, then read the response. Each failure
	 * sets error, disconnects where a connection exists, and returns null.
	 */
	private URLResponse respondWithURLConnection() throws SocketTimeoutException {
		HttpURLConnection connection = null;
		URL tURL=null;

		try {
			if (hasURLParams()){
				String query = URLUtils.buildQueryString(getURLParams()); 
				// The query is appended to URLString, so the URL field itself never carries these
				// parameters.
				tURL = new URL(URLUtils.appendQueryString(URLString, query));
				Log.v(TAG, "Added URL-Query to Request: "+URLString);
			}
			else { 
				tURL = new URL(URLString);
			}
		} catch (MalformedURLException e){
			e.printStackTrace();
			error = Error.CREATE;
			return null;
		} 

		try {
			// The protocol is lower-cased, so "HTTPS" URLs also get the trust-manager handling.
			if (tURL.getProtocol().toLowerCase().equals("https")) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection) tURL.openConnection();
				connection = httpsConnection;
				if(tms!=null) {
					try {
						SSLContext context = SSLContext.getInstance("TLS");
						context.init(null, tms, new SecureRandom());
						SSLSocketFactory socketFactory = context.getSocketFactory();
						httpsConnection.setSSLSocketFactory(socketFactory);
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				connection = (HttpURLConnection) tURL.openConnection();
			}
			// The same value in milliseconds bounds both connecting and each read; zero means no
			// timeout for HttpURLConnection.
			connection.setConnectTimeout(mTimeout);
			connection.setReadTimeout(mTimeout);

			if(mUserAgent!=null)
				connection.setRequestProperty("User-Agent", mUserAgent);

			// This only asks for gzip; whether the response is unzipped depends on the server's
			// Content-Encoding header, read further down.
			if (mEnableGZIP)
				connection.setRequestProperty("Accept-Encoding", "gzip");
			Log.v(TAG, "Connection established");
		} catch (IOException e1) {
			error = Error.CREATE;
			return null;
		}
		if (connection!=null) {
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			try {
				// The enum constant name becomes the HTTP verb, for example Method.PUT gives
				// "PUT".
				connection.setRequestMethod(getMethod().toString());
			} catch (ProtocolException e) {
				error = Error.PROTOCOL;
				connection.disconnect();
				return null;
			}

			// Headers and setDoOutput must be applied before connect(), because request properties
			// cannot change once the connection is open.
			applyHeaders(connection);
		}

		if (connection!=null && getSendType()!=SendType.NONE) {
			InputStream is = null;
			OutputStream os = null;
			// The size is used only as the expected total for the upload progress listener; no
			// Content-Length is derived from it.
			long size = -1;
			IOException opened = null;
			try {
				switch (getSendType()) {
					case MAP:
						String params = URLUtils.buildQueryString(getInputMap());
						size = params.length();
						is = new ByteArrayInputStream(params.getBytes("UTF-8"));	
					break;

					case FILE:
						File file = getInputFile();
						size = file.length();
						is = new FileInputStream(file);
						break;

					case INPUT_STREAM:
						// A caller-supplied stream has no known length, so progress reports an
						// expected total of -1.
						size = -1;
						is = getInputStream ();
						break;

					case JSON_ARRAY:
						byte[] jsonArray = getInputJSONArray().toString().getBytes("UTF-8") ;
						size = jsonArray.length;
						is = new ByteArrayInputStream(jsonArray);
						break;


					case JSON_OBJECT:
						byte[] json = getInputJSONObject().toString().getBytes("UTF-8") ;
						size = json.length;
						is = new ByteArrayInputStream(json);
						break;
					default:
						break;
				}
				
				// Streaming mode must be set before connect().
				if (chunkLength >= 0) {
					connection.setChunkedStreamingMode(chunkLength);
				}
				
				try {
					connection.connect();
				} catch (javax.net.ssl.SSLException e) {
					error = Error.SSL_ERROR;
					connection.disconnect();
					return null;
				} catch (Exception e) {
					error = Error.CONNECTION;
					connection.disconnect();
					return null;
				}
				
				os = connection.getOutputStream() ;
				copy(is, os, mSendingDataFilter, mSendingDataFilterEnabled, mUploadProgressListener, size);

			} catch (IOException e) {
				// Covers failures while opening the file, encoding text, obtaining the output
				// stream or writing the body.
				opened = e;
			} finally {
				// Both streams are closed here, including a stream passed to
				// setSendData(InputStream).
				close(is);
				close(os);
			}

			if (opened!=null) {
				error = Error.INPUT_ERROR;
				connection.disconnect();
				return null;
			}
		}
		
		InputStream is = null;
		try {
			String contentEncoding = null;
			URLResponse response;
			try {
				// For requests without a body this call is what actually sends the request and
				// reads the headers, so connection failures surface here as OUTPUT_ERROR.
				contentEncoding = connection.getContentEncoding();
			} catch (Exception e) {
				error = Error.OUTPUT_ERROR;
				return null;
			}
			try {
				
				// HttpURLConnection throws from getInputStream for error statuses such as 404. The
				// fallback to the error stream lets error bodies still be returned with their
				// status code.
				if ("gzip".equals(contentEncoding))
					is = new GZIPInputStream(connection.getInputStream ());
				else
					is = connection.getInputStream ();
			} catch (Exception e) {
				try {
					if ("gzip".equals(contentEncoding)) 
						is = new GZIPInputStream(connection.getErrorStream ());
					else
						is = connection.getErrorStream();
				} catch (Exception e2) {
					// getErrorStream can return null; in the gzip case that makes the
					// GZIPInputStream constructor throw, which ends up here.
					error = Error.UNABLE_TO_READ_INPUT_STREAM;
					return null;
				}	
			}
			try { 
				// getContentLength is -1 when the server gives no length, and that value flows on
				// as the progress total and buffer-size hint.
				response = respondWithInputStream(is, connection.getContentLength(), connection.getResponseCode());
			} catch (javax.net.ssl.SSLException e) {
				error = Error.SSL_ERROR;
				return null;
			} catch (Exception e) {
				error = Error.OUTPUT_ERROR;
				return null;
			}
			return response;
		} finally {
			close(is);
			if (connection!=null)
				connection.disconnect();
		}
	}

	/**
	 * Null is ignored, and a failing close is only logged so that cleanup never masks the real
	 * result.
	 */
	protected void close(InputStream is) {
		if (is!=null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void close(OutputStream os) {
		if (os!=null) {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the response into the configured receiver. Only MEMORY fills the response body; FILE
	 * and OUTPUT_STREAM leave it null. A null input stream still yields a response with the status
	 * and no body. Both streams are closed afterwards, including a receiver stream supplied by the
	 * caller.
	 */
	private URLResponse respondWithInputStream(InputStream anInputStream, int fileSize, int statusCode) {
		byte[] buffer = null;
		int availableBytes = 0;
		OutputStream outputStream = null;
		try {
			if (anInputStream!=null) {
				switch (getReceiverType()) {
					case FILE:
						outputStream = new FileOutputStream(getReceiveFile());
						copy(anInputStream, outputStream, mReceivingDataFilter, mReceivingDataFilterEnabled, mDownloadProgressListener, fileSize);
						break;

					case OUTPUT_STREAM:
						outputStream = getReceiveStream();
						copy(anInputStream, outputStream, mReceivingDataFilter, mReceivingDataFilterEnabled, mDownloadProgressListener, fileSize);
						break;

					case MEMORY:
						// This is only an initial capacity, clamped to between 0 and 10,000,000
						// bytes: -1 gives 0, 2,000 gives 2,000, and 50,000,000 gives 10,000,000.
						// The buffer still grows to hold the full body.
						availableBytes = Math.max(0, Math.min(fileSize, 10*1000*1000));
						outputStream = new ByteArrayOutputStream(availableBytes);
						copy(anInputStream, outputStream, mReceivingDataFilter, mReceivingDataFilterEnabled, mDownloadProgressListener, fileSize);
						buffer = ((ByteArrayOutputStream)outputStream).toByteArray();
						break;

					default:
						break;
				}
			}

			return new URLResponse(statusCode, buffer, this);

		} catch (IOException e) {
			error = Error.OUTPUT_ERROR;
			return null;
		} finally {
			close(anInputStream);
			close(outputStream);
		}

	}

	/**
	 * A Runnable is posted for every chunk. The null and cancel checks run when that Runnable
	 * executes, so updates queued before a cancel are dropped if the request is cancelled by then.
	 */
	protected void onProgressChanged(final ProgressListener aProgressListener, final long bytesTransfered, final long totalBytes) {
		ThreadUtils.runOnUIThread(new Runnable() {
			public void run() {
				if (aProgressListener!=null && !isCancelled()){
					aProgressListener.onProgress(bytesTransfered, totalBytes);
				}
			}
		});
	}

	@Override
	protected void onFinish(boolean aCancelledState, URLResponse aResult) {
		// A non-cancelled request can still pass a null result to onResponse when it failed;
		// getError tells which stage failed.
		if (mResponseListener!=null){
			if (!aCancelledState)
				mResponseListener.onResponse(aResult);
			else mResponseListener.onCancelled();
		}
	}

	// **********************************************
	// * Setter
	// **********************************************
	public void setTimout(int aTimeout) {
		mTimeout = aTimeout;
	}
	
	public int getTimeout() {
		return mTimeout;
	}
	
	public void setPreProcess(Runnable aCallback) {
		mPreProcess = aCallback;
	}

	public void setPostProcess(Runnable aCallback) {
		mPostProcess = aCallback;
	}

	public void setTrustedManagers(TrustManager[] tms) {
		this.tms = tms;
	}

	/**
	 * The map is stored, not copied, so later changes to it by either side affect this request.
	 */
	public void setURLParams(Map<String, String> anURLParams) {
		mURLParams = anURLParams;
	}
	
	public void addURLParam(Map<String, String> someParams) {
		mURLParams.putAll(someParams);
	}

	public void addURLParam(String aQueryName, String aQueryValue){
		mURLParams.put(aQueryName, aQueryValue);
	}

	/**
	 * Despite its name, the boolean only chooses whether the filter's output buffer or the raw
	 * bytes get written.
	 */
	public void setReceivingDataFilter(URLRequestFilter aFilter, boolean useCompression) {
		mReceivingDataFilter = aFilter;
		mReceivingDataFilterEnabled = useCompression;
	}

	public void setSendingDataFilter(URLRequestFilter aFilter, boolean useCompression) {
		mSendingDataFilter = aFilter;
		mSendingDataFilterEnabled = useCompression;
	}

	/**
	 * Replaces every header added earlier, unlike addHeaderParam, which merges.
	 */
	public void setHeaderParam(Map<String, String> someHeaders) {
		mHeaders.clear();
		addHeaderParam(someHeaders);
	}
	
	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}
	
	public void setGZIPEnabled(boolean enabled) {
		mEnableGZIP = enabled;
	}

	public void addHeaderParam(Map<String, String> someHeaders) {
		mHeaders.putAll(someHeaders);
	}

	/**
	 * A repeated name overwrites the earlier value, because headers are kept in a map.
	 */
	public void addHeaderParam(String aHeaderNme, String aHeaderValue){
		mHeaders.put(aHeaderNme, aHeaderValue);
	}

	public void setCredential(URLCredential aCredential){
		credential = aCredential;
	}

	public void setCredentialManager(URLCredentialManager aManager){
		credentialManager = aManager;
	}

	public void setMethod(Method aMethod) {
		this.mMethod = aMethod;
	}
	
	public void setChunkSize(int aChunk) {
		this.chunkLength = aChunk;
	}

	public void setResponseListener(ResponseListener aResponseListener) {
		mResponseListener = aResponseListener;
	}

	public ResponseListener getResponseListener() {
		return mResponseListener;
	}

	public void setStartListener(StartListener aStartListener) {
		mStartListener = aStartListener;
	}

	public void setUploadProgressListener(ProgressListener progressListener) {
		mUploadProgressListener = progressListener;
	}
	
	public void setDownloadProgressListener(ProgressListener progressListener) {
		mDownloadProgressListener = progressListener;
	}

	/**
	 * Each overload sets only its own field, so calling two different overloads leaves two sources
	 * set, and onStart then throws.
	 */
	public void setSendData(File anInputFile) {
		mSendDataFile = anInputFile;
	}

	public void setSendData(InputStream aStream) {
		mSendDataStream = aStream;
	}

	public void setSendData(JSONObject json) {
		mSendDataJSONObject = json;
	}

	public void setSendData(JSONArray json) {
		mSendDataJSONArray = json;
	}

	public void setSendData(Map<String, ?> someParams) {
		mSendDataMap = someParams;
	}

	/**
	 * Precedence when several sources are set: file, then stream, then JSONObject, then JSONArray,
	 * then a non-empty map.
	 */
	public SendType getSendType() {
		if (mSendDataFile!=null)
			return SendType.FILE;
		else if (mSendDataStream!=null)
			return SendType.INPUT_STREAM;
		else if (mSendDataJSONObject!=null)
			return SendType.JSON_OBJECT;
		else if (mSendDataJSONArray!=null)
			return SendType.JSON_ARRAY;
		else if (mSendDataMap!=null && mSendDataMap.size()>0)
			return SendType.MAP;
		else 
			return SendType.NONE;
	}

	protected static enum ReceiverType {
	     MEMORY
	   , FILE
	   , OUTPUT_STREAM
	}

	public void setReceiver(File anOutputFile) {
		mReceiverFile = anOutputFile;
	}

	public void setReceiver(OutputStream aStream) {
		mReceiverStream = aStream;
	}

	/**
	 * Memory is the fallback when no receiver is set; a file wins over a stream.
	 */
	public ReceiverType getReceiverType() {
		if (mReceiverFile!=null)
			return ReceiverType.FILE;
		else if (mReceiverStream!=null)
			return ReceiverType.OUTPUT_STREAM;
		else return ReceiverType.MEMORY;
	}


	// **********************************************
	// * Getter
	// **********************************************
	public URL getURL() {
		return URL;
	}

	public Method getMethod() {
		return mMethod;
	}

	public Map<String, ?> getURLParams() {
		return mURLParams;
	}
	
	public Map<String, String> getHeaderParams() {
		return mHeaders;
	}

	/**
	 * Checks for null because setURLParams may store a null map.
	 */
	public boolean hasURLParams(){
		return mURLParams!=null && mURLParams.size()>0;
	}

	public File getInputFile() {
		return mSendDataFile;
	}

	public InputStream getInputStream() {
		return mSendDataStream;
	}

	public JSONObject getInputJSONObject() {
		return mSendDataJSONObject;
	}

	public JSONArray getInputJSONArray() {
		return mSendDataJSONArray;
	}

	public Map<String, ?> getInputMap() {
		return mSendDataMap;
	}
	
	public File getReceiveFile() {
		return mReceiverFile;
	}

	public OutputStream getReceiveStream() {
		return mReceiverStream;
	}
	
	// *********************************************************
	// * Headers
	// *********************************************************
	private void applyHeaders(final HttpURLConnection connection) {

		// Besides the Content-Type, setDoOutput(true) is what allows connection.getOutputStream()
		// during the upload; NONE leaves the connection without a request body.
		switch (getSendType()) {
		case MAP:
			connection.setDoOutput(true);
			connection.addRequestProperty("Content-Type", "text/plain");
			break;

		case FILE:
		case INPUT_STREAM:
			connection.setDoOutput(true);
			connection.addRequestProperty("Content-Type", "application/octet-stream");
			break;
		case JSON_OBJECT:
		case JSON_ARRAY:
			connection.setDoOutput(true);
			connection.addRequestProperty("Content-Type", "application/json");
			break;
		case NONE:
		default:
			break;
		}

		// Basic auth encodes "user:pass" as UTF-8 Base64 without line breaks; for example,
		// username "u" and password "p" give "u:p" and the header "Basic dTpw".
		String userPass = getUserPass();
		if (userPass != null) {
			try {
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(userPass.getBytes("UTF-8"), Base64.NO_WRAP));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Custom headers go last through addRequestProperty, so a custom Content-Type adds a
		// second value rather than replacing the one set above.
		Set<Entry<String, String>> entries = mHeaders.entrySet();
		for (Entry<String, String> aHeader : entries) {
			connection.addRequestProperty(aHeader.getKey(), aHeader.getValue());
		}
	}

	/**
	 * Reads in BUFFER_SIZE blocks until end of stream or cancellation. A cancel ends the loop
	 * quietly, so the caller sees a normal return with partial data. Progress counts raw input
	 * bytes, even when the filter writes a different amount.
	 */
	protected void copy(InputStream is, OutputStream os, URLRequestFilter filter, boolean useCompression, ProgressListener progressListener, long totalBytes) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		InputStream bis = new BufferedInputStream(is, BUFFER_SIZE);
		int bytesRead = 0;
		int bytesTransfered = 0;
		while (!isCancelled() && bytesRead >= 0) {
			bytesRead = bis.read(buffer);
			if (bytesRead >= 0) {
				if(filter!=null)
					filter.apply(buffer, bytesRead, bytesTransfered);

				if(filter!=null && useCompression)
					os.write(filter.getOutputBuffer(), 0, filter.getOutputBufferLen());
				else os.write(buffer, 0, bytesRead);

				bytesTransfered += bytesRead;
				onProgressChanged(progressListener, bytesTransfered, totalBytes);
			}
		}
	}

	// *********************************************************
	// * Authentication
	// *********************************************************
	private URLCredential findCredential() {
		// An explicit credential wins; otherwise the given manager, or the default one, is asked
		// using URLString, which never includes the appended query.
		URLCredential credential = this.credential;
		if (credential == null) {
			URLCredentialManager manager = credentialManager != null ? 
					credentialManager : URLCredentialManager.getDefaultManager();
			credential = manager.findCredential(URLString);
		}
		return credential;
	}
	
	private String getUserPass() {
		String userPass = null;
		URLCredential credential = findCredential();
		if (credential != null) {
			userPass = credential.getUsername() + ":" + credential.getPassword();
		}
		return userPass;
	}

	// **********************************************
	// * Logic
	// **********************************************
	@Override
	public String toString(){
		String result = "";
		result += "URLRequest (" + super.toString() + ")";
		result += "\n  URL: "+getURL();
		result += "\n  Error: " + getError();
		result += "\n  Query: "+ getURLParams().toString();
		result += "\n  Header: "+ getHeaderParams().toString();
		result += "\n  Method: "+getMethod().toString();
		// This looks the credential up again, so toString may query the credential manager.
		result += "\n  With-Authorization: " + (findCredential() != null ? "YES" : "NO");
		result += "\n  Input: "+getSendType();
		result += "\n  Output: "+getReceiverType();
		result += "\n  Canceled: "+isCancelled();
		result += "\n  Executor: "+getExecutorName();
		result += "\n";
		return result;
	}

	protected Error getError() {
		return error;
	}

}
