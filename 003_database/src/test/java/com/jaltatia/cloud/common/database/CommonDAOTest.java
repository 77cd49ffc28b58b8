/*
 * Builds a CommonDAO from a MySQLConfiguration over a MariaDB schema for Part, and checks writes,
 * finders, transforms, setter-based setup and the exceptions it raises. Writes run inside Spring
 * transactions from a HibernateTransactionManager over the DAO's own session factory, and all the
 * tests share one DAO and its table.
 */
package com.jaltatia.cloud.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jaltatia.cloud.common.database.exception.MySQLException;
import com.jaltatia.cloud.common.database.exception.UnimplementedException;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs against MariaDB on 127.0.0.1:3306, database test.
 */
public class CommonDAOTest {

    private static CommonDAO dao;

    @BeforeClass
    public static void connect() {
        MySQLConfiguration configuration = new MySQLConfiguration("jdbc:mysql://127.0.0.1:3306/test", "root", "",
                Part.class);
        // Create-drop is set before the configuration reaches the DAO, so the table lives exactly
        // as long as the session factory.
        configuration.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        dao = new CommonDAO(configuration);
    }

    @AfterClass
    public static void close() {
        dao.getSessionFactory().close();
    }

    /**
     * The first part goes through saveOrUpdate because part 1 may already exist from another test;
     * the rest go through saveNew, all within one transaction.
     */
    private static void inTransaction(final Part first, final Part... others) {
        new TransactionTemplate(new HibernateTransactionManager(dao.getSessionFactory()))
                .execute(new TransactionCallbackWithoutResult() {
                    @Override
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        dao.saveOrUpdate(first);
                        for (Part part : others) {
                            dao.saveNew(part);
                        }
                    }
                });
    }

    @Test
    public void writesInATransactionAndFinds() {
        inTransaction(new Part(1L, "gear"), new Part(2L, "axle"));
        // A second transaction renames part 2 from axle to wheel through saveOrUpdate.
        inTransaction(new Part(2L, "wheel"));

        // Finds by example; the null id does not stop the name from matching.
        assertEquals("gear", dao.<Part>getOneEntity(new Part(null, "gear")).getName());
        assertNull(dao.getOneEntity(new Part(null, "none")));
        assertEquals("wheel", dao.findById(2L, Part.class).getName());
        assertEquals(2, dao.findAll(Part.class).size());
        assertEquals(1, dao.findByProperty("name", "gear", Part.class).size());
        // Only id 2 is above 1.
        assertEquals(1, dao.findByHql("FROM Part WHERE id > ?", 1L).size());
        assertEquals("wheel", dao.findByCriteriaUnique(
                DetachedCriteria.forClass(Part.class).add(Restrictions.eq("id", 2L)), Part.class).getName());
    }

    @Test
    public void transformsFillTheCallersClass() {
        inTransaction(new Part(1L, "gear"));

        // Each alias names the Part property it fills.
        assertEquals("gear", dao.findByHqlTransform("select id as id, name as name from Part where id = ?",
                Part.class, 1L).get(0).getName());
        // Plain SQL goes to database_dao_part, the table named in Part's @Table.
        assertEquals("gear", dao.findBySqlTransform("select name as name from database_dao_part where id = ?",
                Part.class, 1L).get(0).getName());
    }

    @Test
    public void containerSetsTheSessionFactoryAfterConstruction() throws Exception {
        inTransaction(new Part(1L, "gear"));
        // Built empty, as a container would build it; the factory is set and afterPropertiesSet
        // runs before any use.
        CommonDAO later = new CommonDAO();
        later.setSessionFactory(dao.getSessionFactory());
        later.afterPropertiesSet();
        assertEquals("gear", later.findById(1L, Part.class).getName());
    }

    @Test
    public void failuresComeBackAsMySQLException() {
        try {
            // Missing is not a mapped entity, so the query fails and comes back wrapped, with this
            // fixed message.
            dao.findByHql("FROM Missing");
            fail();
        } catch (MySQLException expected) {
            assertEquals("Failed to find entity by HQL.", expected.getMessage());
        }
        try {
            // The id-based getOneEntity and delete overloads throw UnimplementedException.
            dao.getOneEntity(Part.class, 1L);
            fail();
        } catch (UnimplementedException expected) {
        }
        try {
            dao.delete(Part.class, 1L);
            fail();
        } catch (UnimplementedException expected) {
        }
    }
}
