/*
 * Stand-in for the JDBC-ODBC bridge and the Microsoft Access ODBC driver behind it: the bridge
 * left the JDK with Java 8 and the Access driver runs only on Windows. It registers itself when
 * RequestHandler loads it by name, takes jdbc:odbc: URLs and hands the DBQ file on to UCanAccess,
 * which reads and writes the .mdb. SQL passes on as the Access ODBC driver took it: identifiers in
 * ODBC's double quotes become Access brackets, and a bare column after ORDER BY is bracketed.
 * Updates of the file take turns, as the Access driver's locks have them do, since UCanAccess
 * fails updates that two connections write at once.
 */
package sun.jdbc.odbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcOdbcDriver implements Driver {
    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch(SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if(!acceptsURL(url))
            return null;
        Matcher dbq = Pattern.compile("DBQ=([^;]+)", Pattern.CASE_INSENSITIVE).matcher(url);
        if(!dbq.find())
            throw new SQLException("No DBQ file in " + url);
        Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + dbq.group(1).trim());
        return (Connection) passOn(con, Connection.class);
    }

    /** Access SQL for the SQL given: "Key" becomes [Key], and ORDER BY Group becomes ORDER BY [Group]. */
    static String toAccess(String sql) {
        sql = sql.replaceAll("\"([^\"]*)\"", "[$1]");
        return sql.replaceAll("(?i)(order\\s+by\\s+)([A-Za-z_]\\w*)", "$1[$2]");
    }

    static Object passOn(Object target, Class type) {
        return Proxy.newProxyInstance(JdbcOdbcDriver.class.getClassLoader(), new Class[] { type },
            (proxy, method, args) -> {
                String name = method.getName();
                if(name.equals("prepareStatement") || name.equals("executeQuery") || name.equals("executeUpdate"))
                    if(args != null && args[0] instanceof String)
                        args[0] = toAccess((String) args[0]);
                try {
                    if(name.equals("executeUpdate"))
                        synchronized(JdbcOdbcDriver.class) {
                            return method.invoke(target, args);
                        }
                    Object result = method.invoke(target, args);
                    if(name.equals("prepareStatement"))
                        return passOn(result, PreparedStatement.class);
                    return name.equals("createStatement") ? passOn(result, Statement.class) : result;
                } catch(InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:odbc:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
