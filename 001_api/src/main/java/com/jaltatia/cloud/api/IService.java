/*
 * Contract for handlers that turn one Request into one Response.
 */
package com.jaltatia.cloud.api;

public interface IService {
	public Response invoke(Request request);
}
