package com.jaltatia.cloud.vaservice.dao;

/**
 * Device lookups by deviceId: model id, existence and owner email.
 */
public interface IDeviceAccountDAO {

    /**
     * 校验指定deviceId的device是否存在
     * @param deviceId
     * @return device是否存在
     */
    boolean isDeviceExisted(String deviceId);


    /**
     * 查询指定deviceId的modelId
     * @param deviceId
     * @return 返回该设备的modelId
     */
    Long findModelIdByDeviceId(String deviceId);

    /**
     * 查询指定deviceId的绑定所属人email
     * @param deviceId
     * @return 返回设备账户所属人email
     */
    String getEmailByDeviceId(String deviceId);
}
