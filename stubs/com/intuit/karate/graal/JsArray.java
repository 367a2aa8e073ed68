// Stand-in for the host framework's script array: a read-only array of Java values.
package com.intuit.karate.graal;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;

public class JsArray implements ProxyArray {

    private final Object[] array;

    public JsArray(Object[] array) {
        this.array = array;
    }

    @Override
    public Object get(long index) {
        return array[(int) index];
    }

    @Override
    public void set(long index, Value value) {
        throw new UnsupportedOperationException("read-only array");
    }

    @Override
    public long getSize() {
        return array.length;
    }

}
