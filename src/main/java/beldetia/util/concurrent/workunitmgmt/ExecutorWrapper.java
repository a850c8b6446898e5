/*
 * Adapts a plain Executor to the ExecutorService API. Tasks pass straight to the wrapped executor;
 * the lifecycle calls (shutdown, termination checks, awaiting) delegate only when that executor is
 * itself an ExecutorService, and otherwise throw UnsupportedOperationException. The submit and
 * invoke methods come from AbstractExecutorService, which wraps each task and routes it through
 * execute.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
* Wraps a plain executor to conform to the ExecutorService API.
* */
class ExecutorWrapper extends AbstractExecutorService {

	private Executor executor;

	public ExecutorWrapper(Executor executor) {
		this.executor = executor;
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit)
	throws InterruptedException {
		if (executor instanceof ExecutorService) {
			ExecutorService executorService = (ExecutorService) executor;
			return executorService.awaitTermination(timeout, unit);
		}
		// A plain Executor has no lifecycle to wait on, so callers must expect this unchecked
		// exception here and in the other lifecycle methods.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isShutdown() {
		if (executor instanceof ExecutorService) {
			ExecutorService executorService = (ExecutorService) executor;
			return executorService.isShutdown();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isTerminated() {
		if (executor instanceof ExecutorService) {
			ExecutorService executorService = (ExecutorService) executor;
			return executorService.isTerminated();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void shutdown() {
		if (executor instanceof ExecutorService) {
			ExecutorService executorService = (ExecutorService) executor;
			executorService.shutdown();
			return;
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public List shutdownNow() {
		if (executor instanceof ExecutorService) {
			ExecutorService executorService = (ExecutorService) executor;
			return executorService.shutdownNow();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void execute(Runnable command) {
		// Every inherited submit variant ends here, so tasks run on whatever threads the wrapped
		// executor uses.
		executor.execute(command);
	}

}
