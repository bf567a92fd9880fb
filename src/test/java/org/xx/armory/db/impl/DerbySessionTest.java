/*
 * Tests the derby provider's Session against an in-memory embedded Derby database. doInit creates
 * the ITEM table and the DOUBLE_IT Java procedure, each test works through sessions from the
 * fixture's factory, and doDestroy drops both. The tests cover #name# bound values and $name$ text
 * substitution, row mappers, generated keys, paging, OUT parameters, day, month and year range
 * types, commit on close, the thread-bound transaction manager and DAOs built by the fixture.
 * Several tests count rows over a plain JDBC connection from the same data source, so the result
 * does not rest on the session under test.
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.junit.Test;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.Transaction;
import org.xx.armory.db.junit.DbContextTestFixture;
import org.xx.armory.db.junit.DbContextTestFixture.DataSourceArguments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

/**
 * create=true makes Derby create the in-memory database named sessions on first connection; it
 * exists only inside this JVM.
 */
@DataSourceArguments(driverClass = "org.apache.derby.jdbc.EmbeddedDriver", url = "jdbc:derby:memory:sessions;create=true")
public class DerbySessionTest extends DbContextTestFixture {

    public DerbySessionTest() {
        // Provider name handed to the fixture.
        super("derby");
    }

    /** Called by Derby as the procedure DOUBLE_IT. */
    public static void doubleIt(long x, long[] y) {
        // With PARAMETER STYLE JAVA, Derby passes an OUT parameter as a one-element array, and the
        // caller reads back what is written to y[0]; x = 21 gives 42.
        y[0] = 2 * x;
    }

    /** A data-access class, as DbContextTestFixture.get(Class) builds it. */
    public static class ItemDao implements DbContext {
        /**
         * Must be set through setSessionFactory before names() is called.
         */
        private SessionFactory sessionFactory;

        @Override
        public SessionFactory getSessionFactory() {
            return sessionFactory;
        }

        @Override
        public void setSessionFactory(SessionFactory sessionFactory) {
            this.sessionFactory = sessionFactory;
        }

        List<String> names() throws Exception {
            // Opens a session for each call and closes it on return, so the DAO holds no session
            // between calls.
            try (Session session = sessionFactory.newSession()) {
                return session.query("SELECT NAME FROM ITEM ORDER BY ID", Mapper::toStr);
            }
        }
    }

