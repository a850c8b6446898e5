package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A supergroup node. It is used when sgroup is the neighbour of
 * another sgroup. In this case, the {@link SuperatomSgroup} has
 * a corresponding SgroupAtom and an edge between this and the
 * neighbour sgroup.
 */
public class SgroupAtom extends MolAtom {
	private static final long serialVersionUID = -3185634359981637075L;
    /**
     * Not handled by default serialization; writeObject and readObject write and read it
     * explicitly.
     */
    transient SuperatomSgroup sgroup;

    private transient String leftName = null;
    private transient String rightName = null;

    /** 
     * Default center of label.
     */
    public static final int LABEL_DEFAULT   = 0;

    /** 
     * Automatic center of label mode.
     */
    public static final int LABEL_AUTO      = -1;

    private int labelCenter = LABEL_DEFAULT;

    public SgroupAtom(SuperatomSgroup sg) {
        super(135);
        this.sgroup = sg;
    }

    public SuperatomSgroup getSgroup() {return sgroup;}

    /**
     * Supergroup nodes have a special symbol: the right or left name
     * depending on the preferred label direction, otherwise the subscript.
     */
    public String getAtomSymbol(int style, int flags, int[] lcenter, CTransform3D preTransform) {
        String l = "";
        String subscript = sgroup.getSubscript();
        String ln = leftName;
        String rn = rightName;
        // Without a transform the label direction is 0, so the right name is preferred.
        int labelDir;
        if (preTransform != null) {
            labelDir = getPreferredLabelDir(preTransform, 0);
        } else {
            labelDir = 0;
        }
        // A node with no bonds always shows the subscript, whatever names are set.
        if (getBondCount() > 0) {
            if (labelDir == 0) {
                l = rn != null ? rn : subscript;
            } else if (labelDir == 1) {
                l = ln != null ? ln : subscript;
            } else {
                l = subscript;
            }
        } else {
            l = subscript;
        }
        return l;
    }

    void removeConnection(int i) {super.removeBond(i);}

    /**
     * The clone gets its own copy of the sgroup through {@link #set(MolAtom)}.
     */
    public Object clone() {
        SgroupAtom a = new SgroupAtom(sgroup);
        a.xCoordinate = xCoordinate;
        a.yCoordinate = yCoordinate;
        a.zCoordinate = zCoordinate;
        // Replaces the sgroup given to the constructor with a clone, so the original and the copy
        // never share one.
        a.set(this);
        return a;
    }

