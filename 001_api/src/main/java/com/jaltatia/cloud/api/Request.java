package com.jaltatia.cloud.api;

import org.json.JSONObject;

/**
 * One call: id, method name, named params and an optional expiry (epoch ms, 0 for none).
 */
public class Request {
	private long id;
	private String method;
	private JSONObject params;
	private long expireTime;

	/**
	 * True once the current time is past a non-zero expireTime.
	 */
	public boolean isTimeout() {
		return expireTime != 0 && System.currentTimeMillis() > expireTime;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public JSONObject getParams() {
		return params;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	@Override
	public String toString() {
		return new JSONObject().put("id", id).put("method", method).put("params", params)
				.put("expireTime", expireTime).toString();
	}
}
