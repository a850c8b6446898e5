/*
 * Reads molecules from files, literal structure strings or standard input, runs a configured set
 * of structure checkers on each one, optionally applies fixers, and routes each molecule to an
 * accepted or a discarded output. It can also write a tab-separated report and a log. run parses
 * the arguments into options and either prints help or prepares the log stream, the configuration
 * reader and the two output streams, then hands every input to processInput. The output and
 * discarded exporters and the report writer are created lazily on first use and kept in fields, so
 * every input of one run writes into the same outputs. They are closed once at the end of run, on
 * both the normal and the failing path.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.Molecule;

import com.beust.jcommander.JCommander;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Command-line entry point whose instance holds the state of one run: run fills the options, and
 * the stream and exporter fields it sets up are read by processInput and the lazy getters, so no
 * helper may be called before run has parsed the arguments.
 */
public final class StructureCheck {

  /**
   * Platform line separator, used both to build the help text and to end check-mode report lines.
   */
  private static final String LINE_SEP = System.getProperty("line.separator");
  /**
   * Usage text, printed only by printHelp when help is requested or no configuration was given.
   */
  private static final String HELP_STRING =
           "StructureCheck " + VersionInfo.MARVIN_MAJOR_VERSION + ", (C) 1999-2011 Example Labs Ltd." + LINE_SEP
          + "Licenses of additionally used third party programs can be found in license.html" + LINE_SEP
          + "Online version: http://www.vendor.example/marvin/license.html" + LINE_SEP
          + "Molecule checker." + LINE_SEP
          + "Usage:" + LINE_SEP
          + "  structurecheck [input file(s)/string(s)] -c <config file/string> [options]" + LINE_SEP
          + LINE_SEP
          + "General options:" + LINE_SEP
          + "  -m, --mode <operationmode>          mode of the operation: fix or check " + LINE_SEP
          + "                                      default mode is check " + LINE_SEP
          + "      <operationmode> = [fix|check]   " + LINE_SEP
          + "      check - only check is executed, does not modify molecules" + LINE_SEP
          + "      fix   - fixes molecules containing structure errors whenever possible" + LINE_SEP
          + "  -x                                  fix mode (deprecated, use --mode fix)" + LINE_SEP
          + "Input options:" + LINE_SEP
          + "  -c, --config <filepath|string>      action string configuration" + LINE_SEP
          + "                                      actions separated by \"..\"," + LINE_SEP
          + "                                      valid checker actions are:" + LINE_SEP
          + "                                      - 3d" + LINE_SEP
          + "                                        (detect atoms with 3D coordinates)" + LINE_SEP
          + "                                      - abbrevgroup" + LINE_SEP
          + "                                        (detect abbreviated groups)" + LINE_SEP
          + "                                      - abbrevgroup:expanded=true" + LINE_SEP
          + "                                        (detect expanded abbreviated groups)" + LINE_SEP
          + "                                      - abbrevgroup:contracted=true" + LINE_SEP
          + "                                        (detect contracted abbreviated groups)" + LINE_SEP
          + "                                      - alias" + LINE_SEP
          + "                                        (detect atoms with alias)" + LINE_SEP
          + "                                      - aromaticity" + LINE_SEP
          + "                                        (detect aromaticity errors)" + LINE_SEP
          + "                                      - aromaticity:type=[basic,loose,general]" + LINE_SEP
          + "                                        (detect aromaticity errors" + LINE_SEP
          + "                                        with the given aromatization type)" + LINE_SEP
          + "                                      - atommap" + LINE_SEP
          + "                                        (detect atoms with map number)" + LINE_SEP
          + "                                      - atomqueryproperty" + LINE_SEP
          + "                                        (detect atom query properties)" + LINE_SEP
          + "                                      - atomqueryproperty:H=[true,false]:" + LINE_SEP
          + "                                        X=[true,false]:" + LINE_SEP
          + "                                        D=[true,false]:" + LINE_SEP
          + "                                        R=[true,false]:" + LINE_SEP
          + "                                        h=[true,false]:" + LINE_SEP
          + "                                        r=[true,false]:" + LINE_SEP
          + "                                        a=[true,false]:" + LINE_SEP
          + "                                        s=[true,false]:" + LINE_SEP
          + "                                        u=[true,false]:" + LINE_SEP
          + "                                        rb=[true,false]:" + LINE_SEP
          + "                                        (detect hydrogen count/" + LINE_SEP
          + "                                        connection count/explicit connection" + LINE_SEP
          + "                                        count/ring count/implicit hydrogen" + LINE_SEP
          + "                                        count/smallest ring count/aromaticity/" + LINE_SEP
          + "                                        substitution count/unsaturation/ring" + LINE_SEP
          + "                                        bond count atom query properties)" + LINE_SEP
          + "                                      - atomvalue" + LINE_SEP
          + "                                        (detect atoms with atom value)" + LINE_SEP
          + "                                      - attacheddata" + LINE_SEP
          + "                                        (detect atoms with attached data)" + LINE_SEP
          + "                                      - bondangle" + LINE_SEP
          + "                                        (detect unpreferred bond angles" + LINE_SEP
          + "                                        in 2d)" + LINE_SEP
          + "                                      - bondlength" + LINE_SEP
          + "                                        (detect bonds that are too long" + LINE_SEP
          + "                                        or too short)" + LINE_SEP
          + "                                      - chiralflag" + LINE_SEP
          + "                                        (detect non-chiral molecules with" + LINE_SEP
          + "                                        chiral flag)" + LINE_SEP
          + "                                      - coordsystem" + LINE_SEP
          + "                                        (detect invalid coordination systems)" + LINE_SEP
          + "                                      - covalentcounterion" + LINE_SEP
          + "                                        (detect covalent counterions)" + LINE_SEP
          + "                                      - crosseddoublenond" + LINE_SEP
          + "                                        (detect crossed double bonds)" + LINE_SEP
          + "                                      - empty" + LINE_SEP
          + "                                        (detect items without atoms)" + LINE_SEP
          + "                                      - explicith" + LINE_SEP
          + "                                        (detect explicit hydrogens)" + LINE_SEP
          + "                                      - explicith:lonely=[true,false]:" + LINE_SEP
          + "                                        mapped[true,false]:" + LINE_SEP
          + "                                        charged=[true,false]:" + LINE_SEP
          + "                                        isotopic=[true,false]:" + LINE_SEP
          + "                                        radical=[true,false]:" + LINE_SEP
          + "                                        wedged=[true,false]" + LINE_SEP
          + "                                        (detect lonely/charged/mapped/isotopic" + LINE_SEP
          + "                                        radical/wedged explicit hydrogens)" + LINE_SEP
          + "                                      - explicitlp" + LINE_SEP
          + "                                        (detect explicit lone pairs)" + LINE_SEP
          + "                                      - isotope" + LINE_SEP
          + "                                        (detect isotopes)" + LINE_SEP
          + "                                      - metallocene" + LINE_SEP
          + "                                        (detect incorrect metallocene" + LINE_SEP
          + "                                        representations)" + LINE_SEP
          + "                                      - missingatommap" + LINE_SEP
          + "                                        (detect atoms without map numbers)" + LINE_SEP
          + "                                      - multicenter" + LINE_SEP
          + "                                        (detect multicenters)" + LINE_SEP
          + "                                      - multicomponent" + LINE_SEP
          + "                                        (detect molecules containing" + LINE_SEP
          + "                                        disconnected parts)" + LINE_SEP
          + "                                      - moleculecharge" + LINE_SEP
          + "                                        (detect non-neutral molecules)" + LINE_SEP
          + "                                      - ocr" + LINE_SEP
          + "                                        (detect structures that are probably" + LINE_SEP
          + "                                        not chemical structures but originated" + LINE_SEP
          + "                                        from other drawings, usually results of" + LINE_SEP
          + "                                        incorrect optical structure" + LINE_SEP
          + "                                        recognition)" + LINE_SEP
          + "                                      - overlappingAtoms" + LINE_SEP
          + "                                        (detect atoms that are too close to" + LINE_SEP
          + "                                        each other)" + LINE_SEP
          + "                                        (detect bonds that are too close to" + LINE_SEP
          + "                                        each other)" + LINE_SEP
          + "                                      - pseudoatom" + LINE_SEP
          + "                                        (detect pseudo atoms)" + LINE_SEP
          + "                                      - queryatom" + LINE_SEP
          + "                                        (detect query atoms)" + LINE_SEP
          + "                                      - querybond" + LINE_SEP
          + "                                        (detect query bonds)" + LINE_SEP
          + "                                      - racemate" + LINE_SEP
          + "                                        (detect asymmetric tetrahedral atoms" + LINE_SEP
          + "                                        without specific stereo configuration)" + LINE_SEP
          + "                                      - radical" + LINE_SEP
          + "                                        (detect radical atoms)" + LINE_SEP
          + "                                      - ratom:all=[true,false]:" + LINE_SEP
          + "                                        disconnected=[true,false]:" + LINE_SEP
          + "                                        generic=[true,false]:" + LINE_SEP
          + "                                        linker=[true,false]:" + LINE_SEP
          + "                                        nested=[true,false]:" + LINE_SEP
          + "                                        (detect all/disconnected/generic" + LINE_SEP
          + "                                        linker/nested R-atoms)" + LINE_SEP
          + "                                      - rare" + LINE_SEP
          + "                                        (detect rare elements)" + LINE_SEP
          + "                                      - reactionmap" + LINE_SEP
          + "                                        (detect reactions with invalid" + LINE_SEP
          + "                                        atom mapping)" + LINE_SEP
          + "                                      - rgroupattachmenterror" + LINE_SEP
          + "                                        (detect R-group attachment errors)" + LINE_SEP
          + "                                      - rgroupreferenceerror:" + LINE_SEP
          + "                                        missingratom=[true,false]:" + LINE_SEP
          + "                                        missingrgroup=[true,false]:" + LINE_SEP
          + "                                        selfreference=[true,false]:" + LINE_SEP
          + "                                        (detect missing R-atom/" + LINE_SEP
          + "                                        missing R-group/invalid attachment/" + LINE_SEP
          + "                                        self reference errors in R-group" + LINE_SEP
          + "                                        definitions)" + LINE_SEP
          + "                                      - ringstrainerror" + LINE_SEP
          + "                                        (detect small rings with " + LINE_SEP
          + "                                        trans or cumulative double bonds," + LINE_SEP
          + "                                        or triple bond)" + LINE_SEP
          + "                                      - solvent" + LINE_SEP
          + "                                        (detect common solvents appearing" + LINE_SEP
          + "                                        by a main component)" + LINE_SEP
          + "                                      - staratom" + LINE_SEP
          + "                                        (detect star atoms)" + LINE_SEP
          + "                                      - substructure:reactionSmarts=[smarts]" + LINE_SEP
          + "                                        (detects if the give smarts" + LINE_SEP
          + "                                        structure could be found as" + LINE_SEP
          + "                                        a substructure of the" + LINE_SEP
          + "                                        original molecule)" + LINE_SEP
          + "                                      - unbalancedreaction" + LINE_SEP
          + "                                        (detect reactions with orphan atoms)" + LINE_SEP
          + "                                      - valence" + LINE_SEP
          + "                                        (detect valence errors)" + LINE_SEP
          + "                                      - valenceproperty" + LINE_SEP
          + "                                        (detect atoms with valence properties)" + LINE_SEP
          + "                                      - valenceproperty:defaultvalence=true" + LINE_SEP
          + "                                        (detect atoms with default valence" + LINE_SEP
          + "                                        properties)" + LINE_SEP
          + "                                      - valenceproperty:nondefaultvalence=true" + LINE_SEP
          + "                                        (detect atoms with default valence" + LINE_SEP
          + "                                        properties)" + LINE_SEP
          + "                                      - wedge" + LINE_SEP
          + "                                        (detect incorrect wedge bonds)" + LINE_SEP
          + "                                      - wigglydoublebond" + LINE_SEP
          + "                                        (detects non_stereo double bonds" + LINE_SEP
          + "                                        with wiggly representation)" + LINE_SEP
          + "                                        connected to a double bond)" + LINE_SEP
          + LINE_SEP
          + "                                        valid fixer actions are:" + LINE_SEP
          + "                                      - aliastoatom" + LINE_SEP
          + "                                        (remove aliases from atoms)" + LINE_SEP
          + "                                      - aliastogroup" + LINE_SEP
          + "                                        (convert atoms with aliases to" + LINE_SEP
          + "                                        abbreviated groups if the alias)" + LINE_SEP
          + "                                        is recognized)" + LINE_SEP
          + "                                      - aliastocarbon" + LINE_SEP
          + "                                        (remove alias values from atoms and " + LINE_SEP
          + "                                        convert the atom to a carbon)" + LINE_SEP
          + "                                      - clearabsstereo" + LINE_SEP
          + "                                        (remove the chiral flag)" + LINE_SEP
          + "                                      - clean" + LINE_SEP
          + "                                        (calculate 2D coordinates)" + LINE_SEP
          + "                                      - contractgroup" + LINE_SEP
          + "                                        (contract all abbreviated groups)" + LINE_SEP
          + "                                      - converttoelementalform" + LINE_SEP
          + "                                        (convert isotopes into elemental atoms)" + LINE_SEP
          + "                                      - converttoionicform" + LINE_SEP
          + "                                        (convert covalent counterions" + LINE_SEP
          + "                                        to ionic form)" + LINE_SEP
          + "                                      - converttometalloceneform" + LINE_SEP
          + "                                        (convert non-standard metallocene" + LINE_SEP
          + "                                        representations into coordinated" + LINE_SEP
          + "                                        multicenter representation" + LINE_SEP
          + "                                      - crosseddoublebond" + LINE_SEP
          + "                                        (convert non-stereo double bond" + LINE_SEP
          + "                                        represented by wiggly ligand)" + LINE_SEP
          + "                                        to crossed double bond representation)" + LINE_SEP
          + "                                      - crossedtowiggly" + LINE_SEP
          + "                                        (convert non-stereo double bond" + LINE_SEP
          + "                                        represented by crossed double bond)" + LINE_SEP
          + "                                        to wiggly ligand representation)" + LINE_SEP
          + "                                      - dearomatize" + LINE_SEP
          + "                                        (convert aromatic rings into Kekule" + LINE_SEP
          + "                                        form)" + LINE_SEP
          + "                                      - expandgroup" + LINE_SEP
          + "                                        (expand all abbreviated groups)" + LINE_SEP
          + "                                        representation if it is possible)" + LINE_SEP
          + "                                      - fixrgroupattachment" + LINE_SEP
          + "                                        (add missing attachments to members" + LINE_SEP
          + "                                        with single location)" + LINE_SEP
          + "                                      - fixvalence" + LINE_SEP
          + "                                        (correct valence problem by removing" + LINE_SEP
          + "                                        hydrogens or setting charges)" + LINE_SEP
          + "                                      - mapmolecule" + LINE_SEP
          + "                                        (add atom maps to each atom " + LINE_SEP
          + "                                        of the molecule)" + LINE_SEP
          + "                                      - mapreaction" + LINE_SEP
          + "                                        (add atom maps to the reaction)" + LINE_SEP
          + "                                      - neutralize" + LINE_SEP
          + "                                        (remove charges from the molecule)" + LINE_SEP
          + "                                      - pseudotogroup" + LINE_SEP
          + "                                        (convert pseudo atoms to " + LINE_SEP
          + "                                        abbreviated groups if pseudo label" + LINE_SEP
          + "                                        is a known abbreviated group)" + LINE_SEP
          + "                                      - removeexplicith" + LINE_SEP
          + "                                        (remove explicit hydrogens)" + LINE_SEP
          + "                                      - rearomatize" + LINE_SEP
          + "                                        (dearomatize the molecule and" + LINE_SEP
          + "                                        aromatize it again)" + LINE_SEP
          + "                                      - removealias" + LINE_SEP
          + "                                        (remove alias values from atoms)" + LINE_SEP
          + "                                      - removeatom" + LINE_SEP
          + "                                        (remove the problematic atoms" + LINE_SEP
          + "                                        from the molecule)" + LINE_SEP
          + "                                      - removeatommap" + LINE_SEP
          + "                                        (remove atom map numbers)" + LINE_SEP
          + "                                      - removeatomqueryproperty" + LINE_SEP
          + "                                        (remove atom query properties)" + LINE_SEP
          + "                                      - removeatomvalue" + LINE_SEP
          + "                                        (remove atom values)" + LINE_SEP
          + "                                      - removeattacheddata" + LINE_SEP
          + "                                        (remove data attached to atoms)" + LINE_SEP
          + "                                      - removebond" + LINE_SEP
          + "                                        (remove problematic bonds" + LINE_SEP
          + "                                        from the molecule)" + LINE_SEP
          + "                                      - removeradical" + LINE_SEP
          + "                                        (convert radicals to non_radical atoms)" + LINE_SEP
          + "                                      - removevalenceproperty" + LINE_SEP
          + "                                        (remove valence properties from atoms)" + LINE_SEP
          + "                                      - removezcoordinate" + LINE_SEP
          + "                                        (set the z-coordinates of atoms to " + LINE_SEP
          + "                                        zero)" + LINE_SEP
          + "                                      - ungroup" + LINE_SEP
          + "                                        (ungroup all abbreviated groups)" + LINE_SEP
          + "                                      - wedgeclean" + LINE_SEP
          + "                                        (recalculate the orientation of the" + LINE_SEP
          + "                                        wedge bonds in the molecule)" + LINE_SEP
          + LINE_SEP
          + "Output options:" + LINE_SEP
          + "  -t --output-type <output type>      output type (default: single) " + LINE_SEP
          + "      <output type> = [single|separated|accepted|discarded]" + LINE_SEP
          + "      single    - both accepted and discarded structures are written to the" + LINE_SEP
          + "                  <output path>" + LINE_SEP
          + "      separated - accepted structures are written to the <output path>, " + LINE_SEP
          + "                  discarded structures are written to the  <discarded path>" + LINE_SEP
          + "      accepted  - only accepted structures are written to the <output path>" + LINE_SEP
          + "      discarded - only discarded structures are written to the <discarded path>" + LINE_SEP
          + "  -o, --output <output path>          output file (default: standard output)" + LINE_SEP
          + "  -d, --discarded <discarded path>    writes molecules with structure" + LINE_SEP
          + "                                      error to a separate file (default:" + LINE_SEP
          + "                                      standard output)" + LINE_SEP
          + "  -f, --format <format>               output file format (default: smiles)" + LINE_SEP
          + "  -rf, --report-file <filepath>       writes report to a file" + LINE_SEP
          + "  -rp, --report-property <propname>   writes report to the property of the" + LINE_SEP
          + "                                      output, with the specified propery name" + LINE_SEP
          + "  -l, --log <filepath>                writes software-error log messages" + LINE_SEP
          + "                                      to file" + LINE_SEP
          + "  -ocr, --discard-scan-errors         discard incorrectly scanned molecules" + LINE_SEP
          + LINE_SEP
          + "Examples:" + LINE_SEP
          + "  structurecheck -c config.xml -t separated -o out.smi -d discarded.smi in.smi" + LINE_SEP
          + "  structurecheck -c config.xml -m fix -t separated -d discarded.smiles in.smiles" + LINE_SEP
          + "  structurecheck -c config.xml -m fix -t discarded in.sdf" + LINE_SEP
          + "  structurecheck -c \"bondLength\" in.sdf" + LINE_SEP
          + "  structurecheck -c \"isotope->converttoelementalform\" in.sdf" + LINE_SEP
          + "  structurecheck -c \"aromaticity..valence\" -m fix -f sdf -o out.sdf in.sdf";

