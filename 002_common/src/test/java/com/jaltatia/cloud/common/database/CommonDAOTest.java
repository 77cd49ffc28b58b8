/*
 * Runs CommonDAO against a real MariaDB schema that Hibernate creates for Gadget when the factory
 * is built and drops when it closes. A single test walks through save, the finders, update, merge
 * and delete in order, and each assertion counts on the rows left by the steps before it.
 */
package com.jaltatia.cloud.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against MariaDB on 127.0.0.1:3306, database test.
 */
public class CommonDAOTest {

    private static SessionFactory sessionFactory;
    private static CommonDAO dao;

    @BeforeClass
    public static void buildSessionFactory() {
        // Autocommit is on, and the test wraps no transaction around the DAO calls.
        sessionFactory = new Configuration()
                .setProperty("hibernate.connection.driver_class", "com.mysql.cj.jdbc.Driver")
                .setProperty("hibernate.connection.url", "jdbc:mysql://127.0.0.1:3306/test")
                .setProperty("hibernate.connection.username", "root")
                .setProperty("hibernate.connection.password", "")
                .setProperty("hibernate.connection.autocommit", "true")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLDialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .addAnnotatedClass(Gadget.class).buildSessionFactory();
        dao = new CommonDAO();
        dao.setSessionFactory(sessionFactory);
    }

    @AfterClass
    public static void close() {
        sessionFactory.close();
    }

    @Test
    public void savesFindsUpdatesAndDeletes() {
        // The names hold _ and %, so the like query below has literal wildcards to escape.
        dao.save(new Gadget(1L, "bolt_a", 5));
        dao.attachDirty(new Gadget(2L, "nut", 7));
        dao.save(new Gadget(3L, "bolt%b", 9));

        assertEquals("nut", dao.findById(2L, Gadget.class).getName());
        // An unknown id gives null, not an exception.
        assertNull(dao.findById(99L, Gadget.class));
        assertEquals(3, dao.findAll(Gadget.class).size());
        assertEquals(1, dao.findByProperty("weight", 7, Gadget.class).size());
        // The null id and weight put no condition on the example, so only the name selects a row.
        assertEquals(1, dao.findByExample(new Gadget(null, "bolt_a", null)).size());
        // The weights are 5, 7 and 9, so two of them exceed 6.
        assertEquals(2, dao.findByHql("from Gadget where weight > ?", 6).size());
        // With the % made literal, the pattern ends in t%b, which only bolt%b matches.
        assertEquals(1, dao.findByHql("from Gadget where name like ? escape '!'",
                "%" + dao.escapeWildcard("t%b", '!')).size());

        DetachedCriteria criteria = DetachedCriteria.forClass(Gadget.class).add(Restrictions.eq("id", 3L));
        assertEquals(Integer.valueOf(9), dao.findByCriteriaUnique(criteria, Gadget.class).getWeight());
        assertEquals(3, dao.findByCriteria(DetachedCriteria.forClass(Gadget.class)).size());
        // Only name is projected, so the built Gadget keeps a null weight.
        Gadget row = dao.findByProjectionUnique(DetachedCriteria.forClass(Gadget.class)
                .add(Restrictions.eq("id", 1L)), Gadget.class, new String[] {"name"});
        assertEquals("bolt_a", row.getName());
        assertNull(row.getWeight());
        assertEquals(3, dao.findByProjection(DetachedCriteria.forClass(Gadget.class), Gadget.class,
                new String[] {"id"}).size());
        // The alias must equal the name of the property the transform fills.
        List<Gadget> rows = dao.findByHqlTransform("select name as name from Gadget where id = ?", Gadget.class, 2L);
        assertEquals("nut", rows.get(0).getName());
        // Plain SQL names the table given in Gadget's @Table mapping.
        rows = dao.findBySqlTransform("select name as name from common_dao_gadget where weight = ?", Gadget.class, 9);
        assertEquals("bolt%b", rows.get(0).getName());

        // Weights 5 and 7 are below 8, so two rows change to weight 1.
        assertEquals(Integer.valueOf(2), dao.executeUpdate("update Gadget set weight = ? where weight < ?", 1, 8));
        assertEquals("renamed", dao.merge(new Gadget(1L, "renamed", 1), Gadget.class).getName());
        assertEquals("renamed", dao.findById(1L, Gadget.class).getName());
        // Deletes the managed copy just loaded, leaving ids 2 and 3.
        dao.delete(dao.findById(1L, Gadget.class));
        assertEquals(2, dao.findAll(Gadget.class).size());
    }
}
