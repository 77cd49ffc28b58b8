/*
 * Reads and changes log4j logger levels by logger name, for use as a JMX management bean.
 */
package com.jaltatia.cloud.common.utils.jmx;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerModification implements LoggerModificationMBean {

    @Override
    public String getLoggerLevel(String className) {
        Logger logger = Logger.getLogger(className);
        Level level = logger.getLevel();
        // A logger that only inherits its level from an ancestor reports null here.
        if (level == null) {
            // 未设置日志级别
            return null;
        }
        return level.toString();
    }

    @Override
    public void setLoggerLevel(String className, String logLevel) {
        Logger logger = Logger.getLogger(className);
        // A level name log4j does not recognise sets INFO instead of failing.
        logger.setLevel(Level.toLevel(logLevel, Level.INFO));
    }

}
