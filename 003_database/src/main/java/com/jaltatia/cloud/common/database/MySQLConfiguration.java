/*
 * Extends Hibernate's Configuration so that MySQL connection, c3p0 pool and SQL-logging settings
 * can be read and written as bean properties. Each setter stores the value in its field and writes
 * the same value as a string into the Hibernate property it maps to, so the getters report what
 * Hibernate will use as long as every change goes through a setter. The constructor records the
 * URL, user and password, registers the annotated entity classes, and then writes every default
 * through setByDefault, so all properties exist before a caller overrides any of them. Settings
 * must be changed before buildSessionFactory, which CommonDAO calls in its constructor.
 */
package com.jaltatia.cloud.common.database;

import java.util.Arrays;

import org.hibernate.cfg.Configuration;

public class MySQLConfiguration extends Configuration {
    /**
     * setByDefault applies these defaults, and the fields below start with the same values so that
     * the getters agree with the written properties from the start.
     */
    private static final String DEFAULT_JDBC_DRIVER_CLASS = "com.mysql.jdbc.Driver";
    private static final int DEFAULT_ACQUIRE_INCREMENT = 1;
    private static final int DEFAULT_ACQUIRE_RETRY_ATTEMPTS = 10;
    private static final int DEFAULT_IDLE_CONNECTION_TEST_PERIOD = 300;
    private static final int DEFAULT_INITIAL_POOL_SIZE = 3;
    private static final int DEFAULT_MAX_IDLE_TIME = 3600;
    private static final int DEFAULT_MAX_IDLE_TIME_EXCESS_CONNECTIONS = 240;
    private static final int DEFAULT_MAX_POOL_SIZE = 15;
    private static final int DEFAULT_MIN_POOL_SIZE = 3;
    private static final String DEFAULT_DIALECT = "org.hibernate.dialect.MySQLDialect";
    private static final int DEFAULT_BATCH_SIZE = 50;
    private static final boolean DEFAULT_AUTO_COMMIT = false;
    private static final boolean DEFAULT_FORMAT_SQL = false;
    private static final boolean DEFAULT_SHOW_SQL = false;

    private String jdbcDriverClass = DEFAULT_JDBC_DRIVER_CLASS;
    private String jdbcUrl = null;
    private String jdbcUser = null;
    private String jdbcPassword = null;
    private int acquireIncrement = DEFAULT_ACQUIRE_INCREMENT;
    private int acquireRetryAttempts = DEFAULT_ACQUIRE_RETRY_ATTEMPTS;
    private int idleConnectionTestPeriod = DEFAULT_IDLE_CONNECTION_TEST_PERIOD;
    private int initialPoolSize = DEFAULT_INITIAL_POOL_SIZE;
    private int maxIdleTime = DEFAULT_MAX_IDLE_TIME;
    private int maxIdleTimeExcessConnections = DEFAULT_MAX_IDLE_TIME_EXCESS_CONNECTIONS;
    private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;
    private int minPoolSize = DEFAULT_MIN_POOL_SIZE;
    private String dialect = DEFAULT_DIALECT;
    private int batchSize = DEFAULT_BATCH_SIZE;
    private boolean autoCommit = DEFAULT_AUTO_COMMIT;
    private boolean formatSQL = DEFAULT_FORMAT_SQL;
    private boolean showSQL = DEFAULT_SHOW_SQL;

    /**
     * Holds the caller's array as passed. setAnnotatedClasses registers the classes themselves
     * with Hibernate.
     */
    private Class[] annotatedClasses = null;

    public MySQLConfiguration(String jdbcUrl, String jdbcUser, String jdbcPassword,
                              Class... annotatedClasses) {
        setJdbcUrl(jdbcUrl);
        setJdbcUser(jdbcUser);
        setJdbcPassword(jdbcPassword);
        setAnnotatedClasses(annotatedClasses);
        // Writes every default property. A later setter call replaces one of them; for example,
        // setMaxPoolSize(30) replaces the 15 written here.
        setByDefault();
    }

    public String getJdbcDriverClass() {
        return jdbcDriverClass;
    }

    public void setJdbcDriverClass(String jdbcDriverClass) {
        this.jdbcDriverClass = jdbcDriverClass;
        // Mirrors the field into its Hibernate property, and every setter below follows this
        // pattern.
        setProperty("hibernate.connection.driver_class", this.jdbcDriverClass);
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
        setProperty("hibernate.connection.url", this.jdbcUrl);
    }

    public String getJdbcUser() {
        return jdbcUser;
    }

    public void setJdbcUser(String jdbcUser) {
        this.jdbcUser = jdbcUser;
        setProperty("hibernate.connection.username", this.jdbcUser);
    }

    public String getJdbcPassword() {
        return jdbcPassword;
    }

    public void setJdbcPassword(String jdbcPassword) {
        this.jdbcPassword = jdbcPassword;
        setProperty("hibernate.connection.password", this.jdbcPassword);
    }

    public int getAcquireIncrement() {
        return acquireIncrement;
    }

