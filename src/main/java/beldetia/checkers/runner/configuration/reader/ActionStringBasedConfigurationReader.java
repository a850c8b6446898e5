/*
 * Turns an action string into a list of structure checkers and a map from checker error type to
 * default fixer. The string holds actions separated by "..", each written as a checker name,
 * optional colon-separated parameters, and an optional "->" followed by a fixer name. Two static
 * tables translate lowercase action names into the class names that the checker and fixer
 * factories accept. The constructor seeds the fixer map with two defaults, and getCheckerList adds
 * to it while parsing, so the fixers named in the string appear in getErrorTypeDefaultFixerMap
 * only after getCheckerList has run.
 */
package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ActionStringBasedConfigurationReader reads the parameters of checkers from preformatted string.
 */
public class ActionStringBasedConfigurationReader implements ConfigurationReader {

    /**
     * Keys are lowercase action names and values are checker class names for
     * StructureCheckerFactory; lookups lowercase the input, so action names match regardless of
     * case.
     */
    private static Map<String, String> actionStringCheckerNameMap = new HashMap<String, String>();

    /**
     * Maps the lowercase fixer name written after "->" to the class name passed to
     * StructureFixerFactory.
     */
    private static Map<String, String> actionStringFixerNameMap = new HashMap<String, String>();

    private final String configString;

    /**
     * Instance state shared by the constructor and getCheckerList; one entry per error type, so a
     * later action for the same type replaces the earlier fixer, including the seeded defaults.
     */
    private final Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap = new HashMap<StructureCheckerErrorType, StructureFixer>();

    /**
     * Shared by the constructor defaults and the fixers registered in getCheckerList.
     */
    private final StructureFixerFactory fixerFactory = new StructureFixerFactory();

    static {
        actionStringCheckerNameMap.put("abbrevgroup", "AbbreviatedGroupChecker");
        actionStringCheckerNameMap.put("alias", "AliasChecker");
        actionStringCheckerNameMap.put("aromaticity", "AromaticityErrorChecker");
        actionStringCheckerNameMap.put("atommap", "AtomMapChecker");
        actionStringCheckerNameMap.put("atomqueryproperty", "AtomQueryPropertyChecker");
        actionStringCheckerNameMap.put("atomvalue", "AtomValueChecker");
        actionStringCheckerNameMap.put("attacheddata", "AttachedDataChecker");
        actionStringCheckerNameMap.put("bondangle", "BondAngleChecker");
        actionStringCheckerNameMap.put("bondlength", "BondLengthChecker");
        actionStringCheckerNameMap.put("chiralflag", "ChiralFlagErrorChecker");
        actionStringCheckerNameMap.put("crosseddoublebond", "CrossedDoubleBondChecker");
        actionStringCheckerNameMap.put("covalentcounterion", "CovalentCounterIonChecker");
        actionStringCheckerNameMap.put("coordsystem", "CoordinationSystemErrorChecker");
        actionStringCheckerNameMap.put("doublebondstereo", "DoubleBondStereoErrorChecker");
        actionStringCheckerNameMap.put("empty", "EmptyStructureChecker");
        actionStringCheckerNameMap.put("explicith", "ExplicitHydrogenChecker");
        actionStringCheckerNameMap.put("explicitlp", "ExplicitLonePairChecker");
        actionStringCheckerNameMap.put ("empty", "EmptyStructureChecker");
        actionStringCheckerNameMap.put("isotope", "IsotopeChecker");
        actionStringCheckerNameMap.put("missingatommap", "MissingAtomMapChecker");
        actionStringCheckerNameMap.put("metallocene", "MetalloceneErrorChecker");
        actionStringCheckerNameMap.put("multicenter", "MultiCenterChecker");
        actionStringCheckerNameMap.put("multicomponent", "MultiComponentChecker");
        actionStringCheckerNameMap.put("moleculecharge", "MoleculeChargeChecker");
        actionStringCheckerNameMap.put("ocr", "OCRErrorChecker");
        actionStringCheckerNameMap.put("overlappingatoms", "OverlappingAtomsChecker");
        actionStringCheckerNameMap.put("overlappingbonds", "OverlappingBondsChecker");
        actionStringCheckerNameMap.put("pseudoatom", "PseudoAtomChecker");
        actionStringCheckerNameMap.put("queryatom", "QueryAtomChecker");
        actionStringCheckerNameMap.put("querybond", "QueryBondChecker");
        actionStringCheckerNameMap.put("racemate", "RacemateChecker");
        actionStringCheckerNameMap.put("radical", "RadicalChecker");
        actionStringCheckerNameMap.put("rare", "RareElementChecker");
        actionStringCheckerNameMap.put("ratom", "RatomChecker");
        actionStringCheckerNameMap.put("reactionmap", "ReactionMapErrorChecker");
        actionStringCheckerNameMap.put("rgroupattachmenterror", "RgroupAttachmentErrorChecker");
        actionStringCheckerNameMap.put("rgroupreferenceerror", "RgroupReferenceErrorChecker");
        actionStringCheckerNameMap.put("ringstrainerror", "RingStrainErrorChecker");
        // Two action names resolve to the same checker class.
        actionStringCheckerNameMap.put("smallringerror", "RingStrainErrorChecker");
        actionStringCheckerNameMap.put("solvent", "SolventChecker");
        actionStringCheckerNameMap.put("staratom", "StarAtomChecker");
        actionStringCheckerNameMap.put("stereocarebox", "StereoCareBoxChecker");
        actionStringCheckerNameMap.put("3d", "ThreeDimensionChecker");
        actionStringCheckerNameMap.put("unbalancedreaction", "UnbalancedReactionChecker");
        actionStringCheckerNameMap.put("valence", "ValenceErrorChecker");
        actionStringCheckerNameMap.put("valenceproperty", "ValencePropertyChecker");
        actionStringCheckerNameMap.put("wedge", "WedgeErrorChecker");
        actionStringCheckerNameMap.put("wigglydoublebond", "WigglyDoubleBondChecker");
        actionStringCheckerNameMap.put("substructure", "SubstructureChecker");
    }

