package beldetia.marvin.io.formats.cml;

/**
 * Element and attribute names of the MRV header.
 */
interface MrvReservedWords {
    /**
     * Shared by MrvExport for the header and for the document wrapper elements.
     */
    String MHEAD = "MHead";
    String MARVIN_GUI = "MarvinGUI";
    String MPROP = "mprop";
    String MDOCUMENT = "MDocument";
    String MCHEMICALSTRUCT = "MChemicalStruct";
}
