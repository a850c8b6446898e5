/*
 * Reads one InChI per non-blank line. The first whitespace-separated token is parsed by CDK, and
 * its explicit hydrogens are folded into implicit counts. The structure is then converted into the
 * caller's Molecule, and any remaining text on the line becomes the name. initMolImport must run
 * before readMol, because it creates the reader that readMol consumes line by line.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.CdkConverter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import io.github.dan2097.jnainchi.InchiStatus;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * IUPAC InChI import through the CDK's InChI library binding, one InChI per line (text after
 * the InChI is the name).
 */
public class InChIImport extends MolImportModule {
    /**
     * Created by initMolImport, decoding the input as UTF-8, and consumed one line per readMol
     * call.
     */
    private BufferedReader reader;

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        String line;
        // Skips blank or whitespace-only lines; end of input then returns false.
        do {
            line = reader.readLine();
        } while (line != null && line.trim().isEmpty());
        if (line == null) {
            return false;
        }
        // With limit 2, the line "InChI=1S/... my name here" splits into the InChI and "my name
        // here".
        String[] parts = line.trim().split("\\s+", 2);
        try {
            InChIToStructure its = InChIToStructure.fromInChI(parts[0], CdkConverter.BUILDER);
            // Only ERROR status rejects the line; results with warnings are accepted.
            if (its.getStatus() == InchiStatus.ERROR) {
                throw new MolFormatException("Invalid InChI: " + parts[0] + " (" + its.getMessage() + ")");
            }
            mol.clearForImport("inchi");
            // Hydrogens that the InChI structure holds as explicit atoms become implicit counts
            // before conversion.
            mol.setDim(CdkConverter.fromCdk(AtomContainerManipulator.suppressHydrogens(its.getAtomContainer()), mol));
        } catch (CDKException ex) {
            throw new MolFormatException("Invalid InChI: " + parts[0] + " (" + ex.getMessage() + ")", ex);
        }
        // A name is set only when text follows the InChI on the line.
        if (parts.length > 1) {
            mol.setName(parts[1]);
        }
        return true;
    }
}
