// Stand-in for the host framework's script engine: one GraalJS context per thread, since a
// context refuses a second thread.
package com.intuit.karate.graal;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

public class JsEngine {

    private static final ThreadLocal<JsEngine> GLOBAL = ThreadLocal.withInitial(JsEngine::new);

    public final Context context = Context.newBuilder("js")
            .allowAllAccess(true)
            .option("engine.WarnInterpreterOnly", "false")
            .build();

    public static JsEngine global() {
        return GLOBAL.get();
    }

    public Value eval(String source) {
        return context.eval("js", source);
    }

}
