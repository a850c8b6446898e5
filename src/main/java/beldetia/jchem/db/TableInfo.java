package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The columns of a database table, in column order, read from the JDBC metadata.
 */
public class TableInfo extends Vector<FieldInfo> {

    /**
     * @param schema schema name, null for any
     * @param tableName table name as the database stores it (tried as given, upper and lower case)
     */
    public static TableInfo getTableInfo(ConnectionHandler ch, String schema, String tableName) throws SQLException {
        DatabaseMetaData md = ch.getConnection().getMetaData();
        TableInfo info = new TableInfo();
        // Databases differ in the case they store unquoted names in, so three spellings are tried
        // in order and the first one that yields columns is used.
        for (String name : new String[] {tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
            // A null catalog and a null column pattern match any catalog and every column.
            ResultSet rs = md.getColumns(null, schema, name, null);
            try {
                while (rs.next()) {
                    info.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME")));
                }
            } finally {
                rs.close();
            }
            // Stopping here keeps columns from being added twice. If no spelling matches, an empty
            // TableInfo is returned rather than an exception.
            if (!info.isEmpty()) {
                break;
            }
        }
        return info;
    }
}