  /**
   * Filled by run through JCommander; every predicate and getter below reads it and would fail
   * with a null pointer if used before run.
   */
  private StructureCheckOptions options;
  /**
   * Set only as the last step of run, including after a caught processing failure, but not when
   * help is printed or when setup throws before the processing block.
   */
  private boolean isDone = false;
  /**
   * Becomes true once any molecule gets at least one checker result, and is never reset within the
   * instance.
   */
  private boolean isErrorOccured = false;
  /**
   * Starts as a sink that drops every byte (see the constructor) and is replaced by a file stream
   * when a log path is given, so stack traces can be printed here unconditionally.
   */
  private PrintStream logStream;
  /**
   * Stays null until getReportWriter opens the report file; cleanup in run uses the field directly
   * so it never opens a file just to close it.
   */
  private PrintWriter reportWriter = null;
  /**
   * Destination for accepted molecules; setupOutput replaces it, and null means accepted molecules
   * are not written at all.
   */
  private OutputStream outputStream = System.out;
  /**
   * Destination for discarded molecules; in single mode it is the same object as outputStream,
   * which the exporter getters test to share one exporter.
   */
  private OutputStream discardedStream = System.out;
  /**
   * Created on the first accepted write by getOutputExporter, possibly as the same object as
   * discardedExporter.
   */
  private MolExporter outputExporter = null;
  /**
   * Created on the first discarded write by getDiscardedExporter, possibly shared with
   * outputExporter when both streams are the same.
   */
  private MolExporter discardedExporter = null;

