package beldetia.util;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;

public class DatabaseTools {

    public static boolean isConnectionAlive(Connection con){
        try{
            // A trivial query is used to test the connection; some databases reject SELECT without
            // FROM, and then the connection is reported dead.
            String s = "SELECT 1";

            Statement stmt = con.createStatement();

            try{
                // The statement is closed even when the query fails.
                stmt.executeQuery(s);
            }finally{
                stmt.close();
            }
            return true;
        }
        catch(SQLException e){
            System.err.println("Connection is dead.");
            return false;
        }
    }

    /**
     * Returns the field names of the given table; the type names of the
     * fields are appended to 'types'.
     * TODO: check, whether TableInfo records all fields
     */
    public static ArrayList getFieldNames(ConnectionHandler ch, String tableName,
                                          ArrayList types) throws SQLException{
        // A null list is replaced by a new one that the caller never sees, so the types are
        // discarded.
        if(types == null) types = new ArrayList();
		TableInfo tableFields = TableInfo.getTableInfo( ch, null, tableName);
        Enumeration fields = tableFields.elements();
        ArrayList tableFieldList = new ArrayList();
        while(fields.hasMoreElements()){
            FieldInfo fi = (FieldInfo)fields.nextElement();
            tableFieldList.add(fi.getName());
            types.add(fi.getTypeName());
        }
        return tableFieldList;
    }

    /**
     * Returns the java.sql.Types codes of the fields of the given table.
     */
    public static int[] getFieldTypes(ConnectionHandler ch, String tableName)
    throws SQLException{

        Connection con = ch.getConnection();
        int[] types;
        ArrayList tableFieldList;
        Statement stmt = con.createStatement();

        try{
            StringBuffer sql = new StringBuffer("SELECT ");
            // Selecting the listed columns keeps the metadata columns in the same order as
            // getFieldNames.
            tableFieldList = getFieldNames(ch, tableName, new ArrayList());
            for(int x=0; x<tableFieldList.size(); x++){
                if(x != 0) sql.append(",");
                sql.append(tableFieldList.get(x));
            }
            // only the metadata is needed, so no rows are fetched
            sql.append(" FROM " + tableName + " WHERE 1=2");
            ResultSet rs = stmt.executeQuery(sql.toString());
            try{
                ResultSetMetaData md = rs.getMetaData();
                int colnum = md.getColumnCount(); types = new int[colnum];
                for(int x=0; x<colnum; x++){
                    types[x] = md.getColumnType(x+1);
                }
            }finally{
                rs.close();
            }
        }finally{
            stmt.close();
        }
        return types;
    }

    // CHAR, VARCHAR, LONGVARCHAR
    public static boolean isTextType(int type){
        // These are the java.sql.Types constant values.
        return type == 1 || type == 12 || type == -1;
    }


    // TINYINT, SMALLINT, INTEGER, BIGINT
    public static boolean isIntType(int type){
        return type == -6 || type == 5 || type == 4 || type == -5;
    }


    // DOUBLE, REAL, FLOAT, DECIMAL, NUMERIC
    public static boolean isRealType(int type){
        return type == 8 || type == 7 || type == 6 || type == 3 || type == 2;
    }

	/**
	 * Reads an object from the specified column of the specified result set. The object is expected to be either byte[], String, Clob or Blob object. 
	 * If it is byte[], it is returned as it is, a String is converted to ASCII bytes, if it is Blob or Clob, it is read and the byte array of the Blob/Clob content returned.
	 * @param rs
	 * @param idx
	 * @return
	 * @throws SQLException
	 */
    public static byte[] readBytes(ResultSet rs, int idx) throws SQLException{
        // Index 0 means the lookup is done by column name instead.
        return readBytes( rs, idx, null);
	}
	/**
	 * Reads an object from the specified column of the specified result set. The object is expected to be either byte[], String, Clob or Blob object. 
	 * If it is byte[], it is returned as it is, a String is converted to ASCII bytes, if it is Blob or Clob the stream is read in and the corresponding byte array is gotten.
	 * @param rs
	 * @param columnName 
	 * @return
	 * @throws SQLException
	 */
    public static byte[] readBytes(ResultSet rs, String columnName) throws SQLException{
        return readBytes( rs, 0, columnName);
	}
	
	private static byte[] readBytes(ResultSet rs, int idx, String columnName) throws SQLException{
		byte [] bytes = null;
		
		// Blob and Clob contents are read in full; lengths beyond int range are truncated by the
		// cast.
		Object result = readBytesOrString(rs, idx, columnName);
		if (result == null) return null;
		
		if (result instanceof String) {
			try {
				// Characters outside ASCII become '?' in the result.
				bytes = ((String)result).getBytes( "ASCII");
			} catch (UnsupportedEncodingException e) {   // should never happen
			}
		} else {
			bytes = (byte[]) result;
		}
		 return bytes;
	}

	/**
	 * Reads an object from the specified column of the specified result set. The object is expected to be either byte[], String, Clob or Blob object. 
	 * If it is byte[] or String, it is interpreted as ASCII and returned as String, if it is Blob or Clob, it is read and the byte array or String of the Blob/Clob respectively returned and interpreted as String.
	 * @param rs
	 * @param idx
	 * @return
	 * @throws SQLException
	 */
	public static String readString(ResultSet rs, int idx) throws SQLException{
		// JDBC column indexes are 1-based.
		if (idx < 1) {
			throw new IllegalArgumentException("Column index must be 1 or higher (\"" + idx + "\")");
		}
		Object result = readBytesOrString(rs, idx, null);
		if (result == null) return null;
		
		if (result instanceof String) return (String)result;
		
		try {
			return new String( (byte[])result, "ASCII");
		} catch (UnsupportedEncodingException e) { // should never happen
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * Returns either String or byte[] object.
	 */
	private static Object readBytesOrString(ResultSet rs, int idx, String columnName) throws SQLException{
		Object o = null;
		
		if (idx > 0) o = rs.getObject( idx);
		else o = rs.getObject( columnName);
		
		if (o == null) return null;
		
		if( o instanceof Blob) {
			Blob blob = (Blob) o;
			 // LOB positions are 1-based in JDBC.
			 return blob.getBytes( 1, (int) blob.length());
		} else if ( o instanceof Clob){
			Clob clob = (Clob) o;
			return clob.getSubString(1, (int) clob.length());
		} else if (o instanceof byte []) {
			return o;
		} else if(o instanceof String){
			return o;
		}
		// Any other column type is rejected, naming the column for the message.
		String fName = null;
		if (idx > 0) fName = rs.getMetaData().getColumnName( idx);
		else fName = columnName;
		
		throw new SQLException("Cannot handle type in field \"" + fName+ "\": " + o.getClass().getName());
	}

}
