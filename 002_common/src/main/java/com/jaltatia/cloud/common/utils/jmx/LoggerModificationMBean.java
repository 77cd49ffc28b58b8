/*
 * The JMX management interface for LoggerModification, matched by the Name plus MBean naming rule.
 */
package com.jaltatia.cloud.common.utils.jmx;

public interface LoggerModificationMBean {

    void setLoggerLevel(String className, String logLevel);
    
    String getLoggerLevel(String className);
}
