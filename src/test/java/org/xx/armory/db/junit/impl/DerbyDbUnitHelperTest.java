package org.xx.armory.db.junit.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xx.armory.db.DbException;
import org.xx.armory.db.junit.DbUnitTableReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Tests DerbyDbUnitHelper against a Derby in-memory database that setUp creates and tearDown drops
 * around each test, with a users table and an orders table that references it. Rows come from flat
 * XML datasets, one element per row with columns as attributes. They are inserted, read back with
 * plain queries, dumped with writeXml and read in again. The tests call the helper in a fixed
 * order: loadMetaData for a table, then readXml or load, then insertAll or writeXml.
 */
public class DerbyDbUnitHelperTest {
    /**
     * Shared by create, the helper and drop; JUnit runs setUp and tearDown around each test, so
     * each test starts from a fresh database.
     */
    private static final String URL = "jdbc:derby:memory:dbunit";
    private DerbyDbUnitHelper helper;

    private static ByteArrayInputStream xml(String rows) {
        // Wraps the row elements in a dataset root and encodes the text as UTF-8; xml("") gives a
        // dataset with no rows.
        return new ByteArrayInputStream(("<dataset>" + rows + "</dataset>").getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        DerbyDbUnitHelper.create(URL);
        helper = new DerbyDbUnitHelper(URL, "", "");
        helper.ddl("CREATE TABLE users (id INT PRIMARY KEY, name VARCHAR(40), born DATE)");
        helper.ddl("CREATE TABLE orders (id INT PRIMARY KEY, user_id INT REFERENCES users (id), amount DECIMAL(10, 2), note VARCHAR(40))");
        helper.loadMetaData("users");
        helper.loadMetaData("orders");
        helper.readXml("users", xml("<users id='1' name='ann' born='1990-05-01'/><users id='2' name='bob' born='1985-12-31'/>"));
        helper.readXml("orders", xml("<orders id='10' user_id='1' amount='12.50' note='first'/><orders id='11' user_id='2' amount='3.00'/>"));
        helper.insertAll(true);
    }

    @After
    public void tearDown() {
        DerbyDbUnitHelper.drop(URL);
    }

    @Test
    public void roundTrip() throws Exception {
        // executeQuery binds the trailing arguments to the ? marks and returns one row as
        // Object[], or null when nothing matches.
        assertEquals("bob", helper.executeQuery("SELECT name FROM users WHERE id = ?", 2)[0]);
        final List<Object[]> orders = helper.executeQueryList("SELECT id, user_id, amount, note FROM orders ORDER BY id");
        assertEquals(2, orders.size());
        // INT comes back as Integer and DECIMAL(10, 2) as a BigDecimal of scale 2, so the expected
        // 12.50 needs both decimals for equals to hold.
        assertArrayEquals(new Object[] {10, 1, new BigDecimal("12.50"), "first"}, orders.get(0));

        // load reads the table's current rows into the helper so that writeXml can emit them.
        helper.load("users");
        helper.load("orders");
        final ByteArrayOutputStream users = new ByteArrayOutputStream();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        helper.writeXml("users", users);
        helper.writeXml("orders", written);

        // clearAll empties both tables; reading the written XML back and inserting it must restore
        // identical rows, which the loop compares row by row.
        helper.clearAll();
        helper.readXml("users", new ByteArrayInputStream(users.toByteArray()));
        helper.readXml("orders", new ByteArrayInputStream(written.toByteArray()));
        helper.insertAll(false);
        assertEquals(2, helper.executeQueryList("SELECT * FROM users").size());
        final List<Object[]> reread = helper.executeQueryList("SELECT id, user_id, amount, note FROM orders ORDER BY id");
        for (int i = 0; i < orders.size(); i++) {
            assertArrayEquals(orders.get(i), reread.get(i));
        }
    }

    @Test
    public void clearAllAndNullColumns() throws Exception {
        helper.load("orders");
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        helper.writeXml("orders", written);
        final List<Map<String, String>> rows = DbUnitTableReader.read(new ByteArrayInputStream(written.toByteArray()));
        assertEquals("first", rows.get(0).get("NOTE"));
        // A null column is left out of the row element, so the map for order 11 has no NOTE key at
        // all.
        assertFalse(rows.get(1).containsKey("NOTE"));

        helper.readXml("orders", new ByteArrayInputStream(written.toByteArray()));
        helper.insertAll(true);
        // The missing attribute is inserted as NULL, so order 11's note is still null.
        assertNull(helper.executeQuery("SELECT note FROM orders WHERE id = ?", 11)[0]);

        helper.clearAll();
        assertTrue(helper.executeQueryList("SELECT id FROM orders").isEmpty());
        // With no rows left, executeQuery returns null rather than an empty array.
        assertNull(helper.executeQuery("SELECT id FROM users"));
    }

    @Test
    public void columnValues() throws Exception {
        // Covers a padded CHAR, DATE parsing, an unused BLOB and a binary CHAR FOR BIT DATA
        // column.
        helper.ddl("CREATE TABLE things (id INT PRIMARY KEY, code CHAR(3), born DATE, data BLOB, bits CHAR(2) FOR BIT DATA)");
        helper.loadMetaData("things");
        // The assertion below expects bits to read back as bytes {1, 2}; the second row's born, in
        // another format, is expected to read as null, and the omitted columns stay null.
        helper.readXml("things", xml("<things id='1' code='abc' born='2001-02-03' bits='AQI='/><things id='2' code='xy' born='03/02/2001'/>"));
        helper.insertAll(true);

        final List<Object[]> rows = helper.executeQueryList("SELECT code, born, data, bits FROM things ORDER BY id");
        assertArrayEquals(new Object[] {"abc", Date.valueOf("2001-02-03"), null, new byte[] {1, 2}}, rows.get(0));
        // CHAR(3) pads xy with a trailing space when it is read back.
        assertArrayEquals(new Object[] {"xy ", null, null, null}, rows.get(1));

        // The second argument is a WHERE condition, so only row 1 is loaded and written.
        helper.load("things", "id = 1");
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        helper.writeXml("things", written);
        final List<Map<String, String>> loaded = DbUnitTableReader.read(new ByteArrayInputStream(written.toByteArray()));
        assertEquals(1, loaded.size());
        assertEquals("abc", loaded.get(0).get("CODE"));
    }

    @Test
    public void failedWritesAreRolledBack() throws Exception {
        // Each write below fails; it must release its locks, or the closing clearAll waits for them.
        assertThrows(SQLException.class, () -> helper.ddl("DELETE FROM users"));
        // A second helper that knows only the users table; each of its writes is expected to fail
        // with DbException.
        final DerbyDbUnitHelper parents = new DerbyDbUnitHelper(URL, "", "");
        parents.loadMetaData("users");
        assertThrows(DbException.class, parents::clearAll);
        assertThrows(DbException.class, () -> parents.insertAll(true));
        helper.readXml("users", xml(""));
        // The two orders share id 12, which breaks the primary key, so this insertAll must fail.
        helper.readXml("orders", xml("<orders id='12' user_id='1'/><orders id='12' user_id='2'/>"));
        assertThrows(DbException.class, () -> helper.insertAll(false));

        helper.clearAll();
        // users is empty, so clearAll removed the setUp rows and none of the failed writes left
        // data behind.
        assertNull(helper.executeQuery("SELECT id FROM users"));
    }
}
