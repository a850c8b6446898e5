/*
 * Maps fully qualified calculation plugin class names to the license name that covers them, with
 * several classes sharing one group name such as "Charge Plugin Group". The table is filled once
 * in the static block and only read afterwards through getLicenseName. The main method prints the
 * name for its first argument.
 */
package beldetia.license;

import java.util.HashMap;

public class CalculatorPluginLicenseNameConverter {

    /**
     * Keys are class names and values are license names; no value put here is null.
     */
    private static HashMap<String, String> licenseNames = new HashMap<String, String>();

    static {
	// Values ending in "Group" are shared by several classes, while each other value names a
	// single plugin.
	licenseNames.put("beldetia.marvin.calculations.IUPACNamingPlugin", "IUPAC Naming Plugin");
	licenseNames.put("beldetia.marvin.calculations.pKaPlugin", "Protonation Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.MajorMicrospeciesPlugin", "Protonation Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.IsoelectricPointPlugin", "Protonation Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.logPPlugin", "Partitioning Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.logDPlugin", "Partitioning Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.ChargePlugin", "Charge Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.IonChargePlugin", "Charge Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.PolarizabilityPlugin", "Charge Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.OrbitalElectronegativityPlugin", "Charge Plugin Group");
	// Tautomerization and stereoisomer plugins map to the same name, so a caller cannot tell them
	// apart from the result.
	licenseNames.put("beldetia.marvin.calculations.TautomerizationPlugin", "Isomers Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.StereoisomerPlugin", "Isomers Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.ConformerPlugin", "Conformation Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.MolecularDynamicsPlugin", "Conformation Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.AlignmentPlugin", "3D Alignment");
	licenseNames.put("beldetia.marvin.calculations.TopologyAnalyserPlugin", "Geometry Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.GeometryPlugin", "Geometry Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.MSAPlugin", "Geometry Plugin Group");
	licenseNames.put("beldetia.marvin.calculations.MarkushEnumerationPlugin", "Markush Enumeration Plugin");
	licenseNames.put("beldetia.marvin.calculations.HBDAPlugin", "HBDA Plugin");
	licenseNames.put("beldetia.marvin.calculations.HuckelAnalysisPlugin", "Huckel Analysis Plugin");
	licenseNames.put("beldetia.marvin.calculations.RefractivityPlugin", "Refractivity Plugin");
	licenseNames.put("beldetia.marvin.calculations.StructuralFrameworksPlugin", "Structural Frameworks Plugin");
	licenseNames.put("beldetia.marvin.calculations.SolubilityPlugin", "Solubility Plugin");
	licenseNames.put("beldetia.marvin.calculations.PredictorPlugin", "Predictor Plugin");
    }

    /**
     * Returns "-" for any name not in the table, including null, since HashMap.get gives null for
     * an absent or null key. For example, "beldetia.marvin.calculations.logDPlugin" gives
     * "Partitioning Plugin Group".
     */
    public static String getLicenseName(String className) {
	return (licenseNames.get(className) != null) ? licenseNames.get(className) : "-";
    }

    /**
     * Needs at least one argument; with none, args[0] throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
	System.out.println(getLicenseName(args[0]));
    }
}
