/*
 * Trains one of three molecular property predictions (pKa, logP or a custom property) from a
 * molecule file given on the command line, or from standard input. main first reads the prediction
 * name from the first argument and then parses the remaining arguments as options. It then either
 * lists the stored training IDs for that prediction or feeds every molecule read by one
 * MolImporter into the matching trainer. Each trainer saves its results under the required
 * training ID. Per-molecule failures either abort the run or, with --ignore-error, are logged and
 * skipped.
 */
package beldetia.marvin;

import beldetia.calculations.pKaTeaching;
import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.training.TrainerFactory;
import beldetia.calculations.training.logp.LogPTrainer;
import beldetia.calculations.training.logp.LogPTrainerFactory;
import beldetia.formats.MolFileHandler;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.PredictorPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.logging.CustomFormatter;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Command line application for molecular property prediction training. 
 * Suppported molecular property predictions:
 * <ul>
 * <li> pKa
 * <li> Octanol/water partition coefficient (logP)
 * <li> Custom property prediction
 * </ul> 
 *
 */
public class Trainer {
    
    public static final String BASE_PARAMETER_FOLDER_NAME = "calculations/training/";

    /** The system dependent line separator. */
    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Usage text, printed together with examplestext when there are no arguments or -h/--help is
     * given.
     */
    private static final String helptext = "" +
            lineSep +
            "Molecular Property Prediction Trainer, (C) 1998-2011 Example Labs." + lineSep +
            "version " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION + lineSep +
            "Trains molecular property predictions: pKa, logP, etc." + lineSep +
            lineSep +
            "Usage:" + lineSep +
            "  cxtrain <prediction> [options] [input file (training set)]" + lineSep +
            "" + lineSep +
            "" + "Prediction: " + lineSep +
            "  pka                              train pKa prediction" + lineSep +
            "  logp                             train logP prediction" + lineSep +
            "  prediction                       train custom prediction" + lineSep +
            "" + lineSep +
            "" + "General options: " + lineSep +
            "  cxtrain -h, --help               this help message" + lineSep +
            "  -i, --training-id <training ID>  sets the training ID" + lineSep +
            "  -l, --list                       list available training ID's" + lineSep +
            "  -g, --ignore-error               continue with next molecule on error" + lineSep +
            "" + lineSep +
            "" + "pKa options: " + lineSep +
            "  -V, --validation <filepath>      validation results file path" + lineSep +
            "" + lineSep +
            "" + "logP options: " + lineSep +
            "  -t, --tag <tag name>             name of the SDFile tag that stores the" + lineSep +
            "                                   experimental logP values" + lineSep +
            "  -a, --add-built-in-training-set  add built-in logP training set" + lineSep +
            "" + lineSep +
            "" + "Custom prediction options: " + lineSep +
            "  -t, --tag <tag name>             name of the SDFile tag that stores the" + lineSep +
            "                                   experimental property values" + lineSep +
            "";

    private static final String examplestext = "" +
            lineSep +
            "Examples:" + lineSep +
            "  cxtrain pka -i mypka pKa_trainingset.sdf" + lineSep +
            "  cxtrain logp -t LOGP -i mylogp -a logP_trainingset.sdf" + lineSep +
            "  cxtrain logp --list" + lineSep +
            "  cxtrain prediction -t PAMPA -i mypampa pampa_trainingset.sdf" + lineSep;

    private static final Logger logger = Logger.getLogger(Trainer.class.getName());

    /**
     * Adds a console handler with the custom formatter and turns off parent handlers, so each
     * record is printed once in that format rather than also by the root logger; main calls it
     * once, as a second call would add a second handler.
     */
    private static void initLogger(Logger logger) {
        Handler handler = new ConsoleHandler();
        handler.setFormatter(new CustomFormatter());
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
    }

    /**
     * Prints each ID on its own line, in array order; an empty array prints nothing.
     */
    private static void printIds(String[] ids) {
        for (String id : ids) {
            System.out.println(id);
        }
    }

    /**
     * Accepted prediction names; the first argument is lowercased before it is compared against
     * these, so "LogP" is also accepted.
     */
    private static final String[] PREDICTIONS = { "pka", "logp", "prediction" };

