/*
 * Computes logD for one molecule, either over a pH grid or at a single pH, plus values at up to
 * four reference pHs. All of the chemistry is delegated to one LogDPredictor created in the
 * constructor and kept for the plugin's lifetime. setParameters turns a Properties map into method
 * weights, training data, ion concentrations, the pH grid, reference pHs and correction options,
 * and pushes most of them into that predictor. setInputMolecule stores the molecule and run()
 * fills the cached curve and reference arrays. The getters and getResult only read those caches,
 * so they are meaningful only after run().
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogDPredictor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * This class is for calculating logD.
 */

public class logDPlugin extends CalculatorPlugin   {

    private final static String TITLE = "logD";
    private final static String NO_USER_DATASET_ERROR_MSG = "No dataset found for user defined method.";

    /**
     * Method codes accepted by setlogPMethod; each one selects a fixed set of four weights there,
     * and any other code gets the same weights as METHOD_WEIGHTED.
     */
    public static final int METHOD_VG = 1;
    public static final int METHOD_KLOP = 2;
    public static final int METHOD_PHYS = 3;
    public static final int METHOD_USER_DEFINED = 4;
    public static final int METHOD_WEIGHTED = 5;

    //default parameters:
    private static final double DEF_ANION = .1;
    private static final double DEF_KATION = .1;
    /**
     * Default grid runs from pH 0 to pH 14 and is used only when no single pH is given.
     */
    private static final double DEF_LOWER = 0;
    private static final double DEF_UPPER = 14;
    private static final double DEF_STEP = .5;
    /**
     * Fixed number of reference slots, matching the four entries of DEF_REFS and the keys ref1 to
     * ref4.
     */
    private static final int REF_COUNT = 4;
    private static final double[] DEF_REFS = new double[]{
        1.5, 5., 6.5, 7.4
    };

    private LogDPredictor logDPredictor;

    private Molecule mol;

    /**
     * Null until run() and reset to null by setInputMolecule, so getlogD throws
     * NullPointerException if called before run().
     */
    private double[] logDs;//log10(D)
    /**
     * A NaN pH marks a disabled slot; reflogDs is index-aligned with it and is written only for
     * slots that are not NaN.
     */
    private double[] refpHs;
    private double[] reflogDs;//log10(D)
    /**
     * Result type names that getResult recognises, compared case-insensitively.
     */
    private Object[] types;
    /**
     * Number of non-NaN reference pHs counted by the last run(); getRefpHs and getReflogDs size
     * their arrays from it.
     */
    private int refcount;

    private int method;
    /**
     * Copy of the last user-method weight, which setParameters uses to decide whether training
     * data must be loaded.
     */
    private double userDefinedMethodWeight;

    /**
     * Every reference slot starts at its default pH with a NaN value; method 0 matches no METHOD_
     * constant, and no weights are pushed to the predictor here.
     */
    public logDPlugin(){
        logDPredictor = null;
        mol = null;
          logDs = null;
          refpHs = new double[REF_COUNT];
          reflogDs = new double[REF_COUNT];
          types = new Object[]{
              "logD","reflogD"
          };
          refcount = 0;
          method = 0;
          userDefinedMethodWeight = 0d;

        logDPredictor = new LogDPredictor();

        for (int i = 0;i < REF_COUNT;i++){
            refpHs[i] = DEF_REFS[i];
            reflogDs[i] = Double.NaN;
        }
    }