    @Override
    protected void doInit() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            // ID is GENERATED ALWAYS AS IDENTITY, so inserts must leave it out and Derby assigns
            // increasing values, which the tests read back instead of assuming.
            session.update("CREATE TABLE ITEM (ID BIGINT GENERATED ALWAYS AS IDENTITY, NAME VARCHAR(40), CREATED TIMESTAMP)");
            // The external name ties the procedure to doubleIt by the class's full name, so
            // renaming either one breaks this CREATE at run time, not at compile time.
            session.update("CREATE PROCEDURE DOUBLE_IT(IN X BIGINT, OUT Y BIGINT) LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL"
                           + " EXTERNAL NAME '" + DerbySessionTest.class.getName() + ".doubleIt'");
        }
    }

    @Override
    protected void doDestroy() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            session.update("DROP PROCEDURE DOUBLE_IT");
            session.update("DROP TABLE ITEM");
        }
    }

    /**
     * Declares both named parameters before update runs the INSERT that refers to them; the
     * explicit DATETIME type gives created a type even when the value is null.
     */
    private static void insert(Session session, String name, Date created) {
        session.newParameter("name").setValue(name).build();
        session.newParameter("created").setType(ParameterType.DATETIME).setValue(created).build();
        session.update("INSERT INTO ITEM (NAME, CREATED) VALUES (#name#, #created#)");
    }

    /**
     * Counts rows through plain JDBC, outside any Session, so a test sees only what was really
     * committed.
     */
    private static long count(Connection connection) throws Exception {
        try (ResultSet resultSet = connection.createStatement().executeQuery("SELECT COUNT(*) FROM ITEM")) {
            // COUNT(*) always yields exactly one row, so the result of next() needs no check.
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    @Test
    public void namedParametersAndMappers() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            insert(session, "alpha", time(2024, 1, 2));
            insert(session, "beta", null);

            // Mapper::toLong reads column 0 of each row as a Long; the ids are kept so later
            // lookups use the real values.
            final List<Long> ids = session.query("SELECT ID FROM ITEM ORDER BY ID", Mapper::toLong);
            assertEquals(2, ids.size());

            // $column$ is put into the SQL text itself, while #name# becomes a bound value; with
            // NAME and beta the query selects NAME where NAME differs from beta, which leaves only
            // alpha.
            session.newParameter("column").setValue("NAME").build();
            session.newParameter("name").setValue("beta").build();
            assertEquals(Arrays.asList("alpha"), session.query("SELECT $column$ FROM ITEM WHERE NAME <> #name#", Mapper::toStr));

            session.newParameter("id").setType(ParameterType.INTEGER).setValue(ids.get(1)).build();
            // Mapper::toObjects returns every column of the row; the beta row gives its name and a
            // null CREATED, since insert bound a null Date.
            final Object[] row = session.querySingle("SELECT NAME, CREATED FROM ITEM WHERE ID = #id#", Mapper::toObjects).get();
            assertArrayEquals(new Object[] {"beta", null}, row);

            // Mapper indexes are zero-based (getString(0), getDate(1)); a null CREATED comes back
            // as null and concatenates as the text null.
            assertEquals(Arrays.asList("alpha@" + time(2024, 1, 2), "beta@null"),
                         session.query("SELECT NAME, CREATED FROM ITEM ORDER BY ID", r -> r.getString(0) + "@" + r.getDate(1)));

            // Declaring name again replaces beta with gamma; no row matches, so querySingle
            // returns Optional.empty() instead of throwing.
            session.newParameter("name").setValue("gamma").build();
            assertEquals(Optional.empty(), session.querySingle("SELECT ID FROM ITEM WHERE NAME = #name#", Mapper::toLong));
        }
    }

    @Test
    public void generatedKeys() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            // setAutoKey names the generated column to fetch after the next update, and
            // getLastRowId returns its value as a Number.
            session.setAutoKey("ID");
            insert(session, "alpha", null);
            final long first = ((Number) session.getLastRowId()).longValue();

            // The asterisk asks for generated keys without naming a column, and the next identity
            // value, first + 1, still comes back.
            session.setAutoKey("*");
            insert(session, "beta", null);
            assertEquals(first + 1, ((Number) session.getLastRowId()).longValue());
            assertEquals(Arrays.asList(first, first + 1), session.query("SELECT ID FROM ITEM ORDER BY ID", Mapper::toLong));
        }
    }

    @Test
    public void paging() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            for (int i = 0; i < 6; i++) {
                insert(session, "n" + i, null);
            }
            // The start index is zero-based and the maximum caps the count: start 2 and at most 3
            // over n0 to n5 keeps n2, n3 and n4.
            session.setStartRowIndex(2).setMaximumRows(3);
            assertEquals(Arrays.asList("n2", "n3", "n4"), session.query("SELECT NAME FROM ITEM ORDER BY ID", Mapper::toStr));
            // The paging settings held for one query only; the next query returns all six rows.
            assertEquals(6, session.query("SELECT NAME FROM ITEM ORDER BY ID", Mapper::toStr).size());
        }
    }

    @Test
    public void storedProcedureOutParameter() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            // x has no direction set; only y is declared OUT, so after updateProc y holds what the
            // procedure wrote.
            session.newParameter("x").setType(ParameterType.INTEGER).setValue(21).build();
            final Parameter y = session.newParameter("y").setType(ParameterType.INTEGER)
                                       .setDirections(ParameterDirection.OUT).build();
            // The lower-case name still reaches the DOUBLE_IT procedure created in doInit.
            session.updateProc("double_it");
            // The OUT value comes back as a Long, 2 * 21 = 42, not as an Integer.
            assertEquals(42L, y.getValue());
        }
    }

    @Test
    public void dateRangeParameters() throws Exception {
        // Each boundary appears twice, one millisecond before it and exactly on it, so the counts
        // show which end of each range is inclusive.
        final Date[] edges = {
            new Date(time(2024, 1, 1).getTime() - 1), time(2024, 1, 1),
            new Date(time(2024, 3, 15).getTime() - 1), time(2024, 3, 15),
            new Date(time(2024, 3, 16).getTime() - 1), time(2024, 3, 16),
            new Date(time(2024, 4, 1).getTime() - 1), time(2024, 4, 1),
            new Date(time(2025, 1, 1).getTime() - 1), time(2025, 1, 1),
        };
        // The probe falls inside the day, month and year of these boundaries, and each START_ and
        // END_ type widens it to the enclosing day, month or year.
        final Date probe = time(2024, 3, 15, 12, 30, 0);
        try (Session session = getSessionFactory().newSession()) {
            for (Date created : edges) {
                insert(session, "t", created);
            }
            final ParameterType[][] ranges = {
                {ParameterType.START_DATE, ParameterType.END_DATE},
                {ParameterType.START_MONTH, ParameterType.END_MONTH},
                {ParameterType.START_YEAR, ParameterType.END_YEAR},
            };
            // Traced: the day range runs from the first to the last millisecond of the probe's day
            // and catches 2 instants, the month range 5 and the year range 8; each instant just
            // before a period's start, or at the next period's start, falls outside.
            final long[] expected = {2, 5, 8};
            for (int i = 0; i < ranges.length; i++) {
                session.newParameter("start").setType(ranges[i][0]).setValue(probe).build();
                session.newParameter("end").setType(ranges[i][1]).setValue(probe).build();
                // The start type's name is the assertion message, so a failure shows which pair of
                // range types miscounted.
                assertEquals(ranges[i][0].name(), Long.valueOf(expected[i]),
                             session.querySingle("SELECT COUNT(*) FROM ITEM WHERE CREATED BETWEEN #start# AND #end#", Mapper::toLong).get());
            }
        }
    }

    @Test
    public void closingSessionCommits() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            // No commit call is made; closing the session commits the insert, and the raw count
            // then sees it.
            insert(session, "kept", null);
        }
        try (Connection connection = getDataSource().getConnection()) {
            assertEquals(1, count(connection));
        }
    }

    @Test
    public void threadContextTransactions() throws Exception {
        try (ThreadContextTransactionManager manager = new ThreadContextTransactionManager()) {
            manager.setDataSource(getDataSource());
            // current() binds one Transaction to the calling thread, and a second call on the same
            // thread returns the same object.
            final Transaction transaction = manager.current();
            assertSame(transaction, manager.current());
            // A DerbySession built directly on a transaction needs initialize() before it runs any
            // SQL.
            try (Session session = new DerbySession(transaction)) {
                session.initialize();
                insert(session, "dropped", null);
                // Rollback undoes the dropped row but leaves the transaction usable: the count
                // inside it is 0, and the next insert joins it.
                transaction.rollback();
                assertEquals(Long.valueOf(0), session.querySingle("SELECT COUNT(*) FROM ITEM", Mapper::toLong).get());

                insert(session, "kept", null);
                // Only this commit makes kept visible to the separate JDBC connection checked
                // next.
                transaction.commit();
            }
            try (Connection connection = getDataSource().getConnection()) {
                assertEquals(1, count(connection));
            }

            // A closed thread transaction is set up again, with a new connection, by current().
            transaction.close();
            assertSame(transaction, manager.current());
            try (Session session = new DerbySession(transaction)) {
                session.initialize();
                assertEquals(Long.valueOf(1), session.querySingle("SELECT COUNT(*) FROM ITEM", Mapper::toLong).get());
            }

            final Transaction[] other = new Transaction[1];
            // current() on another thread yields a different Transaction, which the test must
            // close itself.
            final Thread thread = new Thread(() -> other[0] = manager.current());
            thread.start();
            thread.join();
            assertNotSame(transaction, other[0]);
            other[0].close();
        }
    }

    @Test
    public void dataAccessClassThroughFixture() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            insert(session, "alpha", null);
            insert(session, "beta", null);
        }
        // The fixture builds the DAO and injects its session factory; the rows are visible because
        // the session above was closed and so committed.
        assertEquals(Arrays.asList("alpha", "beta"), get(ItemDao.class).names());
    }

    @Test
    public void errorPaths() throws Exception {
        try (Session session = getSessionFactory().newSession()) {
            // A #...# or $...$ reference to a parameter never declared fails with DbException in
            // either form.
            assertThrows(DbException.class, () -> session.query("SELECT NAME FROM ITEM WHERE NAME = #missing#", Mapper::toStr));
            assertThrows(DbException.class, () -> session.query("SELECT $missing$ FROM ITEM", Mapper::toStr));
            // Asking the factory for a second session while this one is still open throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> getSessionFactory().newSession());
        }

        try (ThreadContextTransactionManager manager = new ThreadContextTransactionManager()) {
            manager.setDataSource(getDataSource());
            // This session is closed without a commit, and neither its close nor the manager's
            // commits, so the raw count afterwards is 0.
            final Session session = new DerbySession(manager.current());
            session.initialize();
            insert(session, "never committed", null);
            session.close();
        }
        try (Connection connection = getDataSource().getConnection()) {
            assertEquals(0, count(connection));
        }
    }
}
