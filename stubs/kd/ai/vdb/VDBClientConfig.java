/* Stand-in for the vector database client's connection config bean. */
package kd.ai.vdb;

public class VDBClientConfig {
    private String driverClass;
    private String driverVersion;

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public void setDriverVersion(String driverVersion) {
        this.driverVersion = driverVersion;
    }
}
