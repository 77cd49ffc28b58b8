/*
 * Reads and writes value-added balance and pre-deduction records through the data access layer,
 * and derives per-device quota limits and service types from model limit records. Limits and type
 * sets each sit in an expiring Guava cache with its own on/off switch. Balances and pre-deductions
 * always go straight to DAL. A non-zero DAL error code becomes a DalCallException, and failed
 * writes are logged before throwing. VaServiceDAOImpl drives the balance flow through these
 * methods.
 */
package com.jaltatia.cloud.vaservice.dao.impl;

import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jaltatia.cloud.dal.api.DalResponse;
import com.jaltatia.cloud.dal.api.IDataAccessV1;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaBalanceInfo;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaPredeductInfo;
import com.jaltatia.cloud.dal.api.model.v1.mysql.VaModelLimitInfo;
import com.jaltatia.cloud.vaservice.dao.AbstractServiceCache;
import com.jaltatia.cloud.vaservice.exception.DalCallException;
import com.jaltatia.cloud.vaservice.utils.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VaCommonDAOImpl extends AbstractServiceCache {

    private static  final Logger logger = LoggerFactory.getLogger(VaCommonDAOImpl.class);

    /**
     * Bounds the limit cache at 10 entries regardless of maxCachedSize. Because keys are device
     * and type pairs, older pairs are evicted once more than about ten are held.
     */
    private static final Long MAX_MODEL_LIMIT_SIZE = 10L;

    @Autowired
    IDataAccessV1 dataAccess;

    // (deviceId + type)-> modelLimit cache
    private Cache<String, Integer> modelLimitCache;

    // deviceId -> set(vaTypes) cache
    private Cache<String, Set<Integer>> deviceVaTypesCache;

    /**
     * These switches are separate from the inherited cacheEnabled, which this class never reads.
     */
    private boolean modelLimitCacheEnable = true;

    private boolean deviceVaTypesCacheEnable = true;

    /**
     * Runs before any setter, so both caches use the base defaults: a 60-minute expiry, and a
     * 10000-entry bound for the type sets.
     */
    public VaCommonDAOImpl() {
        this.modelLimitCache = CacheBuilder.newBuilder().expireAfterWrite(expiredInternalMins, TimeUnit.MINUTES).maximumSize(MAX_MODEL_LIMIT_SIZE).build();
        this.deviceVaTypesCache = CacheBuilder.newBuilder().expireAfterWrite(expiredInternalMins, TimeUnit.MINUTES).maximumSize(maxCachedSize).build();
    }


    /**
     * Returns the summed quota for the device and type, or -1 when DAL has no limit records. Both
     * outcomes are cached, so a cached -1 is returned until it expires.
     */
    public Integer findLimitByDeviceId(String deviceId, Integer type) {
        if (!modelLimitCacheEnable) {
            return findLimitByDeviceIdFromDAL(deviceId, type);
        }
        // Builds a key such as "d1$3" for device "d1" and type 3. Guava's Joiner rejects null
        // parts, so a null deviceId or type throws NullPointerException here.
        String key = Joiner.on("$").join(deviceId, type);
        Integer retLimit = modelLimitCache.getIfPresent(key);
        if (retLimit == null) {
            retLimit = findLimitByDeviceIdFromDAL(deviceId, type);
            // The DAL result is never null (it is -1 or a sum), so this put cannot fail on a null
            // value.
            modelLimitCache.put(key, retLimit);
        }
        return retLimit;
    }

    private Integer findLimitByDeviceIdFromDAL(String deviceId, Integer type) {
        int modelLimit = 0;
        ArrayList<VaModelLimitInfo> modelLimits = findVaModelLimitInfo(deviceId, type, null);
        if (modelLimits == null || modelLimits.isEmpty()) {
            return -1;
        }
        // Sums the quotas of records not marked "N". For example, quotas 100 (Y), 50 (N) and 20
        // (Y) give 120. If every record is "N" the result is 0, not -1, so the device still counts
        // as having the service, with a zero balance.
        for (VaModelLimitInfo modelLimitInfo : modelLimits) {
            if (modelLimitInfo.getOnShelf().equals("N")) continue;
            modelLimit += modelLimitInfo.getQuota();
        }
        return modelLimit;
    }

    private ArrayList<VaModelLimitInfo> findVaModelLimitInfo(String deviceId, Integer type, Integer subType) {
        DalResponse<ArrayList<VaModelLimitInfo>> response = dataAccess.getVaModelLimitInfo(Constants.ID, deviceId, type, null);
        // A success can still return a null or empty list, and both callers handle that case.
        if (response.getErrorCode() != 0) {
            throw new DalCallException("DAL return server internal error while getVaModelLimitInfo");
        }
        return response.getResponseBody();
    }

    /**
     * Returns null when no record exists for that month; VaServiceDAOImpl then creates one from
     * the model limit.
     */
    public VaBalanceInfo findVaBalanceInfo(String deviceId, Integer type, String month) {
        DalResponse<VaBalanceInfo> response = dataAccess.getVaBalanceInfo(Constants.ID, deviceId, type, month);
        if (response.getErrorCode() == 0) {
            return response.getResponseBody();
        }
        throw new DalCallException("DAL return server internal error while getVaBalanceInfo");
    }

    /**
     * Performs the same write as setVaBalanceInfo, adding an add-specific failure line before
     * rethrowing. Because the inner method logs its own failure too, a failed add logs twice.
     */
    public void addVaBalanceInfo(VaBalanceInfo vaBalanceInfo) {
        logger.debug("ValueAdded.before.add.balance:{}", vaBalanceInfo.toString());
        try {
            this.setVaBalanceInfo(vaBalanceInfo);
            logger.debug("ValueAdded.after.success.add.balance:{}", vaBalanceInfo.toString());
        }catch (Exception e){
            logger.error("ValueAdded.after.fail.add.balance:{}", vaBalanceInfo.toString());
            throw e;
        }
    }

    /**
     * Writes the full record as given. Callers read it, adjust the balance and pass it back.
     */
    public void setVaBalanceInfo(VaBalanceInfo vaBalanceInfo) {
        logger.debug("ValueAdded.before.update.balance:{}", vaBalanceInfo.toString());
        DalResponse<VaBalanceInfo> response = dataAccess.setVaBalanceInfo(Constants.ID, vaBalanceInfo);
        if (response.getErrorCode() == 0) {
            logger.debug("ValueAdded.after.success.update.balance:{}", vaBalanceInfo.toString());
            return;
        }
        logger.error("ValueAdded.after.fail.update.balance:{}", vaBalanceInfo.toString());
        throw new DalCallException("DAL return server internal error while setVaBalanceInfo");
    }

    public VaPredeductInfo addVaPredeductInfo(String deviceId, String froms, Integer type, String month, Integer nums, String token) {
        VaPredeductInfo vaPredeductInfo = new VaPredeductInfo();
        vaPredeductInfo.setDeviceId(deviceId);
        vaPredeductInfo.setFroms(froms);
        vaPredeductInfo.setType(type);
        vaPredeductInfo.setMonth(month);
        vaPredeductInfo.setPredeductNum(nums);
        vaPredeductInfo.setPredeductTime(new Date());
        vaPredeductInfo.setVaToken(token);
        return this.setVaPredeductInfo(vaPredeductInfo);
    }

    private VaPredeductInfo setVaPredeductInfo(VaPredeductInfo vaPredeductInfo) {
        logger.debug("ValueAdded.before.add.prededuct:{}", vaPredeductInfo.toString());
        DalResponse<VaPredeductInfo> response = dataAccess.setVaPredeductInfo(Constants.ID, vaPredeductInfo);
        if (response.getErrorCode() == 0) {
            logger.debug("ValueAdded.after.success.add.prededuct:{}", vaPredeductInfo.toString());
            return response.getResponseBody();
        }
        logger.error("ValueAdded.after.fail.add.prededuct:{}", vaPredeductInfo.toString());
        throw new DalCallException("DAL return server internal error while setVaPredeductInfo");
    }

    public VaPredeductInfo getVaPredeductInfo(String deviceId, String token) {
        DalResponse<VaPredeductInfo> response = dataAccess.getVaPredeductInfo(Constants.ID, deviceId, token);
        if (response.getErrorCode() == 0) {
            return response.getResponseBody();
        }
        throw new DalCallException("DAL return server internal error while getVaPredeductInfo");
    }


    /**
     * Returns an empty set when the device has no limit records, and that empty set is cached too.
     * The same cached instance is handed to every caller, so callers must not modify it.
     */
    public Set<Integer> getVaTypes(String deviceId) {
        if (!deviceVaTypesCacheEnable) {
            return getVaTypesFromDAL(deviceId);
        }
        Set<Integer> vaTypes = deviceVaTypesCache.getIfPresent(deviceId);
        if (vaTypes != null) {
            return vaTypes;
        }
        vaTypes = getVaTypesFromDAL(deviceId);
        deviceVaTypesCache.put(deviceId, vaTypes);
        return vaTypes;

    }

    private Set<Integer> getVaTypesFromDAL(String deviceId) {
        // TreeSet orders the types ascending and drops duplicates; for example, records of types
        // 3, 1 and 3 give [1, 3].
        Set<Integer> vaTypes = new TreeSet<>();
        ArrayList<VaModelLimitInfo> modelLimitInfos = findVaModelLimitInfo(deviceId, null, null);
        if (modelLimitInfos == null || modelLimitInfos.isEmpty()) {
            return vaTypes;
        }
        for (VaModelLimitInfo vaModelLimitInfo : modelLimitInfos) {
            vaTypes.add(vaModelLimitInfo.getType());
        }
        return vaTypes;
    }


    /**
     * Read on every call, so a change takes effect at once.
     */
    public void setModelLimitCacheEnable(boolean modelLimitCacheEnable) {
        this.modelLimitCacheEnable = modelLimitCacheEnable;
    }

    public void setDeviceVaTypesCacheEnable(boolean deviceVaTypesCacheEnable) {
        this.deviceVaTypesCacheEnable = deviceVaTypesCacheEnable;
    }
}
