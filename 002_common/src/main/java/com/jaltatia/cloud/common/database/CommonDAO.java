/*
 * Wraps the Spring HibernateTemplate inherited from HibernateDaoSupport so callers can persist,
 * reattach and query any mapped entity through one object. The basic persistence and lookup
 * methods log at debug level, then on a RuntimeException log an error and rethrow the same
 * exception, so callers still see the failure. Finders that need direct Session access run inside
 * a HibernateCallback, either to cap a result at one row or to bind positional parameters. The
 * superclass must have a SessionFactory or template set before any database method is called,
 * because every query goes through getHibernateTemplate().
 */
package com.jaltatia.cloud.common.database;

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
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Data Access object (DAO) for most of operations on database. 
 */
public class CommonDAO extends HibernateDaoSupport {
	
	/**
	 * Shared by all instances; guarding debug calls with isDebugEnabled avoids building the
	 * message strings when debug output is off.
	 */
	private static Logger logger  = LoggerFactory.getLogger(CommonDAO.class);
	
	/**
	 * Passing null fails on getClass() in the debug line when debug is enabled, before Hibernate
	 * is reached.
	 */
	public void save(Object transientInstance) {
		if(logger.isDebugEnabled()){
			logger.debug("Saving entity: "+transientInstance.getClass().getSimpleName());
		}
		try {
			getHibernateTemplate().save(transientInstance);
		} 
		catch (final RuntimeException re) {
			logger.error("Failed to save entity: "+transientInstance.getClass().getSimpleName(), re);
			throw re;
		}
	}
	
	public void delete(Object persistentInstance) {
		if(logger.isDebugEnabled()){
			logger.debug("Deleting entity: "+persistentInstance.getClass().getSimpleName());
		}
		try {
			getHibernateTemplate().delete(persistentInstance);
		} 
		catch (final RuntimeException re) {
			logger.error("Failed to delete entity: "+persistentInstance.getClass().getSimpleName(), re);
			throw re;
		}
	}
	
	/**
	 * The entity is looked up by its fully qualified class name, so the class must be mapped under
	 * that entity name; the template's get returns null rather than throwing when no row has the
	 * id.
	 */
	public <T> T findById(final Serializable id, final Class<T> entityClass){
		if(logger.isDebugEnabled()){
			logger.debug("Getting " + entityClass.getSimpleName() + " instance with id: " + id);
		}
		try {
			@SuppressWarnings("unchecked")
			final T instance = (T) getHibernateTemplate().get(entityClass.getName(), id);
			return instance;
		} catch (final RuntimeException re) {
			logger.error("Failed to get " + entityClass.getSimpleName() + " instance with id: " + id, re);
			throw re;
		}
	}
	
	/**
	 * Returns an untyped List of whatever the example's mapped class holds.
	 */
	public List findByExample(Object instance) {
		if(logger.isDebugEnabled()){
			logger.debug("Finding instance by example: "+instance.getClass().getSimpleName());
		}
		try {
			return getHibernateTemplate().findByExample(instance);
		} 
		catch (final RuntimeException re) {
			logger.error("Failed to find instance by example: "+instance.getClass().getSimpleName(), re);
			throw re;
		}
	}

	/**
	 * The HQL names the entity by its simple class name, so a class mapped under another entity
	 * name is not found; the value is bound as the single positional parameter.
	 */
	public List findByProperty(String propertyName, Object value, Class entityClass) {
		final String classSimpleName = entityClass.getSimpleName();
		if(logger.isDebugEnabled()){
			logger.debug("Finding "+classSimpleName+" instance with property: "+propertyName+", value: "+value);
		}
		try {
			// For entityClass User, propertyName "email": "from User as model where model.email=
			// ?".
			final String queryString = "from "+classSimpleName+" as model where model." + propertyName+ "= ?";
			return getHibernateTemplate().find(queryString, value);
		} 
		catch (final RuntimeException re) {
			logger.error("Failed to find " + classSimpleName + " instance with property: "+propertyName+", value: "+value, re);
			throw re;
		}
	}

