/*
 * Registers objects with the platform MBean server under names built from their class, replacing
 * any object already registered under that name. registerLoggerModificationMbean creates a
 * LoggerModification, gets its name from createObjectName and passes both to registerMbean.
 * Registration and unregistration failures are logged, not thrown; name creation logs and then
 * rethrows.
 */
package com.jaltatia.cloud.common.utils.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxUtils {
    
    private static Logger logger = LoggerFactory.getLogger(JmxUtils.class);
    
    /**
     * Guards the check-unregister-register steps in registerMbean so two concurrent callers cannot
     * both find a name free.
     */
    private static Object lock = new Object();
    
    public static LoggerModification registerLoggerModificationMbean() {
        try {
            LoggerModification loggerModification = new LoggerModification();
            ObjectName name = createObjectName(LoggerModification.class);
            registerMbean(name, loggerModification);
            return loggerModification;
        } catch (Exception e) {
            logger.error("Registering logger mbean fail", e);
        }
        // Reached only if building the object or its name threw; a failed registration is logged
        // inside registerMbean and the object is still returned.
        return null;
    }
    
    public static void registerMbean(ObjectName name, Object obj) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            synchronized (JmxUtils.lock) {
                // A second registration under an existing name replaces the earlier object instead
                // of failing with InstanceAlreadyExistsException.
                if (server.isRegistered(name)) {
                    unregisterMbean(name);
                }
                server.registerMBean(obj, name);
            }
        } catch (Exception e) {
            logger.error("Registering mbean fail, name = " + name, e);
        }     
    }
    
    public static void unregisterMbean(ObjectName name) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            server.unregisterMBean(name);
        } catch (Exception e) {
            logger.error("Unregistering mbean fail, name = " + name, e);
        }
    }

    /**
     * The domain is the package and the type is the simple name, e.g.
     * com.jaltatia.cloud.common.utils.jmx:type=LoggerModification.
     */
    public static ObjectName createObjectName(Class<?> c) throws MalformedObjectNameException {
        try {
            return createObjectName(getPackageName(c), getClassName(c));
        } catch (MalformedObjectNameException e) {
            logger.error("Created ObjectName fail, className = " + c.getName(), e);
            throw e;
        }
    }

    private static ObjectName createObjectName(String domain, String type) throws MalformedObjectNameException {
        try {
            return new ObjectName(domain + ":type=" + type);
        } catch (MalformedObjectNameException e) {
            logger.error("Created ObjectName fail, domain = " + domain + ", type = " + type, e);
            throw e;
        }
    }
    
    private static String getPackageName(Class<?> c) {
        String name = c.getName();
        // For a class with no package there is no dot, so lastIndexOf gives -1 and substring
        // throws.
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static String getClassName(Class<?> c) {
        String name = c.getName();
        // A nested class keeps its binary name, so a.b.Outer$Inner yields type Outer$Inner.
        return name.substring(name.lastIndexOf('.') + 1, name.length());
    }
}
