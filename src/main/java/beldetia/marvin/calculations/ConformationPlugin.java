package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.struc.ConformationMatch;
import beldetia.marvin.modelling.struc.ConformationStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.RunClass;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * The ConformationPlugin class implements the main routines for the conformation plugin.
 */
public class ConformationPlugin extends CalculatorPlugin 
implements Callable
{
    private static final int CONFORMERS = 0;
    private static final int CONFORMATIONS = 1;
    private static final int HAS_VALID_CONFORMER = 2;
    
    
    
    private static final double CALORIE_TO_JOULE = 4.184;
    
    /**
     * input compound
     */
    private Molecule mol = null;

    /**
     * The energy window defines (in KCalmol-1) the maximum energy difference
     * between the lowest energy conformer and the output structures. All
     * structures with bigger energies than the window limit from the lowest
     * energy are discarded. 
     */
    private double energyWindow = 5;
    
    /**
     * The energy of the lowest energy structure.
     */
    private double lowestEnergy = 0.0f;
    
    /**
     * If the difference between two conformers are smaller than the matchLimit parameter,
     * then one of them is deleted. The value of matchLimit is in Angström 
     * measuring in RMS distance. 0.4 Angström is a median value to
     * remove unique and very similar(to the other members of the conformer set)
     * conformations, without losing too much conformer variety.
     */
    private final double baseMatchLimit = 0.4;
    /**
     * This is an RMS distance in Ångström. Automatic mode scales the count limit by matchLimit /
     * baseMatchLimit.
     */
    private double matchLimit = baseMatchLimit;

    /**
     * This parameter sets the limit to determine when the algorithm finishes. 
     * If the number of accepted conformations is the same as countLimit, the process stops. 
     * The accepted conformer counter is increased when a new, unique conformer is
     * found or when a conformer with lower energy is found then the highest energy accepted conformation.
     * statistically, at least 10 count limit is needed because it is expected that if
     * a new conformer not found in 10 tries, then no more conformers are available with this method.
     * <em>default:</em> 100
     */
    private int countLimit = 100;
            
    private boolean automatic = false;
    
    /**
     * the forcefield engine to calculate the energy of the conformers but it can be used to measure the energy of the input molecule too.
     */
    private ForceField ff = null;
    
    /**
     * The stream that creates candidate structures from which conformers are selected using ff
     */
    private StructureStream ss = null;

    /**
     * True when ss was created by run() from the input molecule.
     */
    private boolean defaultStream = false;
    
    /**
     * The resulting conformations
     */
    private Molecule[] conformations=null;
    
    /**
     * The count of all the generated conformers
     */
    private int conformationCount=0;
    
    /**
     * The conformation match object that creates conformations from a given input structure.
     */
    private ConformationMatch cm = null;

    private boolean opt = false;
    
    private boolean hasConformations = false;
    private String conformationInput = null;
    
    private Canceller canceller = null;
    private int maxNumberOfConformations = Integer.MAX_VALUE;
	
	/**
	 * This value is read as milliseconds by run(), because only setTimeLimit converts from
	 * seconds.
	 */
	private long timeLimit = Integer.MAX_VALUE;
    
    /**
     * Necessary to instantiate a plugin object using the plugin interface.
     */
    public ConformationPlugin() 
    {
        super();
    }

    
    
    /**
     * The name of the plugin.
     * @return name of plugin
     */
    @Override
    public String getProductName() 
    {
        return "ConformationPlugin";
    }
    
    
    
    
    /**
     *  Sets the input molecule.
     *
     * @param mol The input molecule.
     * @throws PluginException
     */
    @Override
    protected void setInputMolecule(Molecule mol) 
        throws PluginException 
    {
        setMol(mol);
    }
            
    
    /**
     * Runs the optimization.
     * @throws PluginException
     * @return boolean value indicates success or fail
     */
    @Override
    public boolean run() 
        throws PluginException
    {
        // Without a given force field and structure source, MMFF94 and molecular dynamics on the
        // input molecule are used, as the command line does.
        if ( ff == null) {
            try {
                ff = new MMFF94();
            } catch (MMFF94Exception e) {
                throw new PluginException("ForceField is not given for ConformationPlugin.", e);
            }
        }
        if ( ss == null && mol != null && conformationInput == null) {
            ss = new MD(new MDSettings(), mol);
            defaultStream = true;
        }
        if ( ss == null) {
            throw new PluginException("Structure source (like MD) is not given for ConformationPlugin." );
        } 
        // Either an input molecule or a conformation input file is enough to start.
        if ( (mol == null) && (conformationInput == null) )  {
            throw new PluginException("Input molecule is not given for ConformationPlugin." );
        } 
        
        
        // Only single-fragment molecules are accepted. A null mol is allowed here because the file
        // input may stand in for it.
        if (mol != null && mol.getFragCount() > 1) {
            throw new PluginException( "Conformation plugin works only for single fragment molecules." );
        }

        
        
        // With a conformation input file, structures are read from that file instead of ss, but ss
        // must still be non-null to pass the check above.
        if (getConformationInput() != null) {
            cm = new ConformationMatch(new ConformationStream(new MoleculeLoader(conformationInput)), mol);
        } else {
            cm = new ConformationMatch(ss, mol);
        }
	    // getTimeLimit() is in milliseconds, because setTimeLimit multiplies seconds by 1000.
	    final Canceller timeout = new TimeoutCancellerImpl(getTimeLimit());
	    // The field canceller is asked too, so a caller's cancel stops the search.
	    Canceller canceller = new Canceller() {
	        public void reset() { timeout.reset(); }
	        public boolean isCancelled() { return timeout.isCancelled() || (getCanceller() != null && getCanceller().isCancelled()); }
	    };
    	canceller.reset();
    	System.err.println("Set canceller with time limit: " + getTimeLimit());
        cm.setHasConformations(hasConformations);

        cm.setFf(ff);
        cm.setEnergyWindow(getEnergyWindow());
        cm.setOpt(isOpt());
        cm.setHasConformations(hasConformations);
        cm.setAutomatic(automatic);
        cm.setCanceller(getCanceller());
        cm.setMaxNumberOfConformations(maxNumberOfConformations);
        // This is set after the call above, so the ConformationMatch keeps this local canceller,
        // which stops at the time limit or when the field canceller is cancelled.
        cm.setCanceller(canceller);
            
        if(automatic) {
        	System.err.println("Use automatic count stop criteria.");
            // In automatic mode the count limit grows in proportion to the match limit relative to
            // the 0.4 Å base. For example, countLimit 100 with matchLimit 0.8 gives 200, and with
            // 0.2 it gives 50.
            long limit = Math.round(getCountlimit() * (matchLimit / baseMatchLimit));
            cm.setCountLimit(limit);
        } else {
        	cm.setCountLimit(getCountlimit());
        }
        cm.setMatchLimit(getMatchLimit());
        // A cancelled field canceller ends the run before any structure is generated, and
        // conformations stays as it was.
        if ( getCanceller() != null ) {
        	if(getCanceller().isCancelled() ) {
        		return false;
        	}
        } 
        
            cm.run();
            
            
            conformations = cm.getConformations();
    	// Even though conformations was already assigned above, a cancellation detected here still
    	// reports failure.
    	if ( getCanceller() != null ) {
    		if ( getCanceller().isCancelled() ) {
    			return false;
    		}
    	}
    	// A null or empty result counts as failure, so callers get false whenever no conformer
    	// survived.
    	if (conformations == null || conformations.length < 1) {
    		return false;
    	} else {
    		return true;
    	}
    }

    
    
    
    public Molecule getMol()
    {
        return mol;
    }


    /**
     * Sets the input molecule and clears the previous results.
     * @param mol
     */
    public void setMol(Molecule mol)
    {
        this.mol = mol;
        if (defaultStream) {
            ss = null;
            defaultStream = false;
        }
        // Clearing the results makes the next getConformations() call run the calculation again
        // for the new molecule.
        conformations = null;
    }


    public double getEnergyWindow()
    {
        return energyWindow;
    }


    /**
     * @param energyWindow
     */
    public void setEnergyWindow(double energyWindow)
    {
        this.energyWindow = energyWindow;
    }


    /**
     * @return the lowestEnergy
     */
    public double getLowestEnergy()
    {
        return lowestEnergy;
    }


    /**
     * @param lowestEnergy the lowestEnergy to set
     */
    public void setLowestEnergy(double lowestEnergy)
    {
        this.lowestEnergy = lowestEnergy;
    }


    /**
     * @return the countlimit
     */
    public int getCountlimit()
    {
        return countLimit;
    }


    /**
     * @param countlimit the countlimit to set
     */
    public void setCountlimit(int countlimit)
    {
        this.countLimit = countlimit;
    }


    public boolean isAutomatic()
    {
        return automatic;
    }


    public void setAutomatic(boolean automatic)
    {
        this.automatic = automatic;
    }

    
    public ForceField getFf()
    {
        return ff;
    }


    /**
     * @param ff
     */
    public void setFf(ForceField ff)
    {
        this.ff = ff;
    }


    /**
     * @return the structueStream
     */
    public StructureStream getStructueStream()
    {
        return ss;
    }


    /**
     * @param ss the structure stream to set
     */
    public void setStructureStream(StructureStream ss)
    {
        this.ss = ss;
        defaultStream = false;
    }

    
    /**
     * Main routine, it runs in the command-line so parses the arguments to get the necessary properties.
     * @param args
     * @throws PluginException
     */
    public static void main(String[] args)
        throws PluginException
    {
        ConformationPlugin cp = new ConformationPlugin();
        
        String usage = "Usage:\n" + 
            "ConformationPlugin [options] <input_molecule>\n" + 
            "\toptions are:\n" +
        		"\t-matchlimit <num>\t:\tthe RMS limit between resulting conformations is num\n" +
        		"\t-help\t\t\t\t:\tPrint this help message\n" +
        		"\t-countlimit <num>\t:\tSet the starting limit of the number of structures to evaluate\n" +
        		"\t-energywindow <num>\t:\tSet the energy window for allowed conformations" +
        		"\t-opt\t\t\t\t:\toptimize, results conformers\n" +
                "\t-o <filename>\t\t:\toutput file in SDF format\n" +
                "\t-ci <filename>\t\t:\tthe structures are taken from file \"filename\"\n" +
        		"\t-mc <num>\t\t\t:\tmaximum number of conformations\n" +
				"\t-timelimit <num>\t:\ttime limit in seconds";

        String outname = null;
        
        // On the command line no conformer is discarded by energy unless -energywindow is given.
        cp.setEnergyWindow(Double.POSITIVE_INFINITY);
        cp.setMatchLimit(cp.matchLimit);
        cp.setCountlimit(cp.countLimit);
        Vector<String> argV = new Vector<String>();
        for(int i=0;i<args.length;i++){
            String arg = args[i];
            if(arg.equals("-matchlimit")){
                // Each option that takes a value consumes the next argument, so a missing value
                // makes args[i] throw.
                i++;
                cp.setMatchLimit(Double.parseDouble(args[i]));
                
            }
            else if(arg.equals("-mc")){
                i++;
                cp.setMaxNumberOfConformations(Integer.parseInt(args[i]));
                
            }

            else if(arg.equals("-help")){
                System.err.println(usage);
                System.exit(0);
            }
            else if(arg.equals("-auto")){
                cp.setAutomatic(true);
            }
            else if(arg.equals("-countlimit")){
                i++;
                cp.setCountlimit(Integer.parseInt(args[i]));
            }
            else if(arg.equals("-energywindow")){
                i++;
                cp.setEnergyWindow(Double.parseDouble(args[i]));
            } else if(arg.equals("-opt")){
                cp.setOpt(true);
            } else if(arg.equals("-o")){
                i++;
                outname = args[i];
            } else if(arg.equals("-ci")){
                i++;
                // A conformation file also marks the input as already holding conformations, and
                // this lets the run proceed without a molecule argument.
                cp.conformationInput = args[i];
                cp.hasConformations = true;
            } else if (arg.equals("-timelimit")){
            	i++;
            	long timeLimit = Long.parseLong(args[i]);
            	cp.setTimeLimit(timeLimit);
            } else {
                argV.addElement(args[i]);
            }
        }
        args = new String[argV.size()];
        args = (String[])argV.toArray(args);
        // The usage text is only printed here, and execution continues.
        if(args.length == 0 && !cp.hasConformations()){
            System.err.println(usage);
        }


        ConformationStream css = null;
        if(cp.getConformationInput() != null) {
            css = new ConformationStream(new MoleculeLoader(cp.getConformationInput()));
            try {
                // With a conformation file the MMFF94 force field is created up front. If that
                // fails, the loop below tries again.
                ForceField ff = new MMFF94();
                cp.setFf(ff);
            } catch (MMFF94Exception e1) {
                e1.printStackTrace();
            }
        }
        MoleculeLoader ml = null;
    	if(args != null && args.length>0) {
    		ml = new MoleculeLoader(args);
    	} 
        
    	int count = 0;
        
        // The loop body runs at least once, so a run driven only by a conformation file still
        // happens with no molecule. Otherwise it repeats while the loader has molecules, and count
        // numbers them from 1.
        while((count == 0) || (ml!=null && ml.hasNext())){
        	count++;
           
        	Molecule mol = null;
        	if(ml != null) {
                mol = ml.next();
                cp.setInputMolecule(mol);
            } 
        	
            try {
                // A force field is created only when none is set, so one instance is reused for
                // every molecule.
                if (cp.getFf() == null ) {
                    cp.setFf(new MMFF94());
                }
            } catch (MMFF94Exception e1) {
                e1.printStackTrace();
            }

        	if(css != null) {
            	cp.setStructureStream(css);
            } else {
                MDSettings mdsettings = new MDSettings();
            	// Without a conformation file, candidate structures come from molecular dynamics
            	// on the current molecule.
            	MD md = new MD(mdsettings, mol);
                if ( md.getCanceller() != null ) {
                	if(md.getCanceller().isCancelled() ) {
                		return;
                	}
                }
            	cp.setStructureStream(md);
            	if (cp.isAutomatic()) {
            		// In automatic mode the count limit is ten per atom. For example, 25 atoms
            		// gives 250, and run() then scales it again by the match limit ratio.
            		cp.setCountlimit(mol.getAtomCount() * 10);
            	}
            }
        	cp.setMatchLimit(cp.matchLimit);
            System.err.println("Set match limit to " + cp.matchLimit);
            System.err.println("Set count limit to " + cp.countLimit);

            // The calculation runs on its own thread so this thread can stream conformers out
            // while they are found.
            Thread cpThread = new Thread(new RunClass(cp));
            cpThread.start();
            
            MolExporter me = null;
            
            if(outname == null){
		    	try {
				me = new MolExporter(System.out, "sdf");
			} catch (MolExportException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		    } else {
		    try {
			// Each input molecule gets its own file, for example "out_1.sdf" and "out_2.sdf" for
			// -o out.
			me = new MolExporter(new FileOutputStream(outname + "_" + count + ".sdf"), "sdf");
			} catch (MolExportException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		    }
		Molecule m = null;
	    // poll the running calculation and write out the newly found conformations
	    while(cpThread.isAlive()){
	        // cm is created inside run() on the worker thread, so right after start it may not
	        // exist yet.
	        if(cp.cm != null){
	            try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
	            // Each call returns only the conformers not handed out before, so no structure is
	            // written twice.
	            Molecule confs[] = cp.cm.getRemainingConformations();
	            if(confs.length > 0){
	                System.err.println("Number of new conformations is " + confs.length);
	            }
	            for(int i=0;i<confs.length;i++){
	                System.err.print(".");
	        	    try {
					m = confs[i];
					me.write(m);
				} catch (MolExportException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            }
	            System.err.println();
	        } else {
	            System.err.print("cm is null!");
	        }
	        System.err.println("!");
			try {
				// Together with the sleep above, each polling round waits about two seconds.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	    // the conformations found after the last poll are written too
	    if (cp.cm != null) {
	        for (Molecule c : cp.cm.getRemainingConformations()) {
	            try {
	                me.write(c);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    // After the thread ends the stored results are returned. A fresh run happens here only if
	    // none were stored.
	    cp.getConformations();
	    try {
               String mName = "Null";
               // mol is null when the structures came only from a conformation file.
               if (mol != null) {
                   mName = mol.getName();
               }
               System.err.println("# " + count + "\tConformations: " + cp.getConformationCount() + "\t Name: " + mName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        
        
    }



	
	/**
	 * @return returns the resultant conformations
	 * @throws PluginException if the calculation could not be run
	 */
	public Molecule[] getConformations() throws PluginException {
	        // Results are computed lazily on first request. They can still be null afterwards if
	        // run() finds nothing or is cancelled.
	        if (conformations == null) {
		        	run();
	        }
	        return conformations;
	}


    /**
     * @return Returns the conformationCount.
     */
    public int getConformationCount() throws PluginException {
        // This calls getConformations(), so it may trigger a full run when no results are stored
        // yet.
        Molecule[] confs = getConformations();
        conformationCount = (confs == null) ? 0 : confs.length;
        return conformationCount;
    }


    /**
     * @param matchLimit The matchLimit to set.
     */
    public void setMatchLimit(double matchLimit) {
        this.matchLimit = matchLimit;
    }


    /**
     * @return Returns the matchLimit.
     */
    public double getMatchLimit() {
        return matchLimit;
    }


    /* (non-Javadoc)
     * @see beldetia.marvin.plugin.CalculatorPlugin#getResultMolecules()
     */
    @Override
    public Molecule[] getResultMolecules() throws PluginException {
    	return getConformations();
    }


	@Override
	public Object call()
		throws Exception
	{
	    // The boolean result of run() is returned boxed as the Callable's value.
	    return run();
	}


    /**
     * @param opt the opt to set
     */
    public void setOpt(boolean opt)
    {
        this.opt = opt;
    }


    /**
     * @return the opt
     */
    public boolean isOpt()
    {
        return opt;
    }


    /**
     * @param hasconformations the hasconformations to set
     */
    public void setHasconformations(boolean hasconformations)
    {
        this.hasConformations = hasconformations;
    }

    /**
     * @return the hasconformations
     */
    public boolean hasConformations()
    {
        return hasConformations;
    }


    /**
     * @param conformationFile the conformationFile to set
     */
    public void setConformationInput(String conformationFile)
    {
        this.conformationInput = conformationFile;
    }


    /**
     * @return the conformationFile
     */
    public String getConformationInput()
    {
        return conformationInput;
    }


	/**
	 * @param canceller the canceller to set
	 */
	public void setCanceller(Canceller canceller) {
	    this.canceller = canceller;
	}


	/**
	 * @return the canceller
	 */
	public Canceller getCanceller() {
	    return canceller;
	}


    /**
     * @param maxNumberOfConformations the maxNumberOfConformations to set
     */
    public void setMaxNumberOfConformations(int maxNumberOfConformations)
    {
        this.maxNumberOfConformations = maxNumberOfConformations;
        // This keeps an already created ConformationMatch in step with the new maximum.
        if (cm != null) {
            cm.setMaxNumberOfConformations(maxNumberOfConformations);
        }
    }


    /**
     * @return the maxNumberOfConformations
     */
    public int getMaxNumberOfConformations()
    {
        return maxNumberOfConformations;
    }

	/**
	 * The argument is in seconds. For example, 30 is stored as 30000 ms.
	 */
	public void setTimeLimit(long timeLimit) {
		// seconds to milliseconds
		this.timeLimit = timeLimit * 1000;
	}

	public long getTimeLimit() {
		return this.timeLimit;
	}
    
}
