/*
 * Wraps Spring's HibernateTemplate in one DAO in which every database operation turns a runtime
 * failure into a MySQLException with a message for that operation. The session factory comes
 * either from a MySQLConfiguration given to the constructor or from a container that sets it after
 * the no-argument constructor, in which case Spring then calls initDao. The IDatabaseDAO methods
 * hand off to the Hibernate-style methods: saveNew to save, saveOrUpdate to attachDirty, and
 * getOneEntity to findByExample. Several finders run inside a HibernateCallback so they can set
 * row limits, positional parameters and bean result transformers on the live session.
 */
package com.jaltatia.cloud.common.database;

import com.jaltatia.cloud.common.database.exception.MySQLException;
import com.jaltatia.cloud.common.database.exception.UnimplementedException;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.Transformers;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class CommonDAO extends HibernateDaoSupport implements IDatabaseDAO {
    /**
     * For a container that sets the session factory afterwards; the connection probe runs then.
     */
    public CommonDAO() {
    }

    /**
     * Spring's DaoSupport calls this once the session factory is set. Any runtime failure while
     * getting the session or creating the probe query stops initialization as a MySQLException.
     */
    @Override
    protected void initDao() {
        try {
            // Test connection to MySQL.
            getSession().createSQLQuery("SELECT 1;");
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to connect to MySQL.", runtimeException);
        }
    }

    /**
     * Builds the session factory at once, so every setting of the configuration must be made
     * before this call; nothing here runs initDao.
     */
    public CommonDAO(MySQLConfiguration configuration) {
        setSessionFactory(configuration.buildSessionFactory());
    }

    public void save(Object entity) {
        try {
            getHibernateTemplate().save(entity);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to save entity.", runtimeException);
        }
    }

    /**
     * Returns the persistent instance Hibernate hands back, and that instance, not the argument,
     * is the one tied to the session after the merge.
     */
    public Object merge(Object entity) {
        try {
            return getHibernateTemplate().merge(entity);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to merge entity.", runtimeException);
        }
    }

    /**
     * Hibernate's saveOrUpdate inserts or updates depending on whether it sees the instance as
     * new. saveOrUpdate below still relies on this method despite the deprecation.
     */
    @Deprecated
    public void attachDirty(Object instance) {
        try {
            getHibernateTemplate().saveOrUpdate(instance);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to attach dirty entity.", runtimeException);
        }
    }

    /**
     * Reattaches with LockMode.NONE, so no database lock is taken and no version check is made.
     */
    @Deprecated
    public void attachClean(Object instance) {
        try {
            getHibernateTemplate().lock(instance, LockMode.NONE);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to attach clean entity.", runtimeException);
        }
    }

    @Override
    public void saveNew(Object entity) {
        // NOTE: Compatible with saving by Hibernate here.
        save(entity);
    }

    @Override
    public void saveOrUpdate(Object entity) {
        // NOTE: Compatible with updating by Hibernate here.
        attachDirty(entity);
    }

    @Override
    public void delete(Object entity) {
        try {
            getHibernateTemplate().delete(entity);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to delete entity.", runtimeException);
        }
    }

    /**
     * @deprecated Unimplemented yet here.
     */
    @Override
    @Deprecated
    public <T> void delete(Class<T> entityClass, Object... primaryKey) {
        // Always throws UnimplementedException; delete(Object) is the working path.
        String errorMessage = "Using unimplemented method delete(Class, Object...).";
        throw new UnimplementedException(errorMessage);
    }

    @Override
    public <T> T getOneEntity(Object entity) {
        // Matches by example, so only the entity's non-null simple properties count. With several
        // matches the first in list order is returned, and an empty list gives null.
        List result = findByExample(entity);
        return (result.size() == 0) ? null : (T) result.get(0);
    }

    /**
     * @deprecated Unimplemented yet here.
     */
    @Override
    @Deprecated
    public <T> T getOneEntity(Class<T> entityClass, Object... primaryKey) {
        String errorMessage = "Using unimplemented method getOneEntity(Class, Object...).";
        throw new UnimplementedException(errorMessage);
    }

    public <T> T findById(Serializable id, Class<T> entityClass) {
        try {
            // Looks up by entity name and id. A missing row gives null, which the cast passes
            // through. An object of another class raises ClassCastException, which the catch below
            // also wraps.
            Object entity = getHibernateTemplate().get(entityClass.getName(), id);
            return entityClass.cast(entity);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by id.", runtimeException);
        }
    }

    public List findByExample(Object entity) {
        try {
            return getHibernateTemplate().findByExample(entity);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by example.", runtimeException);
        }
    }

    public List findByProperty(String propertyName, Object value, Class entityClass) {
        String classSimpleName = entityClass.getSimpleName();
        try {
            // The class's simple name serves as the HQL entity name, and the value binds to the
            // single ?. For example, ("status", 2, Item.class) runs FROM Item AS model WHERE
            // model.status = ?.
            String queryString = "FROM " + classSimpleName + " AS model WHERE model."
                    + propertyName + " = ?";
            return getHibernateTemplate().find(queryString, value);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by property.", runtimeException);
        }
    }

    public List findAll(Class entityClass) {
        String classSimpleName = entityClass.getSimpleName();
        try {
            // Loads every row of the entity in one list, with no paging.
            String queryString = "FROM " + classSimpleName;
            return getHibernateTemplate().find(queryString);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to final all entities.", runtimeException);
        }
    }

    public List findByCriteria(DetachedCriteria criteria) {
        try {
            return getHibernateTemplate().findByCriteria(criteria);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by criteria.", runtimeException);
        }
    }

    public <T> T findByCriteriaUnique(final DetachedCriteria criteria, Class<T> entityClass) {
        try {
            return getHibernateTemplate().execute(new HibernateCallback<T>() {
                @Override
                public T doInHibernate(org.hibernate.Session session) throws HibernateException,
                        SQLException {
                    // Limiting the query to one row keeps uniqueResult from throwing when several
                    // rows match. It returns the first row the database yields, or null when none
                    // match.
                    Criteria c = criteria.getExecutableCriteria(session);
                    c.setMaxResults(1);
                    return entityClass.cast(c.uniqueResult());
                }
            });
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by criteria unique.", runtimeException);
        }
    }

    public List findByProjection(DetachedCriteria criteria, Class entityClass,
                                 String[] properties) {
        try {
            ProjectionList projectionList = Projections.projectionList();
            // Each property is given itself as its alias so that aliasToBean fills the bean
            // property of the same name. For example, {"id","name"} gives entityClass instances
            // with only id and name set.
            for (String property : properties) {
                projectionList.add(Projections.property(property), property);
            }
            // Changes the caller's criteria in place, so reusing that criteria later keeps this
            // projection and transformer.
            criteria.setProjection(projectionList)
                    .setResultTransformer(Transformers.aliasToBean(entityClass));
            return getHibernateTemplate().findByCriteria(criteria);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by projection.", runtimeException);
        }
    }

    public <T> T findByProjectionUnique(final DetachedCriteria criteria, final Class<T> entityClass,
                                        String[] properties) {
        try {
            ProjectionList projectionList = Projections.projectionList();
            for (String property : properties) {
                projectionList.add(Projections.property(property), property);
            }
            criteria.setProjection(projectionList)
                    .setResultTransformer(Transformers.aliasToBean(entityClass));

            // Runs the projected criteria with a one-row limit, as findByCriteriaUnique does, so
            // the result is one partly filled bean or null.
            return getHibernateTemplate().execute(new HibernateCallback<T>() {
                @Override
                public T doInHibernate(org.hibernate.Session session) throws HibernateException,
                        SQLException {
                    Criteria c = criteria.getExecutableCriteria(session);
                    c.setMaxResults(1);
                    return entityClass.cast(c.uniqueResult());
                }
            });
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by projection unique.",
                    runtimeException);
        }
    }

    public List findByHql(String hql, Object... values) {
        try {
            // The values fill the HQL's ? placeholders in the order given.
            return getHibernateTemplate().find(hql, values);
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by HQL.", runtimeException);
        }
    }

    public <T> List<T> findByHqlTransform(final String hql, final Class<T> entityClass,
                                          final Object... values) {
        try {
            return getHibernateTemplate().execute(new HibernateCallback<List<T>>() {
                @Override
                public List<T> doInHibernate(org.hibernate.Session session) throws HibernateException,
                        SQLException {
                    Query query = session.createQuery(hql);
                    // Binds each value to the zero-based position matching its place in values, so
                    // the first ? gets values[0].
                    int i = 0;
                    for (Object value : values) {
                        query.setParameter(i, value);
                        ++i;
                    }
                    // Select aliases in the HQL name the bean properties to fill. For example,
                    // "select u.id as id ..." sets id on each entityClass instance.
                    query.setResultTransformer(Transformers.aliasToBean(entityClass));
                    return query.list();
                }
            });
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by HQL transform.", runtimeException);
        }
    }

    public <T> List<T> findBySqlTransform(final String sql, final Class<T> entityClass,
                                          final Object... values) {
        try {
            return getHibernateTemplate().execute(new HibernateCallback<List<T>>() {
                @Override
                public List<T> doInHibernate(org.hibernate.Session session) throws HibernateException,
                        SQLException {
                    // Native SQL: each column alias fills the property of that name.
                    SQLQuery query = session.createSQLQuery(sql);
                    // Binds positional parameters in the same way as the HQL variant.
                    int i = 0;
                    for (Object value : values) {
                        query.setParameter(i, value);
                        ++i;
                    }
                    query.setResultTransformer(Transformers.aliasToBean(entityClass));
                    return query.list();
                }
            });
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to find entity by SQL transform.", runtimeException);
        }
    }

    public Integer executeUpdate(final String hql, final Object... values) {
        try {
            return getHibernateTemplate().execute(new HibernateCallback<Integer>() {
                @Override
                public Integer doInHibernate(org.hibernate.Session session) throws HibernateException,
                        SQLException {
                    Query query = session.createQuery(hql);
                    int i = 0;
                    for (Object value : values) {
                        query.setParameter(i, value);
                        ++i;
                    }
                    // Returns how many rows the bulk HQL update or delete touched. The statement
                    // goes straight to the database, so entities already loaded in the session do
                    // not reflect it.
                    return query.executeUpdate();
                }
            });
        } catch (RuntimeException runtimeException) {
            throw new MySQLException("Failed to execute update by HQL.", runtimeException);
        }
    }

    @Deprecated
    public String escapeWildcard(String value, Character escapeChar) {
        Pattern pattern = Pattern.compile("[_%]");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            // Prefixes each _ and % with escapeChar so they match literally in a LIKE pattern with
            // a matching ESCAPE clause. quoteReplacement keeps a backslash or dollar sign literal,
            // and $0 puts back the matched character. For example, "50%_off" with '!' becomes
            // "50!%!_off".
            return matcher.replaceAll(Matcher.quoteReplacement(String.valueOf(escapeChar)) + "$0");
        } else {
            return value;
        }
    }
}
