/*
 * Keeps an array of molecule frames and the index of the one currently shown. Queries such as
 * containsAtom look only at that frame, while transform moves every frame alike so the frames stay
 * aligned.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** A sequence of molecules (frames), of which one is shown at a time. */
public class MMoleculeMovie extends MObject {
    private static final long serialVersionUID = 1L;

    private Molecule[] frames;
    private int current;

    public MMoleculeMovie(Molecule[] mols) {
        // Copies the array but not the molecules, so the frames are the caller's molecule objects.
        frames = mols.clone();
    }

    protected MMoleculeMovie(MMoleculeMovie m) {
        // Clones each frame before delegating, so the copy owns its molecules and changes to it do
        // not move the source's frames.
        this(cloneFrames(m.frames));
        current = m.current;
    }

    private static Molecule[] cloneFrames(Molecule[] f) {
        Molecule[] c = new Molecule[f.length];
        for (int i = 0; i < f.length; i++) {
            c[i] = (Molecule) f[i].clone();
        }
        return c;
    }

    public Object clone() {
        return new MMoleculeMovie(this);
    }

    public int getMoleculeCount() {
        return frames.length;
    }

    public Molecule getMolecule(int i) {
        return frames[i];
    }

    public Molecule getCurrentMolecule() {
        return frames.length > 0 ? frames[current] : null;
    }

    public int getCurrentFrameIndex() {
        return current;
    }

    public void setCurrentFrameIndex(int i) {
        // Out-of-range indexes are ignored and the current frame stays as it was.
        if (i >= 0 && i < frames.length) {
            current = i;
        }
    }

    public boolean isEmpty() {
        return frames.length == 0;
    }

    public boolean containsAtom(MolAtom a) {
        Molecule m = getCurrentMolecule();
        return m != null && m.indexOf(a) >= 0;
    }

    public void transform(CTransform3D t, int flags, CTransform3D rt) {
        for (Molecule m : frames) {
            m.transform(t);
        }
    }
}
