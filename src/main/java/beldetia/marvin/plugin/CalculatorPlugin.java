package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.CalculatorPluginLicenseNameConverter;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * Base of the calculator plugins. Use: setParameters, setMolecule (checks, clones and
 * standardizes the input, then hands it to setInputMolecule), run, then the result methods; the
 * display and output classes read the results. The licence is the one named by getProductName,
 * checked in checkLicense (called by the plugins' run).
 */
public abstract class CalculatorPlugin implements Licensable {

    /**
     * Empty by default; setLicenseEnvironment turns null into the empty string.
     */
    protected String licenseEnvironment = "";

    private Molecule inputMolecule = null;
    private Molecule calcMolecule = null;
    /**
     * US symbols keep '.' as the decimal separator whatever the default locale; pattern "0" has no
     * grouping and drops trailing zeros, so precision 2 gives 3.14159 as "3.14" and 2.0 as "2".
     */
    private DecimalFormat numberFormat = createFormat(2);

    /** The licence name of the plugin. */
    public String getProductName() {
        // The licence name comes from the runtime class name, so each subclass has its own.
        return CalculatorPluginLicenseNameConverter.getLicenseName(getClass().getName());
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env == null ? "" : env;
    }

    /** Refuses with a PluginException when the plugin is not licensed. */
    protected void checkLicense() throws PluginException {
        if (!isLicensed()) {
            throw new PluginException(LicenseHandler.getInstance().getLicenseExceptionMessage(getProductName()));
        }
    }

    public void setParameters(Properties params) throws PluginException {
        // Only "precision" is read here; a missing key keeps the current precision.
        setDoublePrecision(params.getProperty("precision"));
    }

    /**
     * The base class ignores the monitor.
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /** Checks, clones and standardizes the molecule and sets it as calculation input. */
    public void setMolecule(Molecule mol) throws PluginException {
        // Checked before anything is stored, so a rejected molecule leaves the previous input in
        // place.
        checkMolecule(mol);
        // The caller's molecule is kept as given for display; only the clone is standardized and
        // calculated on.
        inputMolecule = mol;
        calcMolecule = mol.cloneMolecule();
        standardize(calcMolecule);
        setInputMolecule(calcMolecule);
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
        // Reactions are exempt from the fragment check.
        if (!handlesMultiFragmentMolecules() && !mol.isReaction() && mol.getFragCount() > 1) {
            throw new PluginException("Calculation result is not defined for multifragment molecules.");
        }
    }

    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    public abstract boolean run() throws PluginException;

    public void standardize(Molecule mol) {
        // The default standardization only ungroups S-groups, and it works on the clone.
        mol.ungroupSgroups();
    }

    /** Charge-separates pentavalent nitrogen with a double bonded oxygen (nitro, N-oxide). */
    protected void standardizeIonicGroups(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom n = mol.getAtom(i);
            // Only neutral nitrogen is considered.
            if (n.getAtno() != 7 || n.getCharge() != 0) {
                continue;
            }
            // Valence counts implicit hydrogens plus bond orders, an aromatic bond as 1; a nitro
            // nitrogen, C-N(=O)=O, gives 1 + 2 + 2 = 5.
            int valence = n.getImplicitHcount();
            MolBond oxo = null;
            for (int j = 0; j < n.getBondCount(); j++) {
                MolBond b = n.getBond(j);
                int t = b.getType();
                valence += t == MolBond.AROMATIC ? 1 : t;
                MolAtom o = b.getOtherAtom(n);
                // Only a neutral oxygen bonded to this nitrogen alone counts; with several, the
                // last one found is converted.
                if (t == 2 && o.getAtno() == 8 && o.getCharge() == 0 && o.getBondCount() == 1) {
                    oxo = b;
                }
            }
            // Only one oxygen is charge-separated: N(=O)=O becomes [N+](=O)[O-], keeping the total
            // charge 0.
            if (valence == 5 && oxo != null) {
                oxo.setType(1);
                n.setCharge(1);
                oxo.getOtherAtom(n).setCharge(-1);
            }
        }
    }

    protected boolean isRgrouped(Molecule mol) {
        return mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0;
    }

    /** The standardized molecule the calculation works on. */
    public Molecule getCalcMolecule() {
        return calcMolecule;
    }

    /** A copy of the input molecule to show results on. */
    public Molecule getDisplayMolecule() throws PluginException {
        // A clone, so labels added for display leave the input molecule unchanged.
        if (inputMolecule == null) {
            throw new PluginException("No input molecule.");
        }
        return inputMolecule.cloneMolecule();
    }

    protected Molecule getImageMolecule() throws PluginException {
        return getDisplayMolecule();
    }

    public Molecule getResultMolecule() throws PluginException {
        return getImageMolecule();
    }

    public Molecule[] getResultMolecules() throws PluginException {
        return new Molecule[] {getResultMolecule()};
    }

    public PluginMDocSource getResultSource() throws PluginException {
        Molecule[] mols = getResultMolecules();
        return new PluginMDocSource(Arrays.asList(mols).iterator(), mols.length);
    }

    protected MDocument getDocument(Molecule mol) {
        if (mol == null) {
            return null;
        }
        return mol.getDocument() != null ? mol.getDocument() : new MDocument(mol);
    }

    public boolean isInputMoleculeAromatized() {
        if (inputMolecule != null) {
            for (int i = 0; i < inputMolecule.getBondCount(); i++) {
                if (inputMolecule.getBond(i).getType() == MolBond.AROMATIC) {
                    return true;
                }
            }
        }
        return false;
    }

    public double getpH() {
        return Double.NaN;
    }

    public Object[] getResultTypes() {
        return new Object[] {"structures"};
    }

    public String getTypeString(Object type) {
        return type.toString();
    }

    /** 0: atomic result, 1: molecular, 2: pH dependent, 4: structures. */
    public int getResultDomain(Object type) {
        // Molecular by default.
        return 1;
    }

    public int getResultCount(Object type) {
        return 1;
    }

    /** By default the index-th result molecule. */
    public Object getResult(Object type, int index) throws PluginException {
        Molecule[] mols = getResultMolecules();
        // A null array or an index outside it gives a PluginException.
        if (mols == null || index < 0 || index >= mols.length) {
            throw new PluginException("No result " + type + " at index " + index + ".");
        }
        return mols[index];
    }

    /** Result of the type for an argument (for example a pH or an atom list). */
    public Object getResult(Object type, String arg) throws PluginException {
        throw new PluginException("Result with argument is not supported for " + getTypeString(type) + ".");
    }

    /** The result for "type:arg" or the first result type with arg. */
    public Object getResult(String arg) throws PluginException {
        // Only the first result type is used.
        return getResult(getResultTypes()[0], arg);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            // Molecules are returned as SDF text.
            return ((Molecule) result).toFormat("sdf");
        }
        // Doubles follow the current precision and NaN prints as "NaN"; anything else uses
        // String.valueOf, so null gives "null".
        return result instanceof Double ? format(((Double) result).doubleValue()) : String.valueOf(result);
    }

    public String getErrorMessage() {
        return "";
    }

    public String getWarningMessage() {
        return "";
    }

    public String getRemark() {
        return null;
    }

    /** Throws if type is not one of range (ignoring case). */
    protected void checkType(String type, String[] range) throws PluginException {
        // A null type never matches, and an empty range always throws.
        for (String r : range) {
            if (r.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    /** Sets the number of fraction digits of formatted numbers; null or empty keeps the current one. */
    public void setDoublePrecision(String precision) throws PluginException {
        if (precision == null || precision.length() == 0) {
            return;
        }
        try {
            // Surrounding spaces are allowed; a negative value means no fraction digits.
            setDoublePrecision(Integer.parseInt(precision.trim()));
        } catch (NumberFormatException e) {
            throw new PluginException("Precision is not an integer: " + precision);
        }
    }

    public void setDoublePrecision(int precision) {
        numberFormat = createFormat(precision);
    }

    public String format(double x) {
        // NaN is written as "NaN" whatever the format's symbols say.
        return Double.isNaN(x) ? "NaN" : numberFormat.format(x);
    }

    /** Rows in lines, values separated by tabs, with the given number of fraction digits. */
    public String format(double[][] x, int precision) {
        // A separate format, so the plugin's own precision is left unchanged.
        DecimalFormat f = createFormat(precision);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < x.length; i++) {
            if (i > 0) {
                s.append('\n');
            }
            for (int j = 0; j < x[i].length; j++) {
                if (j > 0) {
                    s.append('\t');
                }
                s.append(Double.isNaN(x[i][j]) ? "NaN" : f.format(x[i][j]));
            }
        }
        return s.toString();
    }

    private static DecimalFormat createFormat(int precision) {
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMaximumFractionDigits(Math.max(0, precision));
        return f;
    }
}
