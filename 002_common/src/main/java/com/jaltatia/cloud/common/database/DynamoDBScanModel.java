/*
 * Holds one scan condition as a key, a DynamoDB ComparisonOperator and a String value; all three
 * are set only in the constructor and there are no setters, so an instance never changes.
 */
package com.jaltatia.cloud.common.database;

import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;

/**
 * One scan filter: attribute key, comparison operator and a string value.
 */
public class DynamoDBScanModel {
	private String key;
	private ComparisonOperator operator;
	private String value;

	public DynamoDBScanModel(String key, ComparisonOperator operator, String value) {
		this.key = key;
		this.operator = operator;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public ComparisonOperator getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}
}
