package com.jaltatia.cloud.common.database;

/**
 * Entity persistence operations; the overloads taking primaryKey receive the key values as
 * varargs.
 */
public interface IDatabaseDAO {
    /**
     * Save entity into database when database doesn't contain it and throw an exception when
     * database contains it.
     *
     * @param entity User-defined entity.
     */
    public void saveNew(Object entity);

    /**
     * Save entity into database when database doesn't contain it and update it otherwise.
     */
    public void saveOrUpdate(Object entity);

    public void delete(Object entity);

    public <T> void delete(Class<T> entityClass, Object... primaryKey);

    public <T> T getOneEntity(Object entity);

    public <T> T getOneEntity(Class<T> entityClass, Object... primaryKey);
}
