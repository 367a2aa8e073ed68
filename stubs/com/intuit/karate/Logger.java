// Stand-in for the host framework's scenario logger: hands each line on to slf4j.
package com.intuit.karate;

import org.slf4j.LoggerFactory;

public class Logger {

    private final org.slf4j.Logger logger = LoggerFactory.getLogger(Logger.class);

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

}
