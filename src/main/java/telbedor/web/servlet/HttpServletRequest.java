package telbedor.web.servlet;

/**
 * The servlet container's request, as the actions see it.
 */
public class HttpServletRequest {
	final jakarta.servlet.http.HttpServletRequest request;

	public HttpServletRequest(jakarta.servlet.http.HttpServletRequest request) {
		this.request = request;
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}
}
