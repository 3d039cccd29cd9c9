// Stand-in for the platform's kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper: caches the body on first
// read so that it can be read again, and lets auth replace it.
package kd.bos.service.authorize.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import kd.bos.openapi.common.util.IOUtil;

public class KDSignHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private byte[] body;

	public KDSignHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/** Every call reads the whole body afresh. */
	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (body == null) {
			body = IOUtil.getByteArray(super.getInputStream());
		}
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new UnsupportedOperationException("setReadListener");
			}
		};
	}
}
