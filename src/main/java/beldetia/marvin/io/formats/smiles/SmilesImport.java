package beldetia.marvin.io.formats.smiles;

public class SmilesImport extends beldetia.marvin.io.MolImportModule {
}
