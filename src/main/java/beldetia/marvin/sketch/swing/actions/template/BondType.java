/*
 * Bond kinds offered by the bond action, each carrying the integer flags passed to the
 * bond-molecule builder; for example, DOUBLE carries 2.
 */
package beldetia.marvin.sketch.swing.actions.template;

enum BondType {
	//@formatter:off
	SINGLE_DOUBLE_TRIPLE(1),
	SINGLE(1),
	DOUBLE(2),
	TRIPLE(3),
	AROMATIC(4),
	SINGLE_UP(17),
	SINGLE_DOWN(33),
	SINGLE_EITHER(49),
	DOUBLE_CT(194),
	DOUBLE_CTU(450),
	SINGLE_OR_DOUBLE(5),
	SINGLE_OR_AROMATIC(6),
	DOUBLE_OR_AROMATIC(7),
	ANY(0),
	COORD(9);
    //@formatter:on

	private final int value;

	/**
	 * Sets the flags to 0; every listed constant passes its own value instead.
	 */
	BondType(){
		this(0);
	}

	BondType(int value){
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
