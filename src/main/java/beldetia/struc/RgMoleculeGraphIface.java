package beldetia.struc;

public interface  RgMoleculeGraphIface {

   /**
     * Get the root molecule graph object.
     */
    public MoleculeGraph getRootG();

    public int getRgroupCount();

	/**
	 * @param i R-group index
	 */
	public int getRgroupMemberCount(int i);

	/**
	 * Get an R-group member graph.
	 * @param i R-group index
	 * @param member R-group member index
	 */
	public MoleculeGraph getRgroupMemberG(int i, int member);
	
	public int getRgroupId(int i);
	
	/**
	 * Maps an R-group id to its index. This is the inverse of getRgroupId.
	 */
	public int findRgroupIndex(int rId);
	
	public int getRlogic(int i);
	
	public String getRlogicRange(int i);
	
	/**
	 * Gets the rgroup id of an attachpoint atom.
	 */
	public int rgroupIdOf(MolAtom ap);
	
	/**
	 * Gets the R-group index of an attachpoint atom.
	 */
	public int rgroupIndexOf(MolAtom ap);
		
	/**
	 * Unique id of R-group member graphs.
	 */
	public long getRgroupMemberID(MolAtom apAtom);
	/**
	 * Decodes a value obtained from getRgroupMemberID back into the R-group index and the member
	 * index.
	 */
	public int getRgroupIndex(long id);
	public int getRgroupMemberIndex(long id);
	

	public void cleanupRemovedRgroupMember(MoleculeGraph ng, int index);

}
