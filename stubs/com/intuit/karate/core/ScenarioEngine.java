// Stand-in for the host framework's scenario engine: one engine whose logger every scenario uses.
package com.intuit.karate.core;

import com.intuit.karate.Logger;

public class ScenarioEngine {

    private static final ScenarioEngine CURRENT = new ScenarioEngine();

    public final Logger logger = new Logger();

    public static ScenarioEngine get() {
        return CURRENT;
    }

}
