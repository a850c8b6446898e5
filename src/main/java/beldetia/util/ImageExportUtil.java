/*
 * Builds comma-separated option strings for image exporters from a Properties map, merges user
 * settings, GUI properties and image bounds into such a map, and drives one shared EMF exporter.
 * The output of mergeProperties is meant to feed createImageExporterParameter, whose result
 * becomes the exporterParamStr of createEMF or generateEMFToFile. startEMFGenerator creates the
 * exporter and warms it up on a low-priority background thread, and ensureGeneratorState joins
 * that thread before any export uses it. All generator state is held in static fields, and a
 * failure clears the enabled flag, after which the EMF methods return null or false.
 * releaseNewEMFGenerator waits for the loader, releases the exporter and lets a later call start
 * it again.
 */
package beldetia.util;

import beldetia.common.util.ColorParser;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import java.awt.Rectangle;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * All state is static and shared by every caller, so the EMF generator exists at most once per
 * class loader.
 */
public class ImageExportUtil {

    /**
     * Starts true and is cleared by any failure, an unsupported platform or
     * disableNewEmfGenerator; nothing in this class sets it back to true, so once it is cleared,
     * EMF exports stay off for the rest of the run.
     */
    private static boolean newEMFGeneratorEnabled = true;
    /**
     * Assigned on the loader thread; readers reach it only after joining that thread, and the join
     * makes the assignment visible to them.
     */
    private static EMFExporter emfExporter;
    /**
     * Set once the loader thread has been launched, not once it has succeeded;
     * releaseNewEMFGenerator resets it so the generator can be started again.
     */
    private static boolean emfExporterStarted = false;
    /**
     * Kept after it finishes so later callers can join it; joining a thread that has already ended
     * returns at once.
     */
    private static Thread loader = null;
    private static Logger log = ClipboardHandler.getLog();

    /**
     * Only static methods are offered, so no instances are created.
     */
    private ImageExportUtil() {

    }

