/*
 * Applies a mapped reaction schema to a target molecule in place. setSchema auto-maps the schema,
 * then keeps its first reactant as the match query and indexes the first product's mapped atoms by
 * map number in both directions. performReaction takes one match and gives each matched atom its
 * product element and charge. It then sets or drops bonds between matched atoms, adds the product
 * bonds they lack, and creates the product atoms no reactant atom maps to. Finally it deletes
 * matched atoms that have no product counterpart.
 */
package beldetia.transform;

import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies a mapped reaction schema to the matched atoms of a target molecule.
 */
public class ReactionPerformer {
    private RxnMolecule schema;
    private Map<MolAtom, Integer> productAtomAtomMap = new HashMap<MolAtom, Integer>();
    private Map<Integer, MolAtom> atomMapProductAtomMap = new HashMap<Integer, MolAtom>();
    /**
     * Map numbers of the mapped product atoms; performReaction copies this list and strikes out
     * each number met in the match, so what is left are the product atoms that must be created.
     */
    private List<Integer> productAtomMaps = new ArrayList<Integer>();
    private AutoMapper mapper = new AutoMapper();
    private Molecule reactant;

    public void setSchema(RxnMolecule schema) throws IllegalArgumentException {
        if (schema == null || schema.getReactantCount() < 1) {
            // Only reactant 0 and product 0 are used later.
            throw new IllegalArgumentException("Invalid reaction schema!");
        }

        this.schema = schema;
        initialize();
    }

    private void initialize() {
        mapper.setMappingStyle(2);
        try {
            mapper.map(schema);
        } catch (AutoMapperException e) {
            // A mapping failure surfaces as IllegalArgumentException, the same exception setSchema
            // throws for an invalid schema.
            throw new IllegalArgumentException(e);
        }

        reactant = schema.getReactant(0);
        Molecule product = schema.getProduct(0);
        // Cleared so that a second setSchema keeps nothing from the previous product.
        productAtomAtomMap.clear();
        atomMapProductAtomMap.clear();
        productAtomMaps.clear();
        for (int i = 0; i < product.getAtomCount(); i++) {
            int atomMap = product.getAtom(i).getAtomMap();
            //ignoring unmapped product atoms
            if (atomMap != 0) {
                productAtomAtomMap.put(product.getAtom(i), atomMap);
                atomMapProductAtomMap.put(atomMap, product.getAtom(i));
                productAtomMaps.add(atomMap);
            }
        }
    }

    protected Molecule getReactant() {
        return reactant;
    }

