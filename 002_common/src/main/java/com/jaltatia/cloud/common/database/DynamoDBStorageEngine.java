/*
 * Holds one DynamoDB client built from a region name and an access/secret key pair, and offers
 * table management and item operations on tables whose hash key is a single string attribute.
 * init() must run after the three setters and before any other call, since every operation goes
 * through the client field it creates. Items are read, written and deleted by key name and string
 * key value; scans build string-typed conditions keyed by attribute name. Failures from the SDK
 * propagate as its runtime exceptions, so a true return from a write only means no exception was
 * raised.
 */
package com.jaltatia.cloud.common.database;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.util.Tables;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The encapsulation of operations on Amazon DynamoDB.
 */
public class DynamoDBStorageEngine {
	/**
	 * Debug output includes full request and result objects, built only when debug logging is
	 * enabled.
	 */
	private static Logger logger  = LoggerFactory.getLogger(DynamoDBStorageEngine.class);
	private AmazonDynamoDBClient client;
	private String region;
	private String accessKey;
	private String secretKey;
			
	public DynamoDBStorageEngine() {
		
	}
	
	/**
	 * Regions.fromName throws IllegalArgumentException for an unrecognised region name, so a bad
	 * region setting fails here rather than on the first request.
	 */
	public void init() {
		final AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
		client = new AmazonDynamoDBClient(credentials);
		client.setRegion(Region.getRegion(Regions.fromName(region)));
	}
	
	/**
	 * create table
	 */
	public boolean createTable(String tableName, String keyName,
			Long readCapacityUnit, Long writeCapacity) {
		// Returns false without changes when the table already exists, so repeated calls are
		// harmless; the table always gets a single string hash key named keyName.
		if (isTableExist(tableName) == false) {
			final CreateTableRequest createTableRequest = new CreateTableRequest()
					.withTableName(tableName)
					.withKeySchema(
							new KeySchemaElement().withAttributeName(keyName).withKeyType(KeyType.HASH))
					.withAttributeDefinitions(new AttributeDefinition().withAttributeName(keyName)
									.withAttributeType(ScalarAttributeType.S))
					.withProvisionedThroughput(
							new ProvisionedThroughput().withReadCapacityUnits(readCapacityUnit).withWriteCapacityUnits(writeCapacity));
			
			client.createTable(createTableRequest);
			if(logger.isDebugEnabled()){
				logger.debug("Created table, Waiting for table = " + tableName + " to become ACTIVE...");
			}
			// Blocks until DynamoDB reports the table ACTIVE, so items can be written as soon as
			// this method returns true.
			Tables.waitForTableToBecomeActive(client, tableName);
			final TableDescription desc = describeTable(tableName);
			if(logger.isDebugEnabled()){
				logger.debug("Created table: " + tableName + " success, " + desc);
			}
			return true;
		} 
		else {
			logger.warn("Table: " + tableName + " is existed, Do not need to create again");
			return false;
		}
	}
	
	/**
	 * delete table
	 */
	public boolean deleteTable(String tableName) {
		// Returns false without a request when the table is absent.
		if (isTableExist(tableName)) {
			final DeleteTableRequest deleteTableRequest = new DeleteTableRequest().withTableName(tableName);
			client.deleteTable(deleteTableRequest);
			if(logger.isDebugEnabled()){
				logger.debug("Delete Table = " + tableName);
			}
			// Existence is checked again straight after the request and negated; no wait for
			// deletion is done here, unlike createTable.
			return !isTableExist(tableName);
		}
		else {
			logger.warn("Table: " + tableName + " is not existed, Do not need to delete again");
			return false;
		}
	}

	/**
	 * describe table
	 */
	public TableDescription describeTable(String tableName) {
		final DescribeTableRequest describeTableRequest = new DescribeTableRequest().withTableName(tableName);
		return client.describeTable(describeTableRequest).getTable();
	}

	/**
	 * if table exists
	 */
	public boolean isTableExist(String tableName) {
		return Tables.doesTableExist(client, tableName);
	}

	/**
	 * put an item or create if not exist, or replace if existed
	 */
	public boolean putOrReplace(String tableName, Map<String, AttributeValue> item) {
		// DynamoDB PutItem replaces any item with the same key in full; true is returned whenever
		// no exception occurs.
		final PutItemRequest putItemRequest = new PutItemRequest(tableName, item);
		final PutItemResult result = client.putItem(putItemRequest);
		if(logger.isDebugEnabled()){
			logger.debug("Put an item, Result = " + result.toString());
		}
		return true;
	}

