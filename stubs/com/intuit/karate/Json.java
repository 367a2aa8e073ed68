// Stand-in for the host framework's JSON helper: JSON text and maps, handed on to json-smart.
package com.intuit.karate;

import java.util.Map;

import net.minidev.json.JSONValue;

public class Json {

    private final Object value;

    private Json(Object value) {
        this.value = value;
    }

    /**
     * Text is parsed; anything else is held as it is.
     */
    public static Json of(Object value) {
        return new Json(value instanceof String ? JSONValue.parse((String) value) : value);
    }

    public Map<String, Object> asMap() {
        return (Map<String, Object>) value;
    }

    @Override
    public String toString() {
        return JSONValue.toJSONString(value);
    }

}
