/*
 * Plain holder for one call's reply, filled through setters, with toString giving its JSON form.
 */
package com.jaltatia.cloud.api;

import com.jaltatia.cloud.common.error.ErrorCode;

import org.json.JSONObject;

/**
 * The answer to one Request: its id, an error code and, on success, a result.
 */
public class Response {
	private long id;
	private ErrorCode errorCode;
	private JSONObject result;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public JSONObject getResult() {
		return result;
	}

	public void setResult(JSONObject result) {
		this.result = result;
	}

	@Override
	public String toString() {
		// The error code is written by its constant name, and a null errorCode or result leaves
		// that key out, because org.json's put drops a key whose value is null.
		return new JSONObject().put("id", id).put("errorCode", errorCode == null ? null : errorCode.name())
				.put("result", result).toString();
	}
}
