// Stand-in for the platform's kd.bos.openapi.common.spi.ICustomApiServlet: a plugin that answers an API call itself.
package kd.bos.openapi.common.spi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiServlet {

	void doAction(HttpServletRequest request, HttpServletResponse response) throws IOException;

	String getInputParameter();

	String getOutputParameter();
}