    /**
     * Command line interface for pKa, logP, etc. prediction training.
     *
     * @param args command line arguments
     * @throws Exception if an error occurs.
     */
    public static void main(String[] args) throws Exception {

        // This first parser over all arguments is used only for the help check and for the leading
        // prediction name.
        CLQ clq = new CLQ(args, null);

        // An empty argument list or a help flag prints usage and exits before any validation.
        if ((args.length == 0) ||
                (clq.lookup("-h", "--help", "", 1, false, false) != null)
                ) {
            System.out.println(helptext + examplestext);
            return;
        }

        //prediction
        CLQ.Parameter pPrediction = clq.lookup(0, 1, "", true, false);
        // A missing prediction leaves null here, which the contains check below rejects like any
        // unknown name.
        String prediction = pPrediction != null ? pPrediction.name().toLowerCase() : null;
        if (!Arrays.asList(PREDICTIONS).contains(prediction)) {
            System.err.println("Prediction has to be one of the following: "
                    + "pka, logp, prediction.");
            return;
        }

        //prediction train clq
        String[] argsAfterPrediction = new String[args.length-1];
        // Drops the prediction name so that the option parser sees only options and the input
        // file; e.g. ["logp","-t","LOGP","x.sdf"] becomes ["-t","LOGP","x.sdf"], and args has at
        // least one element here because an empty array already returned.
        System.arraycopy(args, 1, argsAfterPrediction, 0, args.length-1);
        clq = new CLQ(argsAfterPrediction, null);

        //list
        boolean listIds = clq.lookup("-l", "--list", "", 1, false, false) != null;

        // Listing returns before the training ID check, so "cxtrain logp --list" needs no -i.
        if (listIds) {
            // pKa lists correction library IDs, logP lists its training IDs, and any other
            // accepted name ("prediction") lists the custom predictor's training IDs.
            if (prediction.equalsIgnoreCase("pka")) {
                printIds(pKaPlugin.getCorrectionLibraryIds());
            } else if (prediction.equalsIgnoreCase("logp")) {
                printIds(logPPlugin.getTrainingIds());
            } else {
                printIds(PredictorPlugin.getTrainingIds());
            }
            return;
        }

        // ignore error
        boolean ignoreError =
                clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;

        //training id
        CLQ.Parameter pTrainingId = clq.lookup("-i", "--training-id", "", 2, false, false);
        // Falls back to the alternate spellings -I / --trainingid when the documented option is
        // absent.
        if (pTrainingId == null) {
            pTrainingId = clq.lookup("-I", "--trainingid", "", 2, false, false);
        }
        String trainingId = pTrainingId != null ? pTrainingId.getString() : null;
        // All training modes need an ID because results are saved under it.
        if (trainingId == null) {
            System.err.println("Training ID is missing. Use the --training-id option to specify the training ID.");
            return;
        }

        //validation file path
        CLQ.Parameter pValidationFilePath = clq.lookup("-V", "--validation", "", 2, false, false);
        // Used only by the pKa branch; null when -V is not given.
        String validationFilePath = pValidationFilePath != null ? pValidationFilePath.getString() : null;

        //tag
        CLQ.Parameter pTag = clq.lookup("-t", "--tag", "", 2, false, false);
        // Used by the logP and custom branches; logP can detect a tag itself, but custom
        // prediction cannot.
        String tag = pTag != null ? pTag.getString() : null;

        //add built in training set (for logP)
        boolean addBuiltInTrainingSet =
                clq.lookup("-a", "--add-built-in-training-set", "", 1, false, false) != null;


        //pH given => logD training
        CLQ.Parameter pHValue = clq.lookup("-H", "--pH", "", false, false);

        //input file
        MolImporter importer = null;
        String input = null;
        // If clq.notUsed() returns a value, it is taken as the input file path; otherwise
        // molecules are read from standard input.
        if ((input = clq.notUsed()) != null) {
            importer = new MolImporter(input);
        } else {
            importer = new MolImporter(System.in);
        }

        // Set up only after all argument checks have passed, just before training starts.
        initLogger(logger);

        // The prediction name is one of the three accepted values, so the final else handles
        // exactly "prediction".
        if (prediction.equalsIgnoreCase("pka")) {
            
            if (importer != null) {
                // pKa training reads the importer itself and writes to the validation file only
                // when -V gave a path (null otherwise).
                pKaTeaching.calculatepKaIncrements(importer, trainingId, validationFilePath);
            }

        } else if (prediction.equalsIgnoreCase("logp")) {
           
            if (importer != null) {

                //no tag specified
                if (tag == null) {
                    // Without --tag, the field names in the input file are collected, and a known
                    // logP field is picked from them; when reading standard input the file name is
                    // null and no fields are collected, so the run stops with an error.
                    String filename = importer.getFileName();
                    Vector<String> fields = new Vector<String>();

                    if (filename != null) {
                        MolFileHandler.collectFileInfo(new FileInputStream(filename), 1, fields);
                    }

                    // LOGP wins over FIELD_0 when both fields are present.
                    if (fields.contains("LOGP")) {
                        tag = "LOGP";
                    } else if (fields.contains("FIELD_0")) {
                        tag = "FIELD_0";
                    }

                    if (tag == null) {
                        System.err.println("Error: no SDFile tag specified. " +
                                "Use the --tag option to specify the name " +
                                "of the field which contains the logP values.");
                        return;
                    }
                    // Goes to stderr so that it is kept apart from any output on stdout.
                    System.err.println("No SDFile tag specified, reading logP values from field: " + tag);
                }

                LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer();
                // A pH value given with -H/--pH is passed to the trainer before any molecule is
                // added.
                if (pHValue != null) {
                    trainer.setPH(pHValue.getDouble());
                }

                // The built-in set is added before the user's molecules, and a failure aborts the
                // run before any of them is read.
                if (addBuiltInTrainingSet) {
                    if (!trainer.addPrimerData()) {
                        throw new PluginException("Failed to add built-in logP training set.");
                    }
                }

                Molecule mol = null;
                int counter = 0;
                // counter is 1-based and counts every molecule read, including failing ones, so
                // the warning names the molecule's position in the input, e.g. "molecule 3" for
                // the third record.
                while ((mol = importer.read()) != null) {
                    counter++;
                    try {
                        // Every Exception from add is caught here, so with --ignore-error any
                        // failing molecule is skipped, not just one with a malformed value.
                        trainer.add(mol, tag);
                    } catch (Exception e) {
                        if (!ignoreError) {
                            logger.log(Level.WARNING,
                                "Invalid property at molecule " + counter + ": \"" + mol.getProperty(tag) + "\".");
                            // Rethrowing ends main before saveResults, so nothing is saved for
                            // this training ID.
                            throw e;
                        } else {
                            logger.log(Level.WARNING,
                                "Ignored invalid property at molecule " + counter + ": \"" + mol.getProperty(tag) + "\".");
                        }
                    }
                }

                // Results are saved once, after the whole input has been consumed.
                trainer.saveResults(trainingId);
            }

        } else {
            // custom prediction

            AtomicContributionBasedTrainer trainer = TrainerFactory.createAtomicContributionBasedTrainer();
            
            // Custom training has no tag detection, so without --tag nothing is read or saved.
            if (importer != null && tag != null) {

                Molecule mol = null;
                int counter = 0;
                while ((mol = importer.read()) != null) {
                    counter++;
                    try {
                        // Only IllegalArgumentException is handled below; any other exception from
                        // add propagates whatever --ignore-error says.
                        trainer.add(mol, tag);
                    } catch (IllegalArgumentException e) {
                        if (!ignoreError) {
                            logger.log(Level.WARNING,
                                "Invalid property at molecule " + counter + ": \"" + mol.getProperty(tag) + "\".");
                            throw e;
                        } else {
                            logger.log(Level.WARNING,
                                "Ignored invalid property at molecule " + counter + ": \"" + mol.getProperty(tag) + "\".");
                        }
                    }
                }

                // Saved with "general" as the first argument alongside the training ID, after all
                // molecules have been added.
                trainer.saveResults("general", trainingId);

            } else if (tag == null) {
                System.err.println("Error: no SDFile tag specified. " +
                        "Use the --tag option to specify the name " +
                        "of the field which contains the measured " +
                        "molecular property values.");
            }

        }
    }
}