    /**
     * Parses the properties of the <code>settings</code> parameter and adds
     * the parsed parameters to the format String.
     * @return An argument string for the image exporters
     */
    public static String createImageExporterParameter(Properties settings, String format, MDocument doc) {
        // With null settings, the result is only the format, with any trailing comma dropped.
        // Example: settings {width=200} and format "png" give "png:w200,wireframe". The missing
        // chirality value makes parseInt throw, which is ignored; isSketcher is absent, so the
        // view branch runs; dimension is absent, so the 3D background key is checked and found
        // unset.
        StringBuffer sb = new StringBuffer();

        String fmt;
        // The trailing comma is dropped only when no options will follow it.
        if (format.endsWith(",") && settings == null) {
            fmt = format.substring(0, format.length() - 1);
        } else {
            fmt = format;
        }
        sb.append(fmt);

        if (null != settings) {
            // Adds the separator between format and options unless the format already contains
            // one.
            if (!fmt.contains(":")) {
                sb.append(":");
            }
            if (null != settings.get("width")) {
                sb.append("w");
                sb.append(settings.get("width"));
                sb.append(",");
                // An explicit size overrides scaling. This removes the key from the caller's own
                // settings object, so the scale entry further down is skipped and the change
                // persists after the call.
                settings.remove("imageScale");
            }
            if (null != settings.get("height")) {
                sb.append("h");
                sb.append(settings.get("height"));
                sb.append(",");
                settings.remove("imageScale");
            }
			// Writes one entry per set whose colour is not -1, each as prefix, index, colour, then
			// a colon.
			if ("true".equals(settings.get("setColoringEnabled")) && doc != null) {
				sb.append("setcolors");
	            // The colon after the keyword is added only when at least one set exists;
	            // otherwise "setcolors" stands alone.
	            if (doc.getAtomSetSize() > 0  ||  doc.getBondSetSize() > 0  ||  doc.getExtraLabelSetSize() > 0) {
	            	sb.append(":");
	            }
	            for (int i = 0; i < doc.getAtomSetSize(); i++) {
	            	if (doc.getAtomSetRGB(i) != -1) {
	            		sb.append("a" + i + ":" + ColorParser.toString(doc.getAtomSetRGB(i)) + ":");
	            	}
	            }
	            for (int i = 0; i < doc.getBondSetSize(); i++) {
	            	if (doc.getBondSetRGB(i) != -1) {
	            		sb.append("b" + i + ":" + ColorParser.toString(doc.getBondSetRGB(i)) + ":");
	            	}
	            }
	            for (int i = 0; i < doc.getExtraLabelSetSize(); i++) {
	            	if (doc.getExtraLabelSetRGBs(i) != -1) {
	            		sb.append("l" + i + ":" + ColorParser.toString((int)doc.getExtraLabelSetRGBs(i)) + ":");
	            	}
	            }
	            
	            // Strips the dangling colon left by the last entry or by the keyword. Example:
	            // atom set 0 coloured and nothing else gives "setcolors:a0:<colour>:", trimmed to
	            // "setcolors:a0:<colour>". If every set has colour -1, "setcolors:" is trimmed to
	            // "setcolors".
	            if (sb.lastIndexOf(":") == sb.length() - 1) {
	            	sb.deleteCharAt(sb.length() - 1);
	            }
				
				sb.append(",");
			}
                         
            try {
                // Integer.parseInt throws NumberFormatException on a missing (null) or non-numeric
                // value, and the catch below turns that into no chirality option. Numbers other
                // than 0, 1 and 2 also add nothing.
                switch (Integer.parseInt((String) settings.get("chiralitySupport"))) {    
                    case 0: sb.append("chiral_off,");
                        break;
                    case 1: sb.append("chiral_selected,");
                        break;
                    case 2: sb.append("chiral_all,");
                        break;
                }
            } catch (NumberFormatException nfe) {/*missing or invalid chirality parameter, ignored*/}
            if (null != settings.get("imageScale")) {
                sb.append("scale" + settings.get("imageScale") + ",");
            }

            if (null != settings.get("maxScale")) {
                sb.append("maxscale" + settings.get("maxScale") + ",");
            }

            if (null != settings.get("atomsize")) {
                sb.append("atsiz" + settings.get("atomsize") + ",");
            }

            if (null != settings.get("atomFont")) {
                sb.append("atomFont:" + settings.get("atomFont") + ",");
            }

            if (null != settings.get("bondSpacing")) {
                sb.append("bondw" + settings.get("bondSpacing") + ",");
            }

            if (null != settings.get("wireThickness")) {
                sb.append("wireThickness" + settings.get("wireThickness") + ",");
            }

            if (null != settings.get("stickThickness")) {
                sb.append("stickThickness" + settings.get("stickThickness") + ",");
            }

            if (null != settings.get("ballRadius")) {
                sb.append("ballRadius" + settings.get("ballRadius") + ",");
            }

            // The value is appended as a bare token, with no prefix.
            if (null != settings.get("colorScheme")) {
                sb.append(settings.get("colorScheme") + ",");
            }

            if ("false".equals(settings.get("rgroupsVisible"))) {
                sb.append("noRGroups,");
            }
            // Boolean.valueOf is true only for "true" (any case), so a missing isSketcher selects
            // the view keys in the else branch.
            if (Boolean.valueOf((String) settings.get("isSketcher"))) {
                if (null != settings.get("sketchImplicitH")) {
                    sb.append("H_" + settings.get("sketchImplicitH") + ",");
                }
                if (null != settings.get("sketchAnyBond")) {
                    sb.append("anybond_" + settings.get("sketchAnyBond") + ",");
                }
                if (null != settings.get("sketchCarbonVisibility")) {
                    sb.append("cv_" + settings.get("sketchCarbonVisibility") + ",");
                }
                // A dimension below 3 selects the 2D background. A missing dimension falls through
                // to the 3D branch. Each background is written only when it differs from the
                // literal compared against.
                if (null != settings.get("dimension") && Integer.parseInt((String) settings.get("dimension")) < 3) {
                    if (null != settings.get("sketchMolbg2d") && !settings.get("sketchMolbg2d").equals("#ffffff")) {
                        sb.append(settings.get("sketchMolbg2d") + ",");
                    }
                } else {
                    if (null != settings.get("sketchMolbg3d") && !settings.get("sketchMolbg3d").equals("#000000")) {
                        sb.append(settings.get("sketchMolbg3d") + ",");
                    }
                }
                if ("true".equals(settings.get("valenceErrorVisible"))) {
                    sb.append("valenceErrorVisible,");
                }
                if (null != settings.get("sketchLigandOrderVisibility")) {
                    String val = settings.getProperty("sketchLigandOrderVisibility");
                    // This one value is shortened before being written; any other value passes
                    // through unchanged.
                    if (val.equals("showOnlyWithDefinition")) {
                        val = "withDef";
                    }
                    sb.append("ligandOrderVisibility_" + val + ",");
                }
            } else {
                if (null != settings.get("viewImplicitH")) {
                    sb.append("H_" + settings.get("viewImplicitH") + ",");
                }
                if (null != settings.get("viewAnyBond")) {
                    sb.append("anybond_" + settings.get("viewAnyBond") + ",");
                }
                if (null != settings.get("viewCarbonVisibility")) {
                    sb.append("cv_" + settings.get("viewCarbonVisibility") + ",");
                }
                // Same 2D/3D choice as the sketcher branch, but read from the view keys.
                if (null != settings.get("dimension") && Integer.parseInt((String) settings.get("dimension")) < 3) {
                    if (null != settings.get("viewMolbg2d") && !settings.get("viewMolbg2d").equals("#ffffff")) {
                        sb.append(settings.get("viewMolbg2d") + ",");
                    }
                } else {
                    if (null != settings.get("viewMolbg3d") && !settings.get("viewMolbg3d").equals("#000000")) {
                        sb.append(settings.get("viewMolbg3d") + ",");
                    }
                }
                if ("true".equals(settings.get("valenceErrorVisibleInView"))) {
                    sb.append("valenceErrorVisible,");
                }
                if (null != settings.get("viewLigandOrderVisibility")) {
                    String val = settings.getProperty("viewLigandOrderVisibility");
                    if (val.equals("showOnlyWithDefinition")) {
                        val = "withDef";
                    }
                    sb.append("ligandOrderVisibility_" + val + ",");
                }
            }
            if (Boolean.valueOf((String) settings.get("noAntialias"))) {
                sb.append("noantialias,");
            }

            if (Boolean.valueOf((String) settings.get("atomMappingVisible"))) {
                sb.append("amap,");
            }
            if (Boolean.valueOf((String) settings.get("atomNumbersVisible"))) {
                sb.append("anum,");
            }

            if (Boolean.valueOf((String) settings.get("atomPropertiesVisible"))) {
                sb.append("aprop,");
            }

            if (Boolean.valueOf((String) settings.get("valencePropertyVisible"))) {
                sb.append("valprop,");
            }

            if (Boolean.valueOf((String) settings.get("ligandErrorVisible"))) {
                sb.append("liganderr,");
            }

            // Lone pairs are written as "lpexpl" unless auto-calculation is explicitly "true", in
            // which case "lp" is used.
            if (Boolean.valueOf((String) settings.get("lonePairsVisible"))) {
                if (!Boolean.valueOf((String) settings.get("lonePairsAutoCalc"))) {
                    sb.append("lpexpl,");
                } else {
                    sb.append("lp,");
                }
            }

            // The option to hide atom symbols applies only when the dimension is present and
            // greater than 2.
            if (null != settings.get("dimension") && Integer.parseInt((String) settings.get("dimension")) > 2) {
                if (Boolean.valueOf((String) settings.get("noAtomSymbols3D"))) {
                    sb.append("noatsym,");
                }
            }

            if (Boolean.valueOf((String) settings.get("EZVisible"))) {
                sb.append("ez,");
            }

            if (null != settings.get("downWedge")) {
                sb.append("downwedge_" + settings.get("downWedge") + ",");
            }

            if (null != settings.get("coordinateBondStyle")) {
                sb.append("coordBondStyle_" + settings.get("coordinateBondStyle") + ",");
            }
            
            if (null != settings.get("coordinateBondStyleAtMulticenter")) {
                sb.append("coordBondStyleAtMulticenter_" + settings.get("coordinateBondStyleAtMulticenter") + ",");
            }
            
            if ("true".equals(settings.get("grinvVisible"))) {
                sb.append("grinvVisible,");
            }

            if ("true".equals(settings.get("bondLengthVisible"))) {
                sb.append("bondLengthVisible,");
            }

            if ("true".equals(settings.get("absLabelVisible"))) {
                sb.append("absLabelVisible,");
            }

            if ("true".equals(settings.get("transbg"))) {
                sb.append("transbg,");
            }

            // This is the only token written without a trailing comma, so whenever settings is
            // non-null the string ends with a rendering name. Without the new generator,
            // "wireframe" is always used.
            if (newEMFGeneratorEnabled && settings.get("rendering") != null) {
                sb.append(settings.get("rendering"));
            } else {
                sb.append("wireframe");
            }
        }
        return sb.toString();
    }

