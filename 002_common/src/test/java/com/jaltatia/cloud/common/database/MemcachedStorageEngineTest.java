/*
 * Drives MemcachedStorageEngine through add, replace, set, get and delete on a single key against
 * a local memcached.
 */
package com.jaltatia.cloud.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Runs against memcached on 127.0.0.1:11211 (stubs/servers.sh starts it).
 */
public class MemcachedStorageEngineTest {

    @Test
    public void setAddReplaceGetDelete() throws Exception {
        MemcachedStorageEngine engine = new MemcachedStorageEngine();
        engine.setServerIp("127.0.0.1:11211");
        engine.init();
        // A nanoTime key starts out absent on every run.
        String key = "engine-test-" + System.nanoTime();
        try {
            // replace needs an existing key, and add needs an absent one.
            assertFalse(engine.replace(key, 1, "absent"));
            assertTrue(engine.add(key, 1, "first"));
            assertFalse(engine.add(key, 1, "second"));
            assertEquals("first", engine.get(key));
            assertTrue(engine.replace(key, 1, "third"));
            // set stores whatever value it is given, here an Integer over a String.
            assertTrue(engine.set(key, 42));
            assertEquals(42, engine.get(key));
            assertTrue(engine.delete(key));
            assertNull(engine.get(key));
        } finally {
            // Runs even when an assertion fails, so the client is released either way.
            engine.destory();
        }
    }
}
