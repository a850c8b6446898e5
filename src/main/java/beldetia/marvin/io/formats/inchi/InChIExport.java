/*
 * Converts each molecule to a CDK structure, with groups expanded, and has the CDK InChI generator
 * return either the InChI or the InChIKey as one line. The format name decides which of the two is
 * returned. Generator errors are wrapped in MolExportException.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.CdkConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import io.github.dan2097.jnainchi.InchiStatus;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;

/**
 * IUPAC InChI ("inchi") and InChIKey ("inchikey") export through the CDK's InChI library
 * binding, one line per molecule.
 */
public class InChIExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // For an R-group molecule that is not a reaction and has a root, only the root scaffold is
        // exported; any other molecule is exported as given.
        Molecule m = mol instanceof RgMolecule && !(mol instanceof RxnMolecule) && ((RgMolecule) mol).getRoot() != null
                ? ((RgMolecule) mol).getRoot() : mol;
        try {
            InChIGenerator g = InChIGeneratorFactory.getInstance().getInChIGenerator(CdkConverter.toCdk(CdkConverter.expanded(m)));
            // Only ERROR status fails; output produced with warnings is still returned.
            if (g.getStatus() == InchiStatus.ERROR) {
                throw new MolExportException("Cannot make InChI: " + g.getMessage());
            }
            // Any other format name, null included, gives the InChI string.
            boolean key = format != null && format.equalsIgnoreCase("inchikey");
            return (key ? g.getInchiKey() : g.getInchi()) + "\n";
        } catch (CDKException ex) {
            throw new MolExportException("Cannot make InChI: " + ex.getMessage(), ex);
        }
    }
}
