// Stand-in for a platform app's custom API servlet: greets the "name" query value and writes the reply itself.
package kd.bos.openapi.standin;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.common.spi.ICustomApiServlet;

public class SampleCustomApiServlet implements ICustomApiServlet {

	private String inputParameter;
	private String outputParameter;

	@Override
	public void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		inputParameter = request.getQueryString();
		String name = request.getParameter("name");
		outputParameter = "Hello, " + (name != null ? name : "guest") + "!";
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(outputParameter);
	}

	@Override
	public String getInputParameter() {
		return inputParameter;
	}

	@Override
	public String getOutputParameter() {
		return outputParameter;
	}
}
