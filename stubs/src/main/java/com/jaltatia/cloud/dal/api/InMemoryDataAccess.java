package com.jaltatia.cloud.dal.api;

import com.jaltatia.cloud.dal.api.model.v1.cassandra.DeviceFactoryInfo;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaBalanceInfo;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaPredeductInfo;
import com.jaltatia.cloud.dal.api.model.v1.mysql.AccountInfo;
import com.jaltatia.cloud.dal.api.model.v1.mysql.VaModelLimitInfo;
import com.jaltatia.cloud.dal.api.model.v1.redis.VaToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the data access layer (outside code), kept in memory. Devices (deviceId, modelId,
 * email) and model limits (modelId, type, quota, onShelf) are read at start from a JSON seed file,
 * {"devices": [...], "modelLimits": [...]}; balances, pre-deductions and tokens live in memory, a
 * token until its expireTime seconds have passed.
 */
public class InMemoryDataAccess implements IDataAccessV1 {

    private final Map<String, JSONObject> devices = new ConcurrentHashMap<String, JSONObject>();
    private final List<VaModelLimitInfo> modelLimits = new ArrayList<VaModelLimitInfo>();
    private final Map<String, VaBalanceInfo> balances = new ConcurrentHashMap<String, VaBalanceInfo>();
    private final Map<String, VaPredeductInfo> prededucts = new ConcurrentHashMap<String, VaPredeductInfo>();
    private final Map<String, VaToken> tokens = new ConcurrentHashMap<String, VaToken>();
    private final Map<String, Long> tokenDeadlines = new ConcurrentHashMap<String, Long>();

    /**
     * seedFile is a file path, or else a class path resource.
     */
    public InMemoryDataAccess(String seedFile) throws IOException {
        InputStream in = new File(seedFile).isFile() ? new FileInputStream(seedFile)
                : getClass().getClassLoader().getResourceAsStream(seedFile);
        if (in == null) {
            throw new FileNotFoundException(seedFile);
        }
        try {
            JSONObject seed = new JSONObject(new JSONTokener(in));
            JSONArray deviceRows = seed.getJSONArray("devices");
            for (int i = 0; i < deviceRows.length(); i++) {
                devices.put(deviceRows.getJSONObject(i).getString("deviceId"), deviceRows.getJSONObject(i));
            }
            JSONArray limitRows = seed.getJSONArray("modelLimits");
            for (int i = 0; i < limitRows.length(); i++) {
                JSONObject row = limitRows.getJSONObject(i);
                VaModelLimitInfo limit = new VaModelLimitInfo();
                limit.setModelId(row.getLong("modelId"));
                limit.setType(row.getInt("type"));
                limit.setQuota(row.getInt("quota"));
                limit.setOnShelf(row.getString("onShelf"));
                modelLimits.add(limit);
            }
        } finally {
            in.close();
        }
    }

    private static <T> DalResponse<T> ok(T body) {
        return new DalResponse<T>(0, body);
    }

    private static String key(Object... parts) {
        StringBuilder key = new StringBuilder();
        for (Object part : parts) {
            key.append(part).append('\u0000');
        }
        return key.toString();
    }

    @Override
    public DalResponse<VaToken> getVaToken(long callerId, String key) {
        Long deadline = tokenDeadlines.get(key);
        if (deadline != null && deadline <= System.currentTimeMillis()) {
            delVaToken(callerId, key);
        }
        return ok(tokens.get(key));
    }

    @Override
    public DalResponse<VaToken> setVaToken(long callerId, VaToken vaToken) {
        tokens.put(vaToken.getKey(), vaToken);
        if (vaToken.getExpireTime() != null && vaToken.getExpireTime() > 0) {
            tokenDeadlines.put(vaToken.getKey(), System.currentTimeMillis() + vaToken.getExpireTime() * 1000L);
        } else {
            tokenDeadlines.remove(vaToken.getKey());
        }
        return ok(vaToken);
    }

    @Override
    public DalResponse<VaToken> delVaToken(long callerId, String key) {
        tokenDeadlines.remove(key);
        return ok(tokens.remove(key));
    }

    @Override
    public DalResponse<ArrayList<VaModelLimitInfo>> getVaModelLimitInfo(long callerId, String deviceId, Integer type,
            Integer subType) {
        ArrayList<VaModelLimitInfo> rows = new ArrayList<VaModelLimitInfo>();
        JSONObject device = devices.get(deviceId);
        for (VaModelLimitInfo limit : modelLimits) {
            if (device != null && limit.getModelId() == device.optLong("modelId", -1)
                    && (type == null || type.equals(limit.getType()))) {
                rows.add(limit);
            }
        }
        return ok(rows);
    }

    @Override
    public DalResponse<VaBalanceInfo> getVaBalanceInfo(long callerId, String deviceId, Integer type, String month) {
        return ok(balances.get(key(deviceId, type, month)));
    }

    @Override
    public DalResponse<VaBalanceInfo> setVaBalanceInfo(long callerId, VaBalanceInfo vaBalanceInfo) {
        balances.put(key(vaBalanceInfo.getDeviceId(), vaBalanceInfo.getType(), vaBalanceInfo.getMonth()), vaBalanceInfo);
        return ok(vaBalanceInfo);
    }

    @Override
    public DalResponse<VaPredeductInfo> getVaPredeductInfo(long callerId, String deviceId, String token) {
        return ok(prededucts.get(key(deviceId, token)));
    }

    @Override
    public DalResponse<VaPredeductInfo> setVaPredeductInfo(long callerId, VaPredeductInfo vaPredeductInfo) {
        prededucts.put(key(vaPredeductInfo.getDeviceId(), vaPredeductInfo.getVaToken()), vaPredeductInfo);
        return ok(vaPredeductInfo);
    }

    @Override
    public DalResponse<AccountInfo> getAccountByDeviceId(long callerId, String deviceId) {
        JSONObject device = devices.get(deviceId);
        if (device == null || !device.has("email")) {
            return ok(null);
        }
        AccountInfo account = new AccountInfo();
        account.setEmail(device.getString("email"));
        return ok(account);
    }

    @Override
    public DalResponse<DeviceFactoryInfo> getDeviceFactoryInfo(long callerId, String deviceId) {
        JSONObject device = devices.get(deviceId);
        if (device == null) {
            return ok(null);
        }
        DeviceFactoryInfo info = new DeviceFactoryInfo();
        info.setModelId(device.optLong("modelId"));
        return ok(info);
    }
}