    public void setAcquireIncrement(int acquireIncrement) {
        this.acquireIncrement = acquireIncrement;
        // Numbers are written as decimal strings, so the default 1 becomes "1".
        setProperty("hibernate.c3p0.acquire_increment", String.valueOf(this.acquireIncrement));
    }

    public int getAcquireRetryAttempts() {
        return acquireRetryAttempts;
    }

    public void setAcquireRetryAttempts(int acquireRetryAttempts) {
        this.acquireRetryAttempts = acquireRetryAttempts;
        // This key has no "hibernate." prefix, unlike acquire_increment above, and is written
        // exactly as given.
        setProperty("c3p0.acquireRetryAttempts", String.valueOf(this.acquireRetryAttempts));
    }

    public int getIdleConnectionTestPeriod() {
        return idleConnectionTestPeriod;
    }

    public void setIdleConnectionTestPeriod(int idleConnectionTestPeriod) {
        this.idleConnectionTestPeriod = idleConnectionTestPeriod;
        setProperty("hibernate.c3p0.idle_test_period",
                String.valueOf(this.idleConnectionTestPeriod));
    }

    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public void setInitialPoolSize(int initialPoolSize) {
        this.initialPoolSize = initialPoolSize;
        setProperty("c3p0.initialPoolSize", String.valueOf(this.initialPoolSize));
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
        setProperty("c3p0.maxIdleTime", String.valueOf(this.maxIdleTime));
    }

    public int getMaxIdleTimeExcessConnections() {
        return maxIdleTimeExcessConnections;
    }

    public void setMaxIdleTimeExcessConnections(int maxIdleTimeExcessConnections) {
        this.maxIdleTimeExcessConnections = maxIdleTimeExcessConnections;
        setProperty("c3p0.maxIdleTimeExcessConnections",
                String.valueOf(this.maxIdleTimeExcessConnections));
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
        setProperty("hibernate.c3p0.max_size", String.valueOf(this.maxPoolSize));
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
        setProperty("hibernate.c3p0.min_size", String.valueOf(this.minPoolSize));
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
        setProperty("hibernate.dialect", this.dialect);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        setProperty("hibernate.jdbc.batch_size", String.valueOf(this.batchSize));
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
        // The default writes "false", so the connections are not put in auto-commit mode.
        setProperty("hibernate.connection.autocommit", String.valueOf(this.autoCommit));
    }

    public boolean isFormatSQL() {
        return formatSQL;
    }

    public void setFormatSQL(boolean formatSQL) {
        this.formatSQL = formatSQL;
        setProperty("hibernate.format_sql", String.valueOf(this.formatSQL));
    }

    public boolean isShowSQL() {
        return showSQL;
    }

    public void setShowSQL(boolean showSQL) {
        this.showSQL = showSQL;
        setProperty("hibernate.show_sql", String.valueOf(this.showSQL));
    }

    public Class[] getAnnotatedClasses() {
        // Both null and an empty array read back as null. Otherwise a copy is returned, so
        // changing it does not affect the stored array.
        if (annotatedClasses == null || annotatedClasses.length <= 0) {
            return null;
        } else {
            return Arrays.copyOf(annotatedClasses, annotatedClasses.length);
        }
    }

    public void setAnnotatedClasses(Class... annotatedClasses) {
        // Stores the given array itself. The field is replaced, but classes registered by an
        // earlier call are not removed.
        this.annotatedClasses = annotatedClasses;
        if (annotatedClasses != null) {
            for (Class annotatedClass : annotatedClasses) {
                // Null entries are skipped, so (A.class, null) registers only A.
                if (annotatedClass != null) {
                    this.addAnnotatedClass(annotatedClass);
                }
            }
        }
    }

    /**
     * Sets each default through its setter so that field and property agree. The URL, user,
     * password and classes stay as the constructor set them.
     */
    private void setByDefault() {
        setJdbcDriverClass(DEFAULT_JDBC_DRIVER_CLASS);
        setAcquireIncrement(DEFAULT_ACQUIRE_INCREMENT);
        setAcquireRetryAttempts(DEFAULT_ACQUIRE_RETRY_ATTEMPTS);
        setIdleConnectionTestPeriod(DEFAULT_IDLE_CONNECTION_TEST_PERIOD);
        setInitialPoolSize(DEFAULT_INITIAL_POOL_SIZE);
        setMaxIdleTime(DEFAULT_MAX_IDLE_TIME);
        setMaxIdleTimeExcessConnections(DEFAULT_MAX_IDLE_TIME_EXCESS_CONNECTIONS);
        setMaxPoolSize(DEFAULT_MAX_POOL_SIZE);
        setMinPoolSize(DEFAULT_MIN_POOL_SIZE);
        setDialect(DEFAULT_DIALECT);
        setBatchSize(DEFAULT_BATCH_SIZE);
        setAutoCommit(DEFAULT_AUTO_COMMIT);
        setFormatSQL(DEFAULT_FORMAT_SQL);
        setShowSQL(DEFAULT_SHOW_SQL);
    }
}
