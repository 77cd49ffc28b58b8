/*
 * Looks up a device's model id and the email of its owning account through the data access layer,
 * with a cache in front of each. Model ids go into a static map shared by all instances and never
 * evicted. Emails go into an expiring, size-bounded Guava cache that cacheEnabled can bypass.
 * Device existence is derived from the model lookup. A non-zero DAL error code becomes a
 * DalCallException.
 */
package com.jaltatia.cloud.vaservice.dao.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jaltatia.cloud.dal.api.DalResponse;
import com.jaltatia.cloud.dal.api.IDataAccessV1;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.DeviceFactoryInfo;
import com.jaltatia.cloud.dal.api.model.v1.mysql.AccountInfo;
import com.jaltatia.cloud.vaservice.dao.AbstractServiceCache;
import com.jaltatia.cloud.vaservice.dao.IDeviceAccountDAO;
import com.jaltatia.cloud.vaservice.exception.DalCallException;
import com.jaltatia.cloud.vaservice.utils.Constants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeviceAccountDAOImpl extends AbstractServiceCache implements IDeviceAccountDAO {

    private static Logger logger = LoggerFactory.getLogger(DeviceAccountDAOImpl.class);

    /**
     * Holds only devices found with a model; a miss is asked of DAL again on the next call.
     */
    private static Map<String, Long> deviceModelCache = new ConcurrentHashMap<>();

    @Autowired
    IDataAccessV1 dataAccess;

    // deviceId-> email cache
    private Cache<String, String> deviceEmailCache =
            CacheBuilder.newBuilder().expireAfterWrite(expiredInternalMins, TimeUnit.MINUTES)
                    .maximumSize(maxCachedSize).build();

    /**
     * A device exists only when a model id is known for it. A missing record or a record without a
     * model counts as absent, while DAL errors propagate as exceptions rather than returning
     * false.
     */
    @Override
    public boolean isDeviceExisted(String deviceId) {
        Long model = findModelIdByDeviceId(deviceId);
        // -1 is the value findModelIdByDeviceId returns when the device has no model.
        if (model == null || model == -1L) {
            return false;
        }
        return true;
    }

    @Override
    public String getEmailByDeviceId(String deviceId) {
        // When disabled, the cache is neither read nor written. Entries stored earlier remain, and
        // they are served again if the cache is switched back on before they expire.
        if (!cacheEnabled) {
            return findEmailByDeviceId(deviceId);
        }
        String email = deviceEmailCache.getIfPresent(deviceId);
        if (email != null) {
            return email;
        }
        email = findEmailByDeviceId(deviceId);
        // Guava caches reject null values. Skipping null here also means a device without an email
        // goes to DAL on every call.
        if (email != null) {
            deviceEmailCache.put(deviceId, email);
        }
        return email;
    }

    /**
     * Returns null both when DAL has no account and when the account has no email, without telling
     * the two apart.
     */
    private String findEmailByDeviceId(String deviceId) {
        String email = null;
        AccountInfo account = getAccountByDeviceIdFromDAL(deviceId);
        if (account != null && account.getEmail() != null) {
            email = account.getEmail();
        }
        return email;
    }

    private AccountInfo getAccountByDeviceIdFromDAL(String deviceId) {
        DalResponse<AccountInfo> response = dataAccess.getAccountByDeviceId(Constants.ID, deviceId);
        // Error code 0 is success, and a successful response can still carry a null body, which
        // callers treat as not found.
        if (response.getErrorCode() == 0) {
            return response.getResponseBody();
        }
        throw new DalCallException("DAL return server internal error while getAccountByDeviceId");
    }

    @Override
    public Long findModelIdByDeviceId(String deviceId) {
        Long retModelId = -1L;
        // Stored values are never null, so get here cannot return null.
        if (deviceModelCache.containsKey(deviceId)) {
            retModelId = deviceModelCache.get(deviceId);
        } else {
            // Reached only on a map miss. A DAL error throws before anything is cached.
            DeviceFactoryInfo deviceFactoryInfo = findModelIdByDeviceIdFromDB(deviceId);
            if (deviceFactoryInfo != null && deviceFactoryInfo.getModelId() != null) {
                retModelId = deviceFactoryInfo.getModelId();
                // Only a found model is cached, so a device registered after a miss is found.
                deviceModelCache.put(deviceId, retModelId);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("In findModelByDeviceId: [deviceId={}, modelId={}]", deviceId, retModelId);
        }
        return retModelId;
    }

    private DeviceFactoryInfo findModelIdByDeviceIdFromDB(String deviceId) {
        DalResponse<DeviceFactoryInfo> response = dataAccess.getDeviceFactoryInfo(Constants.ID, deviceId);
        if (response.getErrorCode() == 0) {
            return response.getResponseBody();
        }
        throw new DalCallException("DAL return server internal error while getDeviceFactoryInfo");
    }
}
