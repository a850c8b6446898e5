package beldetia.marvin.io.formats.smiles;

public class SmartsAtomQuerifier  {
}
