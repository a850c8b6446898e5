package beldetia.marvin.io.formats.peptide;

public class PeptideReader  {
}
