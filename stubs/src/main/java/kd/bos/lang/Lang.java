// Stand-in for the platform's kd.bos.lang.Lang: a language such as zh_CN.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public class Lang {

	private static final Lang DEFAULT = new Lang("zh_CN");

	private final String code;

	private Lang(String code) {
		this.code = code;
	}

	/** The first language of an Accept-Language value, e.g. "en-US,en;q=0.9" gives en_US. */
	public static Lang from(String text) {
		String first = text.split(",")[0].split(";")[0].trim();
		return first.isEmpty() ? DEFAULT : new Lang(first.replace('-', '_'));
	}

	/** The language of the current request, zh_CN when none was given. */
	public static Lang get() {
		Lang lang = RequestContext.get().getLang();
		return lang != null ? lang : DEFAULT;
	}

	@Override
	public String toString() {
		return code;
	}
}
