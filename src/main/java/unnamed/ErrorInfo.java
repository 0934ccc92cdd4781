/*
 * Holds an error's code and message, written by setters and read only through toString, which
 * prints both.
 */
package unnamed;

/**
 * Server error details of an HTTP request: the response code and the body of the error stream.
 */
public class ErrorInfo {
	private int code;
	private String message;

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "ErrorInfo [code=" + code + ", message=" + message + "]";
	}
}
