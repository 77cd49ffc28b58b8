/*
 * Stores short-lived tokens and pre-deduction records through the dataAccess VaToken get, set and
 * delete calls. Each call checks the response error code and throws DalCallException on any
 * non-zero code. A token key is the configured region joined to a generated value. A pre-deduction
 * record reuses the same VaToken storage under a key built from a prefix, the device id and the
 * token, and keeps its fields as strings in the value map. Both kinds get an expiry in seconds
 * from the setter-injected timeouts, so region and both timeouts must be set before createToken or
 * addVaPredeductInfo runs.
 */
package com.jaltatia.cloud.vaservice.dao.impl;

import com.google.common.base.Joiner;
import com.jaltatia.cloud.dal.api.DalResponse;
import com.jaltatia.cloud.dal.api.IDataAccessV1;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaPredeductInfo;
import com.jaltatia.cloud.dal.api.model.v1.redis.VaToken;
import com.jaltatia.cloud.vaservice.dao.AbstractServiceCache;
import com.jaltatia.cloud.vaservice.dao.IVaTokenDAO;
import com.jaltatia.cloud.vaservice.exception.DalCallException;
import com.jaltatia.cloud.vaservice.utils.Constants;
import com.jaltatia.cloud.vaservice.utils.TokenUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VaTokenDAOImpl extends AbstractServiceCache implements IVaTokenDAO {

	private static final Logger logger = LoggerFactory.getLogger(VaTokenDAOImpl.class);
	@Autowired
	IDataAccessV1 dataAccess;
	/**
	 * Set through setRegion after construction; while it is null, Guava's Joiner throws
	 * NullPointerException when building a token key.
	 */
	private String region;
	/**
	 * Expiry in seconds given to each new token; getTokenTimeoutSecs also returns it so callers
	 * can report it.
	 */
	private Integer tokenTimeoutSecs;
	/**
	 * Expiry in seconds given to each pre-deduction record.
	 */
	private Integer predeductTimeoutSecs;

	@SuppressWarnings("unused")
	@Override
	public String createToken(String deviceId) {

		// The map holds only a formatted creation time, which makes the stored value non-empty;
		// checkToken and the collision loop below both test for a non-empty value.
		Map<String, String> tokenValue = new HashMap<String, String>();
		tokenValue.put("time", DateFormat.getDateTimeInstance().format(new Date()));

		String token = Joiner.on(Constants.TOKEN_KEY_SEPARATOR).join(region, TokenUtils.getToken());
		// Draws new token values until a key is absent or stored with an empty map, so a live
		// token is not handed out twice; each lookup is a DAL call that can throw.
		while (true) {
			VaToken vaToken = getVaToken(token);
			if (vaToken == null || vaToken.getValue().isEmpty()) {
				break;
			}
			// Generate a new token if same token already exists.
			token = Joiner.on(Constants.TOKEN_KEY_SEPARATOR).join(region, TokenUtils.getToken());
		}

		VaToken newVaToken = new VaToken();
		newVaToken.setKey(token);
		newVaToken.setValue(tokenValue);
		newVaToken.setExpireTime(tokenTimeoutSecs);

		// Reached only after the loop finds a free key; a DAL error here throws DalCallException
		// and no token is returned.
		setVaToken(newVaToken);
		return token;
	}

	@Override
	public boolean checkToken(String token) {
		// A missing record and a record whose value map is empty both count as invalid.
		VaToken vaToken = getVaToken(token);
		if (vaToken == null || vaToken.getValue().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void deleteToken(String token) {
		// Deletes without checking whether the key exists; only a non-zero error code fails the
		// call.
		DalResponse<VaToken> response = dataAccess.delVaToken(Constants.ID, token);
		if (response.getErrorCode() != 0) {
			throw new DalCallException("DAL return server internal error while delVaToken");
		}
	}

	/**
	 * The response body may be null when the key is absent; every caller treats null and an empty
	 * value map alike.
	 */
	private VaToken getVaToken(String token) {
		DalResponse<VaToken> response = dataAccess.getVaToken(Constants.ID, token);
		if (response.getErrorCode() != 0) {
			throw new DalCallException("DAL return server internal error while getVaToken");
		}
		return response.getResponseBody();
	}

	private void setVaToken(VaToken vaToken) {
		DalResponse<VaToken> response = dataAccess.setVaToken(Constants.ID, vaToken);
		if (response.getErrorCode() != 0) {
			throw new DalCallException("DAL return server internal error while createToken");
		}
	}

	// Pre-deduction records are stored as tokens keyed by "prededuct$deviceId$token".

	@Override
	public VaPredeductInfo getVaPredeductInfo(String deviceId, String token) {
		// Same key layout as addVaPredeductInfo and delVaPredeductInfo; all three must stay in
		// step or records can't be found.
		String key = Joiner.on(Constants.PREDEDUCT_KEY_SEPARATOR).join(Constants.PREDEDUCT_PREFIX, deviceId, token);
		VaToken vaToken = getVaToken(key);
		if (vaToken != null && !vaToken.getValue().isEmpty()) {
			VaPredeductInfo vaPredeductInfo = new VaPredeductInfo();
			vaPredeductInfo.setDeviceId(vaToken.getValue().get("deviceId"));
			vaPredeductInfo.setMonth(vaToken.getValue().get("month"));
			// type and nums are parsed back from the strings that addVaPredeductInfo wrote, e.g.
			// "3" becomes 3; a missing or non-numeric entry throws NumberFormatException.
			vaPredeductInfo.setType(Integer.parseInt(vaToken.getValue().get("type")));
			vaPredeductInfo.setPredeductNum(Integer.parseInt(vaToken.getValue().get("nums")));
			return vaPredeductInfo;
		} else {
			return null;
		}
	}

	@Override
	public void addVaPredeductInfo(String deviceId, String token, Integer type, String month, Integer nums) {
		String key = Joiner.on(Constants.PREDEDUCT_KEY_SEPARATOR).join(Constants.PREDEDUCT_PREFIX, deviceId, token);
		Map<String, String> predeductInfo = new HashMap<String, String>();
		// The time entry is stored here but is never read back by getVaPredeductInfo.
		predeductInfo.put("time", DateFormat.getDateTimeInstance().format(new Date()));
		predeductInfo.put("deviceId", deviceId);
		// type and nums are stored with toString, so a null argument throws NullPointerException
		// before any DAL call.
		predeductInfo.put("type", type.toString());
		predeductInfo.put("month", month);
		predeductInfo.put("nums", nums.toString());

		VaToken vaToken = new VaToken();
		vaToken.setKey(key);
		vaToken.setExpireTime(predeductTimeoutSecs);
		vaToken.setValue(predeductInfo);

		// 添加
		try {
			logger.debug("ValueAdded.before.add.prededuct:{}", predeductInfo.toString());
			setVaToken(vaToken);
			logger.debug("ValueAdded.after.success.add.prededuct:{}", predeductInfo.toString());
		} catch (Exception e) {
			logger.error("ValueAdded.after.fail.add.prededuct:{}", predeductInfo.toString());
			throw e;
		}
	}

	@Override
	public void delVaPredeductInfo(String deviceId, String token) {
		String key = Joiner.on(Constants.PREDEDUCT_KEY_SEPARATOR).join(Constants.PREDEDUCT_PREFIX, deviceId, token);
		try {
			logger.debug("ValueAdded.before.del.prededuct:{} {}", deviceId, token);
			// Reuses deleteToken with the composed key, because pre-deduction records live in the
			// token store.
			deleteToken(key);
			logger.debug("ValueAdded.after.success.del.prededuct:{} {}", deviceId, token);
		} catch (Exception e) {
			logger.error("ValueAdded.after.fail.del.prededuct:{} {}", deviceId, token);
			throw e;
		}
	}

	public void setPredeductTimeoutSecs(Integer predeductTimeoutSecs) {
		this.predeductTimeoutSecs = predeductTimeoutSecs;
	}
	
	public void setTokenTimeoutSecs(Integer tokenTimeoutSecs) {
		this.tokenTimeoutSecs = tokenTimeoutSecs;
	}

	@Override
	public Integer getTokenTimeoutSecs() {
		return tokenTimeoutSecs;
	}

	public void setRegion(String region) {
		this.region = region;
	}

}
