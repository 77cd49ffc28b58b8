package com.jaltatia.cloud.api;

/**
 * Marker type for the value-added service; calls go through IService.invoke.
 */
public interface IValService extends IService {}
