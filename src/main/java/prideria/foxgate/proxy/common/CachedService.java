/*
 * Immutable holder for one service's settings: name, url, key, model, type, request headers, field
 * list and expected values.
 */
package prideria.foxgate.proxy.common;

import java.util.List;

import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

public class CachedService {
    public final String name, url, key, model, type;
    public final ConfigurationSection headers;
    public final List<String> fields, expectedValues;

    /**
     * The parameter order differs from the field order: headers comes fifth and type seventh, so
     * positional callers must follow this list.
     */
    public CachedService(
            String name,
            String url,
            String key,
            String model,
            ConfigurationSection headers,
            List<String> fields,
            String type,
            List<String> expectedValues) {
        this.name = name;
        this.url = url;
        this.key = key;
        this.model = model;
        this.headers = headers;
        // The lists are stored without copying, so any change the caller makes to them later shows
        // through.
        this.fields = fields;
        this.type = type;
        this.expectedValues = expectedValues;
    }
}
