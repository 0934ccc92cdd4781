/*
 * Pairs the exception that stopped a request with the server's ErrorInfo; BaseRequest builds it
 * with only one of the two, so the other is null.
 */
package unnamed;

public class RequestError {

	private Exception exception;
	private ErrorInfo errorInfo;

	public RequestError(ErrorInfo errorInfo) {
		this.errorInfo = errorInfo;
	}

	public RequestError(Exception ex) {
		exception = ex;
	}

	public RequestError(Exception ex, ErrorInfo errorInfo) {
		this.exception = ex;
		this.errorInfo = errorInfo;
	}

	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

	@Override
	public String toString() {
		return "RequestError [exception=" + exception + ", errorInfo="
				+ errorInfo + "]";
	}

}
