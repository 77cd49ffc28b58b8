/*
 * Shared cache settings for the DAO implementations: expiry in minutes, maximum entry count and an
 * on/off switch, defaulting to 60, 10000 and on.
 */
package com.jaltatia.cloud.vaservice.dao;

public abstract class  AbstractServiceCache {

    private static final long DEFAULT_EXPIRED_INTERNAL_MINS = 60 ;

    private static final long DEFAULT_MAX_CACHE_SIZE = 10000;

    protected long expiredInternalMins = DEFAULT_EXPIRED_INTERNAL_MINS;

    protected long maxCachedSize = DEFAULT_MAX_CACHE_SIZE;

    protected boolean cacheEnabled = true;

    /**
     * Subclasses hand this value to their cache builders during construction, before any setter
     * can run, so changing it afterwards leaves those caches unchanged.
     */
    public void setExpiredInternalMins(long expiredInternalMins) {
        this.expiredInternalMins = expiredInternalMins;
    }

    public void setMaxCachedSize(long maxCachedSize) {
        this.maxCachedSize = maxCachedSize;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }
}
