/* Stand-in for the host platform's metadata DAO: the metadata id is the schema's "id". */
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getSchema(number).getString("id");
    }
}
