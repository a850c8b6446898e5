package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Work unit type whose concurrency degree is computed from the number of
 * available processors, the CPU use factor and the wait time ratio.
 * </p>
 * <p>
 * The implementation is based on the textbook approach.
 * </p>
 * 
 */
class TextbookWorkUnitType extends WorkUnitType{
	private static final Logger logger = LogUtil.getLogger(TextbookWorkUnitType.class);
 	public TextbookWorkUnitType (String name, double cpuUtilization, double waitTimeRatio) {
		setName(name);
		int threadCount = getRequiredThreadCount(cpuUtilization, waitTimeRatio);
		// The same count sets both the advertised concurrency degree and the pool size.
		setConcurrencyDegree(threadCount);
		setExecutorService(new BlockingThreadPoolExecutor(threadCount));
	}

	/**
	 * Calculates the degree of concurrency based on static, non-runtime factors:
	 * processors * cpuUtilization * (1 + waitTimeRatio).
	 * 
	 * @param cpuUtilization CPU use factor
	 * @param waitTimeRatio ratio of time spent waiting versus the time spent doing CPU intensive work
	 * @return numeralized concurrency degree for the application 
	 */
	private int getRequiredThreadCount (double cpuUtilization, double waitTimeRatio) {
		// The product is truncated toward zero, e.g. 4 processors × 0.5 × (1 + 1.0) = 4 threads,
		// while 1 × 0.4 × 1 truncates to 0 and is raised to the minimum of 1 thread.
		int nrThreads = Math.max(1, (int)(Runtime.getRuntime().availableProcessors() * (cpuUtilization * (1.0 + waitTimeRatio))));
		if(logger.isLoggable(Level.FINE)){
			logger.fine(getName() + " returning " + nrThreads + " number of threads");
		}
		return nrThreads;
	}
}
