/*
 * Sets up an in-memory Derby database through the data layer, writes two rows with named
 * parameters in one session, then reads them back in a second session. The data source is
 * initialized before the factory. The factory gets its data source before its own initialize, and
 * sessions are opened only after that.
 */
import org.xx.armory.db.Mapper;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.SimpleDataSource;

/**
 * Creates a table in an in-memory Derby database, inserts two rows and prints them.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        final SimpleDataSource dataSource = new SimpleDataSource();
        dataSource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
        dataSource.setUrl("jdbc:derby:memory:example;create=true");
        dataSource.initialize();

        // Closing the factory at the end of this block disposes it only if it is still active.
        try (SessionFactory factory = SessionFactories.createFactory("derby")) {
            factory.setDataSource(dataSource);
            factory.initialize();

            try (Session session = factory.newSession()) {
                session.update("CREATE TABLE CITY (NAME VARCHAR(40), PEOPLE BIGINT)");
                final Object[][] cities = {{"Lisbon", 545_000}, {"Porto", 232_000}};
                for (Object[] city : cities) {
                    // No type is set, so the name goes in as the default string type; the INSERT
                    // below refers to it as #name#.
                    session.newParameter("name").setValue(city[0]).build();
                    session.newParameter("people").setType(ParameterType.INTEGER).setValue(city[1]).build();
                    session.update("INSERT INTO CITY (NAME, PEOPLE) VALUES (#name#, #people#)");
                }
            }

            try (Session session = factory.newSession()) {
                // ORDER BY NAME makes Lisbon print before Porto.
                for (Object[] row : session.query("SELECT NAME, PEOPLE FROM CITY ORDER BY NAME", Mapper::toObjects)) {
                    System.out.println(row[0] + ": " + row[1]);
                }
            }
        }
    }
}
