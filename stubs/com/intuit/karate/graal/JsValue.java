// Stand-in for the host framework's script value helper: JavaScript truthiness, asked of GraalJS.
package com.intuit.karate.graal;

public class JsValue {

    public static boolean isTruthy(Object value) {
        return JsEngine.global().eval("Boolean").execute(value).asBoolean();
    }

}
