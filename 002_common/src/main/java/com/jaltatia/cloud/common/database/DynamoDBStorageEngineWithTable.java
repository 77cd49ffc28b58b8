package com.jaltatia.cloud.common.database;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;

import java.util.List;
import java.util.Map;

/**
 * The encapsulation of operations based on {@link DynamoDBStorageEngine}, user does not have to specify the tableName.
 */
public class DynamoDBStorageEngineWithTable {
	/**
	 * Table name and key name are fixed through the setters. Every call delegates to this engine,
	 * which must already be initialized.
	 */
	private DynamoDBStorageEngine dynamoDBStorageEngine;

	private String tableName;

	private String keyName;

	public DynamoDBStorageEngineWithTable() {

	}

	/**
	 * put an item or create if not exist, or replace if existed
	 */
	public boolean putOrReplace(Map<String, AttributeValue> item) {
		return dynamoDBStorageEngine.putOrReplace(tableName, item);
	}

	/**
	 * put an item if not exists
	 */
	public boolean putIfNotExist(Map<String, AttributeValue> item) {
		// keyName is the attribute read from item to check for an existing entry.
		return dynamoDBStorageEngine.putIfNotExist(tableName, keyName, item);
	}

	/**
	 * Get an item by hash key
	 */
	public Map<String, AttributeValue> get(String keyValue) {
		return dynamoDBStorageEngine.get(tableName, keyName, keyValue);
	}

	/**
	 * Scan with a list of filters
	 */
	public List<Map<String, AttributeValue>> scan(List<DynamoDBScanModel> filter) {
		// Like the engine, returns null for a null or empty filter.
		return dynamoDBStorageEngine.scan(tableName, filter);
	}

	/**
	 * Scan with an operator and a string as value, attribute should be a string
	 */
	public List<Map<String, AttributeValue>> scan(String key, ComparisonOperator operator, String value) {
		return dynamoDBStorageEngine.scan(tableName, key, operator, value);
	}

	/**
	 * Delete an item by hash key
	 */
	public boolean delete(String keyValue) {
		return dynamoDBStorageEngine.delete(tableName, keyName, keyValue);
	}

	public void setDynamoDBStorageEngine(DynamoDBStorageEngine dynamoDBStorageEngine) {
		this.dynamoDBStorageEngine = dynamoDBStorageEngine;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public DynamoDBStorageEngine getDynamoDBStorageEngine() {
		return dynamoDBStorageEngine;
	}
}
