package beldetia.marvin.swing.moleculeview;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * This class provides some utility methods of R-Group structures used by
 * {@link MoleculeViewComponent MoleculeViewComponent}.
 * </p>
 */
public final class RGMoleculeGraphUtils {

	/**
	 * Returns with the member array of the R-Group with the specified ID.
	 *  
	 * @param rGroupID
	 *            the ID of the R-Groups which members should be returned in the
	 *            array.
	 * @param rgmol
	 *            the R-Group molecule to search in
	 * @return the resulted MoleculeGraph array. Null if the specified R-Group
	 *         is not found in the molecule.
	 */
	public static MoleculeGraph[] getRGroupGraphArray(final int rGroupID, final RgMolecule rgmol) {
		// -1 means the ID is not defined in this molecule, and callers receive null for that case.
		final int index = rgmol.findRgroupIndex(rGroupID);
		if (index == -1) {
			return null;
		}
		final MoleculeGraph[] mg = new MoleculeGraph[rgmol.getRgroupMemberCount(index)];
		for (int j = 0; j < mg.length; j++) {
			mg[j] = rgmol.getRgroupMemberG(index, j);
		}
		return mg;
	}

	public static List<RGroupData> getChildGroups(MoleculeGraph graph, RgMolecule rgMol, boolean onlyDefinedGroups) {
		List<RGroupData> rGroupList = new ArrayList<RGroupData>();
		List<Integer> rGroupNumbers = new ArrayList<Integer>();
		// Atoms with atomic number 134 are R-group atoms; only their R-group numbers are
		// collected.
		for (final MolAtom atom : graph.getAtomArray()) {
			// 134: R-group atom
			if (atom.getAtno() == 134) {
				rGroupNumbers.add(atom.getRgroup());
			}
		}
		// Null, rather than an empty list, means the graph has no R-group atoms at all.
		if (rGroupNumbers.isEmpty()) {
			return null;
		}
		// Numbers are sorted but not deduplicated, so an R-group number that appears on two atoms
		// produces two entries.
		Collections.sort(rGroupNumbers);
		MoleculeGraph[] graphs;
		for (int rGroupID : rGroupNumbers) {
			graphs = RGMoleculeGraphUtils.getRGroupGraphArray(rGroupID, rgMol);
			// Undefined groups are kept with null graphs unless onlyDefinedGroups is set.
			if (graphs == null && onlyDefinedGroups) {
				continue;
			}
			rGroupList.add(new RGroupData(rGroupID, graphs));
		}
		return rGroupList;
	}

	public static boolean hasDefinedChildGroups(MoleculeGraph graph, RgMolecule rgMol) {
		int rGroupID = -1;
		for (final MolAtom atom : graph.getAtomArray()) {
			// 134: R-group atom
			if (atom.getAtno() == 134) {
				rGroupID = atom.getRgroup();
				int rGroupIndex = rgMol.findRgroupIndex(rGroupID);
				// A group counts as defined only if it exists, has at least one member, and its
				// first member is non-null.
				if (rGroupIndex != -1 && rgMol.getRgroupMemberCount(rGroupIndex) > 0 && rgMol.getRgroupMemberG(rGroupIndex, 0) != null) {
					return true;
				}
			}
		}
		return false;
	}

}
