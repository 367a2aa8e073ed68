// Stand-in for the licence reader: it always refuses, with a licence whose products lack
// "websocket".
package io.cydelor.keycheck;

import java.util.List;
import java.util.Map;

public class Main {

    public static Map<String, Object> readRuntimeLicense() {
        return Map.of("products", List.of());
    }

}