    /**
     * In the case of set, we are cloning the sgroup itself.
     */
    public void set(MolAtom atom) {
        super.set(atom);
        if (atom instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) atom;
            // The cloned sgroup must point back to this node as its superatom.
            this.sgroup = (SuperatomSgroup) sa.sgroup.cloneSgroup(null, null);
            this.sgroup.superAtom = this;
            this.leftName = sa.leftName;
            this.rightName = sa.rightName;
            this.labelCenter = sa.labelCenter;
        }
    }

    /**
     * To get an SgroupAtom node from another. The sgroup of the original
     * and the cloned SgroupAtom is the same.
     */
    public SgroupAtom cloneFromSgroupCopy() {
        SgroupAtom a = new SgroupAtom(sgroup);
        a.xCoordinate = xCoordinate;
        a.yCoordinate = yCoordinate;
        a.zCoordinate = zCoordinate;
        // Unlike set, this keeps the same sgroup object, so both nodes refer to it.
        a.setFromSgroupCopy(this);
        return a;
    }

    public void transform(CTransform3D t, boolean incg) {
        super.transform(t, incg);
        // Moves the contained sgroup graph along with the node; transformAtomOnly moves only the
        // node.
        this.sgroup.getSgroupGraph().transform(t, incg);
    }

    void transformAtomOnly(CTransform3D t, boolean incg) {
        super.transform(t, incg);
    }

    public String getSymbol() { return this.sgroup.getSubscript(); }

    public String getLeftName() {return leftName;}

    public void setLeftName(String s) {this.leftName = s;}

    public String getRightName() {return rightName;}

    public void setRightName(String s) {this.rightName = s;}

    /** @return true if either left name or right name is not null */
    public boolean hasAlternativeName() {
        return leftName != null || rightName != null;
    }

    public int getLabelCenter() {return labelCenter;}

    public void setLabelCenter(int k) {this.labelCenter = k;}

    protected void setFromSgroupCopy(SgroupAtom sa) {
        super.set(sa);
        this.sgroup = sa.sgroup;
        this.leftName = sa.leftName;
        this.rightName = sa.rightName;
        this.labelCenter = sa.labelCenter;
    }

    /**
     * When an edge is added to SgroupAtom, attach points on the sgroup graph are
     * modified as necessary.
     *
     * @param edge bond to be added
     */
    protected void add(MolBond edge) {
        // With an empty sgroup the bond is stored without any attach-point bookkeeping.
        if (sgroup.getAtomCount() == 0) { // this is necessary when the sgroup is loaded
            super.add(edge);
        } else {
            // Adding a bond that is already on this node does nothing.
            if (indexOf(edge) >= 0) {
                return;
            }
            int n = getBondCount();
            MolAtom[] free = sgroup.getFreeLegalAttachAtoms();
            if (free.length == 0) {
                // do it again but drop the atoms that are part of this edge
                MolAtom[] at = sgroup.getAttachAtoms();
                if (at.length != 0) {
                    MolAtom[] tmp = new MolAtom [at.length];
                    int nfree = 0;
                    for (int i = 0; i < at.length; i++) {
                        MolAtom a = at[i];
                        if (!a.isBoundTo(edge.getAtom1()) && !a.isBoundTo(edge.getAtom2())) {
                            tmp[nfree++] = a;
                        }
                    }
                    free = new MolAtom[nfree];
                    System.arraycopy(tmp, 0, free, 0, nfree);
                }
            }
            // Fails when there are no free legal attach atoms and no attach atoms outside the
            // edge.
            if (free.length == 0) {
                throw new RuntimeException("Cannot add more than " + n + " edges to " + this);
            }
            super.add(edge);
            if (n == getBondCount()) {// the bond is already a member
                return;
            }
            // atch is the attach value on the other end of the edge; a candidate with a different
            // value is preferred below.
            MolAtom a = edge.getOtherAtom(this);
            int atch;
            if (a instanceof SgroupAtom) {
                SgroupAtom sa2 = (SgroupAtom) a;
                SuperatomSgroup sg2 = sa2.getSgroup();
                // If the other side has no attach value for this edge,
                // take it from its first free legal attach atom.
                atch = sa2.getAttach(edge);
                if (atch < 0) {
                    MolAtom[] free2 = sg2.getFreeLegalAttachAtoms();
                    if (free2.length > 0) {
                        atch = free2[0].getAttach();
                    }
                }
            } else {
                atch = a.getAttach();
            }
            // Adds the first candidate whose attach value differs from atch, or else the first
            // candidate. attachAtoms[i] then belongs to bond i, as getAttach and removeBond
            // expect.
            for (int i = 0; i < free.length; i++) {
                if (free[i].getAttach() != atch) {
                    sgroup.addAttachAtom(free[i]);
                    return;
                }
            }
            if (free.length != 0) {
                sgroup.addAttachAtom(free[0]);
            }
        }
    }

    private int getAttach(MolBond edge) {
        // Relies on the sgroup's attachAtoms being indexed in step with this node's bonds.
        int i = indexOf(edge);
        if (i >= 0) {
            MolAtom a = this.sgroup.attachAtoms[i];
            return a.getAttach();
        }
        return -1;
    }

    protected void removeBond(int i) {
        super.removeBond(i);
        // Keeps the sgroup's attach atoms aligned with the bond indexes.
        this.sgroup.removeAttachAtomFromArray(i);
    }

    /**
     * Each bond in v gets this node in place of whichever end is listed in attachAtoms. If atom1
     * is not listed, atom2 is replaced.
     */
    void bind(MolAtom[] attachAtoms, MolBond[] v) {
        for (int i = 0; i < v.length; i++) {
            MolBond b = v[i];
            MolAtom a1 = b.getAtom1();
            if (arrayIndexOf(a1, attachAtoms) >= 0) {
                setAtom1(b, this);
            } else {
                setAtom2(b, this);
            }
            super.add(b);
        }
    }

    MolBond[] unbind(MolAtom[] attachAtoms) {
        return unbind(attachAtoms, 0);
    }

    MolBond[] unbind(MolAtom[] attachAtoms, int opts) {
        // Reverses bind: bond j goes back to attachAtoms[j], so attachAtoms needs at least as many
        // entries as there are bonds.
        MolBond[] v = new MolBond [getBondCount()];
        for (int j = 0; j < v.length; j++) {
            MolBond b = getBond(j);
            MolAtom a1 = b.getAtom1();
            MolAtom a = attachAtoms[j];
            if (a1 == this) {
                setAtom1(b, a);
                // 0x10: keep the coordinates of the superatom
                if ((opts & 0x10) != 0) {
                    a.setLocation(a1.getLocation());
                }
            } else {
                MolAtom a2 = b.getAtom2();
                setAtom2(b, a);
                if ((opts & 0x10) != 0) {
                    a.setLocation(a2.getLocation());
                }
            }
            v[j] = b;
        }
        return v;
    }

    protected static void setAtom1(MolBond edge, MolAtom newnode) {
        MolAtom.setAtom1(edge, newnode);
    }

    protected static void setAtom2(MolBond edge, MolAtom newnode) {
        MolAtom.setAtom2(edge, newnode);
    }

    protected void removeAllBonds() {
        super.removeAllBonds();
    }

    /**
     * @return the number of real atoms in this sgroup and all the
     * subgroups.
     */
    protected int countAllAtoms() {
        return sgroup.countAllAtoms();
    }

    private static int arrayIndexOf(MolAtom a, MolAtom[] attachAtoms) {
        for (int j = 0; j < attachAtoms.length; j++)
             if (attachAtoms[j] == a) return j;
        return -1;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Format byte 0 comes first; readObject rejects any larger value.
        oos.writeByte(0);
        oos.writeObject(sgroup);
    }

    private void readObject(ObjectInputStream ois )
    throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize Sgroup superatom with future version (" + version + ")");
        }
        sgroup = (SuperatomSgroup) ois.readObject();
    }
}
