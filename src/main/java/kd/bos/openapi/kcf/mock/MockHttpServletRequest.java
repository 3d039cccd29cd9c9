package kd.bos.openapi.kcf.mock;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request made by an API tester: its parameters are the data map it holds, and no body is read.
 */
public class MockHttpServletRequest extends HttpServletRequestWrapper {

	/**
	 * Held as given: changes the caller makes to the map show through getData.
	 */
	private final Map<String, Object> data;

	public MockHttpServletRequest(HttpServletRequest request, Map<String, Object> data) {
		super(request);
		this.data = data;
	}

	public Map<String, Object> getData() {
		return data;
	}
}
