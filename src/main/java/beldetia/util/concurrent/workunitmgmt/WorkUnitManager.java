/*
 * Routes submitted tasks to per-type thread pools through a single static instance, choosing the
 * pool by the task's runtime class. The static initializer builds the instance and calls
 * initDefault. initDefault creates a "default" type sized to the processor count and adds one type
 * per entry from WorkUnitConfig.getWorkUnitConfigs. It registers them all through initExecutors
 * and then binds each configured class name to its type. submit(Callable), submit(Runnable) and
 * execute look up the class in workUnitTypeAssignments and fall back to the default type when it
 * has no entry. Reinitialization goes through reset, which stops every pool and clears both maps
 * before new types are registered.
 */
package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.worker.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An object of this class manages work units. With this class parts of
 * the application can be assigned to work unit types.
 */

public class WorkUnitManager implements ExecutorService {

    private static final Logger logger = Logger.getLogger(WorkUnitManager.class.getName());

    /**
     * Single shared instance, created in the static block; the static helpers and the routing
     * methods all act on this object.
     */
    private static final WorkUnitManager instance;

    /**
     * Registered types keyed by exact name and filled only through addWorkUnitType, so the first
     * type registered with a given name is the one kept.
     */
    private ConcurrentMap<String, WorkUnitType> workUnitTypes = new ConcurrentHashMap<String, WorkUnitType>();
    /**
     * Fallback type for classes with no assignment. initExecutors sets it to a type named
     * "default" ignoring case; it stays null after reset until then.
     */
    private WorkUnitType defaultWorkUnitType;
    /**
     * Keys are exact runtime classes, as given by getClass(), so a subclass of a declared class
     * does not inherit its type.
     */
    private ConcurrentMap<Class<?>, WorkUnitType> workUnitTypeAssignments = new ConcurrentHashMap<Class<?>, WorkUnitType>();
    private boolean shutdown;

    static {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Starting static initialization block...");
        }

