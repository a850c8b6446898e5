/*
 * Turns one parsed license into entries in two maps that the caller supplies. The first map links
 * a product name to the expiration time of a license valid everywhere. The second links a product
 * name to a map of environments, usually fully qualified class names, each with the expiration of
 * a usage allowed only from that environment. convert points the static fields at the caller's
 * maps, then matches the license's software name to a per-product method that grants the product
 * and its companion products through addTechnicalLicense. addBuiltInLicenses fills the same maps
 * with internal usages that never expire, and both entry points must set the fields first because
 * every helper writes through them.
 */
package beldetia.license;

import java.util.HashMap;

/**
 * Converts licenses to the product licenses they grant.
 * Products are stored either as valid licenses or as internal license usages
 * bound to a given environment.
 */

public class LicenseConverter {

  static String [] products = {
       "Marvin Applets","Marvin Beans","Instant JChem","Instant JChem VIZ",
       "JChem Base","JChem Cartridge","Standardizer", "Screen", "Reactor",
       "Fragmenter", "JKlustor", "Metabolizer", "Markush Search", "Name to Structure", "Document to Structure",
       "JChem for Excel", "Calculations Pack", "Web Services Server", "SharePoint", "Structure Checker", "3D Alignment", "3D Screen",
       "Molecular Descriptors", "ECFP/FCFP","Registration System"  };
  /**
   * The plugin names granted together by both addCalculatorPlugins overloads, 15 entries in all; a
   * name added here goes to every environment that receives the calculator plugins, whether built
   * in or licensed.
   */
  static String [] plugins={
       "Protonation Plugin Group","Partitioning Plugin Group","Charge Plugin Group","Isomers Plugin Group",
       "Conformation Plugin Group","3D Alignment","Geometry Plugin Group",
       "Huckel Analysis Plugin","Refractivity Plugin","HBDA Plugin",
       "Markush Enumeration Plugin","Structure to Name Plugin","Structural Frameworks Plugin","Predictor Plugin",
       "Free Plugin"
  };

  /**
   * Product name to expiration time for licenses usable from any environment; this field refers to
   * the caller's own map, so every write lands in it directly, and convert and addBuiltInLicenses
   * both reassign it.
   */
  private static HashMap<String, Long> validLicenses;
  /**
   * Product name to a map from environment (a class name or a marker string) to expiration time;
   * like validLicenses it refers to the caller's map, and addInternalLicenseUsage creates each
   * inner map on first use.
   */
  private static HashMap<String, HashMap<String, Long>> internalLicenseUsages;

  /**
   * These class names are stored verbatim as environment keys in internalLicenseUsages, so each
   * grant is recorded only under the exact string given here.
   */
  private static final String REACTOR_CLASS = "beldetia.reaction.Reactor";
  private static final String CARTRIDGE_CLASS = "beldetia.jchem.cartridge.servlets.react.InteropReactor";
  private static final String STANDARDIZER_CLASS = "beldetia.reaction.Standardizer";
  private static final String METABOLIZER_CLASS = "beldetia.metabolizer.Metabolizer";
  private static final String SKETCH_PANEL_CLASS = "beldetia.marvin.sketch.swing.SketchPanel";
  private static final String VIEW_PANEL_CLASS = "beldetia.marvin.view.swing.ViewPanel";
  private static final String SKETCH_CANVAS_CLASS = "beldetia.marvin.sketch.swing.SketchCanvas";
  private static final String EDIT_MOLFILE_FRAME_CLASS = "beldetia.marvin.common.swing.modules.EditMolfileFrame";
  private static final String FREE_LOAD_SAVE_CLASS = "beldetia.marvin.common.swing.modules.FreeLoadSave";
  private static final String DND_HANDLER_CLASS = "beldetia.marvin.common.swing.DnD";
  private static final String NAME_TO_STRUCTURE_STRUCTURE_CLASS = "beldetia.marvin.io.formats.name.nameimport.parse.data.Structure";
  private static final String MSPACE_PLUGIN_ALIGNMENT_CLASS = "beldetia.marvin.space.MSpacePluginAlignment";
  private static final String ALIGNMENT_PLUGIN_DISPLAY_CLASS = "beldetia.marvin.calculations.AlignmentPluginDisplay";
  private static final String ALIGNMENT_PLUGIN_MOLFACTORY_CLASS = "beldetia.marvin.alignment.AlignmentMoleculeFactory";
  private static final String ALIGNMENT_PLUGIN_GAUSSIAN_CLASS = "beldetia.marvin.alignment.GaussianSum";
  private static final String RECENT_PIECES_ACTION_CLASS = "beldetia.marvin.sketch.swing.actions.RecentPiecesAction";

