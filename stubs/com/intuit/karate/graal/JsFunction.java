// Stand-in for the host framework's script function holder.
package com.intuit.karate.graal;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

public class JsFunction {

    /**
     * Holds a script function by its source, so that it can run in the engine of whichever thread
     * calls it.
     */
    public static class Executable implements ProxyExecutable {

        private final String source;

        public Executable(Value function) {
            source = function.getSourceLocation().getCharacters().toString();
        }

        public Object execute(JsEngine engine, Object[] args) {
            return engine.eval("(" + source + ")").execute(args);
        }

        @Override
        public Object execute(Value... args) {
            return execute(JsEngine.global(), args);
        }

    }

}
