/*
 * Reads the split configuration of a knowledge entity. The service does the same job as
 * KMConfigReader, so create() returns an implementation that delegates to it.
 */
package kd.bos.gptas.api;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;

public interface KMConfigService {
    static KMConfigService create() {
        return KMConfigReader::getSplitConfig;
    }

    SplitConfig getSplitConfig(String entityNumber);
}