    public String getProductName(){
        return "Partitioning Plugin Group";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {

       // A missing key means weighted, and the match ignores case; an unknown name throws before
       // any other parameter is applied.
       String method = params.getProperty("method","weighted").toLowerCase();
       
    if(method.equals("vg"))
        setlogPMethod(METHOD_VG);
    else if(method.equals("klop"))
        setlogPMethod(METHOD_KLOP);
    else if(method.equals("phys"))
        setlogPMethod(METHOD_PHYS);
    else if(method.equals("user"))
        setlogPMethod(METHOD_USER_DEFINED);
    else if(method.equals("weighted"))
        setlogPMethod(METHOD_WEIGHTED);
    else
    {
        throw new PluginException("No such method: " + method);
    }

    // Per-method keys override the 1,1,1,0 weights only when the method is literally weighted and
    // all four of wvg, wklop, wphys and wuser are present.
    if((params.getProperty("method") != null)
        	&& (params.getProperty("method").toLowerCase().equals("weighted"))
    		&& (params.getProperty("wvg") !=null)
    		&& (params.getProperty("wklop") !=null)
            && (params.getProperty("wphys") !=null)
            && (params.getProperty("wuser") !=null))
    {
    	try
        {
            final double wVG = Double.parseDouble(params.getProperty("wvg"));
            final double wKLOP = Double.parseDouble(params.getProperty("wklop"));
            final double wPHYS = Double.parseDouble(params.getProperty("wphys"));
            final double wUSER = Double.parseDouble(params.getProperty("wuser"));
            setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
        }
        catch(NumberFormatException e)
        {
        	throw new PluginException("Incorrect method weights.");
        }
    }

    // Applied for any method and after the per-method keys, so it wins over them. For example
    // "1:1:1:0.5" gives a user weight of 0.5, while "1:1:1:" splits into three parts because
    // trailing empty strings are dropped, so it throws.
    if((params.getProperty("weights") != null)
            && (params.getProperty("weights").length() > 0))
    {
        String weightsString = params.getProperty("weights");
        String[] weights = weightsString.split(":");
        if(weights.length != 4)
        {
            throw new PluginException("Incorrect method weights: "+weightsString);
        }
        try
        {
            final double wVG = Double.parseDouble(weights[0]);
            final double wKLOP = Double.parseDouble(weights[1]);
            final double wPHYS = Double.parseDouble(weights[2]);
            final double wUSER = Double.parseDouble(weights[3]);
            setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
        }
        catch(NumberFormatException e)
        {
            throw new PluginException("Incorrect method weights: "+weightsString);
        }
    }

    //training
    if(this.method == METHOD_USER_DEFINED || (this.method == METHOD_WEIGHTED && userDefinedMethodWeight != 0d)) {
    	// Training results are loaded only when the user method contributes; in that case a
    	// missing or empty logptrainingid throws.
    	setLogPTrainingId(params.getProperty("logptrainingid"));
    }

    // Non-empty text that cannot be parsed surfaces as a NumberFormatException, not as a
    // PluginException; the same holds for the other Double.valueOf calls below.
    double anion = DEF_ANION;
    String astr = params.getProperty("anion");
    if (astr!=null && astr.length()> 0) anion = Double.valueOf(astr);

    double kation = DEF_KATION;
    String kstr = params.getProperty("kation");
    if (kstr!=null && kstr.length()> 0) kation = Double.valueOf(kstr);

    // The key "pH" takes precedence over "ph"; a single pH replaces the grid, and lower, upper and
    // step are then not read.
    String pHstr = params.getProperty("pH");
    if(pHstr == null || pHstr.length() == 0) {
        pHstr = params.getProperty("ph");
    }

    if (pHstr !=null && pHstr.length()> 0){
        double pH = Double.valueOf(pHstr);
        setpH(pH);
    }
    else{
        double lower = DEF_LOWER;
        String lstr = params.getProperty("lower");
        if (lstr!=null && lstr.length()> 0) lower = Double.valueOf(lstr);

        double upper = DEF_UPPER;
        String ustr = params.getProperty("upper");
        if (ustr!=null && ustr.length()> 0) upper = Double.valueOf(ustr);

        // Reversed bounds are swapped, so lower=10 and upper=2 give a 2..10 grid.
        if (upper < lower){
            double tmp = lower;
            lower = upper;
            upper = tmp;
        }

        double step = DEF_STEP;
        String sstr = params.getProperty("step");
        if (sstr!=null && sstr.length()> 0){
            // A negative step is negated, e.g. -0.5 becomes 0.5; zero is accepted only when the
            // grid collapses to one point (lower equals upper).
            step = Double.valueOf(sstr);
            if (step<0) step = -step;
            else if(step==0 && lower!=upper) throw new PluginException("Step size is zero.");
        }
        logDPredictor.setpHLowerLimit(lower);
        logDPredictor.setpHUpperLimit(upper);
        logDPredictor.setpHStepSize(step);
    }

    // Each slot is reset to its default first, so values from an earlier call do not carry over.
    // An absent key keeps the default, an empty value disables the slot, and any other value
    // replaces it.
    for(int i=0; i < REF_COUNT; i++){
        refpHs[i] = DEF_REFS[i];
        String refstr = params.getProperty("ref" + (i+1));
        if (refstr != null){
            if (refstr.length()>0) refpHs[i] = Double.valueOf(refstr);
            else refpHs[i] = Double.NaN;
        }
    }

    String pr = params.getProperty("precision");
    setDoublePrecision(pr);

    logDPredictor.setCloridIonConcentration(anion);
    logDPredictor.setNaKIonConcentration(kation);

    setpKaCorrectionLibrary(params.getProperty("pkacorrectionlibrary")); 
    
    // Only a case-insensitive "true" enables tautomerization; an absent key or any other text
    // disables it.
    setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")));
    
  }

    public void setCloridIonConcentration(double c){
      logDPredictor.setCloridIonConcentration(c);
    }
    public void setNaKIonConcentration(double c){
      logDPredictor.setNaKIonConcentration(c);
    }
    public void setpHLower(double lower){
      logDPredictor.setpHLowerLimit(lower);
    }
    public void setpHUpper(double upper){
      logDPredictor.setpHUpperLimit(upper);
    }
    public void setpHStep(double step){
      logDPredictor.setpHStepSize(step);
    }
    /**
     * Collapses the grid to one pH by making both limits equal; the step is set to 1 so that it is
     * not zero.
     */
    public void setpH(double pH){
      logDPredictor.setpHLowerLimit(pH);
        logDPredictor.setpHUpperLimit(pH);
        logDPredictor.setpHStepSize(1);
    }

    public void setConsiderTautomerization(boolean considerTautomerization) {
    	logDPredictor.setTakeTautomerizaiton(considerTautomerization);
    }
  
    /**
     * On top of the base checks, rejects reactions and molecules with R-groups.
     */
    public void checkMolecule(Molecule mol) throws PluginException{
      super.checkMolecule(mol);
      if (mol.isReaction() ) {
        throw new PluginException ("Calculation result is not defined for reactions.");
      }
      if(isRgrouped(mol)){
        throw new PluginException("Calculation result is not defined for molecules with R-groups.");
      }
    }

    /**
     * Only the curve is cleared; reflogDs keeps the previous molecule's values until the next
     * run().
     */
    protected void setInputMolecule(Molecule mol) throws PluginException{
        this.mol = mol;
        logDs = null;
    }

    /**
     * Overwrites any weights set earlier, so custom weights must be applied after this call, as
     * setParameters does.
     */
    public void setlogPMethod(int method){
        this.method = method;
        switch(method)
    	{
    	case METHOD_VG: 
    		setWeightOfMethods(1.0d, 0d, 0d, 0d);
            break;
        case METHOD_KLOP: 
            setWeightOfMethods(0d, 1.0d, 0d, 0d);
            break;
        case METHOD_PHYS: 
            setWeightOfMethods(0d, 0d, 1.0d, 0d);
            break;
        case METHOD_USER_DEFINED: 
            setWeightOfMethods(0d, 0d, 0d, 1.0d);
            break;
        case METHOD_WEIGHTED: 
            setWeightOfMethods(1.0d, 1.0d, 1.0d, 0d);
            break;        	
    	default: 
    		setWeightOfMethods(1.0d, 1.0d, 1.0d, 0d);
    		break;
    	}
    }
    
    /**
     * Records the user weight before forwarding all four weights to the predictor.
     */
    public void setWeightOfMethods(double wVG, double wKLOP, double wPHYS, double wUSER){
    	userDefinedMethodWeight = wUSER;
    	logDPredictor.setWeightOflogPMethods(wVG,wKLOP,wPHYS, wUSER);
    }
    
    public static String[] getLogPTrainingIds()
    {
        return logPPlugin.getTrainingIds();
    }
    
    /**
     * The id is prefixed once: "abc" becomes "logp:abc", and "logp:abc" is left unchanged. An
     * IOException is rethrown with the unprefixed id in the message.
     */
    public void setLogPTrainingId(String trainingId) throws PluginException
    {
        if(trainingId == null || trainingId.length() == 0)
        {
            throw new PluginException("Training ID is not set.");
        }
        String trainingIdWithPrefix = trainingId;
        if(!trainingId.startsWith("logp:"))
        {
            trainingIdWithPrefix = "logp:"+trainingId;
        }
        try 
        {
            logDPredictor.setLogPTrainingResults(TrainerUtils.loadParameters(trainingIdWithPrefix));
        } 
        catch (IOException e) 
        {
            throw new PluginException("Cannot load parameter file for training '"+trainingId+"'.", e);
        }
    }
    
    /**
     * Sets the pka correction library whose name is specified by correctionLibraryId.
     */
    public void setpKaCorrectionLibrary(String correctionLibraryId){
    	logDPredictor.setpKaCorrectionLibrary(correctionLibraryId);
    }
    
    /**
     * The curve is predicted first, then each enabled reference pH is evaluated on the same
     * predictor. refcount is recounted from scratch, and the return value is false only when the
     * predictor raises its critical error flag.
     */
    public boolean run() throws PluginException{
      checkLicense();

      logDs = logDPredictor.predict(mol);

      refcount = 0;
        for(int i=0; i < REF_COUNT; i++){
            if(!Double.isNaN(refpHs[i])){
              reflogDs[i] =
                    logDPredictor.calclogDatFixpH(refpHs[i]);
              refcount++;
            }
        }
        return !logDPredictor.getCriticalErrorFlag();
    }

    /**
     * Reports a message only for the predictor's critical error and returns an empty string
     * otherwise.
     */
    public String getErrorMessage(){
      if(logDPredictor.getCriticalErrorFlag()){
        return "Inconsistent molecular structure.";
      }
      else{
        return "";
      }
    }

    public double calclogD(double pH) throws PluginException{
      checkLicense();
      return logDPredictor.calclogDatFixpH(pH);
    }

    public Object[] getResultTypes(){
        return types;
    }

    /**
     * Compacts the enabled slots in order, so refs {1.5, NaN, 6.5, 7.4} give {1.5, 6.5, 7.4}. The
     * array size comes from refcount, so reference pHs must not change between run() and this
     * call.
     */
    public double[] getRefpHs(){
        double[] r = new double[refcount];
        for(int i = 0, k = 0; i < REF_COUNT; i++){
            if(!Double.isNaN(refpHs[i])){
                r[k++] = refpHs[i];
            }
        }
        return r;
    }

     /**
      * Filters on refpHs rather than on the values, so each entry stays aligned with the entry at
      * the same position in getRefpHs.
      */
     public double[] getReflogDs(){
        double[] r = new double[refcount];
        for(int i = 0, k = 0; i < REF_COUNT; i++){
            if(!Double.isNaN(refpHs[i])){
                r[k++] = reflogDs[i];
            }
        }
        return r;
    }

    /**
     * First point of the curve, which is the only point when a single pH was set.
     */
    public double getlogD(){
        return logDs[0];
    }

    /**
     * Returns a copy of the predictor's grid, so callers cannot change it.
     */
    public double[] getpHs(){
    	double[] pHs = logDPredictor.getpH();
    	double[] r = new double[pHs.length];
        for(int i=0; i < pHs.length; i++){
        	r[i] = pHs[i];
        }
    	return r;
    }

    /**
     * Returns the cached array itself, not a copy.
     */
    public double[] getlogDs(){
        return logDs;
    }

    public int getResultDomain(Object type){
        return 2;
    }

    public int getResultCount(Object type){
        return 1;
    }

    /**
     * The index is ignored; each type returns a two-row array with the pH values in row 0 and the
     * matching logD values in row 1.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("logD"))
            return new double[][]{getpHs(), getlogDs()};
        else

        if (typestr.equalsIgnoreCase("reflogD"))
            return new double[][]{getRefpHs(), getReflogDs()};
        else
            throw new PluginException("Unknown type: " + type);
    }

    /**
     * The type is ignored and arg must parse as a pH, which is then evaluated directly through
     * calclogD.
     */
    public Object getResult(Object type, String arg) throws PluginException{
        double pH = 0;
        try {
            pH = Double.parseDouble(arg);
        } catch(NumberFormatException e) {
            throw new PluginException("Argument string is not a pH value: " + arg);
        }
        return new Double(calclogD(pH));
    }

    /**
     * Accepts only the two-row arrays produced by getResult(type, index).
     */
    public String getResultAsString(Object type, int index, Object result)
        throws PluginException{
        if(result instanceof double[][]){
            return format((double[][])result, 3);
        }
        throw new PluginException("Result is not a double[][] object: " + result);
    }

    protected Molecule getImageMolecule() throws PluginException{
        return getDisplayMolecule();
    }

    /**
     * Aromaticity is cleared and then applied again after ionic groups are standardised, so it
     * reflects the changed structure.
     */
    public void standardize(Molecule mol){
      mol.ungroupSgroups();
      mol.implicitizeHydrogens(1023);
      standardizeIonicGroups(mol);
      mol.dearomatize();
      mol.aromatize(1);
    }

}
