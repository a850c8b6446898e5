package beldetia.marvin.io;

import beldetia.formats.MFileFormatUtil;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * Getters and setters for fields of records.
 */
public abstract class MFieldAccessor
{
    /**
     * Get main molecule with atom numbering corresponding to atoms in fields.
     * If the original (not atom number adjusted) molecule of the field
     * is reused then the original field will change as well.
     * @param irec 0-based (filtered) index of the records or -1 if unknown
     * @param mol reusable molecule or NULL if we don't want to reuse
     */
    public abstract Molecule getMainMolecule(int irec, Molecule mol);

    /**
     * Get a list of all field keys for record irec
     * @param irec record index, -1 if record index is unknown
     * @param mol main molecule or NULL if unknown
     */
    public abstract String[] getKeys(int irec, Molecule mol);
    
    /**
     * Get values for fields
     * @param irec record index, -1 if record index is unknown
     * @param mol main molecule or NULL if unknown
     * @param keys field labels for identification
     * @param props filled with the corresponding values
     */
    public abstract void getFields(int irec, Molecule mol, String[] keys, MProp[] props);
    
    /**
     * Set values for fields. If a value already exists the old value is replaced.
     * @param irec record index, -1 if record index is unknown
     * @param mol main molecule or NULL if unknown
     * @param keys field labels for identification
     * @param props the new values
     */
    public abstract void setFields(int irec, Molecule mol, String[] keys, MProp[] props);
    
    /**
     * Return TRUE if the specific field is editable.
     * @param irec record index, -1 if record index is unknown
     * @param mol main molecule or NULL if unknown
     * @param key field label
     */
    public abstract boolean isEditable(int irec, Molecule mol, String key);

    /**
     * Wraps the single key and value in one-element arrays and delegates to setFields, so
     * subclasses only implement the array form.
     */
    public final void setField(int irec, Molecule mol, String key, MProp p)
    {
        setFields(irec, mol, new String[] {key}, new MProp[] {p});
    }
    
    /**
     * Returns the first element of the converted result, or null if the conversion throws
     * anything, errors included; callers must accept null.
     */
    protected String propToString(MProp p)
    {
        try {
            String[] r = MFileFormatUtil.convertToSmilingFormat(p);
            return r[0];
        } catch(Throwable ex) {
            return null;
        }
    }
}
