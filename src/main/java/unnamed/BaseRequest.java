/*
 * Sends one HTTP request built from a URL, a parameter map, optional headers and optional upload
 * files, and turns the reply into an HttpResponse. execute() calls the prepare() hook, then sends
 * POST to postMultipart, which streams a multipart/form-data body, and GET to executeGet, which
 * appends an encoded query string. Both paths open the connection through createConnection and
 * read the reply with parseResponse. On an exception execute() asks shouldRetry and may call
 * itself again, sharing the retryCount field across those calls; otherwise handleError wraps the
 * exception. Subclasses hook in through prepare, shouldRetry, handleError and onResponse.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.tcms.request.HttpMethod;
import com.alibaba.wxlib.util.https.CreateHttpOrHtppsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;

@SuppressWarnings("deprecation")
public class BaseRequest {

	static {
		// Runs once when the class loads: below API level GINGERBREAD it sets the process-wide
		// http.keepAlive property to false, so connections are not pooled for any caller in the
		// process.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Logger.info("BaseRequest","HTTP connection reuse which was buggy pre-froyo,disabled.");
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Shared by every instance; execute() passes these 30-second (30 * 1000 ms) values to both
	 * request paths, so changing them affects all later requests.
	 */
	protected static int connectTimeout = 30 * 1000;
	protected static int readTimeout = 30 * 1000;
	protected Map<String, String> headers, params;
	protected Map<String, UploadFile> files;
	protected String url;
	protected HttpMethod method;
	/**
	 * Counts retries made by execute() on this object; it is only ever incremented, so a second
	 * execute() on the same instance gets only the retries left over from the first.
	 */
	protected int retryCount = 0;

	/**
	 * headers and files may be null; the shorter constructors pass null for them.
	 */
	public BaseRequest(String url, Map<String, String> params,
					   Map<String, String> headers,
					   Map<String, UploadFile> files, HttpMethod method) {
		this.url = url;
		this.headers = headers;
		this.params = params;
		this.files = files;
		this.method = method;
	}

	public BaseRequest(String url, Map<String, String> params,
					   Map<String, UploadFile> files, HttpMethod method) {
		this(url, params, null, files, method);
	}

	public BaseRequest(String url, Map<String, String> params,
					   HttpMethod method) {
		this(url, params, null, null, method);
	}

	/**
	 * Enables output only for POST, compared case-insensitively, and sets Accept, User-Agent,
	 * Content-Type and gzip Accept-Encoding; headers added later through addRequestProperty add
	 * values to these rather than replace them.
	 */
	private HttpURLConnection createConnection(URL url, String method,
											   String contentType) throws IOException {
		HttpURLConnection connection = null;
		try {
			connection = CreateHttpOrHtppsUtil.create(url);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		connection.setRequestMethod(method);
		connection.setDoInput(true);

		if ("post".equalsIgnoreCase(method)) {
			connection.setDoOutput(true);

		}
		connection.setRequestProperty("Accept", "text/xml,text/javascript,text/html,application/json");
		connection.setRequestProperty("User-Agent", "wangxin_default");
		connection.setRequestProperty("Content-Type", contentType);
		connection.setRequestProperty("Accept-Encoding", "gzip");
		return connection;
	}

	/**
	 * Null headers add nothing.
	 */
	private void addHeaders(Map<String, String> headers,
							HttpURLConnection connection) {
		// append headers
		if (null != headers) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				connection.addRequestProperty(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes every text field first and then every file, each after a CRLF, "--", boundary, CRLF
	 * separator, and ends with the closing boundary. textParams must be non-null; a null
	 * fileParams, as the three-argument constructor leaves, sends no file parts.
	 */
	public HttpResponse postMultipart(String urlStr, Map<String, String> textParams,
							Map<String, String> headers, Map<String, UploadFile> fileParams,
							String encode, int connectTimeout, int readTimeout) throws IOException {
		// The boundary is the decimal millisecond clock value; the same string goes into the
		// Content-Type header and into every separator written below.
		String BOUNDARY = System.currentTimeMillis() + "";
		// Replacing null with an empty map lets the file loop below run zero times.
		if (fileParams == null) {
			fileParams = Collections.emptyMap();
		}
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			String contentType = "multipart/form-data;charset=" + encode
					+ ";boundary=" + BOUNDARY;
			URL url = new URL(urlStr);
			conn = createConnection(url, HttpMethod.POST.name(), contentType);

			// Headers and timeouts must be set before getOutputStream(), which opens the
			// connection; request properties can no longer change after that.
			addHeaders(headers, conn);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			out = conn.getOutputStream();
			// Each part starts with CRLF, --boundary, CRLF; the leading CRLF also ends the
			// previous part's data, so a field value or file body needs no trailing newline of its
			// own.
			byte[] entryBoundaryBytes = ("\r\n" + "--" + BOUNDARY + "\r\n")
					.getBytes(encode);
			// text field data
			for (Map.Entry<String, String> entry : textParams.entrySet()) {
				byte[] b = buildFieldHeader(entry.getKey(), entry.getValue(),
						encode);
				out.write(entryBoundaryBytes);
				out.write(b);
			}
			// file data
			for (Map.Entry<String, UploadFile> entry : fileParams.entrySet()) {
				UploadFile uploadFile = entry.getValue();
				byte[] bytes = buildFileHeader(entry.getKey(),
						uploadFile.getFileName(), uploadFile.getMimeType(),
						encode);

				out.write(entryBoundaryBytes);//先写分隔符
				out.write(bytes);

				// In-memory bytes take priority over a File; when neither is usable the part
				// header is still written, with an empty body.
				byte[] content = uploadFile.getContent();
				if (content != null) {
					out.write(content);
					continue;
				}
				File file = uploadFile.getFile();
				if (file == null || !file.exists()) {
					continue;
				}
				InputStream is = null;
				try {
					is = new FileInputStream(file);
					// Copies the file in 1 KB chunks so a large file is never held in memory
					// whole.
					byte[] buf = new byte[1024];
					int len = 0;
					while ((len = is.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}
			// The closing delimiter is the boundary followed by --, which ends the multipart body.
			byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(encode);
			out.write(end_data);
			// The response is read here, before the finally block closes the stream and
			// disconnects.
			return parseResponse(conn);
		} finally {
			if (out != null) {
				out.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Builds Content-Disposition with name and filename, then Content-Type, then a blank line; the
	 * file bytes are written directly after it.
	 */
	private static byte[] buildFileHeader(String paramName, String fileName,
										  String mimeType, String reqEncoding)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("Content-Disposition").append(":").append("form-data")
				.append(";").append("name").append("=\"").append(paramName)
				.append("\";").append("filename").append("=\"")
				.append(fileName).append("\"\r\n").append("Content-Type")
				.append(":").append(mimeType).append("\r\n\r\n");
		return sb.toString().getBytes(reqEncoding);
	}

	/**
	 * Unlike the file header, the value is appended right after the blank line, so one byte array
	 * holds the whole text part.
	 */
	private static byte[] buildFieldHeader(String key, String value,
										   String reqEncoding) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("Content-Disposition").append(":").append("form-data")
				.append(";").append("name").append("=\"").append(key)
				.append("\"\r\n").append("Content-Type").append(":")
				.append("text/plain").append("\r\n\r\n").append(value);
		return sb.toString().getBytes(reqEncoding);
	}

	/**
	 * Fills status, message and all header fields, then the body. Either stream is wrapped in
	 * GZIPInputStream when Content-Encoding contains gzip, and text is decoded with the charset
	 * from parseCharset.
	 */
	protected HttpResponse parseResponse(HttpURLConnection conn) throws IOException {
		String encode = parseCharset(conn.getContentType());
		String header = conn.getHeaderField("Content-Encoding");
		boolean zipped = null != header
				&& header.toLowerCase().contains("gzip");

		HttpResponse response = new HttpResponse();
		response.setResponseCode(conn.getResponseCode());
		response.setResponseMessage(conn.getResponseMessage());
		response.setHeaderFields(conn.getHeaderFields());

		String sLength = conn.getHeaderField("Content-Length");
		// A missing Content-Length gives 0; the value is only logged.
		int fileLength = TextUtils.isEmpty(sLength) ? 0 : Integer
				.parseInt(sLength);
		Logger.info("BaseRequest","download file length:" + fileLength);

		// A non-null error stream makes the body an error: its text becomes the ErrorInfo message
		// and a RequestError is attached; a null error stream sends reading to the normal input
		// stream.
		InputStream responseIs = conn.getErrorStream();
		if (responseIs == null) {
			InputStream is = conn.getInputStream();
			if (zipped) {
				is = new GZIPInputStream(is);
			}
			response.setEncoding(encode);
			response.setData(readStream(is));
		} else {
			InputStream is = responseIs;
			if (zipped) {
				is = new GZIPInputStream(is);
			}
			byte[] bytes = readStream(is);
			String ret = new String(bytes, encode);

			ErrorInfo errorInfo = new ErrorInfo();
			// An empty error body leaves ErrorInfo without code or message and the response
			// without data, but the RequestError is still attached.
			if (!TextUtils.isEmpty(ret)) {
				errorInfo.setCode(response.getResponseCode());
				errorInfo.setMessage(ret);
				response.setEncoding(encode);
				response.setData(bytes);
			}
			response.setError(new RequestError(null,
					errorInfo));
		}
		return response;
	}

	/**
	 * Takes the first segment starting with charset: for text/html; charset=GBK the split on ;
	 * gives a trimmed charset=GBK, and the split on = gives GBK. An empty header, no charset
	 * segment or an empty value gives UTF-8.
	 */
	private String parseCharset(String contentType) {
		String encode = "UTF-8";
		if (TextUtils.isEmpty(contentType)) {
			return encode;
		}
		String[] values = contentType.split(";");
		for (String value : values) {
			value = value.trim();
			if (value.startsWith("charset")) {
				String[] s = value.split("=", 2);
				encode = (s.length == 2 && !TextUtils.isEmpty(s[1])) ? s[1]
						.trim() : "UTF-8";
				break;
			}
		}
		return encode;
	}

	/**
	 * Reads to end of stream in 2 KB chunks and closes the stream even when a read throws.
	 */
	private byte[] readStream(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			return outStream.toByteArray();
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * No body is sent; the parameters go into the URL, and the Content-Type header only states the
	 * charset.
	 */
	public HttpResponse executeGet(String url, Map<String, String> params,
						 Map<String, String> headers, String encode, int connectTimeout, int readTimeout)
			throws IOException {
		HttpURLConnection conn = null;
		HttpResponse response = null;
		try {
			String contentType = "application/x-www-form-urlencoded;"
					+ "charset=" + encode;
			String qeryStr = buildQueryString(params, encode);
			URL _url = appendQuery(url, qeryStr);
			conn = createConnection(_url, HttpMethod.GET.name(), contentType);
			addHeaders(headers, conn);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			response = parseResponse(conn);
			return response;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Skips entries whose key or value is empty, and URL-encodes only values, keys go in as given:
	 * {a="1 2", b=""} gives a=1+2. Returns null when params is null or empty, and an empty string
	 * when every entry is skipped.
	 */
	public String buildQueryString(Map<String, String> params, String encoding)
			throws UnsupportedEncodingException {
		String query = null;
		if (params != null && !params.isEmpty()) {
			boolean first = true;
			if (TextUtils.isEmpty(encoding)) {
				encoding = "UTF-8";
			}

			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
					continue;
				}
				if (first) {
					first = false;
				} else {
					sb.append("&");
				}
				sb.append(key).append("=")
						.append(URLEncoder.encode(value, encoding));
			}
			query = sb.toString();
		}
		return query;
	}

	private URL appendQuery(String url, String query) throws IOException {
		URL _url = new URL(url);
		if (!TextUtils.isEmpty(query)) {
			String _query = _url.getQuery();
			if (TextUtils.isEmpty(_query)) {
				if (url.endsWith("?")) {
					url = url + query;
				} else {
					url = url + "?" + query;
				}
			} else {
				if (url.endsWith("&")) {
					url = url + query;
				} else {
					url = url + "&" + query;
				}
			}
			Logger.info("BaseRequest","get Url:" + url);
			_url = new URL(url);
		}
		return _url;
	}
	/**
	 * 发送HttpRequest
	 *
	 * @return 响应结果
	 */

	public HttpResponse execute() {
		HttpResponse response = null;
		try {
			prepare();
			// Any method other than POST and GET returns null at once, skipping both the retry
			// logic and onResponse.
			switch (method) {
			case POST:
				response = postMultipart(url, params, headers, files,
						"UTF-8", connectTimeout, readTimeout);
				break;
			case GET:
				response = executeGet(url, params, headers, "UTF-8", connectTimeout, readTimeout);
				break;
			default:
				return null;
			}
			Logger.info("BaseRequest","url:" + url + "-------response:" + response);
			// Turning a null result into an IOException sends it down the same retry and error
			// path as a failed request.
			if (null == response) {
				throw new IOException("response is null");
			}

		} catch (Exception e) {
			Logger.logErrorThrowable("BaseRequest",e);
			boolean canRetry = shouldRetry(e);
			// retryCount++ < 2 allows at most two retries, three attempts in all. Each retry is a
			// recursive execute() that runs prepare() again and returns its own result, so
			// onResponse runs only in the innermost call.
			if (canRetry && retryCount++ < 2) {
				Logger.info("BaseRequest","url:" + url + "-------retry: " + retryCount);
				return execute();
			}
			// response is usually still null here, because the request method threw before
			// assigning it, so handleError builds a fresh response from the exception.
			response = handleError(response, e);
		}
		onResponse(response);
		return response;
	}

	protected void onResponse(HttpResponse response) {
	}

	/**
	 * When a response exists, its error is replaced by one that holds only the exception, dropping
	 * any ErrorInfo that parseResponse attached.
	 */
	protected HttpResponse handleError(HttpResponse response, Exception e) {
		if(response == null){
			response = HttpResponse.fromError(e, null);
		}else{
			RequestError error = new RequestError(e, null);
			response.setError(error);
		}
		return response;
	}



	/**
	 * The default allows no retries; a subclass overrides this to retry on chosen exceptions.
	 */
	protected boolean shouldRetry(Exception ex) {
		return false;
	}

	/**
	 * Runs at the start of every attempt, retries included, before anything is sent; execute()
	 * ignores the returned value.
	 */
	protected BaseRequest prepare() {
		return this;
	}

}