	/**
	 * Loads every row of the entity in one query with no paging, so the whole table is
	 * materialised in memory.
	 */
	public List findAll(Class entityClass) {
		final String classSimpleName = entityClass.getSimpleName();
		if(logger.isDebugEnabled()){
			logger.debug("Finding all "+classSimpleName+" instances");
		}
		try {
			final String queryString = "from "+classSimpleName;
			return getHibernateTemplate().find(queryString);
		} 
		catch (final RuntimeException re) {
			logger.error("Failed to find all "+classSimpleName+" instances: ", re);
			throw re;
		}
	}
	
	/**
	 * Under Hibernate merge rules the returned object is the persistent copy and the argument
	 * stays detached; callers must keep using the result. entityClass only fixes the cast type.
	 */
	public <T> T merge(Object detachedInstance, Class<T> entityClass) {
		final String classSimpleName = detachedInstance.getClass().getSimpleName();
		if(logger.isDebugEnabled()){
			logger.debug("Merging "+classSimpleName+" instance");
		}
		try {
			@SuppressWarnings("unchecked")
			final T result = (T) getHibernateTemplate().merge(detachedInstance);
			return result;
		} 
		catch (final RuntimeException re) {
			logger.error("Failed to merge "+classSimpleName+" instance: ", re);
			throw re;
		}
	}

	/**
	 * saveOrUpdate inserts a transient instance or reattaches a detached one, scheduling an update
	 * of its current state.
	 */
	public void attachDirty(Object instance) {
		final String classSimpleName = instance.getClass().getSimpleName();
		if(logger.isDebugEnabled()){
			logger.debug("Attaching dirty "+classSimpleName+" instance");
		}
		try {
			getHibernateTemplate().saveOrUpdate(instance);
		} 
		catch (final RuntimeException re) {
			logger.error("Failed to attach dirty "+classSimpleName+" instance: ", re);
			throw re;
		}
	}

	/**
	 * Locking with LockMode.NONE reattaches the instance to the session without a version check or
	 * an update, so pending changes on it are not written by this call.
	 */
	public void attachClean(Object instance) {
		final String classSimpleName = instance.getClass().getSimpleName();
		if(logger.isDebugEnabled()){
			logger.debug("Attaching clean "+classSimpleName+" instance");
		}
		try {
			getHibernateTemplate().lock(instance, LockMode.NONE);
		} 
		catch (final RuntimeException re) {
			logger.error("Failed to attach clean "+classSimpleName+" instance", re);
			throw re;
		}
	}
	
	/**
	 * Unlike the methods above, no debug line is written, and the error line carries only
	 * re.toString(), not the stack trace.
	 */
	public List findByCriteria(final DetachedCriteria criteria){
		try{
			return getHibernateTemplate().findByCriteria(criteria);
		}
		catch(final RuntimeException re){
			logger.error("Failed to find by detached criteria: "+criteria.toString()+", exception: "+re.toString());
			throw re;
		}
	}
	
	/**
	 * Find entity by projection
	 */
	public List findByProjection(DetachedCriteria criteria, Class rowClass, String[] properties){
		// Each property is aliased with its own name so aliasToBean can set the rowClass property
		// of the same name; rowClass therefore needs a setter for every listed property.
		final ProjectionList projectionList = Projections.projectionList();
		for(final String property : properties){
			projectionList.add(Projections.property(property), property);
		}
		// The projection and transformer are set on the caller's criteria object, so they remain
		// on it if that criteria is reused afterwards.
		criteria.setProjection(projectionList).setResultTransformer(Transformers.aliasToBean(rowClass));
		return getHibernateTemplate().findByCriteria(criteria);
	}
	
	/**
	 * Find entity by projection, get unique result
	 */
	public  <T> T findByProjectionUnique(final DetachedCriteria criteria, final Class<T> rowClass, final String[] properties){
		final ProjectionList projectionList = Projections.projectionList();
		for(final String property : properties){
			projectionList.add(Projections.property(property), property);
		}
		criteria.setProjection(projectionList).setResultTransformer(Transformers.aliasToBean(rowClass));
				
		// Runs inside a callback because a DetachedCriteria must be bound to a live Session before
		// setMaxResults and uniqueResult can be called.
		return getHibernateTemplate().execute(new HibernateCallback<T>(){
			@Override
			public T doInHibernate(Session session)
					throws HibernateException, SQLException {
				final Criteria c = criteria.getExecutableCriteria(session);
				// Capping at one row keeps uniqueResult from throwing on several matches; the
				// first row is returned, and null when nothing matches.
				c.setMaxResults(1);
				return (T) c.uniqueResult();
			}
		});
	}

