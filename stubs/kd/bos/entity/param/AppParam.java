/* Stand-in for the host platform's app parameter key (app, organisation, view type). */
package kd.bos.entity.param;

public class AppParam {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOrgId(long orgId) {
    }

    public void setViewType(String viewType) {
    }
}
