// Stand-in for the platform's kd.bos.context.RequestContext: per-thread request data (tenant, account, language, trace id).
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<RequestContext>();

	private final String traceId = UUID.randomUUID().toString().replace("-", "");
	private String tenantId;
	private String accountId;
	private String api3rdAppId;
	private Lang lang;

	/** The context of this thread, created on first use. */
	public static RequestContext get() {
		RequestContext context = current.get();
		if (context == null) {
			context = new RequestContext();
			current.set(context);
		}
		return context;
	}

	public static void release() {
		current.remove();
	}

	public String getTraceId() { return traceId; }
	public String getTenantId() { return tenantId; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public String getApi3rdAppId() { return api3rdAppId; }
	public void setApi3rdAppId(String api3rdAppId) { this.api3rdAppId = api3rdAppId; }
	public Lang getLang() { return lang; }
	public void setLang(Lang lang) { this.lang = lang; }
}
