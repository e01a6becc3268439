/*
 * Stand-in for the host platform's request context: per-thread user/tenant data. get() lazily
 * creates a default context (tenant t1, account a1, user 1, org 1, lang zh_CN, one global session
 * per JVM); task and pool threads receive a copy of the submitter's context.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final String DEFAULT_SESSION = UUID.randomUUID().toString();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private long currUserId;
    private long orgId = 1L;
    private String lang;
    private String globalSessionId = DEFAULT_SESSION;
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : create("t1", "a1", 1L, "zh_CN");
    }

    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** Creates a context and makes it the current thread's. */
    public static RequestContext create(String tenantId, String accountId, long userId, String lang) {
        RequestContext ctx = new RequestContext();
        ctx.tenantId = tenantId;
        ctx.accountId = accountId;
        ctx.currUserId = userId;
        ctx.lang = lang;
        set(ctx);
        return ctx;
    }

    /** A copy for another thread (same session and trace). */
    public RequestContext copy() {
        RequestContext ctx = new RequestContext();
        ctx.tenantId = tenantId;
        ctx.accountId = accountId;
        ctx.currUserId = currUserId;
        ctx.orgId = orgId;
        ctx.lang = lang;
        ctx.globalSessionId = globalSessionId;
        ctx.traceId = traceId;
        return ctx;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getTraceId() {
        return traceId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getLang() {
        return lang;
    }
}
