package beldetia.jchem.db;

/**
 * Marks the objects that describe a transfer of structures between files and database tables.
 */
public interface Transfer {
}
