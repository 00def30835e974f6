// Stand-in for the Bukkit API's YAML configuration: values on dotted paths, with defaults under them.
package org.bukkit.configuration;

import java.util.*;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class Config {
    private final Map<String, Object> root;
    private final Config defaults;
    private boolean copyDefaults;

    public Config(String yaml, Config defaults) {
        Object loaded = yaml == null ? null : new Yaml().load(yaml);
        root = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) {
        Object value = get(path);
        // Sections and lists give null, unlike Bukkit, which returns their string form.
        return value == null || value instanceof Map || value instanceof List ? null : value.toString();
    }

    /**
     * A stored value that is not a number gives 0 here even when the default holds one; Bukkit's
     * getInt falls back to the default's number.
     */
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public Config options() {
        return this;
    }

    public Config copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public String dump() {
        if (copyDefaults && defaults != null) {
            merge(root, defaults.root);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }

    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((key, value) -> {
            Object present = into.putIfAbsent(key, value);
            if (present instanceof Map && value instanceof Map) {
                merge((Map<String, Object>) present, (Map<String, Object>) value);
            }
        });
    }
}
