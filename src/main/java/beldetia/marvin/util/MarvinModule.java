package beldetia.marvin.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * This class encapsulates Marvin<i>Sketch</i> modules, acting as an entry point
 * through the use of the static <tt>load()</tt> method. The functions of the
 * module can be invoked and/or their properties can be obtained by calling the
 * <tt>modfunc()</tt>, and <tt>getSomething()</tt> methods, respectively.
 * 
 */
public abstract class MarvinModule implements Serializable {

    private static final long serialVersionUID = 2763330874643316763L;
    
    /**
     * This executor service will only be initialized in applet mode.
     */
    private static ExecutorService service = null;
    
    /**
     * In applet mode, this set will hold the full path info (ex. beldetia.marvin.modules.ExportAs)
     * for all already loaded modules
     */
    private static Set<String> loadedClasses = null;
    
    /**
     * In applet mode, the futures of classes being loaded in another thread by the
     * createClass method are kept in this list. The timer managing the dialog
     * iterates through it to check whether loading is done.
     */
    private static List<Future<Class<?>>> futureTaskList = null;
    
    /**
     * Object used for synchronization 
     */
    private static Object lock = null;
    
    /**
     * In applet mode, the value of this flag indicates if the loading-in-progress
     * dialog is visible
     */
    private static boolean dialogVisible = false;
    
    /**
     * The loading-in-progress dialog is created here, simply to keep its ownership at 
     * the MarvinModule class 
     */ 
    private static JDialog dialog = null;
    
    /**
     * A progress bar to be shown on the dialog
     */
    private static JProgressBar progress = null;
    
    static {
        // only in applet mode, and not on Safari on Mac
        if (Environment.APPLET && !Environment.isSafariOnMac()) {
            // In any other mode these fields stay null, and createClass's applet branch must not
            // be reached then, because it dereferences them.
            service = Executors.newCachedThreadPool();
            loadedClasses = Collections.synchronizedSet(new HashSet<String>());
            lock = new Object();
            futureTaskList = Collections.synchronizedList(new ArrayList<Future<Class<?>>>());
        }
    }

    /**
	 * call the function of this module
	 * 
	 * @param arg
	 *            Object the argument of the function invoked
	 * @return Object the result depends to the function invoked
	 */
    public abstract Object modfunc(Object arg);

    /**
     * Create the instance of a module without any loading-in-process dialog
     * 
     * @param arg
     *            <tt>String</tt> containing the name and the parameters if any
     * @return Object the created instance of the module
     * 
     * @throws SecurityException
     */
    public static Object load(String arg) throws SecurityException {
        return load(arg, null);
    }

