/*
 * Stand-in for the host platform's entity metadata cache. Schemas are read from
 * metadata/<number>.json on the classpath; bos_entityobject (one row per schema) and the app
 * basedata it references are built in. The type is the schema's "entityClass" (default
 * MainEntityType), built once per number.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.TypesContainer;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, String> BUILT_IN = Map.of(
            "bos_entityobject", "{'number':'bos_entityobject','name':'Entity','fields':{'id':'text','number':'text',"
                    + "'name':'localetext','dentityid':'text','bizappid':'basedata:bos_devportal_bizapp'}}",
            "bos_devportal_bizapp", "{'number':'bos_devportal_bizapp','name':'App','fields':{'id':'text','number':'text','name':'localetext'}}");

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, n -> {
            JSONObject schema = getSchema(n);
            if (schema == null) {
                throw new IllegalArgumentException("No metadata for entity " + n);
            }
            MainEntityType type = (MainEntityType) TypesContainer.createInstance(
                    schema.getString("entityClass") == null ? MainEntityType.class.getName() : schema.getString("entityClass"));
            type.load(schema);
            return type;
        });
    }

    public static JSONObject getSchema(String number) {
        if (BUILT_IN.containsKey(number)) {
            return JSON.parseObject(BUILT_IN.get(number), Feature.OrderedField);
        }
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numbers of all schema files in the classpath's metadata folders. */
    public static Set<String> getSchemaNumbers() {
        Set<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                try (Stream<Path> files = Files.list(Paths.get(dirs.nextElement().toURI()))) {
                    files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".json"))
                            .forEach(f -> numbers.add(f.substring(0, f.length() - 5)));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return numbers;
    }
}
