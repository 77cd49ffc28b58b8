package com.jaltatia.cloud.dal.api.model.v1.cassandra;

/**
 * Stand-in for the data access layer (outside code): a device's factory data.
 */
public class DeviceFactoryInfo {
    private Long modelId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
