/*
 * Holds one spymemcached client connected to the addresses in serverIp, created by init() and
 * closed by destory(). Expiry times are given in minutes and multiplied by 60 into the seconds
 * memcached expects; set without a time uses 3600 minutes. The write operations pass their futures
 * to booleanResult, which reduces them to true on SUCCESS and logs any other status as an error.
 */
package com.jaltatia.cloud.common.database;

import java.util.concurrent.Future;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.internal.OperationFuture;
import net.spy.memcached.ops.OperationStatus;
import net.spy.memcached.ops.StatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The encapsulation of memcached operations.
 */
public class MemcachedStorageEngine {
	private static Logger logger  = LoggerFactory.getLogger(MemcachedStorageEngine.class);
	private MemcachedClient client;
	private String serverIp;
	private int defaultExpMinutes;

	public MemcachedStorageEngine() {

	}

	public void init() throws Exception {
		// 3600 minutes becomes 216000 seconds (2.5 days) after the ×60 conversion in set.
		defaultExpMinutes = 60*60; // 3600 minutes
		// AddrUtil parses serverIp as whitespace- or comma-separated host:port entries, so several
		// servers can be listed.
		client = new MemcachedClient(AddrUtil.getAddresses(serverIp));
	}

	public void destory() throws Exception {
		client.shutdown();
	}
	
	public boolean set(String key, int expTime, Object value){
		// expTime is in minutes; 10 becomes 600 seconds, and 0 means no expiry in memcached.
		// Values above Integer.MAX_VALUE/60 overflow the int multiplication.
		Future<Boolean> result = client.set(key, expTime*60, value);
		return booleanResult(result, key, "set");
	}
	
	public boolean set(String key, Object value){
		return set(key, defaultExpMinutes, value);
	}
	
	/**
	 * memcached add stores only when the key is absent and replace only when it is present, so
	 * either reports a non-SUCCESS status, hence false, otherwise.
	 */
	public boolean add(String key, int expTime, Object value) {
		Future<Boolean> result = client.add(key, expTime*60, value);
		return booleanResult(result, key, "add");
	}
	
	public boolean replace(String key, int expTime, Object value){
		Future<Boolean> result = client.replace(key, expTime*60, value);
		return booleanResult(result, key, "replace");
	}

	/**
	 * Returns null on a cache miss; the value is not passed through booleanResult.
	 */
	public Object get(String key) {
		return client.get(key);
	}

	public boolean delete(String key) {
		Future<Boolean> result = client.delete(key);
		return booleanResult(result, key, "delete");
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	private boolean booleanResult(Future<Boolean> future, String key, String operation){
		// The cast requires an OperationFuture; any other Future type would throw
		// ClassCastException. Reading the status waits for the server's reply.
		OperationStatus status = ((OperationFuture) future).getStatus();
		if(logger.isDebugEnabled()){
			logger.debug(operation+" key = " + key + ", Result = " + status);
		}
		if (status.getStatusCode().equals(StatusCode.SUCCESS)) {
			return true;
		} 
		else {
			logger.error(operation+" key = " + key + " fail, " + status);
			return false;
		}
	}
	
	public MemcachedClient getClient() {
		return client;
	}
}
