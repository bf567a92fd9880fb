/*
 * STAND-IN, NOT A REAL ORACLE DRIVER. No Oracle server can be had for the tests, so this small JDBC
 * driver plays one for the "oracle" provider: URLs "jdbc:oracle-standin:<derby database>" open an
 * embedded Derby connection, and everything but prepareCall is passed to it unchanged. A call
 * answers Oracle's convention for a procedure that returns rows: a parameter registered with the
 * cursor type -10 is dropped from the call, the Derby procedure (declared with DYNAMIC RESULT SETS 1)
 * runs with the other parameters, and getObject on the cursor parameter returns its dynamic result
 * set. The other parameters keep their indexes for the caller.
 */
package org.xx.armory.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

public final class OracleStandInDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle-standin:";
    private static final int ORACLE_CURSOR = -10;

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    /** A call whose parameters are recorded until execute(), when the cursor parameters are known. */
    private static CallableStatement prepareCall(Connection derby, String sql) {
        final List<Object[]> recorded = new ArrayList<>();
        final Set<Integer> cursors = new TreeSet<>();
        final CallableStatement[] statement = new CallableStatement[1];
        return proxy(CallableStatement.class, (self, method, args) -> {
            final String name = method.getName();
            final boolean indexed = args != null && args.length > 0 && args[0] instanceof Integer;
            if (name.equals("registerOutParameter") && args[1].equals(ORACLE_CURSOR)) {
                cursors.add((Integer) args[0]);
                return null;
            }
            if (statement[0] == null) {
                if (indexed && args.length > 1 && (name.startsWith("set") || name.equals("registerOutParameter"))) {
                    recorded.add(new Object[] {method, args});
                    return null;
                }
                if (name.equals("close")) {
                    return null;
                }
                final int count = (int) sql.chars().filter(c -> c == '?').count() - cursors.size();
                statement[0] = derby.prepareCall(sql.substring(0, sql.indexOf('(') + 1)
                                                 + String.join(", ", Collections.nCopies(count, "?")) + ")}");
                for (Object[] call : recorded) {
                    final Object[] callArgs = (Object[]) call[1];
                    callArgs[0] = derbyIndex(cursors, (Integer) callArgs[0]);
                    invoke(statement[0], (Method) call[0], callArgs);
                }
            }
            if (name.equals("getObject") && indexed && cursors.contains(args[0])) {
                return statement[0].getResultSet();
            }
            if (indexed && name.startsWith("get")) {
                args[0] = derbyIndex(cursors, (Integer) args[0]);
            }
            return invoke(statement[0], method, args);
        });
    }

    private static int derbyIndex(Set<Integer> cursors, int index) {
        return index - (int) cursors.stream().filter(cursor -> cursor < index).count();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        final Connection derby = DriverManager.getConnection("jdbc:derby:" + url.substring(PREFIX.length()), info);
        return proxy(Connection.class, (self, method, args) -> method.getName().equals("prepareCall")
                ? prepareCall(derby, (String) args[0])
                : invoke(derby, method, args));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