    static {
        actionStringFixerNameMap.put("aliastoatom", "ConvertToAtomFixer");
        actionStringFixerNameMap.put("aliastocarbon", "ConvertToCarbonFixer");
        actionStringFixerNameMap.put("aliastogroup", "ConvertAliasToGroupFixer");
        actionStringFixerNameMap.put("clean", "CleanFixer");
        actionStringFixerNameMap.put("clearabsstereo", "AbsoluteStereoFixer");
        actionStringFixerNameMap.put("contractgroup", "ContractGroupFixer");
        actionStringFixerNameMap.put("converttocrosseddoublebond", "WigglyDoubleBondFixer");
        actionStringFixerNameMap.put("converttoionicform", "CovalentCounterionFixer");
        actionStringFixerNameMap.put("converttometalloceneform", "DistanceBasedMetalloceneFixer");
        actionStringFixerNameMap.put("converttoelementalform", "IsotopeFixer");
        actionStringFixerNameMap.put("crossedtowiggly", "CrossedDoubleBondFixer");
        actionStringFixerNameMap.put("dearomatize", "DearomatizeFixer");
        actionStringFixerNameMap.put("expandgroup", "ExpandGroupFixer");
        actionStringFixerNameMap.put("fixrgroupattachment", "RgroupAttachmentFixer");
        actionStringFixerNameMap.put("fixvalence", "ValenceFixer");
        actionStringFixerNameMap.put("mapmolecule", "MapMoleculeFixer");
        actionStringFixerNameMap.put("mapreaction", "MapReactionFixer");
        actionStringFixerNameMap.put("neutralize", "NeutralizeChargeFixer");
        actionStringFixerNameMap.put("pseudotogroup", "ConvertPsuedoToGroupFixer");
        actionStringFixerNameMap.put("partialclean", "PartialCleanFixer");
        actionStringFixerNameMap.put("rearomatize", "RearomatizeFixer");
        actionStringFixerNameMap.put("removealias", "RemoveAliasFixer");
        actionStringFixerNameMap.put("removeatom", "RemoveAtomFixer");
        actionStringFixerNameMap.put("removeatommap", "RemoveAtomMapFixer");
        actionStringFixerNameMap.put("removeatomqueryproperty", "RemoveAtomQueryPropertyFixer");
        actionStringFixerNameMap.put("removeatomvalue", "RemoveAtomValueFixer");
        actionStringFixerNameMap.put("removeattacheddata", "RemoveAttachedDataFixer");
        actionStringFixerNameMap.put("removebond", "RemoveBondFixer");
        actionStringFixerNameMap.put("removeexplicith", "ExplicitHydrogenFixer");
        actionStringFixerNameMap.put("removeradical", "RemoveRadicalFixer");
        actionStringFixerNameMap.put("removevalenceproperty", "RemoveValencePropertyFixer");
        actionStringFixerNameMap.put("removezcoordinate", "RemoveZCoordinateFixer");
        actionStringFixerNameMap.put("removestereocarebox", "RemoveStereoCareBoxFixer");
        actionStringFixerNameMap.put("ungroup", "UngroupFixer");
        actionStringFixerNameMap.put("wedgeclean", "WedgeCleanFixer");
        // Besides being named explicitly, "transform" is chosen automatically by the substructure
        // branch of getCheckerList when the SMARTS imports as a reaction.
        actionStringFixerNameMap.put("transform", "SubstructureFixer");
    }

