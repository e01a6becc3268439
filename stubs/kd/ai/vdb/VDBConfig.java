/*
 * Stand-in for the vector database client's configuration. The default config is the JSON of the
 * system property ai.vdb.config, else a JSON naming the in-memory stand-in store.
 */
package kd.ai.vdb;

public class VDBConfig {
    private static final VDBConfig CURRENT = new VDBConfig();

    public static VDBConfig current() {
        return CURRENT;
    }

    public String getAIDefaultVDBConfig() {
        return System.getProperty("ai.vdb.config",
                "{\"driverClass\":\"kd.bos.gptas.common.vectordb.VectorStoreFactory.MemoryVectorStore\",\"driverVersion\":\"1.0\"}");
    }
}
