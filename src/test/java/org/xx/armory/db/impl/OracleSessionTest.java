/*
 * Runs the oracle provider's sessions against the driver named in the annotation, which serves an
 * embedded Derby database holding the PERSON table and the Java procedure PEOPLE_OLDER_THAN. The
 * tests check that queryProc and querySingleProc return the rows the procedure selects, that
 * paging applies to those rows, and that provider names select the Oracle factory and session
 * classes or are rejected.
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Optional;

import org.junit.Test;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.junit.DbContextTestFixture;
import org.xx.armory.db.junit.DbContextTestFixture.DataSourceArguments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The "oracle" provider on the stand-in for the Oracle server in stubs/. */
@DataSourceArguments(driverClass = "org.xx.armory.standin.OracleStandInDriver", url = "jdbc:oracle-standin:memory:oracle;create=true")
public class OracleSessionTest extends DbContextTestFixture {

    public OracleSessionTest() {
        // The padded, capitalized name still selects the oracle provider, as providerNames checks
        // through SessionFactories.
        super(" Oracle ");
    }

    /** Called by Derby as the procedure PEOPLE_OLDER_THAN. */
    public static void peopleOlderThan(long age, ResultSet[] rows) throws SQLException {
        // jdbc:default:connection is Derby's URL for the connection that invoked the procedure, so
        // the query runs on the caller's data.
        final PreparedStatement statement = DriverManager.getConnection("jdbc:default:connection")
                                                         .prepareStatement("SELECT NAME, AGE FROM PERSON WHERE AGE > ? ORDER BY AGE");
        statement.setLong(1, age);
        // Storing the open ResultSet in rows[0] returns it as the procedure's dynamic result set,
        // so the statement must stay open for the caller to read it.
        rows[0] = statement.executeQuery();
    }

    @Override
    protected void doInit() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            session.update("CREATE TABLE PERSON (NAME VARCHAR(40), AGE BIGINT)");
            // Three people aged 31, 17 and 45 fix the expected results of every test below.
            session.update("INSERT INTO PERSON VALUES ('ann', 31), ('bob', 17), ('cid', 45)");
            // DYNAMIC RESULT SETS 1 lets Derby hand back the one ResultSet that peopleOlderThan
            // stores, and READS SQL DATA permits its SELECT.
            session.update("CREATE PROCEDURE PEOPLE_OLDER_THAN(IN AGE BIGINT) LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA"
                           + " DYNAMIC RESULT SETS 1 EXTERNAL NAME '" + OracleSessionTest.class.getName() + ".peopleOlderThan'");
        }
    }

    @Override
    protected void doDestroy() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            session.update("DROP PROCEDURE PEOPLE_OLDER_THAN");
            session.update("DROP TABLE PERSON");
        }
    }

    @Test
    public void queryProcReturnsSelectedRows() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            session.newParameter("age").setType(ParameterType.INTEGER).setValue(18).build();
            // Age 18 leaves ann (31) and cid (45) in AGE order, and the mapper reads both columns
            // by zero-based index.
            assertEquals(Arrays.asList("ann:31", "cid:45"),
                         session.queryProc("people_older_than", row -> row.getString(0) + ":" + row.getLong(1)));

            session.newParameter("age").setType(ParameterType.INTEGER).setValue(10).build();
            // With age 10 all three rows qualify, ordered bob, ann, cid; start 1 with at most 1
            // row skips bob and keeps ann.
            session.setStartRowIndex(1).setMaximumRows(1);
            assertEquals(Arrays.asList("ann"), session.queryProc("people_older_than", Mapper::toStr));
            // The paging did not carry over, so a plain query returns all three rows.
            assertEquals(3, session.query("SELECT NAME FROM PERSON", Mapper::toStr).size());
        }
    }

    @Test
    public void querySingleProcGivesFirstRowOrEmpty() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            session.newParameter("age").setType(ParameterType.INTEGER).setValue(10).build();
            // querySingleProc keeps only the first row, bob at 17; age 99 matches nobody and gives
            // Optional.empty().
            assertEquals(Optional.of("bob"), session.querySingleProc("people_older_than", Mapper::toStr));

            session.newParameter("age").setType(ParameterType.INTEGER).setValue(99).build();
            assertEquals(Optional.empty(), session.querySingleProc("people_older_than", Mapper::toStr));
        }
    }

    @Test
    public void providerNames() throws Exception {
        // The factory is set up by hand: data source first, then initialize(), and only then
        // newSession().
        try (SessionFactory factory = SessionFactories.createFactory(" Oracle ")) {
            assertTrue(factory instanceof OracleSessionFactory);
            factory.setDataSource(getDataSource());
            factory.initialize();
            try (Session session = factory.newSession()) {
                assertTrue(session instanceof OracleSession);
            }
        }
        // An unknown provider name is rejected with IllegalArgumentException when the factory is
        // created.
        assertThrows(IllegalArgumentException.class, () -> SessionFactories.createFactory("mysql"));
    }
}