  /**
   * creates the checker program.
   */
  public StructureCheck() {
    // A stream whose write ignores every byte, so printError and printStackTrace calls have a
    // target even when no log file was requested.
    this.logStream = new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        //do nothing by default
      }
    });
  }

  /**
   * Runs the StructureCheck program as standalone executable.
   * @param args command line arguments
   */
  public static void main(String[] args) {
    /**
     * Instaniate the checker executable and run it with the given arguments.
     */
    StructureCheck check = new StructureCheck();
    // Any exception that escapes run, such as an argument error from the parser or an invalid
    // output combination from setupOutput, is reduced to its message on standard error and the
    // log; the stack trace is not printed here.
    try {
      check.run(args);
    } catch (Exception e) {
      check.printError(e.getMessage());
    }
  }

  /**
   * Runs the checker executable with the given arguments and report the progress to the standard log outputs.
   * @param args command line arguments
   */
  public void run(String[] args) {

    // Standard input is only read when no input arguments are given; otherwise each argument gets
    // its own stream.
    InputStream inputStream = System.in;
    this.options = new StructureCheckOptions();
    // Constructing JCommander with the arguments parses them straight into the options object; a
    // parse failure throws and ends up in main.
    new JCommander(options, args);

    // A missing or empty configuration also triggers help, because without checker actions there
    // is nothing to run.
    if (isHelpPrinting()) {
      this.printHelp();
      return;
    }

    // The log file is opened before the configuration and outputs, so failures in those later
    // steps already go to the file.
    if (this.options.logPath != null && !this.options.logPath.isEmpty()) {
      File logFile = new File(this.options.logPath);
      try {
        this.logStream = new PrintStream(new FileOutputStream(logFile));
      } catch (FileNotFoundException e) {
        // At this point the log stream is still the discarding sink, so the message reaches only
        // standard error.
        this.printError("Log file can not be written.");
        e.printStackTrace(this.logStream);
        throw new IllegalArgumentException(e);
      }
    }

    // Placeholder reader; both branches below replace it before it is used.
    ConfigurationReader checkerConfigurationReader = new ActionStringBasedConfigurationReader("");
    // The configuration argument is tried as a path first: for example "-c config.xml" naming an
    // existing file selects the XML reader, while "-c aromaticity..valence" names no file and is
    // parsed as an action string.
    File configFile = new File(options.config);
    if (configFile.exists()) {
      try {
        checkerConfigurationReader = new XMLBasedConfigurationReader(new FileInputStream(configFile));
      } catch (FileNotFoundException e) {
        this.printError("Configuration file is not readable!");
        e.printStackTrace(this.logStream);
        throw new IllegalArgumentException(e);
      }
    } else {
      checkerConfigurationReader = new ActionStringBasedConfigurationReader(options.config);
    }

    // Runs outside the try block, so an invalid output-type combination stops the run before any
    // input is read and leaves isDone false.
    this.setupOutput();

    try {

      // One runner serves every molecule of every input; processInput hands it each molecule
      // through setMolecule before checking.
      CheckerRunner runner = new BasicCheckerRunner(checkerConfigurationReader);

      // Each argument is either a path or a literal structure string; createInputStream decides
      // which.
      if (this.options.files != null && !this.options.files.isEmpty()) {
        final Iterator<String> iterator = this.options.files.iterator();

        while (iterator.hasNext()) {
          final String input = iterator.next();
          inputStream = createInputStream(input);
          // All inputs share the same exporters, so molecules from several files end up in one
          // output, while the report gets a separate header and summary for each input.
          processInput(inputStream, runner, input);
        }
        // Closing happens only after the last input so that later inputs can still append to the
        // shared exporters.
        if (this.discardedExporter != null) {
          this.discardedExporter.close();
        }
        if (this.outputExporter != null) {
          this.outputExporter.close();
        }
      } else {
        // With no input arguments the name passed on is null, so the report header reads "Input
        // file: null".
        processInput(inputStream, runner, null);
        if (this.discardedExporter != null) {
          this.discardedExporter.close();
        }
        if (this.outputExporter != null) {
          this.outputExporter.close();
        }
      }
      // The report writer stays open across all inputs and is closed once, after the last summary.
      if (this.getReportWriter() != null) {
        this.getReportWriter().close();
      }
    } catch (Exception e) {
      this.printError(e.getMessage());
      e.printStackTrace(this.logStream);
      // Close failures are only logged so that the report writer below still gets closed.
      try {
        if (this.discardedExporter != null) {
          this.discardedExporter.close();
        }
        // In single mode both fields can refer to one exporter, so the second close is skipped
        // when it is the object already closed above.
        if (this.outputExporter != null && this.outputExporter != this.discardedExporter) {
          this.outputExporter.close();
        }
      } catch (Exception closeEx) {
        closeEx.printStackTrace(this.logStream);
      }
      if (this.reportWriter != null) {
        this.reportWriter.close();
      }
    }
    // Reached after both the normal path and the caught-exception path.
    this.isDone = true;
  }

  /**
   * Maps the output type to the two destination streams, where null disables a category and an
   * empty path falls back to standard output; it runs before any exporter exists, so the getters
   * see the final streams.
   */
  private void setupOutput() {
    switch (this.options.type) {
      // Accepted: only accepted molecules are written, to the -o path or standard output; giving
      // -d is rejected.
      case Accepted:
        if (this.options.discardedPath == null || this.options.discardedPath.isEmpty()) {
          this.outputStream = this.createOutputStream(this.options.outputPath);
          this.discardedStream = null;
        } else {
          throw new IllegalArgumentException("For output type \"accepted\" the following parameter is not usable: -d --discarded");
        }
        break;
      // Discarded: the mirror case, where only discarded molecules are written and giving -o is
      // rejected.
      case Discarded:
        if (this.options.outputPath == null || this.options.outputPath.isEmpty()) {
          this.outputStream = null;
          this.discardedStream = this.createOutputStream(this.options.discardedPath);
        } else {
          throw new IllegalArgumentException("For output type \"discarded\" the following parameter is not usable: -o --output");
        }
        break;
      // Separated: at least one path is required and the other side falls back to standard output,
      // e.g. "-t separated -d d.smi" writes accepted molecules to standard output and discarded
      // ones to d.smi.
      case Separated:
        if (this.options.discardedPath == null || this.options.discardedPath.isEmpty()) {
          if (this.options.outputPath != null && !this.options.outputPath.isEmpty()) {
            this.outputStream = this.createOutputStream(this.options.outputPath);
            // The discarded path is null or empty on this branch, so createOutputStream returns
            // standard output for discarded molecules.
            this.discardedStream = this.createOutputStream(this.options.discardedPath);
          } else {
            throw new IllegalArgumentException("For output type \"separated\" must define one of the following: -o --output; -d --discarded");
          }
        } else {
          this.outputStream = this.createOutputStream(this.options.outputPath);
          this.discardedStream = this.createOutputStream(this.options.discardedPath);
        }
        break;
      // Single (default): both fields point to the same stream object, which is what the getters'
      // equality check relies on to share one exporter.
      default:
        this.outputStream = this.createOutputStream(this.options.outputPath);
        this.discardedStream = this.outputStream;
    }
  }

  /**
   * Reads one input molecule by molecule: each is optionally screened by the OCR checker, checked,
   * optionally fixed, reported, tagged with a property, and written to the accepted or discarded
   * exporter; a per-input summary follows. Counters are local, so the summary covers only this
   * input.
   */
  private void processInput(InputStream inputStream, CheckerRunner runner, String name) throws IOException, MolExportException {

    MolImporter importer = null;
    try {
      // A failure to open the importer skips only this input; run continues with the next
      // argument.
      importer = new MolImporter(inputStream);
    } catch (IOException e) {
      if (inputStream != null) {
        inputStream.close();
      }
      this.printError("Can't process input: " + name + " skipping.");
      e.printStackTrace(this.logStream);
      return;
    }

    // Header for this input's section; fix mode uses four columns and check mode two.
    if (this.isReporting() && this.getReportWriter() != null) {
      this.getReportWriter().println("Input file: " + name);
      if (this.isFixing()) {
        this.getReportWriter().println("Structure\tProblem\tApplied fix\tFixed");
      } else {
        this.getReportWriter().println("Structure\tProblem(s)");
      }
    }

    // Number of molecules read, including any later skipped by the OCR screen.
    long inputCounter = 0;
    // Counts molecules for which the runner's fix reported success.
    long fixedCounter = 0;
    // Counts molecules with at least one checker result, once per molecule regardless of how many
    // results it has.
    long errorCounter = 0;
    Molecule tempMol = null;
    List<StructureCheckerResult> results;
    // Only ever set to true in fix mode, so in check mode it stays false and problem molecules
    // always go to the discarded output.
    boolean tempFixed = false;

    // A fresh OCR checker for each input.
    OCRErrorChecker doodleChecker = new OCRErrorChecker();
    // The first read is outside the retry loops below, so a format error in the first record
    // propagates even with ignoreErrors set.
    boolean endReached = (tempMol = importer.read()) == null;
    while (!endReached) {
      inputCounter++;
      // With the OCR option, a molecule the OCR checker reports on is skipped completely: it is
      // not passed to the runner, not written to either output, not counted as a problem and not
      // reported, though it is already counted in inputCounter.
      if (this.options.ocr && doodleChecker.check(tempMol) != null) {
        //the current molecule is ocr error so discard before any other checks
        boolean ocrReadFailed;
        // Retry loop: with ignoreErrors, an unreadable record is reported and the next record is
        // tried; the structure number in the message is inputCounter, the count of molecules read
        // before the failing one.
        do {
        ocrReadFailed = false;
        try {
        endReached = (tempMol = importer.read()) == null;
        } catch (MolFormatException e) {
          e.printStackTrace(this.logStream);
          String msg = String.format("Can not read next molecule. %s Error found in input: %s, structure: %s.", e.getMessage(), name, inputCounter);
          // With ignoreErrors set, the bad record is reported and the next record is read.
          if (this.options.ignoreErrors) {
            this.printError(msg);
            ocrReadFailed = true;
          } else {
            e.printStackTrace(this.logStream);
            throw new MolFormatException(msg, e);
          }
        }
        } while (ocrReadFailed);
        // tempMol already holds the next molecule (or null at the end), so the loop continues
        // without another read.
        continue;
      }

      // The runner works on whatever molecule was set last, so setMolecule must come before both
      // checkAndWait and fix.
      runner.setMolecule(tempMol);
      // Each returned result stands for one problem found; an empty list means the molecule passed
      // every configured checker.
      results = runner.checkAndWait();

      if (!results.isEmpty()) {
        this.isErrorOccured = true;
        errorCounter++;
        //run fixer
        if (this.isFixing()) {
          // Only reached when problems exist and fixing is enabled; the outcome decides below
          // whether the molecule counts as accepted.
          if (runner.fix()) {
            fixedCounter++;
            tempFixed = true;
          } else {
            tempFixed = false;
          }
        }
      } else {
        // Resets the flag from the previous molecule so a clean molecule is not reported as fixed.
        tempFixed = false;
      }

      // Reporting covers both the report file and the report property, and both are turned off by
      // the no-report option.
      if (this.isReporting()) {
        if (this.getReportWriter() != null) {
          //append structureID
          if (!results.isEmpty() && !this.isFixing()) {
            this.getReportWriter().print(inputCounter + "\t");
          }

          for (int i = 0; i < results.size(); i++) {
            // Fix mode writes one line per result, e.g. "5\tA\t - \ttrue"; the applied-fix column
            // is always " - " and every line of the molecule shows the same fixed flag.
            if (this.isFixing()) {
              this.getReportWriter().println(inputCounter + "\t" + results.get(i).getName() + "\t - \t" + tempFixed);
            } else {
              this.getReportWriter().print(results.get(i).getName());
              if (i < results.size() - 1) {
                this.getReportWriter().print("..");
              } else {
                this.getReportWriter().print(LINE_SEP);
              }
            }
          }
        }

        //store the problem list in a property of the molecule
        if (this.options.reportProperty != null) {
          //make property list
          StringBuilder logEntry = new StringBuilder();
          for (int i = 0; i < results.size(); i++) {
            logEntry.append(results.get(i).getName());
            if (i < results.size() - 1) {
              logEntry.append("..");
            }
          }
          tempMol.setProperty(this.options.reportProperty, logEntry.toString());
        }
      }

      /*
       * write fixed or error-free molecules to the output, the rest to the discarded output
       */
      try {
        // Fixed or problem-free molecules count as accepted and all others as discarded; a null
        // exporter means that category was disabled by setupOutput and the molecule is dropped.
        if (tempFixed || results.isEmpty()) {
          if (this.getOutputExporter() != null) {
            this.getOutputExporter().write(tempMol);
          }
        } else {
          if (this.getDiscardedExporter() != null) {
            this.getDiscardedExporter().write(tempMol);
          }
        }
      } catch (Exception e) {
        this.printError(e.getMessage());
        e.printStackTrace(this.logStream);
      }

      // Same retry rule as in the OCR branch: with ignoreErrors, bad records are reported and
      // skipped, otherwise the error is rethrown with the input name and count.
      boolean readFailed;
      do {
      readFailed = false;
      try {
        endReached = (tempMol = importer.read()) == null;
      } catch (MolFormatException ex) {
        ex.printStackTrace(this.logStream);
        String msg = String.format("Can not read next molecule. %s Error found in input: %s, structure: %s.", ex.getMessage(), name, inputCounter);
        // With ignoreErrors set, the bad record is reported and the next record is read.
        if (this.options.ignoreErrors) {
          this.printError(msg);
          readFailed = true;
        } else {
          ex.printStackTrace(this.logStream);
          throw new MolFormatException(msg, ex);
        }
      }
      } while (readFailed);
    }

    // Reached only when the input ends normally; a rethrown read error leaves this importer to the
    // exception path.
    importer.close();

    // The summary is written whenever a report path is set, even with the no-report option,
    // because it does not test isReporting.
    if (this.getReportWriter() != null) {
      this.getReportWriter().println();
      this.getReportWriter().println("Summary:");
      this.getReportWriter().println();
      this.getReportWriter().println("Structures checked: " + inputCounter);
      this.getReportWriter().println("Structures with problems: " + errorCounter);
      if (this.isFixing()) {
        // The fixed count appears only in fix mode, matching the four-column header.
        this.getReportWriter().println("Structures fixed automatically: " + fixedCounter);
      }
      this.getReportWriter().println();
    }
  }

  /**
   * Every error message goes to the log stream (the sink or the log file) and to standard error.
   */
  private void printError(String error) {
    if (this.logStream != null) {
      this.logStream.println(error);
    }
    System.err.println(error);
  }

  /**
   * An argument that names an existing file is opened as a file; any other argument is treated as
   * the molecule data itself, encoded with the platform default charset, so a structure string can
   * be passed directly on the command line.
   */
  private InputStream createInputStream(String inputString) {
    InputStream inputStream = null;
    File inputFile = new File(inputString);
    if (inputFile.exists()) {
      try {
        inputStream = new FileInputStream(inputFile);
      } catch (FileNotFoundException e) {
        e.printStackTrace(this.logStream);
        throw new IllegalArgumentException(e);
      }
    } else {
      inputStream = new ByteArrayInputStream(inputString.getBytes());
    }
    return inputStream;
  }

  /**
   * A null or empty path means standard output; a path that cannot be opened is logged and
   * rethrown as an IllegalArgumentException, which stops the run before processing starts.
   */
  private OutputStream createOutputStream(String path) {
    if (path != null && !path.isEmpty()) {
      try {
        // FileOutputStream creates the file or truncates an existing one.
        final OutputStream outputStream = new FileOutputStream(path);
        return outputStream;
      } catch (FileNotFoundException e) {
        e.printStackTrace(this.logStream);
        throw new IllegalArgumentException(e);
      }
    } else {
      return System.out;
    }
  }

  private void printHelp() {
    System.out.println(HELP_STRING);
  }

  /**
   * Gives back if the given molecule checker will try to fix the erroneous molecules.
   * @return true if the molecule checker is set to fix the molecules
   */
  protected boolean isFixing() {
    // Fix mode is on if either the deprecated -x flag or mode "fix" is given.
    return this.options.fix || this.options.mode.equals(StructureCheckOptions.Mode.Fix);
  }

  /**
   * Gives back if the given molecule checker will print the usage information on initialization.
   * @return true if the checker will print the help information on start
   */
  protected boolean isHelpPrinting() {
    // Help is shown on explicit request and also whenever no configuration is given, because run
    // cannot proceed without one.
    return this.options.help
            || this.options.config == null
            || this.options.config.isEmpty();
  }

  /**
   * Gives back if the given molecule checker will create report during the run.
   * @return true if it will create report during run
   */
  protected boolean isReporting() {
    // Reporting is on unless explicitly disabled.
    return !this.options.noReport;
  }

  /**
   * Gives back if the checker has been finished running.
   * @return true if the main method of the checker has been finished
   */
  protected boolean isDone() {
    return this.isDone;
  }

  /**
   * Gives back if the checker has logging messages.
   * @return true if the checker log messages of the run
   */
  protected boolean isLogging() {
    // Same condition run uses to decide whether to open the log file.
    return this.options.logPath != null && !this.options.logPath.isEmpty();
  }

  /**
   * Gives back if any errors has been found during the check.
   * @return true if at least one erroneous structure has been found
   */
  public boolean isErrorOccured() {
    return this.isErrorOccured;
  }

  /**
   * Only format names ending in "smiles" or "smarts" get the extra report option appended in the
   * exporter getters.
   */
  private static boolean isDaylightFormatWithoutOptions(String format) {
    return format != null && (format.endsWith("smiles") || format.endsWith("smarts"));
  }

  private MolExporter getOutputExporter() throws Exception {
    if (this.outputExporter == null) {
      // For such formats with reporting on, ":T" and the report property name are appended, e.g.
      // format "smiles" with property "problems" gives "smiles:Tproblems"; other formats are
      // passed unchanged.
      String header = isDaylightFormatWithoutOptions(this.options.format) && !this.options.noReport ? this.options.format + ":T" + this.options.reportProperty : this.options.format;
      // When both categories share one stream and the discarded exporter already exists, it is
      // reused, so one stream never gets two exporters; whichever getter runs first creates the
      // shared one.
      if (this.discardedStream != null && this.outputStream != null && this.discardedStream.equals(this.outputStream) && this.discardedExporter != null) {
        this.outputExporter = this.discardedExporter;
      } else if (this.outputStream != null) {
        try {
          this.outputExporter = new MolExporter(this.outputStream, header);
        } catch (Exception e) {
          this.printError("Output molecule file can not be written!");
          e.printStackTrace(this.logStream);
          // The failure is rethrown after logging and is caught around the write in processInput,
          // so only the current molecule is lost.
          throw e;
        }
      }
    }
    return this.outputExporter;
  }

  /**
   * Mirror of getOutputExporter for discarded molecules; the shared-stream test reuses an existing
   * output exporter so both categories go through the same exporter in single mode.
   */
  private MolExporter getDiscardedExporter() throws Exception {
    if (this.discardedExporter == null) {
      String header = isDaylightFormatWithoutOptions(this.options.format) && !this.options.noReport ? this.options.format + ":T" + this.options.reportProperty : this.options.format;
      if (this.discardedStream != null && this.outputStream != null && this.discardedStream.equals(this.outputStream) && this.outputExporter != null) {
        this.discardedExporter = this.outputExporter;
      } else if (this.discardedStream != null) {
        try {
          this.discardedExporter = new MolExporter(this.discardedStream, header);
        } catch (Exception e) {
          this.printError("Discarded molecule file can not be written!");
          e.printStackTrace(this.logStream);
          // Rethrown to the per-molecule write handler in processInput, like the output case.
          throw e;
        }
      }
    }
    return this.discardedExporter;
  }

  /**
   * Opens the report file on the first call and returns the same writer afterwards; it returns
   * null when no report path is set, so every caller checks for null before writing.
   */
  private PrintWriter getReportWriter() throws FileNotFoundException {
    if (this.reportWriter == null && this.options.reportPath != null && !this.options.reportPath.isEmpty()) {
      try {
        // PrintWriter with a file name creates the file or truncates an existing one, so one run's
        // report replaces any earlier report at that path.
        this.reportWriter = new PrintWriter(this.options.reportPath);
      } catch (FileNotFoundException e) {
        this.printError("Report file can not be written!");
        e.printStackTrace(this.logStream);
        throw e;
      }
    }
    return this.reportWriter;
  }
}
