/*
 * Keeps one CommonStats per monitored item and publishes their delay summaries as a single JMX
 * attribute. Every item shares commonDurationMs unless it is added with its own window. The
 * constructor adds the aggregate "rpc" entry and five operation items, then registers the bean; if
 * registration fails, the failure is only logged and the object stays usable. addDubboRequest
 * records each call into both "rpc" and the named item.
 */
package com.jaltatia.cloud.vaservice.stats;

import com.jaltatia.cloud.common.utils.jmx.CommonStats;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.softee.management.annotation.MBean;
import org.softee.management.annotation.ManagedAttribute;
import org.softee.management.helper.MBeanRegistration;

/**
 * 提供VaService的统计信息：
 * 请求信息、成功失败率、时延（最大最小平均）、溢出等
 * 按照调用接口的不同进行区分，采样数据为1小时内(可配)所有的请求数据
 */
@MBean(objectName = "vaservice:name=StatJmx")
public class VaServiceStatJmx {
    private static final Logger logger = LoggerFactory.getLogger(VaServiceStatJmx.class);

    private Map<String, CommonStats> rpcStatsInfo = new HashMap<>();
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long DEFAULT_DURATION_MS = 60 * 60 * 1000L;
    private long commonDurationMs;

    public VaServiceStatJmx() {
        this(DEFAULT_DURATION_MS);
    }

    public VaServiceStatJmx(long durationMs) {
        logger.info("VaService stat jmx is starting: [durationMs={}]", durationMs);
        this.commonDurationMs = durationMs;
        this.addMonitorItem("rpc");
        this.addMonitorItem("checkVaToken");
        this.addMonitorItem("getVaBalance");
        this.addMonitorItem("checkVaBalance");
        this.addMonitorItem("preDeductVaBalance");
        this.addMonitorItem("ackDeductVaBalance");
        try {
            new MBeanRegistration(this).register();
        } catch (Exception e) {
            logger.error("Register VaService stat mbean failed.");
        }
        logger.info("VaService stat jmx started.");
    }

    public void addMonitorItem(String item) {
        this.addMonitorItem(item, this.commonDurationMs);
    }

    /**
     * Replaces any existing stats for the same item, discarding what they had collected.
     */
    public void addMonitorItem(String item, long timeUnit) {
        this.rpcStatsInfo.put(item, new CommonStats(timeUnit));
    }

    public CommonStats getDubboStat(String item) {
        return this.rpcStatsInfo.get(item);
    }

    /**
     * For example, addDubboRequest("getVaBalance", ...) updates both "rpc" and "getVaBalance".
     * Passing "rpc" itself counts the request twice there.
     */
    public void addDubboRequest(String item, long latencyInNS, boolean isSuccess) {
        this.addRequest(this.getDubboStat("rpc"), latencyInNS, isSuccess);
        this.addRequest(this.getDubboStat(item), latencyInNS, isSuccess);
    }

    public void addRequest(String item, long latencyInNS, boolean isSuccess) {
        this.addRequest(this.getDubboStat(item), latencyInNS, isSuccess);
    }

    private void addRequest(CommonStats commonStats, long latencyInNS, boolean isSuccess) {
        // For an unknown item, getDubboStat returns null and the sample is silently dropped.
        if (commonStats != null) {
            if (isSuccess) {
                commonStats.addRequest(latencyInNS);
            } else {
                // Successes and failures differ only in which CommonStats overload receives the
                // latency.
                commonStats.addRequest(latencyInNS, 1);
            }
        }
    }

    @ManagedAttribute
    public Map getStat() {
        logger.debug("In getDubboStats");
        Map<String, HashMap> ret = new HashMap<>();
        Set<String> keys = rpcStatsInfo.keySet();
        for (String item : keys) {
            ret.put(item, rpcStatsInfo.get(item).getTotalDelayInfo());
        }
        return ret;
    }
}
