/*
 * Turns VMN_-prefixed query properties on atoms into structure features. A multiplier becomes a
 * repeating-unit Sgroup with a "min-max" subscript, while deuterium/tritium, carbon-ring and AMN
 * values become atom properties. Each packed integer is decoded by getAttributeValue, which masks
 * a field and shifts it down by the offset getOffset computes. convertAtomAttributes clears each
 * VMN_ property after applying it.
 */
package beldetia.marvin.util;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;

public class VMNAttributeUtil {

    public static final String ATTRIBUTE_PREFIX = "VMN_";
    public static final String AMN = "AMN";
    
    public VMNAttributeUtil() {
        super();
    }    

    
    public static void convertAtomAttributes(final Molecule mol) {
        final MoleculeGraph union = mol.getGraphUnion();
        // Walks the graph union from the last atom to the first, converting each atom with the
        // single-atom overload.
        for (int i = union.getAtomCount()-1; i >= 0; i--) {
            convertAtomAttributes(union.getAtom(i));
        }
    }
    
    public static void convertAtomAttributes(final MolAtom ma) {
        // A value of -1 marks the attribute as absent. Clearing the property afterwards means a
        // repeated call skips attributes that were already converted.
        final int multiplier = ma.getQPropAsInt(ATTRIBUTE_PREFIX + VMNAttribute.Multiplier);
        if (multiplier != -1) {
            setMultiplier(ma, multiplier);
            ma.setQProp(ATTRIBUTE_PREFIX + VMNAttribute.Multiplier, null);
        }
        
        final int dt = ma.getQPropAsInt(ATTRIBUTE_PREFIX + VMNAttribute.DeuteriumTritium);
        if (dt != -1) {
            setDeuteriumTritium(ma, dt);
            ma.setQProp(ATTRIBUTE_PREFIX + VMNAttribute.DeuteriumTritium, null);               
        }
		
        final int cr = ma.getQPropAsInt(ATTRIBUTE_PREFIX + VMNAttribute.CarbonRing);
        if (cr != -1) {
            setCarbonRing(ma, cr);
            ma.setQProp(ATTRIBUTE_PREFIX + VMNAttribute.CarbonRing, null);               
        }  
	
        // The AMN value is cast to String, so a value of another type throws ClassCastException.
        final String amn = (String) ma.getQProp(ATTRIBUTE_PREFIX + AMN);
        if (amn != null) {
            setTextNotes(ma, amn);
            ma.setQProp(ATTRIBUTE_PREFIX + AMN, null);
        }
    }   
    
    public static void setMultiplier(final MolAtom ma, final int multiplier) {	
        // Example: multiplier 0x0025 gives min 2 and max 5, producing the subscript "2-5".
        final int min = getAttributeValue(multiplier, VMNAttribute.MU_MIN);
        final int max = getAttributeValue(multiplier, VMNAttribute.MU_MAX);
		
        // The atom's parent must be a Molecule, or this cast throws.
        final Molecule mol = (Molecule) ma.getParent();
        final RepeatingUnitSgroup sg = new RepeatingUnitSgroup(mol, 2);
        
        mol.setSgroupParent(ma, sg, true);	
        // When the atom stands for an Sgroup, that Sgroup is moved under the new repeating unit as
        // its child.
        if (ma instanceof SgroupAtom) {
            setParentSgroup(((SgroupAtom)ma).getSgroup(), sg);
        }

        CleanUtil.generateBracketCoords(sg, 1);
        sg.setSubscript(min + "-" + max);
    }
	
    public static void setDeuteriumTritium(final MolAtom ma, final int value) {		
        // Both counts are passed to the property formatter as decimal strings.
        final int deuterium = getAttributeValue(value, VMNAttribute.DT_DEU);
        final int tritium = getAttributeValue(value, VMNAttribute.DT_TRI);        
        ma.putProperty("DTCOUNT", HomologyPropertyTypes.DeuteriumTritium.getPropertyString(deuterium + "", tritium + "")); 
    }
	
    public static void setCarbonRing(final MolAtom ma, final int value) {
        // branching type
        final int bra = getAttributeValue(value, VMNAttribute.CR_BRA);
        // When both the BRA and the STR bits are set, BRANCHING is left unset. Saturation and ring
        // type below follow the same rule.
        final int str = getAttributeValue(value, VMNAttribute.CR_STR);
        // branching exists
        if (bra != 0 && str != 0) {
            // nothing shall be put into it...
        } else if (bra != 0) {
            ma.putProperty("BRANCHING", "BRA"); // directly the keyword
        } else if (str != 0) {
            ma.putProperty("BRANCHING", "STR");
        }

        // ring size
        final int low = getAttributeValue(value, VMNAttribute.CR_LO);
        final int middle = getAttributeValue(value, VMNAttribute.CR_MID);
        final int high = getAttributeValue(value, VMNAttribute.CR_HI);
        // A null size string means no SIZE property is written.
        final String size = HomologyPropertyTypes.Size.getPropertyString(low != 0, middle != 0, high != 0);
        if (size != null) { 
            ma.putProperty("SIZE", size);
        }
        
        // saturation
        final int sat = getAttributeValue(value, VMNAttribute.CR_SAT);
        final int uns = getAttributeValue(value, VMNAttribute.CR_UNS);
        
        if (sat != 0 && uns != 0) {
            // nothing shall be put into it...
        } else if (sat != 0) {
            ma.putProperty("SATURATION", "SAT");
        } else if (uns != 0) {
            ma.putProperty("SATURATION", "UNS");
        }
		
        // ring type
        final int mon = getAttributeValue(value, VMNAttribute.CR_MON);
        final int fu = getAttributeValue(value, VMNAttribute.CR_FU);
        if (mon != 0 && fu != 0) {
            // nothing shall be put into it...
        } else if (mon != 0) {
            ma.putProperty("RINGTYPE", "MON");
        } else if (fu != 0) {
            ma.putProperty("RINGTYPE", "FU");
        }
    }
	
    public static void setTextNotes(final MolAtom ma, final String value) {
        ma.putProperty("TEXTNOTES", value);
    }

    public static int getAttributeValue(final int value, final int subtype) {
        // -1 passes through unchanged as "absent". Otherwise, for example, 0x2000 with CR_MON
        // (0x2000) gives 0x2000 >> 13 = 1.
        return (value == -1) ? -1 : (value & subtype) >> getOffset(subtype);
    }

    /**
     * Counts trailing zero bits, so 0xFFF0 gives 4. The mask must be nonzero, since 0 never
     * reaches a set bit and the loop would not end.
     */
    private static int getOffset(int mask) {
        int offset = 0;
        while ((mask & 1) == 0) {
            mask >>= 1;
            offset++;
        }
        return offset;
    }

    private static void setParentSgroup(final Sgroup child, final Sgroup parent) {
        // The child is removed from its old parent's children before it is added to the new
        // parent.
        final Sgroup oldParent = child.getParentSgroup();
        if (oldParent != null) {
            oldParent.removeChildSgroup(child);
        }
        parent.addChildSgroup(child);
    }
        
}
