/*
 * Extends MolBond with an optional query string. The string takes part in property comparison and
 * is carried over by the copy constructor, cloneBond and clone. Because the field is transient, it
 * is serialized by hand: writeObject and readObject must stay in step on a version byte, a flag
 * byte, and the string only when flag bit 0 is set.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * QueryBond is a MolBond with an optional query string.
 */
public class QueryBond extends MolBond {

    private static final long serialVersionUID = -5025485107616067648L;

    private transient String querystr = null;

    public QueryBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, (String)null);
    }

    public QueryBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2, flags);
    }

    public QueryBond(MolAtom a1, MolAtom a2, String s) {
        super(a1, a2, 0);
        querystr = s;
    }

    public QueryBond(QueryBond b) {
        super(b);
        querystr = b.querystr;
    }

    @Override
    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        // Empty strings are stored as null.
        querystr = (s == null || s.length() == 0) ? null : s;
    }

    @Override
    public boolean haveEqualProperties(MolBond e) {
        if ((e instanceof QueryBond) && (super.haveEqualProperties(e))) {
            QueryBond b = (QueryBond)e;
            // The strings must be both null, or both non-null with equal text. The type and
            // superclass checks run first, so a plain MolBond never matches.
            return (querystr == null && b.querystr == null) ||
                    (querystr != null && (b.querystr != null && querystr.equals(b.querystr)));
        }
        return false;
    }

    @Override
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        // The new bond uses the given atoms and this bond's flags; the query string is copied
        // through the setter.
        QueryBond b = new QueryBond(a1, a2, getFlags());
        b.setQuerystr(getQuerystr());
        return b;
    }

    @Override
    public Object clone() {
        return new QueryBond(this);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // 1 byte object version

        byte f = querystr != null ? (byte)1 : 0;

        oos.writeByte(f); // flags

        if ((f & 1) != 0) // querystr
            oos.writeObject(querystr);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte(); // 1 byte object version
        // Only version 0 is written; any higher version is rejected.
        if (version > 0)
            throw new IOException("Cannot deserialize QueryBond with future version (" +
                version + ")");

        int f = ois.readByte();
        if ((f & 1) != 0) // querystr
            querystr = (String)ois.readObject();
    }
}
