// Stand-in for the platform's kd.bos.kcf.message.HttpMethod: the method of an incoming HTTP request.
package kd.bos.kcf.message;

public enum HttpMethod {
	Get, Post, Put, Delete;

	/** The constant of a request method such as "POST"; null for any other method. */
	public static HttpMethod from(String method) {
		for (HttpMethod item : values()) {
			if (item.name().equalsIgnoreCase(method)) {
				return item;
			}
		}
		return null;
	}
}