    /**
     * The string is stored as given; getCheckerList calls split on it, so a null string makes that
     * call throw NullPointerException.
     */
    public ActionStringBasedConfigurationReader(final String configString) {
        this.configString = configString;

        /** Default */
        errorTypeDefaultFixerMap.put(
                StructureCheckerErrorType.ABBREVIATED_GROUP,
                fixerFactory.getFixer("ContractGroupFixer"));

        // The later table entries for these two error types can overwrite these defaults if the
        // action string names a fixer for the same checker.
        errorTypeDefaultFixerMap.put(
                StructureCheckerErrorType.ALIAS,
                fixerFactory.getFixer("ConvertAliasToGroupFixer"));
    }

    /**
     * Creates a new instance of the check list.
     *
     * @return the configuration check list.
     */
    @Override
    public List<StructureChecker> getCheckerList() {
        final List<StructureChecker> checkerList = new ArrayList<StructureChecker>();

        StructureCheckerFactory checkerFactory = new  StructureCheckerFactory();

        // The separator is the literal "..", e.g. "valence..alias->aliastogroup" yields the
        // actions "valence" and "alias->aliastogroup"; an empty string yields one empty action
        // that matches no checker, so the result is an empty list.
        String[] actions = configString.split("\\.\\.");

        for(String action : actions) {
            String fixerName = null;

            /** Finding the fixer action after the arrow. */
            int indexOfArrow = action.indexOf("->");

            String checkerActionString;
            // Only the first "->" splits the action: for "alias->aliastogroup" the index is 5,
            // giving checker text "alias" and fixer name "aliastogroup".
            if (indexOfArrow == -1) {
                checkerActionString = action;
            } else {
                checkerActionString = action.substring(0, indexOfArrow);
                fixerName = action.substring(indexOfArrow + 2);
            }

            // The first colon separates the checker name from its parameters; checker text without
            // one takes the parameterless branch.
            int firstColon = checkerActionString.indexOf(':');

            StructureChecker checker = null;

            /** A checker without parameter. */
            if (firstColon == -1) {
                // Unknown names, and checkers whose class cannot be instantiated, are dropped
                // without an error. The checker stays null, so no fixer is registered for that action.
                if (actionStringCheckerNameMap.containsKey(checkerActionString.toLowerCase())) {
                    // A parameterless checker is built with an empty parameter map.
                    checker = checkerFactory.getChecker(actionStringCheckerNameMap.get(
                            checkerActionString.toLowerCase()), new HashMap());
                    if (checker != null) {
                        checkerList.add(checker);
                    }
                }
            } /** Special case of substructure checker. */
              else if (firstColon > 0 && checkerActionString.startsWith("substructure")) {
                // This branch is entered only for a case-sensitive "substructure" prefix;
                // "Substructure:..." goes to the generic parameter branch instead. The name before
                // the colon must then equal "substructure" exactly, otherwise no checker is
                // created for the action.
                String checkerName = checkerActionString.substring(0, firstColon);

                // Default key, used when the text after the colon carries no "name=" prefix.
                String paramName = "reactionsmarts";
                Map<String, String> params = new HashMap();

                if("substructure".equals(checkerName)) {
                    String smarts = checkerActionString.substring(firstColon + 1);

                    // Trying to import as it is. Amybe it is not needed to give a key-value pair.
                    boolean isValidSmarts = false;
                    // First the whole remainder after the colon is imported as SMARTS; an empty
                    // remainder skips the import and goes straight to key=value parsing.
                    if (smarts.length() > 0) {
                        try {
                            final Molecule mol = MolImporter.importMol(smarts, "smarts");
                            // A reaction SMARTS forces the "transform" fixer, replacing any fixer
                            // written after "->".
                            if (mol.isReaction()) {
                                fixerName = "transform";
                            }

                            isValidSmarts = true;
                        } catch (MolFormatException ex) {
                            isValidSmarts = false;
                        }
                    }

                    // Not a valid smarts.
                    if (!isValidSmarts) {
                        // The first '=' in the checker text is always after the colon when
                        // present, because the name "substructure" contains none.
                        int indexOfFirstEqual = checkerActionString.indexOf('=');

                        // Find the equal sign.
                        if (indexOfFirstEqual > 0) {
                            // The key is lowercased here, but when it is not "reactionsmarts" it
                            // is stored under that lowercase name.
                            paramName = checkerActionString.substring(firstColon + 1, indexOfFirstEqual).toLowerCase();
                        }
                        // Only the reactionsmarts key is re-imported; unlike the first attempt, a
                        // failure here throws IllegalArgumentException. Text without '=' that
                        // failed to import keeps the default key and is stored unchanged, without
                        // an exception.
                        if ("reactionsmarts".equals(paramName) && indexOfFirstEqual > 0) {
                            smarts = checkerActionString.substring(indexOfFirstEqual + 1);
                            try {
                                Molecule mol = MolImporter.importMol(smarts, "smarts");
                                if (mol.isReaction()) {
                                    fixerName = "transform";
                                }
                            } catch (MolFormatException ex) {
                                throw new IllegalArgumentException("Could not read structure string: " + smarts, ex);
                            }
                        }
                    }

                    // the checker reads the SMARTS under the name of its property, "reactionSmarts"
                    params.put("reactionsmarts".equals(paramName) ? "reactionSmarts" : paramName, smarts);

                    // The name here is exactly "substructure", so the lookup always yields the
                    // substructure checker class.
                    checker = checkerFactory.getChecker(actionStringCheckerNameMap.get(checkerName.toLowerCase()), params);
                    if (checker != null) {
                        checkerList.add(checker);
                    }
                }

            } /** Parameterized checkers. */
              else {
                String checkerName = checkerActionString.substring(0, firstColon);
                if (actionStringCheckerNameMap.containsKey(checkerName.toLowerCase())) {
                    // Everything after the first colon is split on ':' into name=value pairs, e.g.
                    // "bondlength:a=1:b=2" gives the map {a=1, b=2}; parameter names keep the case
                    // written, unlike checker names.
                    String[] paramString = checkerActionString.substring(firstColon + 1).split(":");
                    Map<String, String> params = new HashMap();

                    for (String string : paramString) {
                        int indexOfEqual = string.indexOf("=");
                        // Each pair must contain '=', since an index of -1 makes substring(0, -1)
                        // throw StringIndexOutOfBoundsException; a repeated name keeps its last
                        // value.
                        params.put(string.substring(0, indexOfEqual), string.substring(indexOfEqual + 1));
                    }
                    checker = checkerFactory.getChecker(actionStringCheckerNameMap.get(checkerName.toLowerCase()), params);
                    if (checker != null) {
                        checkerList.add(checker);
                    }
                }
            }

            // A fixer is registered only when the checker was created and the fixer name is in the
            // table; unknown fixer names are ignored without an error. The key is the checker's
            // error type, so two actions whose checkers share a type leave the fixer of the later
            // one.
            if (fixerName != null && checker != null) {
                if (actionStringFixerNameMap.containsKey(fixerName.toLowerCase())) {
                    errorTypeDefaultFixerMap.put(checker.getErrorType(), fixerFactory.getFixer(actionStringFixerNameMap.get(fixerName.toLowerCase())));
                }
            }
        }

        // Each call builds a new list and new checker instances, while the fixer map keeps
        // accumulating across calls.
        return checkerList;
    }

    /**
     * Gets the structure fixer map.
     *
     * @return the structure fixer map.
     */
    @Override
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        // Returns the live instance map rather than a copy, so changes made by the caller or by
        // later getCheckerList calls are visible through it.
        return errorTypeDefaultFixerMap;
    }
}
