/*
 * Runs one DynamoDBStorageEngine through creating, describing and deleting a table, and runs a
 * DynamoDBStorageEngineWithTable bound to that table through puts, gets, scans and a delete. The
 * steps run in order and share the items they write.
 */
package com.jaltatia.cloud.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Runs against dynalite on 127.0.0.1:4567 (stubs/servers.sh starts it).
 */
public class DynamoDBStorageEngineTest {

    private static Map<String, AttributeValue> item(String id, String color) {
        Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
        item.put("id", new AttributeValue().withS(id));
        item.put("color", new AttributeValue().withS(color));
        return item;
    }

    @Test
    public void tablesAndItems() {
        DynamoDBStorageEngine engine = new DynamoDBStorageEngine();
        engine.setRegion("us-east-1");
        engine.setAccessKey("key");
        engine.setSecretKey("secret");
        engine.init();
        // After init, the client is pointed at the local server rather than the us-east-1
        // endpoint.
        engine.getClient().setEndpoint("http://127.0.0.1:4567");
        // A nanoTime suffix puts each run on a new table.
        String table = "engine_test_" + System.nanoTime();

        assertTrue(engine.createTable(table, "id", 1L, 1L));
        // Creating a table that already exists answers false.
        assertFalse(engine.createTable(table, "id", 1L, 1L));
        assertEquals("id", engine.describeTable(table).getKeySchema().get(0).getAttributeName());

        DynamoDBStorageEngineWithTable withTable = new DynamoDBStorageEngineWithTable();
        withTable.setDynamoDBStorageEngine(engine);
        withTable.setTableName(table);
        withTable.setKeyName("id");
        assertTrue(withTable.putOrReplace(item("a", "red")));
        assertTrue(withTable.putIfNotExist(item("b", "blue")));
        // An existing key makes putIfNotExist answer false and keep red, as the next get shows.
        assertFalse(withTable.putIfNotExist(item("a", "green")));
        assertEquals("red", withTable.get("a").get("color").getS());
        // A missing key gives null.
        assertNull(withTable.get("c"));

        assertEquals(1, withTable.scan("color", ComparisonOperator.EQ, "blue").size());
        assertEquals("b", withTable.scan(Collections.singletonList(
                new DynamoDBScanModel("color", ComparisonOperator.BEGINS_WITH, "bl"))).get(0).get("id").getS());
        // Both items meet both conditions, so two come back.
        assertEquals(2, withTable.scan(Arrays.asList(new DynamoDBScanModel("color", ComparisonOperator.NE, "x"),
                new DynamoDBScanModel("id", ComparisonOperator.NE, "x"))).size());
        // An empty condition list, or a null value, gives null rather than an empty list.
        assertNull(withTable.scan(Collections.<DynamoDBScanModel>emptyList()));
        assertNull(withTable.scan("color", ComparisonOperator.EQ, null));

        assertTrue(withTable.delete("a"));
        assertNull(withTable.get("a"));
        assertTrue(engine.deleteTable(table));
        // Deleting the same table a second time answers false.
        assertFalse(engine.deleteTable(table));
    }
}
