package beldetia.marvin.io.formats.pdb;

public class PDBReader  {
}
