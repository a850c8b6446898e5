/*
 * Keeps one JDBC connection: it is opened through DriverManager from the stored URL and login when
 * first needed, or it is handed in ready-made. connect and getConnection reuse the connection
 * while it is open. close closes the connection and forgets it, so the next getConnection opens a
 * fresh one.
 */
package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Holds a database connection, opened from a JDBC URL and login. */
public class ConnectionHandler {
    private String url;
    private String loginName;
    private String password;
    private Connection connection;

    public ConnectionHandler() {
    }

    public ConnectionHandler(String url, String loginName, String password) {
        this.url = url;
        this.loginName = loginName;
        this.password = password;
    }

    public ConnectionHandler(Connection c) {
        connection = c;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void connect() throws SQLException {
        // An open connection is reused; a missing or closed one is replaced by a new one from
        // DriverManager.
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(url, loginName, password);
        }
    }

    /** The connection, opened first if needed. */
    public Connection getConnection() throws SQLException {
        connect();
        return connection;
    }

    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
            // Clearing the field is what makes the next connect open a new connection rather than
            // test a closed one.
            connection = null;
        }
    }
}