	/**
	 * put an item if not exists
	 */
	public boolean putIfNotExist(String tableName, String keyName, Map<String, AttributeValue> item) {
		// The item must hold keyName with a string value, or getS() on a missing entry throws
		// NullPointerException. The existing item is read with a separate get, and the put runs
		// only when none is found.
		final Map<String, AttributeValue> present = get(tableName, keyName, item.get(keyName).getS());
		if (present == null) {
			return putOrReplace(tableName, item);
		} 
		else {
			return false;
		}
	}

	/**
	 * The key is always sent as a string attribute, so this only addresses tables created with a
	 * string hash key; a missing item gives null from getItem.
	 */
	public Map<String, AttributeValue> get(String tableName, String keyName, String keyValue) {
		if (logger.isDebugEnabled()) {
			logger.debug("Get an item, and tableName = " + tableName + ", keyName = " + keyName + ", keyValue = " + keyValue);
		}
		final HashMap<String, AttributeValue> key = new HashMap<String, AttributeValue>();
		key.put(keyName, new AttributeValue().withS(keyValue));
		final GetItemRequest getItemRequest = new GetItemRequest().withTableName(tableName).withKey(key);
		final GetItemResult result = client.getItem(getItemRequest);
		if (logger.isDebugEnabled()) {
			logger.debug("Get an item, Result = " + result.toString());
		}

		return result.getItem();
	}

	/**
	 * Scan with a list of filters
	 */
	public List<Map<String, AttributeValue>> scan(String tableName,
			List<DynamoDBScanModel> filter) {
		// A null or empty filter list returns null rather than scanning the whole table.
		if (filter == null || filter.size() == 0) {
			return null;
		} 
		else {
			final Map<String, Condition> scanFilter = new HashMap<String, Condition>();
			for (final DynamoDBScanModel scanModel : filter) {
				final Condition condition = new Condition()
						.withComparisonOperator(scanModel.getOperator().toString())
						.withAttributeValueList(new AttributeValue().withS(scanModel.getValue()));
				// Conditions are keyed by attribute name, so two filters on the same attribute
				// leave only the later one; e.g. [status EQ "a", status EQ "b"] filters on status
				// EQ "b" only.
				scanFilter.put(scanModel.getKey(), condition);
			}

			final ScanRequest scanRequest = new ScanRequest(tableName).withScanFilter(scanFilter);
			if(logger.isDebugEnabled()){
				logger.debug("Scan items, Result = " + scanRequest.toString());
			}
			// Sends one scan request and returns its items without following a LastEvaluatedKey.
			return client.scan(scanRequest).getItems();
		}

	}

	public List<Map<String, AttributeValue>> scan(String tableName, String key, ComparisonOperator operator, String value) {
		// A null key or value returns null; a null operator still fails on toString().
		if (key == null || value == null) {
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Scan an item, and tableName = " + tableName + ", key = " + key + ", value = " + value);
		}
		final Map<String, Condition> scanFilter = new HashMap<String, Condition>();
		final Condition condition = new Condition()
				.withComparisonOperator(operator.toString())
				.withAttributeValueList(new AttributeValue().withS(value));
		scanFilter.put(key, condition);

		final ScanRequest scanRequest = new ScanRequest(tableName).withScanFilter(scanFilter);
		if(logger.isDebugEnabled()){
			logger.debug("Scan items, Result = " + scanRequest.toString());
		}
		return client.scan(scanRequest).getItems();
	}

	/**
	 * Delete an item by hash key
	 */
	public boolean delete(String tableName, String keyName, String keyValue) {
		// DynamoDB DeleteItem succeeds when no item has the key, so true is returned whether or
		// not anything was removed.
		if (logger.isDebugEnabled()) {
			logger.debug("Delete an item, and tableName = " + tableName + ", keyName = " + keyName + ", keyValue = "
					+ keyValue);
		}
		final Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
		key.put(keyName, new AttributeValue().withS(keyValue));
		final DeleteItemRequest deleteItemRequest = new DeleteItemRequest().withTableName(tableName).withKey(key);
		final DeleteItemResult result = client.deleteItem(deleteItemRequest);
		if (logger.isDebugEnabled()) {
			logger.debug("Delete an item, Result = " + result.toString());
		}
		return true;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public AmazonDynamoDBClient getClient() {
		return client;
	}
}
