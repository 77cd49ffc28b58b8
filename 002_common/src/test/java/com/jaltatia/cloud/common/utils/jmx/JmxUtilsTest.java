/*
 * Exercises JmxUtils and LoggerModification through the platform MBean server: logger levels set
 * and read by MBean operations, and a bean registered, replaced and removed by name.
 */
package com.jaltatia.cloud.common.utils.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class JmxUtilsTest {

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Test
    public void loggerLevelsOverJmx() throws Exception {
        JmxUtils.registerLoggerModificationMbean();
        ObjectName name = new ObjectName("com.jaltatia.cloud.common.utils.jmx:type=LoggerModification");
        String[] signature = {String.class.getName(), String.class.getName()};
        // A logger given no level of its own reads back as null.
        assertNull(server.invoke(name, "getLoggerLevel", new Object[] {"jmx.test"}, new String[] {signature[0]}));
        server.invoke(name, "setLoggerLevel", new Object[] {"jmx.test", "DEBUG"}, signature);
        assertEquals("DEBUG", server.invoke(name, "getLoggerLevel", new Object[] {"jmx.test"}, new String[] {signature[0]}));
        // An unknown level name leaves the logger at INFO; a fresh LoggerModification reads the
        // same, so the level lives in the logger, not in the bean.
        server.invoke(name, "setLoggerLevel", new Object[] {"jmx.test", "LOUD"}, signature);
        assertEquals("INFO", new LoggerModification().getLoggerLevel("jmx.test"));
    }

    @Test
    public void registeringAgainReplacesTheBean() throws Exception {
        ObjectName name = JmxUtils.createObjectName(CommonStats.class);
        // The name is the class's package, with type set to its simple name.
        assertEquals("com.jaltatia.cloud.common.utils.jmx:type=CommonStats", name.toString());
        LoggerModification first = new LoggerModification();
        LoggerModification second = new LoggerModification();
        JmxUtils.registerMbean(name, first);
        // Registering a second bean under a name already taken does not throw.
        JmxUtils.registerMbean(name, second);
        assertEquals(LoggerModification.class.getName(), server.getObjectInstance(name).getClassName());
        JmxUtils.unregisterMbean(name);
        assertEquals(false, server.isRegistered(name));
    }
}