        try {
            instance = new WorkUnitManager();

            // initDefault needs the instance already assigned, because it reaches the maps through
            // the static field. Any exception it throws becomes an ExceptionInInitializerError,
            // which leaves the class unusable.
            initDefault();
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private WorkUnitManager() {
    }

    /**
     * putIfAbsent keeps the existing entry, so a later type with the same name is ignored here.
     */
    private void addWorkUnitType(WorkUnitType wrapper) {
        workUnitTypes.putIfAbsent(wrapper.getName(), wrapper);
    }

    /**
     * Fails fast on a type name that is not registered yet, so initExecutors or initDefault must
     * already have run with that name. A second declaration for the same class replaces the first.
     */
    public void declareAsWorkUnitType(Class<?> clazz, String workUnitTypeName) {
        WorkUnitType workUnitClass = workUnitTypes.get(workUnitTypeName);
        if (workUnitClass == null) {
            throw new IllegalArgumentException("Unknown work unit class: " + workUnitTypeName);
        }

        workUnitTypeAssignments.put(clazz, workUnitClass);
    }

    public void removeWorkUnitTypeDeclaration(Class<Callable<Object>> clazz) {
        workUnitTypeAssignments.remove(clazz);
    }

    /**
     * Resolves the pool for a runtime class, using the default type's pool when the class has no
     * assignment.
     */
    private ExecutorService getService(Class<?> clazz) {
        WorkUnitType workUnitType = workUnitTypeAssignments.get(clazz);

        if (workUnitType == null) {
            return defaultWorkUnitType.getExecutorService();
        }

        return workUnitType.getExecutorService();
    }

    /**
     * A stored degree of -1 means one per available processor. On an 8-processor machine a type
     * registered with -1 reports 8, while any other value, such as 4, is returned unchanged.
     */
    public int getConcurrencyDegree(Callable<Object> callable) {
        int condeg = getWorkUnitType(callable).getConcurrencyDegree();

        if (condeg == -1) {
            return Runtime.getRuntime().availableProcessors();
        }
        return condeg;
    }

    protected WorkUnitType getWorkUnitType(Callable<Object> callable) {
        WorkUnitType workUnitType = workUnitTypeAssignments.get(callable.getClass());

        if (workUnitType == null) {
            return defaultWorkUnitType;
        }

        return workUnitType;
    }

    @Override
    public void shutdown() {
        // Each pool only stops accepting new tasks; tasks already submitted keep running, and this
        // method does not wait for them.
        Iterator<WorkUnitType> iterator = workUnitTypes.values().iterator();

        while (iterator.hasNext()) {
            WorkUnitType workUnitType = iterator.next();

            workUnitType.getExecutorService().shutdown();
        }
        shutdown = true;
    }

    @Override
    public List shutdownNow() {
        Iterator<WorkUnitType> iterator = workUnitTypes.values().iterator();

        while (iterator.hasNext()) {
            WorkUnitType workUnitType = iterator.next();

            // Attempts to interrupt the running tasks in every registered pool.
            workUnitType.getExecutorService().shutdownNow();
        }
        shutdown = true;

        return null;
    }

	/**
	 * Stops every registered pool and empties both maps, leaving no default type, so initExecutors
	 * must run again before tasks can be routed.
	 */
	private void reset() {
        shutdownNow();
        shutdown = false;
        defaultWorkUnitType = null;
		workUnitTypes.clear();
		workUnitTypeAssignments.clear();
	}

    /**
     * Returns the <code>WorkUnitManager</code> instance.
     */
    public static WorkUnitManager getInstance() {
        return instance;
    }

    @Override
    public <R> Future<R> submit(Callable<R> callable) {
        ExecutorService es = instance.getService(callable.getClass());

        return es.submit(callable);
    }

    public static int getConcurrDegree(Callable<Object> callable) {
        return instance.getConcurrencyDegree(callable);
    }

    public static int getConcurrDegree(Worker callable) {
        return instance.defaultWorkUnitType.getConcurrencyDegree();
    }

	/**
	 * Replaces the whole registry. reset runs first, then each type is added in list order, and
	 * the one named "default" (any case) becomes the fallback.
	 */
	public static void initExecutors(List<WorkUnitType> workUnitTypes) {
        instance.reset();

        // The null check comes after reset, so a null list still leaves the manager emptied.
        if (workUnitTypes == null) {
            throw new NullPointerException();
        }

        Iterator<WorkUnitType> iterator = workUnitTypes.iterator();
        while (iterator.hasNext()) {
            WorkUnitType workUnitType = iterator.next();

            if (workUnitType.getName().equalsIgnoreCase("default")) {
                instance.defaultWorkUnitType = workUnitType;
            }

            instance.addWorkUnitType(workUnitType);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("initExecutors: instance.defaultWorkUnitType=" + instance.defaultWorkUnitType);
        }
    }

    /**
     * Builds the standard setup: one "default" type plus one type per configured entry, which are
     * then registered and bound to their classes. Class bindings must come after initExecutors,
     * because declareAsWorkUnitType rejects type names that are not registered yet.
     */
    public static void initDefault() throws Exception {
        instance.reset();

        List<WorkUnitType> wuTypeList = WorkUnitManager.createDefaultWorkUnitTypeList();
        // Keys are class names and values hold the type name and thread count for each. A null map
        // means nothing is configured, and only the default type is set up.
        ConcurrentHashMap<String, WorkUnitConfig> wuTypeAssignemnts = WorkUnitConfig.getWorkUnitConfigs();

        if (wuTypeAssignemnts != null) {
            List<WorkUnitConfig> configedWuTypeList = createConfiguredWorkUnitTypeList(wuTypeAssignemnts);

            overrideDefaultWuTypeList(wuTypeList, configedWuTypeList);
        }

        // default initialization
        WorkUnitManager.initExecutors(wuTypeList);

        if (wuTypeAssignemnts != null) {
            declareConfiguredWorkUnitTypes(wuTypeList, wuTypeAssignemnts);
        }
    }


    /**
     * Creates a work unit type for each configured thread pool configuration.
     * @param wuTypeList Default thread pool configuration
     * @param configedWuTypeList configured thread pool configuration
     */
    private static void overrideDefaultWuTypeList(List<WorkUnitType> wuTypeList,
                                                  List<WorkUnitConfig> configedWuTypeList) {
        Iterator<WorkUnitConfig> iter = configedWuTypeList.iterator();
        while (iter.hasNext())  {
            WorkUnitConfig tpConfig = iter.next();

            // The new type is added to wuTypeList so configured pools get registered.
            wuTypeList.add(new WorkUnitType(tpConfig.getName(), tpConfig.getThreadCount(), createDefaultExecutorService()));

        }
    }

    private static List<WorkUnitType> createDefaultWorkUnitTypeList() {
        List<WorkUnitType> list = new ArrayList<WorkUnitType>();
        // The thread count equals the processor count, e.g. 8 on an 8-processor machine, so this
        // type never relies on the -1 substitution in getConcurrencyDegree.
        WorkUnitType wuType = new WorkUnitType("default", Runtime.getRuntime().availableProcessors(), createDefaultExecutorService());

        list.add(wuType);

        return list;
    }

    /**
     * Each type gets its own cached pool, which reuses idle threads and creates new ones on
     * demand. The stored concurrency degree is only reported and does not cap the pool size.
     */
    private static ExecutorService createDefaultExecutorService() {
        final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();

        return (ThreadPoolExecutor) Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                Thread t = null;
                // At FINE level, threads are built directly so that each interrupt logs a stack
                // trace of its caller; otherwise the platform's default factory creates them.
                if (logger.isLoggable(Level.FINE)) {
                    t =  new Thread(r) {
                        @Override
                        public void interrupt() {
                            logger.log(Level.FINE, "Thread interrupted", new Exception());

                            super.interrupt();
                        }
                    };
                } else {
                    t = defaultThreadFactory.newThread(r);
                }
    
                // Daemon threads let the JVM exit even when the pools are never shut down.
                t.setDaemon(true);
                
                return t;
            }
        });
    }

    /**
     * Copies the configuration values into a list, in the map's iteration order.
     */
    private static List<WorkUnitConfig> createConfiguredWorkUnitTypeList(ConcurrentHashMap<String, WorkUnitConfig> wuTypeAssignments) {
        List<WorkUnitConfig> list = new ArrayList<WorkUnitConfig>();
        Iterator<WorkUnitConfig> iterator = wuTypeAssignments.values().iterator();
        
        while (iterator.hasNext()) {
            WorkUnitConfig tpcfg = iterator.next();
            list.add(tpcfg);
        }

        return list;
    }

    /**
     * Binds each configured class name to its type. A class that cannot be loaded is logged at
     * WARNING and skipped, so one bad entry does not stop the rest.
     */
    private static void declareConfiguredWorkUnitTypes(List<WorkUnitType> wuTypeList,
                                                       ConcurrentHashMap<String, WorkUnitConfig> wuTypeAssignemnts)
    throws ClassNotFoundException {
        Iterator<String> iter = wuTypeAssignemnts.keySet().iterator();

        while (iter.hasNext()) {
            String className = iter.next();
            
            String wuTypeName = null;

            Object value = wuTypeAssignemnts.get(className);
            
            if (value instanceof WorkUnitConfig) {
                WorkUnitConfig threadPoolConfig = (WorkUnitConfig) value;
                
                wuTypeName = threadPoolConfig.getName();
            } else {
                wuTypeName = (String) value;
            }

            try {
                instance.declareAsWorkUnitType(Class.forName(className), wuTypeName);
            } catch (ClassNotFoundException e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Problem loading class " + className, e);
                }
            }
        }
    }

    /**
     * This method and the other operations below that throw UnsupportedOperationException are not
     * provided. Work is routed only through submit(Callable), submit(Runnable) and execute.
     */
    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List invokeAll(Collection tasks) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List invokeAll(Collection tasks, long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object invokeAny(Collection tasks) throws InterruptedException, ExecutionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object invokeAny(Collection tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isShutdown() {
        // Set by shutdown and shutdownNow, cleared when the manager is reinitialized.
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Routing uses the Runnable's concrete class, so an anonymous class goes to the default
        // pool unless that exact class was declared.
        ExecutorService es = instance.getService(task.getClass());
        
        return es.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(Runnable command) {
        ExecutorService es = instance.getService(command.getClass());
        
        es.execute(command);
    }

}
