package org.xx.armory.db;

/**
 * An object that reaches the database through a {@link SessionFactory}.
 */
public interface DbContext {

    SessionFactory getSessionFactory();

    void setSessionFactory(SessionFactory sessionFactory);
}
