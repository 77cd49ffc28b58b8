/*
 * Implements the balance check and the two-step deduction for value-added services, using one
 * balance record per device, type and month. The first lookup of a month's record creates it from
 * the model limit, so each new month starts at the full quota. A pre-deduction lowers the balance
 * at once and stores a record under the token. The ack step then either restores the amount or
 * keeps it, and deletes the record. Rejections are logged to a failed-request logger and returned
 * as ErrorCode values, while DAL errors propagate as exceptions.
 */
package com.jaltatia.cloud.vaservice.dao.impl;

import com.jaltatia.cloud.common.error.ErrorCode;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaBalanceInfo;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaPredeductInfo;
import com.jaltatia.cloud.vaservice.dao.AbstractServiceCache;
import com.jaltatia.cloud.vaservice.dao.IVaServiceDAO;
import com.jaltatia.cloud.vaservice.dao.IVaTokenDAO;
import com.jaltatia.cloud.vaservice.utils.Constants;
import com.jaltatia.cloud.vaservice.utils.TimeUtils;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VaServiceDAOImpl extends AbstractServiceCache implements IVaServiceDAO {

    private static final Logger logger = LoggerFactory.getLogger(VaServiceDAOImpl.class);

    private static final Logger failedLogger = LoggerFactory.getLogger("failedRequestLogger");

    /**
     * These named loggers write comma-separated lines, one per pre-deduction or ack.
     */
    private static final Logger predeductLogger = LoggerFactory.getLogger("predeductLogger");

    private static final Logger ackdeductLogger = LoggerFactory.getLogger("ackdeductLogger");

    @Autowired
    VaCommonDAOImpl vaCommonDAO;

    @Autowired
    IVaTokenDAO vaTokenDAO;


    @Override
    public JSONObject checkVaBalance(String deviceId, Collection<Integer> types) {
        JSONObject ret = new JSONObject();
        if (types == null) {
            types = vaCommonDAO.getVaTypes(deviceId);
        }
        JSONArray vaBalanceInfos = new JSONArray();
        long balance = 0;
        int emptyFlag = Constants.EMPTY;
        for (Integer type : types) {
            balance = 0;
            JSONObject vaInfo = new JSONObject();
            // This lookup can create and store the month's record, so reading balances may write
            // to DAL.
            VaBalanceInfo vaBalanceInfo = findVaBalance(deviceId, type, TimeUtils.getYearMonth());
            if (vaBalanceInfo == null) {
                balance = -1;
            } else {
                balance = vaBalanceInfo.getBalance();
                emptyFlag = Constants.NOT_EMPTY;
            }
            vaInfo.put("type", type).put("balance", balance);
            vaBalanceInfos.put(vaInfo);
        }
        ret.put("vaInfo", vaBalanceInfos);
        ret.put(Constants.EMPTY_FLAG, emptyFlag);
        return ret;
    }

    private VaBalanceInfo findVaBalance(String deviceId, Integer type, String month) {
        VaBalanceInfo ret = vaCommonDAO.findVaBalanceInfo(deviceId, type, month);
        if (ret == null) {
            return refreshVaBalance(deviceId, type, month);
        }
        return ret;
    }

    private VaBalanceInfo refreshVaBalance(String deviceId, Integer type, String month) {
        // A limit of -1 means there are no limit records. A limit of 0 still creates a record,
        // with a balance of 0.
        Integer amount = vaCommonDAO.findLimitByDeviceId(deviceId, type);
        if (amount == null || amount == -1) {
            logger.warn("Device don't has vaservice:[deviceId={}, type={}]", deviceId, type);
            return null;
        }
        VaBalanceInfo vaBalanceInfo = new VaBalanceInfo();
        vaBalanceInfo.setDeviceId(deviceId);
        vaBalanceInfo.setType(type);
        vaBalanceInfo.setMonth(month);
        vaBalanceInfo.setBalance(amount);
        // Stored before being returned, so later pre-deductions read and update this same record.
        vaCommonDAO.addVaBalanceInfo(vaBalanceInfo);
        return vaBalanceInfo;
    }

    @Override
    public ErrorCode preDeductVaBalance(String deviceId, String froms, Integer type, Integer amount, String token) {
        //check prededuct amount
        if (amount < 0) {
            // Negative amounts would raise the balance, so they are rejected before any lookup,
            // using the not-enough code.
            failedLogger.warn("[Pre] Invalid prededuct amount:[deviceId={}, type={}, amount={}]", deviceId, type, amount);
            return ErrorCode.ERROR_VA_BALANCE_NOT_ENOUGH;
        }
        //get and check prededuct info
        VaPredeductInfo vaPredeductInfo = vaTokenDAO.getVaPredeductInfo(deviceId, token);
        // A device and token pair can pre-deduct only once; a repeat call is refused.
        if (vaPredeductInfo != null) {
            failedLogger.warn("[Pre] Prededuct info existed!:[deviceId={}, token={}]", deviceId, token);
            return ErrorCode.ERROR_VA_PREDEDUCT_EXISTED;
        }
        //get and check balance info
        String month = TimeUtils.getYearMonth();
        VaBalanceInfo vaBalanceInfo = findVaBalance(deviceId, type, month);
        if (vaBalanceInfo == null) {
            failedLogger.warn("[Pre] Can't find Balance info:[deviceId={}, type={}, month={}]", deviceId, type, month);
            return ErrorCode.ERROR_VA_BALANCE_NOT_FOUND;
        }
        // An equal amount passes: with a balance of 5, amount 5 leaves 0, while amount 6 is
        // refused.
        if (vaBalanceInfo.getBalance() < amount) {
            failedLogger.warn("[Pre] Balance info not enough:[deviceId={}, type={}, month={}]", deviceId, type, month);
            return ErrorCode.ERROR_VA_BALANCE_NOT_ENOUGH;
        }
        //save prededuct info and update balance
        predeductLogger.info("{},{},{},{},{},{}", TimeUtils.getLocalTime(), deviceId, token, type, month, amount);
        // The record is saved before the balance is lowered. If the balance write then throws, the
        // record remains while the balance is unchanged.
        vaTokenDAO.addVaPredeductInfo(deviceId, token, type, month, amount);
        vaBalanceInfo.setBalance(vaBalanceInfo.getBalance() - amount);
        vaCommonDAO.setVaBalanceInfo(vaBalanceInfo);
        return ErrorCode.ERROR_SUCCESS;
    }

    @Override
    public ErrorCode ackDeductVaBalance(String deviceId, String token, Integer ack) {
        VaPredeductInfo vaPredeductInfo = null;
        try {
            vaPredeductInfo = vaTokenDAO.getVaPredeductInfo(deviceId, token);
        }catch (Exception e) {
            failedLogger.error("[Ack] Exception while getting Prededuct info:[deviceId={}, token={}, ack={}]", deviceId, token, ack);
            throw e;
        }
        if (vaPredeductInfo == null) {
            failedLogger.warn("[Ack] Can't find Prededuct info:[deviceId={}, token={}, ack={}]", deviceId, token, ack);
            return ErrorCode.ERROR_VA_PREDEDUCT_NOT_FOUND;
        }
        Integer type = vaPredeductInfo.getType();
        // The month comes from the record, so an ack after a month change restores the amount to
        // the month it was taken from.
        String month = vaPredeductInfo.getMonth();
        // Only ack 0 returns the amount, and any other value keeps it deducted. For example, a
        // balance of 7 after a pre-deduction of 3 goes back to 10 on ack 0.
        if (ack == 0) {
            // Read directly, with no lazy creation. If the balance record is missing, the method
            // returns before the pre-deduction is deleted, so the pre-deduction stays.
            VaBalanceInfo vaBalanceInfo = vaCommonDAO.findVaBalanceInfo(deviceId, type, month);
            if (vaBalanceInfo == null) {
                failedLogger.warn("[Ack] Can't find Balance info:[deviceId={}, type={}, month={}, token={}, ack={}]", deviceId, type, month, token, ack);
                return ErrorCode.ERROR_VA_BALANCE_NOT_FOUND;
            }
            vaBalanceInfo.setBalance(vaBalanceInfo.getBalance() + vaPredeductInfo.getPredeductNum());
            vaCommonDAO.setVaBalanceInfo(vaBalanceInfo);
            logger.debug("Success to update va_balance_info: {}", vaBalanceInfo.toString());
        }
        ackdeductLogger.info("{},{},{},{}", TimeUtils.getLocalTime(), deviceId, token, ack);
        // Runs only after any balance update succeeds, so a failed balance write leaves the record
        // in place for another ack.
        vaTokenDAO.delVaPredeductInfo(deviceId, token);
        return ErrorCode.ERROR_SUCCESS;
    }
}
