/*
 * Contract for objects that take a reaction, then apply it to molecules.
 */
package beldetia.util.reaction;

import beldetia.struc.Molecule;

public interface ReactionPerformer {


    public boolean setReaction(Molecule reaction);

    public Molecule performReaction(Molecule mol);

}
