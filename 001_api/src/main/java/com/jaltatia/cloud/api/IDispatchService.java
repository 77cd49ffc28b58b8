/*
 * Declares a service type that adds no members to IService's invoke.
 */
package com.jaltatia.cloud.api;

public interface IDispatchService extends IService {}