    /**
	 * Create the instance of a module with optional hourglass handler
	 * In applet mode, the loading of the class if happening in another Thread.
     * It this takes more than 100 milliseconds, a dialog showing the progress appears. 
	 * 
	 * @param arg
	 *            <tt>String</tt> containing the name and the parameters if any
	 * @param hourglass
	 *            Object to be displayed, if null no feedback
	 * @return Object the created instance of the module
	 * 
	 * @throws SecurityException
	 */
	public static Object load(String arg, HourglassHandler hourglass) throws SecurityException {
		// getName throws NoSuchElementException on an empty or all-whitespace string, before the
		// try block.
		String name = getName(arg);
		String[] args = getArgs(arg);
		Class<?>[] argcl = getArgClasses(args);
		try {
			return load(name, argcl, args, hourglass);
		}
		catch (ClassNotFoundException e) {
			// An unknown module is reported as null and not as an exception. The other load
			// overloads do not do this.
			return null;
		}
		catch (Throwable ex) { // errors are caught too, not only exceptions
			// A SecurityException is unwrapped one level so callers see it directly, for example
			// when it is the cause of an InvocationTargetException.
			if (ex.getCause() instanceof SecurityException) {
				throw (SecurityException) ex.getCause();
			}
			else if (ex instanceof SecurityException) {
				throw (SecurityException) ex;
			}
			else {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Create the instance of a module with optional hourglass handler
	 * 
	 * @param moduleName
	 *            name of the module (<tt>String</tt>)
	 * @param argcl
	 *            argument classes (<tt>Class[]</tt>)
	 * @param args
	 *            arguments (<tt>Object[]</tt>)
	 * @param hourglass
	 *            Object to be displayed, if null no feedback
	 * @return Object the created instance of the module
	 * 
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws LinkageError
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object load(String moduleName, Class<?>[] argcl, Object[] args, HourglassHandler hourglass) throws ClassNotFoundException, NoSuchMethodException, LinkageError, InstantiationException, IllegalAccessException, InvocationTargetException {
		// A name without a dot maps into beldetia.marvin.modules. A name "pkg.Cls" not under
		// beldetia. maps to beldetia.marvin.pkg.modules.Cls. Names under beldetia. are used
		// unchanged.
		String name = moduleName.trim();
		int i = name.lastIndexOf('.');
		if (i < 0) {
			name = "beldetia.marvin.modules." + name;
		}
		else if (!name.startsWith("beldetia.")) {
			name = "beldetia.marvin." + name.substring(0, i) + ".modules." + name.substring(i + 1);
		}
		return loadClass(name, argcl, args, hourglass);
	}
	
	/**
	 * Gives back a module with a specified class name
	 * @param arg <tt>String</tt> name of the module class
	 * @param hourglass
	 *            Object to be displayed, if null no feedback
	 * @return Object returned by <tt>load()</tt>
	 * 
	 * @throws SecurityException
	 * 
	 * @see #load
	 */
	public static Object loadClass(String arg, HourglassHandler hourglass) throws SecurityException {
		String name = getName(arg);
		String[] args = getArgs(arg);
		Class<?>[] argcl = getArgClasses(args);
		try {
			return loadClass(name, argcl, args, hourglass);
		}
		catch (Throwable ex) { // errors are caught too, not only exceptions
			if (ex.getCause() instanceof SecurityException) {
				throw (SecurityException) ex.getCause();
			}
			else if (ex instanceof SecurityException) {
				throw (SecurityException) ex;
			}
			else {
				throw new RuntimeException(ex);
			}
		}
	}

    /**
     * Load the specified class as a module. The constructor matching the
     * argument classes is used; if the argument classes are null, the default
     * constructor is used. If there is no such constructor, this throws the
     * NoSuchMethodException.
     * 
     * @param name
     *            name of the class the module to make (ex. "Title"...)
     * @param argcl
     *            classes of the parameter (ex. new Class[]{String.class})
     * @param args
     *            parameter passing to the module
     * @param hourglass
     *            Object to be displayed, if null no feedback
     * @return Object
     * 
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws LinkageError
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
	public static Object loadClass(String name, Class<?>[] argcl, Object[] args, HourglassHandler hourglass)
		throws ClassNotFoundException, NoSuchMethodException, LinkageError, InstantiationException, IllegalAccessException, InvocationTargetException {
		// The counter is decremented in finally, so isModuleLoadingInProgress never stays true
		// after a failed load.
		moduleLoadingStart();
		try {
			if (hourglass != null) {
				hourglass.beginHourglass();
			}
			Class<?> cl = createClass(name, hourglass);
			// A null argcl selects the no-argument constructor. createClass can return null, and
			// that makes this call throw NullPointerException.
			Constructor<?> constr = cl.getConstructor(argcl);
			return constr.newInstance(args);
		}
		finally {
			moduleLoadingStop();
			if (hourglass != null) {
				hourglass.endHourglass();
			}
		}
	}
	
	/**
	 * This method loads the class specified by the name param. In applet mode, and if 
	 * hourglass is not null, it starts loading the class in another thread, but if this 
	 * loading takes more than 100 milliseconds, it shows and updates a progress bar.
	 * 
	 * @param name
	 *            fully qualified name of the class to load
	 * @param hourglass
	 *            if it is not null (and it is a showing JPanel too), and if the module is loading
	 *            for more than 100 milliseconds, the loading dialog is shown
	 * @return Class the loaded class, or null if loading failed or was interrupted
	 * @throws ClassNotFoundException if the class to be loaded is not found by the 
	 *         {@link Class#forName(String)} method
	 */
	private static Class<?> createClass(final String name, HourglassHandler hourglass) throws ClassNotFoundException {
	    
	    // Asynchronous loading is only used with a showing JPanel hourglass, and only once per
	    // class name. Afterwards Class.forName is called directly.
	    if (Environment.APPLET && (hourglass instanceof JPanel) && ((JPanel)hourglass).isShowing() 
	            && !Environment.isSafariOnMac() && !loadedClasses.contains(name)) {
	        
	        // recreate ExecutorService if we have shut down the previous one
	        if (service == null || service.isTerminated()) {
                // shutdownLoader nulls the service, so a later load creates a new pool here.
                service = Executors.newCachedThreadPool();
            }
	        
	        Future<Class<?>> f = service.submit(new Callable<Class<?>>() {
	            public Class<?> call() throws Exception {
	                return Class.forName(name);
	            }
	        });
	        
	        // Registered so that the timer waits for every pending load before closing the dialog.
	        // It is removed in finally.
	        futureTaskList.add(f);
	        
	        try {
                // wait briefly first; the dialog is only shown if loading takes longer
                Class<?> cl = f.get(100, TimeUnit.MILLISECONDS);
                // Recorded only on success, so a failed class is loaded asynchronously again next
                // time.
                loadedClasses.add(name);
                return cl;
            } catch (TimeoutException e) {
                // show the dialog only if this loading takes more than 100 milliseconds
                // this blocks the Event Dispatch Thread
                
                boolean show = false;
                // Only the first load that times out creates the dialog and the timer. Concurrent
                // slow loads share them.
                synchronized (lock) {
                    // do something only if the dialog is not yet visible 
                    if (!dialogVisible) {
                        show = true;
                        dialogVisible = true;
                        // create the dialog first
                        createDialog((JPanel)hourglass);
                        // create and start a timer that will manage the dialog
                        createAndStartTimer();
                    }
                }
                // the dialog.setVisible() might block, so call it outside of the synchronized block
                if (show) {
                    // The dialog is modal, so this call blocks until the timer closes it. The
                    // future is only read after that.
                    dialog.setVisible(true); 
                }

                try {
                    // wait for the future to return a class from this point
                    Class<?> cl = f.get();
                    
                    // at this point the future returned a class
                    loadedClasses.add(name);
                    return cl;
                } catch (InterruptedException e1) {
                    // if we are interrupted, we simply return null
                } catch (ExecutionException e1) {
                    // thrown if there is any exception during the execution of the Callable
                    // If the classloader couldn't find the class in the classpath
                    if (e1.getCause() instanceof ClassNotFoundException) {
                        // ClassNotFoundException is rethrown unchanged so that load can map it to
                        // null. Other failures are printed and lead to a null return.
                        throw (ClassNotFoundException)e1.getCause();
                    } else {
                        e1.printStackTrace();
                    }
                }
            } catch (InterruptedException e) {
                // if we are interrupted, we simply return null
            } catch (ExecutionException e) {
                if (e.getCause() instanceof ClassNotFoundException) {
                    throw (ClassNotFoundException)e.getCause();
                } else {
                    e.printStackTrace();
                }
            } finally {
                // Runs before the dialog closes, so the timer stops seeing this future as pending.
                futureTaskList.remove(f);
            }
	    } else {
	        // otherwise standard loading is done
	        return Class.forName(name);
	    }
	    
	    // Reached only after an interruption or a non-ClassNotFoundException failure.
	    return null;
	}
	
	/**
	 * Create a dialog with a progress bar, to indicate that loading is happening 
	 * 
	 * @param panel
	 *  The JPanel host of the module loading process. The Window ancestor of this JPanel 
	 *  will get disabled while module class is loading (UI freeze). 
	 */
	private static void createDialog(JPanel panel) {
        Window owner = SwingUtilities.getWindowAncestor(panel);
        
        if (owner instanceof Frame) {
            // The dialog is modal to the host window, which blocks input to it while loading.
            dialog = new JDialog((Frame) owner, true);
        } else if (owner instanceof Dialog) {
            dialog = new JDialog((Dialog) owner, true);
        } else {
            dialog = new JDialog();
        }

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle("Module is loading, please wait...");
        dialog.setLayout(new BorderLayout());
        dialog.add(new JLabel("Module is loading, please wait..."), BorderLayout.NORTH);
        progress = new JProgressBar();
        dialog.add(progress, BorderLayout.CENTER);
        
        dialog.setLocationRelativeTo(panel);

        dialog.pack();
    }
	
	/**
	 * Start a timer for managing the visibility, progress, and disposal of 
	 * the loading-in-progress dialog  
	 */
	private static void createAndStartTimer() {
        final Timer timer = new Timer();
        
        // schedule the updater for every 0.5 sec, starting with 0.2 sec delay
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                boolean done = true;
                // iterate through the futureList
                synchronized (futureTaskList) {
                for (Future<Class<?>> f : futureTaskList) {
                    if (!f.isDone()) {
                        done = false;
                    }
                }
                }
                
                // the task is not yet done
                if (!done) {
                    int value;
                    
                    if (progress != null) {
                        // Moves a twentieth of the remaining distance to the maximum each tick,
                        // using integer division. With the default maximum of 100: 0 becomes 5,
                        // then 9, then 13. Close to the top the step drops to 0, so the 99 reset
                        // may never be reached.
                        value = progress.getValue() + Math.round(((progress.getMaximum() - progress.getValue()) / 20));
                    } else {
                        // Reached only in the interval before the dialog creates the progress bar,
                        // or after it has been closed.
                        value = 5;
                    }
                    
                    // Starts over from 0 so that the bar keeps moving during long loads.
                    if (value >= 99) {
                        value = 0;
                    }
                    
                    final int valueToSet = value;
                    
                    // progress is about to be updated, use SwingUtilities here
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.setValue(valueToSet);
                            }
                        }
                    });
                } else {
                    // we are done here!
                    
                    // 1. cancel the timer, so no more repeat cycles
                    timer.cancel();
                    // 2. clean up the timer from the internal queue
                    timer.purge();
                    
                    // now, when execution get here, loading is done and all classes are in 
                    // the classpath. We should now hide the loading-in-process dialog 
                    // (if that's loading). Therefore we have to synchronize here.
                    try {
                        // Holding the lock keeps a new load from seeing dialogVisible true while
                        // this dialog is being disposed. The lock is taken on the Event Dispatch
                        // Thread, so invokeAndWait does not wait while holding it.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                // 3. dispose the dialog
                                synchronized (lock) {
                                    closeDialog();
                                }
                            }
                        });

                    } catch (InterruptedException e) {
                      // we do nothing
                    } catch (InvocationTargetException e) {
                      // again, we do nothing
                    }
                }
            }
          }, 200, 500);
    }
	
	/**
	 * Hide (if visible) and dispose the loading-in-progress dialog 
	 */
	private static void closeDialog() {
         // The guard makes repeated calls harmless.
         if (dialogVisible) {
            dialogVisible = false;
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
            progress = null;
        }
    }
	
	/**
	 * Shutdown the internal {@link ExecutorService}  
	 */
	public static void shutdownLoader() {
	    if (Environment.APPLET && (service != null)) {
            // Interrupts pending loads. Their createClass calls then return null.
            service.shutdownNow();
            service = null;
        }
	}

	/**
	 * obtain a property of this module
	 * 
	 * @param arg
	 *            Object the argument of the function invoked
	 * @return Object the result depends to the property invoked
	 * @deprecated for customizing module please refer to the methods of the
	 *             module instead
	 */
	@Deprecated
	public Object getSomething(Object arg) {
		return null;
	}

	/**
	 * Give back the name of the module (with no parameters if any)
	 * 
	 * @param name
	 *            <tt>String</tt>
	 * @return String name of the module specified (ex. "Title" or
	 *         "ReactionCharts")
	 */
	private static String getName(String name) {
		StringTokenizer st = new StringTokenizer(name);
		// Throws NoSuchElementException if the argument contains no token.
		return st.nextToken();
	}

	/**
	 * Give back the parameters of the module (without its name)
	 * 
	 * @param name
	 *            <tt>String</tt>
	 * @return String[] the parameters, or null if there are none
	 */
	private static String[] getArgs(String name) {
		StringTokenizer st = new StringTokenizer(name);
		// Tokens are split on whitespace. For "Title a b", n is 2 and the result is {"a","b"}.
		int n = st.countTokens() - 1;
		if (n > 0) {
			st.nextToken();
			String[] args = new String[n];
			for (int i = 0; i < n; i++) {
				args[i] = st.nextToken();
			}
			return args;
		}
		// Null, and not an empty array, so that getArgClasses also returns null and the
		// no-argument constructor is chosen.
		return null;
	}

    /**
     * @param args
     *            <tt>String[]</tt>
     * @return Class[] classes of the parameter (ex. new Class[]{String.class})
     *
     */
	private static Class<?>[] getArgClasses(String[] args) {
		if (args != null) {
			Class<?>[] argcl = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				// Every parameter is declared as String, so only String constructors can be
				// matched.
				argcl[i] = String.class;
			}
			return argcl;
		}
		return null;
	}
	
	public static boolean isModuleLoadingInProgress() {
	    // Read without the lock, so the value can be stale on other threads.
	    return moduleLoadingCounter > 0;
	}
	
	private static void moduleLoadingStart() {
	    synchronized (moduleLoadingCounterLock) {
	        moduleLoadingCounter++;
	    }
	}

	private static void moduleLoadingStop() {
	    synchronized (moduleLoadingCounterLock) {
	        moduleLoadingCounter--;
	    }
	}

    // if this is greater than 0, something is loading right now
	private static int moduleLoadingCounter = 0;
	public static final Object moduleLoadingCounterLock = new Object(); // to make the counter thread-safe...
}