  private static final String LOGP_PLUGIN_CLASS = "beldetia.marvin.calculations.logPPlugin";
  private static final String MOLECULE_VIEWER_CLASS = "beldetia.marvin.common.swing.MoleculeViewer";
  private static final String PASTE_ACTION_CLASS = "beldetia.marvin.swing.action.PasteAction";
  private static final String GRAPHIC_SCENE_CLASS = "beldetia.marvin.space.GraphicScene";
  private static final String CHECKER_STATUSBAR_CLASS = "beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent";
  private static final String BCUT_CLASS = "beldetia.descriptors.BCUT";

  private static final String PHARMACOFORE_CLASS = "beldetia.descriptors.PharmacophoreFingerprint";
  private static final String ECFP_CLASS = "beldetia.descriptors.ECFP";
  private static final String PKAPLUGIN_CLASS = "beldetia.marvin.calculations.pKaPlugin";
  private static final String MAJORMICROSPECIESPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";
  private static final String MOLALIGNER_CLASS = "beldetia.util.MolAligner";


  /**
   * Synchronized on the class because the static map fields point at this caller's maps for the
   * whole call; without the lock, two concurrent convert calls could write into each other's maps.
   */
  public static synchronized void convert(License lic, HashMap<String, Long> valids, HashMap<String, HashMap<String, Long>> internalUsages) {
    validLicenses = valids;
    internalLicenseUsages = internalUsages;

    String integration = lic.getRestriction("Integrated With");
    // A missing "Integrated With" restriction becomes the empty string, which addTechnicalLicense
    // treats as valid everywhere; any other value names the one environment the grants are bound
    // to.
    integration = integration==null ? "" : integration;

    // Matching uses exact, case-sensitive equals on lic.getSoftware(), which is called for each
    // test; a null software name would throw NullPointerException here.
    if (lic.getSoftware().equals("Screen")) {
      convertScreenLicense(lic, integration);
    } else if (lic.getSoftware().equals("Reactor")) {
      convertReactorLicense(lic, integration);
    } else if (lic.getSoftware().equals("JKlustor")) {
      convertJKlustorLicense(lic, integration);
    } else if (lic.getSoftware().equals("Standardizer")) {
      convertStandardizerLicense(lic, integration);
    } else if (lic.getSoftware().equals("Fragmenter")) {
      convertFragmenterLicense(lic, integration);
    } else if (lic.getSoftware().equals("Metabolizer")) {
      convertMetabolizerLicense(lic, integration);
    } else if (lic.getSoftware().equals("JChem Base")) {
      convertJChemBaseLicense(lic, integration);
    } else if (lic.getSoftware().equals("JChem Cartridge")) {
      convertJChemCartridgeLicense(lic, integration);
    } else if (lic.getSoftware().equals("Structure Search")) {
      convertMolsearchLicense(lic, integration);
    } else if (lic.getSoftware().equals("Instant JChem")) {
      convertIJCLicense(lic, integration);
    } else if (lic.getSoftware().equals("JChem for Excel")) {
      convertJChemForExcelLicense(lic, integration);
    } else if (lic.getSoftware().equals("Markush Search")) {
      convertMarkushSearchLicense(lic, integration);
    } else if (lic.getSoftware().equals("Calculations Pack")) {
      convertCalculationsPackLicense(lic, integration);
    } else if (lic.getSoftware().equals("SharePoint")) {
      convertSharePointLicense(lic, integration);
    } else if (lic.getSoftware().equals("Document to Structure")) {
      convertDocumentToStructureLicense(lic, integration);
    } else if (lic.getSoftware().equals("3D Screen")) {
      convertScreen3DLicense(lic, integration);
    } else if (lic.getSoftware().equals("ECFP/FCFP")) {
      convertECFP_FCFPLicense(lic, integration);
    } else if (lic.getSoftware().equals("Molecular Descriptors")) {
      convertMolecularDescriptorLicense(lic, integration);
    } else if (lic.getSoftware().equals("Registration System")) {
      convertRegistrationSystemLicense(lic, integration);
    } else {
      // A software name with no method of its own is granted only under that same name, with no
      // companion products, either as a valid license or as an internal usage, depending on the
      // integration.
      addTechnicalLicense(lic, lic.getSoftware(), integration);
    }
  }