    private static boolean isAromatic(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    public void performReaction(Molecule target, int[] searchResult) {
        List<Integer> productAtomMaps = new ArrayList<Integer>();
        productAtomMaps.addAll(this.productAtomMaps);

        List<MolAtom> removableAtoms = new ArrayList<MolAtom>();
        List<MolBond> removableBonds = new ArrayList<MolBond>();
        Map<Integer, MolAtom> atomMapTargetAtomMap = new HashMap<Integer, MolAtom>();

        //atoms
        for (int i = 0; i < searchResult.length; i++) {
            // Index i of searchResult is the reactant atom index and its value the target atom
            // index; for example, {5, 2} pairs reactant atom 0 with target atom 5.
            MolAtom reactantAtom = reactant.getAtom(i);
            int atomMap = reactantAtom.getAtomMap();
            MolAtom productAtom = atomMapProductAtomMap.get(atomMap);
            MolAtom targetAtom = target.getAtom(searchResult[i]);
            if (productAtomMaps.contains(atomMap)) {
                // Removes by value; a bare int argument would call remove by index instead.
                productAtomMaps.remove(Integer.valueOf(atomMap));
                atomMapTargetAtomMap.put(atomMap, targetAtom);
                // The target atom carries the map number for now, so the bond loop below can find
                // its product atom.
                targetAtom.setAtomMap(atomMap);

                //specifying type change if it happens in the schema
                targetAtom.setAtno(productAtom.getAtno());
                targetAtom.setCharge(productAtom.getCharge());
            } else {
                // This covers unmapped reactant atoms as well, since map 0 is never among the
                // product maps.
                removableAtoms.add(targetAtom);
            }
        }

        //bonds
        for (int i = 0; i < target.getBondCount(); i++) {
            MolBond bond = target.getBond(i);
            MolAtom atom1 = atomMapProductAtomMap.get(bond.getAtom1().getAtomMap());
            MolAtom atom2 = atomMapProductAtomMap.get(bond.getAtom2().getAtomMap());
            // Only bonds between two mapped atoms are touched. Map 0 is never stored, so unmapped
            // atoms give null. The bond takes the product bond type, or is removed if the product
            // has no such bond; a query type (an unwritten SMARTS bond) keeps the bond's own order.
            if (atom1 != null && atom2 != null) {
                MolBond productBond = atom1.getBondTo(atom2);
                if (productBond != null) {
                    if (!productBond.isQuery()) {
                        bond.setType(productBond.getType());
                    }
                } else {
                    removableBonds.add(bond);
                }
            }
        }

        //bonds formed between matched atoms
        for (Map.Entry<Integer, MolAtom> entry : atomMapTargetAtomMap.entrySet()) {
            // Each product bond is seen from both of its ends; the greater-than test keeps only
            // the lower-map end, and the getBondTo check skips pairs the target already joins. A
            // product bond between maps 1 and 3 is therefore added once, while handling map 1.
            MolAtom productAtom = atomMapProductAtomMap.get(entry.getKey());
            for (int i = 0; i < productAtom.getBondCount(); i++) {
                MolBond bond = productAtom.getBond(i);
                MolAtom atom = bond.getAtom1() == productAtom ? bond.getAtom2() : bond.getAtom1();
                // Null for an unmapped neighbour; the null check comes before the comparison so
                // the unboxing cannot fail.
                Integer atomMap = productAtomAtomMap.get(atom);
                MolAtom a1 = entry.getValue();
                // Only matched atoms are in this map yet, so bonds to newly created atoms are left
                // to the later loop.
                MolAtom a2 = atomMapTargetAtomMap.get(atomMap);
                if (atomMap != null && atomMap > entry.getKey() && a2 != null && a1.getBondTo(a2) == null) {
                    MolBond newBond = new MolBond(a1, a2);
                    newBond.setType(!bond.isQuery() ? bond.getType()
                            : isAromatic(a1) && isAromatic(a2) ? MolBond.AROMATIC : MolBond.SINGLE);
                    target.add(newBond);
                }
            }
        }

        //new simple atoms
        for (Integer productAtomMap : productAtomMaps) {
            MolAtom productAtom = atomMapProductAtomMap.get(productAtomMap);
            MolAtom targetAtom = new MolAtom(productAtom.getAtno());
            targetAtom.setAtomMap(productAtom.getAtomMap());
            atomMapTargetAtomMap.put(targetAtom.getAtomMap(), targetAtom);
            target.add(targetAtom);
        }
        //new bonds
        for (Integer productAtomMap : productAtomMaps) {
            MolAtom productAtom = atomMapProductAtomMap.get(productAtomMap);
            for (int i = 0; i < productAtom.getBondCount(); i++) {
                MolBond bond = productAtom.getBond(i);
                MolAtom atom = bond.getAtom1() == productAtom ? bond.getAtom2() : bond.getAtom1();
                int atomMap = productAtomAtomMap.get(atom);
                // a bond between two new atoms is added once, from the atom with the lower map
                if (productAtomMaps.contains(atomMap) && atomMap < productAtomMap) {
                    continue;
                }
                // a2 may be a matched atom or a just-created one, so this also links new atoms to
                // the matched part.
                MolAtom a1 = atomMapTargetAtomMap.get(productAtomMap);
                MolAtom a2 = atomMapTargetAtomMap.get(atomMap);
                MolBond newBond = new MolBond(a1, a2);
                // a query type becomes single, or aromatic between aromatic atoms
                newBond.setType(!bond.isQuery() ? bond.getType()
                        : isAromatic(a1) && isAromatic(a2) ? MolBond.AROMATIC : MolBond.SINGLE);
                target.add(newBond);
            }
        }

        //cleaning up; the map numbers only joined the target atoms to the product atoms
        for (MolAtom molAtom : atomMapTargetAtomMap.values()) {
            molAtom.setAtomMap(0);
        }
        // Removal waits until the end so that the index-based loops above see an unchanged target
        // while they run.
        for (MolBond molBond : removableBonds) {
            target.removeBond(molBond);
        }

        for (MolAtom molAtom : removableAtoms) {
            target.removeAtom(molAtom);
        }
    }
}