	/**
	 * Find the unique result by detached criteria
	 */
	public  <T> T findByCriteriaUnique(final DetachedCriteria criteria, Class<T> entityClass){
		// Same one-row cap as findByProjectionUnique, but returns the mapped entity itself;
		// entityClass only fixes the generic type.
		return getHibernateTemplate().execute(new HibernateCallback<T>(){
			@Override
			public T doInHibernate(Session session)
					throws HibernateException, SQLException {
				final Criteria c = criteria.getExecutableCriteria(session);
				 c.setMaxResults(1);
				 return (T) c.uniqueResult();
			}
		});
	}
	
	/**
	 * Values bind to the HQL positional parameters in array order, first value to the first "?".
	 */
	public List findByHql(String hql, Object...values) {
		if(logger.isDebugEnabled()){
			logger.debug("Finding by hql: "+hql);
		}
		return getHibernateTemplate().find(hql, values);
	}
	
	
	/**
	 * Find entity by hql query. But its value from select results can be defined by user
	 */
	public <T> List<T> findByHqlTransform(final String hql, final Class<T> rowClass, final Object...values){
		// Aliases in the HQL select clause must match rowClass property names, e.g. "select u.name
		// as name from User u" fills setName on each row bean.
		return getHibernateTemplate().execute(new HibernateCallback<List<T>>(){
			@Override
			public List<T> doInHibernate(Session session)
					throws HibernateException, SQLException {
				final Query query = session.createQuery(hql);
				// Parameters are bound from index 0 in the order given, matching JDBC-style "?"
				// placeholders.
				int i=0;
				for(final Object value : values){
					query.setParameter(i++, value);
				}
				query.setResultTransformer(Transformers.aliasToBean(rowClass));
				return query.list();
			}
		});
	}
	
	
	/**
	 * Find entity by sql query. But its value from select results can be defined by user
	 */
	public <T> List<T> findBySqlTransform(final String sql, final Class<T> rowClass, final Object...values){
		return getHibernateTemplate().execute(new HibernateCallback<List<T>>(){
			@Override
			public List<T> doInHibernate(Session session)
					throws HibernateException, SQLException {
				// Native SQL: the column aliases returned by the database must match rowClass
				// property names and types for aliasToBean to populate them.
				final SQLQuery query = session.createSQLQuery(sql);
				int i=0;
				for(final Object value : values){
					query.setParameter(i++, value);
				}
				query.setResultTransformer(Transformers.aliasToBean(rowClass));
				return query.list();
			}
		});
	}
	
	/**
	 * Execute some hql, such as update, delete operations.  
	 */
	public Integer executeUpdate(final String hql, final Object...values) {
		// Returns the number of rows affected by the HQL update or delete; such bulk statements go
		// straight to the database and do not change entities already loaded in the session.
		return getHibernateTemplate().execute(new HibernateCallback<Integer>(){
			@Override
			public Integer doInHibernate(Session session)
					throws HibernateException, SQLException {
				final Query query = session.createQuery(hql);
				int i=0;
				for(final Object value : values){
					query.setParameter(i++, value);
				}
				return query.executeUpdate();
			}
		});
	}
	
	/**
	 * Escape wildcard of % and _ which are used in the LIKE operation of Hibernate
	 * Returns a new string in which all the wildcards in the input are escaped
	 */
	public String escapeWildcard(String value, Character escapeChar){
		// Prefixes every _ and % with escapeChar; with '\\' the input "a_b%" becomes "a\\_b\\%",
		// so the LIKE treats them literally when the query declares the same escape character.
		final Pattern pattern = Pattern.compile("[_%]");
		// quoteReplacement is needed because the escape character is often '\\' or '$', which
		// replaceAll would otherwise read as replacement syntax; "$0" re-inserts the matched
		// wildcard after it.
		final Matcher matcher = pattern.matcher(value);
		
		// if find any wildcards
		if(matcher.find()){
			// escape all wildcards
			return matcher.replaceAll(Matcher.quoteReplacement(String.valueOf(escapeChar))+"$0");
		}
		else{
			// No wildcard found, so the original string is returned unchanged.
			return value;
		}
	}
}