  /**
   * Adds the built-in licenses: products and plugins that certain classes may use
   * without a license file. These are registered as internal license usages.
   */
  static void addBuiltInLicenses(boolean addTestLicenses, HashMap<String, Long> valids, HashMap<String, HashMap<String, Long>> internalUsages) {
    // Points the static fields at the caller's maps, as convert does; this must come first because
    // every helper call below writes through them.
    validLicenses = valids;
    internalLicenseUsages = internalUsages;

    // The panel classes get every calculator plugin at Long.MAX_VALUE, the largest long, so no
    // later grant from a real license can replace these entries under the keep-the-later-time
    // rule.
    addCalculatorPlugins(SKETCH_PANEL_CLASS);
    addCalculatorPlugins(VIEW_PANEL_CLASS);

    // Structure to Name is not free in ViewPanel
    HashMap<String,Long> extraLicenses = internalLicenseUsages.get("Structure to Name Plugin");
    // This lookup is non-null only because the two calls above already created the inner map for
    // this plugin; moving the removal before them would throw NullPointerException.
    extraLicenses.remove(VIEW_PANEL_CLASS);

    // Markush Enumeration free for Sketch and View
    addInternalLicenseUsage("Markush Enumeration Plugin", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Markush Enumeration Plugin", VIEW_PANEL_CLASS, Long.MAX_VALUE);

    // StructureToName free in SketchPanel, SketchCanvas, EditMolfileFrame, FreeLoadSave, RecentPiecesAction and the alignment classes
    addInternalLicenseUsage("Structure to Name Plugin", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Structure to Name Plugin", SKETCH_CANVAS_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Structure to Name Plugin", EDIT_MOLFILE_FRAME_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Structure to Name Plugin", FREE_LOAD_SAVE_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Structure to Name Plugin", RECENT_PIECES_ACTION_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Structure to Name Plugin", ALIGNMENT_PLUGIN_DISPLAY_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Structure to Name Plugin", MSPACE_PLUGIN_ALIGNMENT_CLASS, Long.MAX_VALUE);

    // Name to Structure free in Sketch, Paste action, EditMolfileFrame, MoleculeViewer, FreeLoadSave and drag and drop
    // Geometry plugin group free for the name import structure and the alignment classes
    addInternalLicenseUsage("Name to Structure", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Name to Structure", PASTE_ACTION_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Name to Structure", EDIT_MOLFILE_FRAME_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Name to Structure", MOLECULE_VIEWER_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Name to Structure", FREE_LOAD_SAVE_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Name to Structure", DND_HANDLER_CLASS, Long.MAX_VALUE);
    // The name import structure class and the two alignment helpers get only the Geometry group,
    // not the whole plugin set.
    addInternalLicenseUsage("Geometry Plugin Group",  NAME_TO_STRUCTURE_STRUCTURE_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Geometry Plugin Group", ALIGNMENT_PLUGIN_MOLFACTORY_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Geometry Plugin Group", ALIGNMENT_PLUGIN_GAUSSIAN_CLASS, Long.MAX_VALUE);

    // Isomers free in LogP
    addInternalLicenseUsage("Isomers Plugin Group", LOGP_PLUGIN_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Charge Plugin Group", GRAPHIC_SCENE_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Structure Checker", CHECKER_STATUSBAR_CLASS, Long.MAX_VALUE);
    // The standardizer class may use the structure checker without any license file.
    addInternalLicenseUsage("Structure Checker", STANDARDIZER_CLASS, Long.MAX_VALUE);
    addInternalLicenseUsage("Structure Checker", STANDARDIZER_CLASS, Long.MAX_VALUE);

    // The BCUT descriptor class gets three plugin groups for free, and the pharmacophore
    // fingerprint class below gets four grants, one of them a product rather than a plugin.
    addInternalLicenseUsage("HBDA Plugin", BCUT_CLASS,Long.MAX_VALUE);
    addInternalLicenseUsage("Charge Plugin Group", BCUT_CLASS,Long.MAX_VALUE);
    addInternalLicenseUsage("Isomers Plugin Group", BCUT_CLASS,Long.MAX_VALUE);

    addInternalLicenseUsage("HBDA Plugin", PHARMACOFORE_CLASS,Long.MAX_VALUE);
    addInternalLicenseUsage("Protonation Plugin Group", PHARMACOFORE_CLASS,Long.MAX_VALUE);
    addInternalLicenseUsage("Charge Plugin Group", PHARMACOFORE_CLASS,Long.MAX_VALUE);
    addInternalLicenseUsage("Standardizer", PHARMACOFORE_CLASS,Long.MAX_VALUE);

    addInternalLicenseUsage("Isomers Plugin Group", PKAPLUGIN_CLASS,Long.MAX_VALUE);
    addInternalLicenseUsage("Isomers Plugin Group", MAJORMICROSPECIESPLUGIN_CLASS,Long.MAX_VALUE);

    // These three environment keys are marker strings rather than class names, and they are stored
    // exactly as written.
    addInternalLicenseUsage("Isomers Plugin Group", "LicenseEnvironmentForFreeIsomersInternalUsage",Long.MAX_VALUE);
    addInternalLicenseUsage("Markush Enumeration Plugin", "FreeMarkushEnumerationForInternalUseLicenseEnvironment",Long.MAX_VALUE);
    addInternalLicenseUsage("Structure Search", "StructureSearchForInternalMolSearchLicenseEnvironment",Long.MAX_VALUE);

    addInternalLicenseUsage("3D Alignment", MOLALIGNER_CLASS,Long.MAX_VALUE);
    addInternalLicenseUsage("3D Alignment", "beldetia.marvin.space.gui.DockingForMSpace",Long.MAX_VALUE);
    addInternalLicenseUsage("3D Alignment", "beldetia.marvin.space.gui.AlignmentForMSpace",Long.MAX_VALUE);

    // These test grants follow the parameter, while the test grants in convertReactorLicense and
    // convertMetabolizerLicense read the addTestLicenses flag on the LicenseHandler singleton;
    // after this block the free plugin is added as a valid license at Long.MAX_VALUE.
    if (addTestLicenses) {
      addInternalLicenseUsage("Reactor", "beldetia.license.LicenseEnvironmentAcceptanceTest", Long.MAX_VALUE);
      addInternalLicenseUsage("Structure to Name Plugin", "beldetia.license.NameLicenserTest", Long.MAX_VALUE);
      
    }

    // add "Free plugin"
    addValidLicense("Free Plugin", Long.MAX_VALUE);
  }

  // classes that use other products internally
  public static String[] getInternalProductUserClasses() {
    // Builds a new array on each call, so a caller can change its copy without affecting later
    // calls; it holds 17 of the class-name constants.
    return new String[] {
        REACTOR_CLASS, CARTRIDGE_CLASS, STANDARDIZER_CLASS, METABOLIZER_CLASS,
        SKETCH_PANEL_CLASS, SKETCH_CANVAS_CLASS, VIEW_PANEL_CLASS, EDIT_MOLFILE_FRAME_CLASS, FREE_LOAD_SAVE_CLASS,
        RECENT_PIECES_ACTION_CLASS, ALIGNMENT_PLUGIN_DISPLAY_CLASS, MSPACE_PLUGIN_ALIGNMENT_CLASS, LOGP_PLUGIN_CLASS,
        MOLECULE_VIEWER_CLASS, PASTE_ACTION_CLASS, GRAPHIC_SCENE_CLASS, CHECKER_STATUSBAR_CLASS
      };
  }

  /**
   * Keeps the later of the stored and offered expiration. With 100 stored, offering 50 leaves 100
   * and offering 200 stores 200. With nothing stored, the offer is always kept.
   */
  private static void addValidLicense(String product, long time) {
    Long oldtime = validLicenses.get(product);
    if (oldtime==null || time > oldtime) {
      validLicenses.put(product, Long.valueOf(time));
    }
  }

  /**
   * Creates a product's inner map on first use; the map is put into internalLicenseUsages inside
   * the if below, which always runs for a new map because its environment lookup returns null.
   */
  private static void addInternalLicenseUsage(String product, String environment, long time) {
    HashMap<String, Long> extraLicenses = internalLicenseUsages.get(product);
    if (extraLicenses == null) {
      extraLicenses = new HashMap<>();
    }
    Long oldtime = extraLicenses.get(environment);
    // Same later-expiration-wins rule as addValidLicense, applied per product and environment, so
    // an entry at Long.MAX_VALUE can never be replaced.
    if (oldtime==null || time > oldtime) {
      extraLicenses.put(environment, Long.valueOf(time));
      internalLicenseUsages.put(product, extraLicenses);
    }
  }
  
  private static void addTechnicalLicense(License lic, String product, String environment) {
    // The expiration is computed on every call, so a converter that grants five products asks
    // LicenseStateChecker five times for the same license.
    long expiration = LicenseStateChecker.setExpirationTime(lic);
    // The empty string means no "Integrated With" restriction, which convert ensures by turning
    // null into "".
    if ("".equals(environment)) { // valid for all products
      addValidLicense(product, expiration);
    } else {
      addInternalLicenseUsage(product, environment, expiration);
    }
  }

  private static void convertScreen3DLicense(License lic, String env) {
    // Both products are granted for the same environment with the same expiration.
    addTechnicalLicense(lic, "3D Screen", env);
    addTechnicalLicense(lic, "3D Alignment", env);
  }

  private static void convertScreenLicense(License lic, String env) {
    addTechnicalLicense(lic, "Screen", env);
    addTechnicalLicense(lic, "Optimize Metrics", env);
  }

  private static void convertReactorLicense(License lic, String env) {
    addTechnicalLicense(lic, "Reactor", env);
    // The edition is read from the newer "B/S/P/E" restriction first, then from the older "B/S/P".
    // A license with neither is treated as Professional. For example, a license with only "B/S/P"
    // set to "Standard" gets no extras, while one with no edition at all gets them all.
    String bsp = lic.getRestriction("B/S/P/E");
    if (bsp == null) {
      bsp = lic.getRestriction("B/S/P"); // old license
      if (bsp==null) {
        bsp = "Professional";
      }
    }

    if (bsp.equals("Professional")) {
      addTechnicalLicense(lic, "Synthesizer", env);
      // These internal grants use the license's expiration and are bound to fixed class names
      // whatever env is, so an integrated reactor license still gives its companions to the
      // reactor class itself.
      long expiration = LicenseStateChecker.setExpirationTime(lic);
      addInternalLicenseUsage("Standardizer", REACTOR_CLASS, expiration);
      addInternalLicenseUsage("Structure Search", REACTOR_CLASS, expiration);
      addInternalLicenseUsage("Reactor", CARTRIDGE_CLASS, expiration);
      addCalculatorPlugins(lic, REACTOR_CLASS, null);

      // These test-only environments get Long.MAX_VALUE rather than the license's expiration.
      if (LicenseHandler.getInstance().addTestLicenses) {
        // environments only for unit tests
        addInternalLicenseUsage("Reactor", "beldetia.license.util.CartridgeStub", Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", "beldetia.license.util.ReactorStub", Long.MAX_VALUE);
      }
    }
  }

  private static void convertJKlustorLicense(License lic, String env) {
    addTechnicalLicense(lic, "JKlustor", env);
    addTechnicalLicense(lic, "Molecular Descriptors", env);
    // Unlike convertReactorLicense there is no default edition. When neither restriction is
    // present, bsp stays null and only the first two grants apply. The null check comes before
    // equals so that case does not throw.
    String bsp = lic.getRestriction("B/S/P/E");
    if (bsp==null) {
      bsp = lic.getRestriction("B/S/P");
    }
    // Only the exact value "Standard" adds the three extra grants; any other edition string, such
    // as "Professional", leaves just the first two.
    if (bsp != null && bsp.equals("Standard")) {
      addTechnicalLicense(lic, "Pharmacophore Recognition", env);
      addTechnicalLicense(lic, "Library MCS", env);
      addTechnicalLicense(lic, "Structure Search", env);
    }
  }


  private static void convertStandardizerLicense(License lic, String env) {
    addTechnicalLicense(lic, "Standardizer", env);
    // The standardizer class may use the isomers group for as long as this license lasts, bound to
    // that class even when env is empty.
    addInternalLicenseUsage("Isomers Plugin Group", STANDARDIZER_CLASS, LicenseStateChecker.setExpirationTime(lic));
    lic.getRestriction("B/S/P/E");
  }

  private static void convertFragmenterLicense(License lic, String env) {
    addTechnicalLicense(lic, "Fragmenter", env);
    addTechnicalLicense(lic, "Structure Search", env);
  }

 private static void convertMolsearchLicense(License lic, String env) {
    addTechnicalLicense(lic, "Structure Search", env);
    addTechnicalLicense(lic, "MCES", env);
  }


  private static void convertJChemBaseLicense(License lic, String env) {

    // The raw "Search/Min" restriction, possibly null, goes to LicenseReader only for licenses
    // matched to this method; other converters that grant the base product do not pass it on.
    LicenseReader.getInstance().setJChemSearchPerMin(lic.getRestriction("Search/Min"));

    String software = lic.getSoftware();
    // getSoftware() returns the name convert matched to reach this method, so this grants that
    // same product name.
    addTechnicalLicense(lic, software, env);

    addTechnicalLicense(lic, "Structure Search", env);
    addTechnicalLicense(lic, "MCES", env);
  }

  private static void convertRegistrationSystemLicense(License lic, String env) {
      addTechnicalLicense(lic, "Registration System", env);

      addTechnicalLicense(lic, "JChem Base", env);
     }
  private static void convertJChemCartridgeLicense(License lic, String env) {
    addTechnicalLicense(lic, "JChem Cartridge", env);
    addTechnicalLicense(lic, "Structure Search", env);
    addTechnicalLicense(lic, "MCES", env);
  }


  private static void convertJChemForExcelLicense(License lic, String env) {
    addTechnicalLicense(lic, "JChem for Excel", env);
    addTechnicalLicense(lic, "Structure Search", env);

    // The base product is bound to a fixed marker environment rather than env, so even a license
    // with no integration allows it only as an internal usage there, never as a valid license.
    addTechnicalLicense(lic, "JChem Base", "JChemForExcelLicenseEnvironment");
  }

  private static void convertIJCLicense(License lic, String env) {
    addTechnicalLicense(lic, "Instant JChem", env);
    // As in convertJChemForExcelLicense, the base product is bound to one fixed marker environment
    // whatever env holds.
    addTechnicalLicense(lic, "JChem Base", "InstantJChemLicenseEnvironment");
    addTechnicalLicense(lic, "Structure Search", env);
    lic.getRestriction("B/S/P/E");
    addTechnicalLicense(lic, "MCES", env);

  }
  private static void convertMarkushSearchLicense(License lic, String env) {
    addTechnicalLicense(lic, "Markush Search", env);
    addTechnicalLicense(lic, "Structure Search", env);
  }

  private static void convertCalculationsPackLicense(License lic, String env) {
    // Sets a public flag on the LicenseHandler singleton before any grant is made; nothing in this
    // class resets it.
    LicenseHandler.getInstance().allowIJCRegistration = true;
    addTechnicalLicense(lic, "Calculations Pack", env);
    // The standardizer and calculator plugins go only to the two marker environments, never to
    // env. The first environment skips the one named plugin group, and the second gets all of
    // them.
    addTechnicalLicense(lic, "Standardizer", "InstantJChemLicenseEnvironment");
    addTechnicalLicense(lic, "Standardizer", "JChemForExcelLicenseEnvironment");
    addCalculatorPlugins(lic, "InstantJChemLicenseEnvironment", "Conformation Plugin Group");
    addCalculatorPlugins(lic, "JChemForExcelLicenseEnvironment", null);
  }


  private static void convertECFP_FCFPLicense(License lic, String env) {
    addTechnicalLicense(lic, "ECFP/FCFP", env);
    // The ECFP class gets every calculator plugin, each with this license's expiration.
    addCalculatorPlugins(lic, ECFP_CLASS, null);
  }

  private static void convertMolecularDescriptorLicense(License lic, String env) {
    addTechnicalLicense(lic, "Molecular Descriptors", env);

    addTechnicalLicense(lic, "Pharmacophore Recognition", env);
    addTechnicalLicense(lic, "Structure Search", env);
  }

  private static void convertMetabolizerLicense(License lic, String env) {
    addTechnicalLicense(lic, "Metabolizer", env);
    // One expiration value is shared by the three internal grants below, each bound to the
    // metabolizer class. The plugin grants after them compute their own expiration through
    // addTechnicalLicense.
    long expiration = LicenseStateChecker.setExpirationTime(lic);
    addInternalLicenseUsage("Standardizer", METABOLIZER_CLASS, expiration);
    addInternalLicenseUsage("Structure Search", METABOLIZER_CLASS, expiration);
    addInternalLicenseUsage("Reactor", METABOLIZER_CLASS, expiration);
    addCalculatorPlugins(lic, METABOLIZER_CLASS, null);

    if (LicenseHandler.getInstance().addTestLicenses) {
      // environments only for unit tests
      addTechnicalLicense(lic, "Reactor", "beldetia.license.util.MetabolizerStub");
      // Unlike the reactor test grants, these stub grants go through addTechnicalLicense, so they
      // carry the license's expiration instead of Long.MAX_VALUE.
      addTechnicalLicense(lic, "Charge Plugin Group", "beldetia.license.util.MetabolizerStub");
    }
  }

  private static void convertSharePointLicense(License lic, String env) {
    addTechnicalLicense(lic, "SharePoint", env);
    addTechnicalLicense(lic, "JChem Base", env);
    addTechnicalLicense(lic, "Structure Search", env);
  }

  private static void convertDocumentToStructureLicense(License lic, String env) {
    addTechnicalLicense(lic, "Document to Structure", env);
    addTechnicalLicense(lic, "Name to Structure", env);
  }

  /**
   * Each plugin goes through addTechnicalLicense, so an empty env would make the plugins valid
   * everywhere. Every caller here passes a non-empty name. A null exception grants all 15 plugins,
   * and otherwise the one matching name is skipped.
   */
  private static void addCalculatorPlugins(License lic, String env, String exception) {
    for (int i=0; i < plugins.length; i++) {
      if (exception == null || !plugins[i].equals(exception)) {
        addTechnicalLicense(lic, plugins[i], env);
      }
    }
  }

  /**
   * The built-in variant needs no License and grants each plugin as an internal usage at
   * Long.MAX_VALUE.
   */
  private static void addCalculatorPlugins(String environment) {
    for (int i=0; i < plugins.length; i++) {
      addInternalLicenseUsage(plugins[i], environment, Long.MAX_VALUE);
    }
  }

}
