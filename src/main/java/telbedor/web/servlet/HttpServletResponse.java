package telbedor.web.servlet;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The servlet container's response, as the actions see it.
 */
public class HttpServletResponse {
	final jakarta.servlet.http.HttpServletResponse response;

	public HttpServletResponse(jakarta.servlet.http.HttpServletResponse response) {
		this.response = response;
	}

	public void setContentType(String type) {
		response.setContentType(type);
	}

	public PrintWriter getWriter() throws IOException {
		return response.getWriter();
	}
}
