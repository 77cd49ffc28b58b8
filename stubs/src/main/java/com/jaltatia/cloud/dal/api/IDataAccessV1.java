package com.jaltatia.cloud.dal.api;

import com.jaltatia.cloud.dal.api.model.v1.cassandra.DeviceFactoryInfo;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaBalanceInfo;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaPredeductInfo;
import com.jaltatia.cloud.dal.api.model.v1.mysql.AccountInfo;
import com.jaltatia.cloud.dal.api.model.v1.mysql.VaModelLimitInfo;
import com.jaltatia.cloud.dal.api.model.v1.redis.VaToken;

import java.util.ArrayList;

/**
 * Stand-in for the data access layer (outside code): the calls the value-added service makes.
 * callerId names the calling service.
 */
public interface IDataAccessV1 {

    DalResponse<VaToken> getVaToken(long callerId, String key);

    DalResponse<VaToken> setVaToken(long callerId, VaToken vaToken);

    DalResponse<VaToken> delVaToken(long callerId, String key);

    DalResponse<ArrayList<VaModelLimitInfo>> getVaModelLimitInfo(long callerId, String deviceId, Integer type,
            Integer subType);

    DalResponse<VaBalanceInfo> getVaBalanceInfo(long callerId, String deviceId, Integer type, String month);

    DalResponse<VaBalanceInfo> setVaBalanceInfo(long callerId, VaBalanceInfo vaBalanceInfo);

    DalResponse<VaPredeductInfo> getVaPredeductInfo(long callerId, String deviceId, String token);

    DalResponse<VaPredeductInfo> setVaPredeductInfo(long callerId, VaPredeductInfo vaPredeductInfo);

    DalResponse<AccountInfo> getAccountByDeviceId(long callerId, String deviceId);

    DalResponse<DeviceFactoryInfo> getDeviceFactoryInfo(long callerId, String deviceId);
}
