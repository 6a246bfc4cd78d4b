// Stand-in for the JSON library's value, over plain Java maps, lists and values.
package org.braledex.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSON value: a map, a list, a string, a number, a boolean or null. A missing field gives a null-valued {@code
 * JsonValue}, never {@code null}.
 */
public class JsonValue {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Object object;

    /** Wraps a plain Java value. */
    public JsonValue(Object object) {
        this.object = object instanceof JsonValue ? ((JsonValue) object).object : object;
    }

    /** @return a value wrapping the given plain value. */
    public static JsonValue json(Object object) {
        return new JsonValue(object);
    }

    /** @return a mutable map of the given fields, in order. */
    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, Object>... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields) {
            map.put(field.getKey(), field.getValue());
        }
        return map;
    }

    /** @return a field for {@link #object}. */
    public static Map.Entry<String, Object> field(String key, Object value) {
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    /** @return a value read from JSON text. */
    public static JsonValue parse(String text) {
        try {
            return new JsonValue(MAPPER.readValue(text, Object.class));
        } catch (JsonProcessingException e) {
            throw new JsonValueException(new JsonValue(text), "not JSON");
        }
    }

    /** @return the plain Java value. */
    public Object getObject() {
        return object;
    }

    /** @return the field of a map, or a null value if it has none. */
    public JsonValue get(String key) {
        return new JsonValue(isMap() ? asMap().get(key) : null);
    }

    /** @return whether this map has the field. */
    public boolean isDefined(String key) {
        return isMap() && asMap().containsKey(key);
    }

    /** Sets a field of this map; a {@code JsonValue} is unwrapped. */
    public void put(String key, Object value) {
        asMap().put(key, new JsonValue(value).object);
    }

    /** @return this value, after setting a field of this map. */
    public JsonValue add(String key, Object value) {
        put(key, value);
        return this;
    }

    /** @return the field names of this map. */
    public Set<String> keys() {
        return isMap() ? asMap().keySet() : Set.of();
    }

    /** @return a deep copy of this value. */
    public JsonValue copy() {
        return new JsonValue(copy(object));
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put((String) key, copy(item)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(copy(item)));
            return list;
        }
        return value;
    }

    /** @return whether the value is null. */
    public boolean isNull() {
        return object == null;
    }

    /** @return whether the value is not null. */
    public boolean isNotNull() {
        return object != null;
    }

    /** @return whether the value is a string. */
    public boolean isString() {
        return object instanceof String;
    }

    /** @return whether the value is a boolean. */
    public boolean isBoolean() {
        return object instanceof Boolean;
    }

    /** @return whether the value is a number. */
    public boolean isNumber() {
        return object instanceof Number;
    }

    /** @return whether the value is a list or a set. */
    public boolean isCollection() {
        return object instanceof Collection;
    }

    /** @return whether the value is a list. */
    public boolean isList() {
        return object instanceof List;
    }

    /** @return whether the value is a map. */
    public boolean isMap() {
        return object instanceof Map;
    }

    /** @return the string, or null. */
    public String asString() {
        return as(String.class);
    }

    /** @return the boolean, or null. */
    public Boolean asBoolean() {
        return as(Boolean.class);
    }

    /** @return the number, or null. */
    public Number asNumber() {
        return as(Number.class);
    }

    /** @return the map, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return as(Map.class);
    }

    /** @return the collection, or null. */
    @SuppressWarnings("unchecked")
    public Collection<Object> asCollection() {
        return as(Collection.class);
    }

    /** @return the collection, each item checked to be of the type, or null. */
    public <T> Collection<T> asCollection(Class<T> type) {
        return asList(type);
    }

    /** @return the list, or null. */
    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        return as(List.class);
    }

    /** @return a copy of the list or set, each item checked to be of the type, or null. */
    public <T> List<T> asList(Class<T> type) {
        Collection<?> items = as(Collection.class);
        if (items == null) {
            return null;
        }
        List<T> list = new ArrayList<>();
        for (Object item : items) {
            list.add(new JsonValue(item).as(type));
        }
        return list;
    }

    private <T> T as(Class<T> type) {
        if (object != null && !type.isInstance(object)) {
            throw new JsonValueException(this, "expected " + type.getSimpleName());
        }
        return type.cast(object);
    }

    /** @return the value as JSON text. */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return String.valueOf(object);
        }
    }
}
