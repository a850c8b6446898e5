package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads R-group attachment data from a molecule. Building this object removes attachment ligand
 * atoms (atomic number 138) from that molecule.
 */
public class AttachmentConverter {
	private ArrayList<MolAtom> atomListForMultipleAttachment;
	private ArrayList<MolAtom> atomListForSimpleAttachment;
	private HashMap<MolAtom, Integer> attachmentValues;
	private HashMap<MolAtom, ArrayList<Integer>> attachmentOrderList;
	
	public AttachmentConverter(Molecule mol) {
		atomListForMultipleAttachment = new ArrayList<MolAtom>();
		atomListForSimpleAttachment = new ArrayList<MolAtom>();
		attachmentValues = new HashMap<MolAtom, Integer>();
		// This runs before the ligands are removed, so it sees the unchanged molecule. Its
		// returned ligand list is not used.
		convertAPOInformation(mol, atomListForSimpleAttachment, attachmentValues);
		attachmentOrderList = new HashMap <MolAtom, ArrayList<Integer>>();
		ArrayList<MolAtom> attachmentPoints = calculateAPOInformation(mol, atomListForMultipleAttachment, attachmentOrderList);
		// Only ligands that calculateAPOInformation collected are removed.
		removeMultipleAttachmentPoints(mol, attachmentPoints);	
	}
	
	public ArrayList<MolAtom> getAtomListForMultipleAttachment(){
		return atomListForMultipleAttachment;
	}
	
	public ArrayList<MolAtom> getAtomListForSimpleAttachment(){
		return atomListForSimpleAttachment;
	}
	
	/**
	 * Throws NullPointerException for an atom without a simple attachment value, because a null
	 * Integer is unboxed.
	 */
	public int getOrderValue(MolAtom atom) {
		return attachmentValues.get(atom);		
	}
	
	public ArrayList<Integer> getOrderValues(MolAtom atom) {
		return attachmentOrderList.get(atom);
	}
	
	/**
	 *  Collects the attachment point values of the atoms for single attachment points
	 *  
	 * @param mol	The molecule object
	 * @param atomList	ArrayList for the atoms with simple attachments
	 * @param attachmentValues	A HashMap for atom and int attached with the atom
	 * @return	ArrayList of the RGroup ligands
	 */
	private ArrayList<MolAtom> convertAPOInformation(Molecule mol, ArrayList<MolAtom> atomList, HashMap<MolAtom, Integer> attachmentValues){
        ArrayList<MolAtom> attachmentPoints = new ArrayList<MolAtom>();
		MolAtom[] atoms= mol.getAtomArray();
		for(MolAtom atom:atoms){
            ArrayList<MolAtom> r = new ArrayList<MolAtom>();
			int value = getRgroupAttachmentPoint(atom, r);			
			if(value > 0){
				attachmentValues.put(atom, value);
				atomList.add(atom);
			}
            attachmentPoints.addAll(r);
	    }
        return attachmentPoints;
	}
	
	/**
	 * Remove RGroup ligands from the molecule object
	 * 
	 * @param mol
	 * @param atoms	ArrayList of the ligands
	 */
	private void removeMultipleAttachmentPoints(final Molecule mol, final ArrayList<MolAtom> atoms) {
		for (final MolAtom atom : atoms) {
            mol.removeAtom(atom);
        }
	}
	
	/**
	 * Calculates the places where the Multiple Attachment Point should be drawn
	 * 
	 * @param mol	The molecule object
	 * @param atomList	ArrayList of the atoms that have at least one MAP
	 * @param attachmentValues	HashMap for the Atom and the corresponding list of attachment point orders for each MAP
	 * @return	ArrayList of RGroup ligands
	 */
	private ArrayList<MolAtom> calculateAPOInformation(Molecule mol, ArrayList<MolAtom> atomList, HashMap<MolAtom, ArrayList<Integer>> attachmentValues){
        ArrayList<MolAtom> attachmentPoints = new ArrayList<MolAtom>();
		MolAtom[] atoms= mol.getAtomArray();
		for(MolAtom atom:atoms){
            ArrayList<MolAtom> r = new ArrayList<MolAtom>();
            ArrayList<Integer> orders = new ArrayList<Integer>();			
			orders = calculateRgroupAttachmentPoint(atom, r);
			if(orders.size() > 0){
				attachmentValues.put(atom, orders);
				atomList.add(atom);
				attachmentPoints.addAll(r);
			}
			
	    }
        return attachmentPoints;
	}
	
	/**
	 * 
	 * 
	 * @param atom	The examined Atom
	 * @param apos	The ArrayList for the collected ligand atoms
	 * @return	The return value is 1 if ligand with MDLRgroupAttachmentPoint==1 is
	 * 	       discoved (meaning convert GR0 to APO1). Return value is 2 if ligand 
	 * 		   with MDLRgroupAttachmentPoint==2 is discovered (meaning convert GR0 to APO2).
	 * 		   Return value is 3 if both of approaches happen. Return value is 0 if no
	 * 	       ligand MDLRgroupAttachmentPoint detected.
	 */
	public static int getRgroupAttachmentPoint(MolAtom atom, ArrayList<MolAtom> apos) {
        boolean firstAPO = false;
        boolean secondAPO = false;
        for(int i = 0; i < atom.getBondCount(); i++){
            // Every ligand with atomic number 138 is collected, but the order is checked on all
            // ligands. Orders other than 1 and 2 are ignored.
            if (atom.getLigand(i).getAtno() == 138 && apos != null){
                apos.add(atom.getLigand(i));
            }			
            if (atom.getLigand(i).getRgroupAttachmentPointOrder() == 1) firstAPO = true;
            if (atom.getLigand(i).getRgroupAttachmentPointOrder() == 2) secondAPO = true;
        }
        if (firstAPO && secondAPO) return 3;
        else if (firstAPO) return 1;
        else if (secondAPO) return 2;
        else return 0;
    }

	/**
	 * Collects the attachment point ligands of the atom and their orders.
	 * 
	 * @param atom	The examined Atom
	 * @param apos	The ArrayList for the collected ligand atoms
	 * @return	The attachment point orders of the collected ligands
	 */
	private ArrayList<Integer> calculateRgroupAttachmentPoint(MolAtom atom, ArrayList<MolAtom> apos){
		ArrayList<Integer>  orderList = new ArrayList<Integer>();
        for(int i = 0; i < atom.getBondCount(); i++){
            // The result has one order per collected ligand, in bond order, and may repeat values.
            // With a null apos the list is always empty.
            if (atom.getLigand(i).getAtno() == 138 && apos != null){
                apos.add(atom.getLigand(i));
                orderList.add(atom.getLigand(i).getRgroupAttachmentPointOrder());  	
            } 		
        }
        return orderList;
	}
}
