/*
 * Mutable holder that the code performing a request fills through setters. Success depends only on
 * whether an error was set, not on the status code.
 */
package unnamed;

import java.util.List;
import java.util.Map;

/**
 * Result of BaseRequest.execute(): status line, headers, the body bytes with their charset, and a
 * RequestError when the server answered on its error stream or the request failed.
 */
public class HttpResponse {
	private int responseCode;
	private String responseMessage;
	private Map<String, List<String>> headerFields;
	private String encoding;
	private byte[] data;
	private RequestError error;

	/**
	 * A response that carries only the failure, with no status or body.
	 */
	public static HttpResponse fromError(Exception e, ErrorInfo errorInfo) {
		// Status code 0, with null message, headers, encoding and body.
		HttpResponse response = new HttpResponse();
		response.setError(new RequestError(e, errorInfo));
		return response;
	}

	/**
	 * True when no error was recorded, that is the body came from the normal input stream.
	 */
	public boolean isSuccess() {
		// A 404 with no error set therefore counts as success; only setError with a non-null
		// error, or fromError, makes this false.
		return error == null;
	}

	public byte[] getBody() {
		// Returns the array itself, which is null when no body was set.
		return data;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public void setHeaderFields(Map<String, List<String>> headerFields) {
		this.headerFields = headerFields;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setError(RequestError error) {
		this.error = error;
	}

	@Override
	public String toString() {
		// Prints only the body length (0 when it is null), never the bytes.
		return "HttpResponse [responseCode=" + responseCode + ", responseMessage=" + responseMessage
				+ ", headerFields=" + headerFields + ", encoding=" + encoding + ", dataLength="
				+ (data == null ? 0 : data.length) + ", error=" + error + "]";
	}
}
