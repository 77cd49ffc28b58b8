package com.jaltatia.cloud.dal.api.model.v1.mysql;

/**
 * Stand-in for the data access layer (outside code): a monthly quota of one type for a device model; onShelf "N" takes it out.
 */
public class VaModelLimitInfo {
    private Long modelId;
    private Integer type;
    private Integer quota;
    private String onShelf;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getQuota() {
        return quota;
    }

    public void setQuota(Integer quota) {
        this.quota = quota;
    }

    public String getOnShelf() {
        return onShelf;
    }

    public void setOnShelf(String onShelf) {
        this.onShelf = onShelf;
    }
}
