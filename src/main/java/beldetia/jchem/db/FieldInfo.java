package beldetia.jchem.db;

/**
 * A column of a database table: name, java.sql.Types code and database type name.
 */
public class FieldInfo {

    private final String name;
    /**
     * A java.sql.Types code, taken from the DATA_TYPE column of the JDBC column metadata.
     */
    private final int type;
    private final String typeName;

    public FieldInfo(String name, int type, String typeName) {
        this.name = name;
        this.type = type;
        this.typeName = typeName;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }
}