    /**
     * Merges the <code>UserSettings</code> and the <code>MPropertyContainer</code>
     * into a new <code>Properties</code> list.
     * @param settings The UserSettings to be global options
     * @param guiprops The PropertyContainer containing all gui parameters, can be null
     * @param r the image bounds supplying width and height, can be null
     * @return A <code>Properties</code> list merged from the <code>UserSettings</code>
     * <code>PropertyContainer</code>
     */
    public static Properties mergeProperties(UserSettings settings, MPropertyContainer guiprops, Rectangle r) {
        // Later puts overwrite earlier ones: GUI properties override user settings for the same
        // key, and the rectangle's size overrides both. The width and height set here then make
        // createImageExporterParameter drop imageScale.
        Properties props = new Properties();

        props.putAll(settings.getPropertyMap());

        if (null != guiprops) {
            String[] gpkeys = guiprops.getKeys();
            for (int i = 0; i < gpkeys.length; i++) {
                props.setProperty(gpkeys[i], guiprops.getString(gpkeys[i]));
            }
        }
        if (null != r) {
            props.setProperty("width", Integer.toString(r.width));
            props.setProperty("height", Integer.toString(r.height));
        }
        return props;
    }

    /**
     * Starts a background thread that triggers the initialization of the new EMF generator.
     */
    public static synchronized void startEMFGenerator() {
        // Synchronized, so concurrent callers cannot launch two loader threads.
        log.entering("ExportUtil", "startEMFGenerator");
        if (emfExporterStarted) {
            log.info("EmfExporter has already started.");
            log.exiting("ImageExportUtil", "startEMFGenerator");
            return;
        }

        // When the platform is unsupported, the method returns before setting emfExporterStarted,
        // so every later call repeats this check.
        if (!Jacob.getInstance().isSupported()) {
            newEMFGeneratorEnabled = false;
        }

        if (!newEMFGeneratorEnabled) {
            log.fine("New EMF generator failed and disabled, returning.");
            return;
        }

        loader = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    log.fine("Starting new EMF Exporter.");
                    // The warm-up exports an empty document. This way the exporter is created and
                    // its first export, which may fail, happens on this thread before real work
                    // arrives.
                    emfExporter = Jacob.getInstance().getEMFExporter();
                    emfExporter.setFormat("mrv");
                    emfExporter.setMolecule("<?xml version=\"1.0\" ?><cml><MDocument></MDocument></cml>");
                    emfExporter.setParams("emf");
                    log.fine("Starting export empty molecule to binary format.");
                    emfExporter.exportToEMFBinary();
                    log.fine("Success.");
                } catch (Throwable ex) {
                    log.throwing("ExportUtil", "startEMFGenerator", ex);
                    newEMFGeneratorEnabled = false;
                    log.fine("Failure.");
                }
            }
        });
        loader.setPriority(Thread.MIN_PRIORITY);
        loader.start();
        log.fine("Initialization has been enqueued for processing.");
        // Marks the generator as started once the thread is queued, even though the thread may
        // still be running or may fail later.
        emfExporterStarted = true;
    }

    public static void disableNewEmfGenerator() {
        log.entering("ExportUtil", "disableNewEmfGenerator");
        // Releases first because releaseNewEMFGenerator resets emfExporterStarted. Clearing the
        // flag afterwards makes any later startEMFGenerator return early.
        releaseNewEMFGenerator();
        newEMFGeneratorEnabled = false;
        log.exiting("ExportUtil", "disableNewEmfGenerator");
    }

    /**
     * Creates an EMF image from the given molecule source.
     *
     * @param mrvSource The source of the molecule in mrv format.
     * @param exporterParamStr The parameters for image exporting.
     * @return the EMF image bytes, or null if the generator is not available or failed.
     */
    public static byte[] createEMF(String mrvSource, String exporterParamStr) {
        log.entering("ExportUtil", "createEMF");
        log.fine("Ensure that new EMF generator architecture is started.");
        // Blocks until initialization has finished, so the exporter checked below is fully set up
        // or the flag is already cleared.
        ensureGeneratorState();
        if (newEMFGeneratorEnabled) {
            try {
                log.fine("creating EMF");
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(mrvSource);
                emfExporter.setParams(exporterParamStr);
                return emfExporter.exportToEMFBinary();
            } catch (Throwable ex) {
                log.throwing("ExportUtil", "createEMF", ex);
                newEMFGeneratorEnabled = false;
            }
        }

        log.fine("Generator could not be initialized.");
        return null;
    }

    /**
     * Creates an EMF file and saves it to the file denoted with the third parameter.
     * @param mrvSource The source of the molecule in mrv format.
     * @param exporterParamStr The parameters for image exporting.
     * @param fileName The name of the file to write image to.
     * @return Success indicator.
     */
    public static boolean generateEMFToFile(String mrvSource, String exporterParamStr, String fileName) {
        // Same sequence as createEMF, but it writes to fileName and reports the outcome as a
        // boolean. Exceptions are not logged here.
        ensureGeneratorState();

        if (newEMFGeneratorEnabled) {
            try {
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(mrvSource);
                emfExporter.setParams(exporterParamStr);
                emfExporter.exportToFile(fileName);
                return true;
            } catch (Throwable ex) {
                newEMFGeneratorEnabled = false;
            }
        }
        return false;
    }

    private static void ensureGeneratorState() {
        log.entering("ExportUtil", "ensureGeneratorState");
        // The support check runs on every export, not only at start, and an unsupported platform
        // tears down any existing exporter.
        if (!Jacob.getInstance().isSupported()) {
            disableNewEmfGenerator();
        }
        if (!emfExporterStarted) {
            log.fine("New EMF generator has not been started yet, starting it.");
            // If the generator is already disabled, startEMFGenerator returns without creating a
            // thread, and loader keeps whatever value it had.
            startEMFGenerator();
        }
        try {
            log.fine("Waiting EMF generator initialization finish.");
            if (loader != null) {
                loader.join();
            }
            // A null exporter after the join means the warm-up did not produce one, so the
            // generator is disabled.
            if (emfExporter == null) {
                newEMFGeneratorEnabled = false;
            }
            log.fine("EMF generator started.");
        } catch (InterruptedException e) {
            log.throwing("ExportUtil", "ensureGeneratorState", e);
            log.fine("Starting of new EMF generator has been cancelled.");
            newEMFGeneratorEnabled = false;
        }
        log.exiting("ExportUtil", "ensureGeneratorState");
    }

    public static void releaseNewEMFGenerator() {
        log.entering("ImageExportUtil", "releaseNewEMFGenerator");
        if (loader != null) {
            try {
                // Waits for any running initialization so that the exporter is not released while
                // the loader is still setting it up. An interrupt here is ignored and release goes
                // ahead.
                loader.join();
            } catch (InterruptedException e) {
            }
        }
        if (emfExporter != null) {
            log.fine("EMFExporter not null, dispose and release.");
            try {
                emfExporter.release();
                log.fine("Disposed and released the new emf exporter.");
            } catch (Throwable e) {
                // A release failure is logged only; the reference is still cleared below.
                log.throwing("ImageExportUtil", "releasePermanentResources", e);
            }
        }
        // Clearing both fields lets a later startEMFGenerator create a fresh exporter, provided
        // the enabled flag is still set.
        emfExporter = null;
        emfExporterStarted = false;
        log.fine("EmfExport reference set to null.");
        log.exiting("ImageExportUtil", "releaseNewEMFGenerator");
    }
}
