package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.osx.OSXPasteboardWrapper;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.ImageExportUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class ClipboardHandler {
	private ClipboardHandler() {
	}

	static {
		// This block runs before the field initializers below, which then reset mclipboard,
		// workOnBackground and the others to their defaults. log has no initializer, so the logger
		// created here is kept.
		Transferables.getInstance().init();
		createLogger();
	}

	private static Clipboard mclipboard = null;
	// Running clipboard operations on background (if possible)
	// -> use queues
	private static boolean workOnBackground = false;
	// The default boolean state for clearClipboardBeforeExport
	private static boolean clearClipboardBeforeExport = true;
	// To guard the starting/ending resources
	private static boolean resourcesStarted = false;
	// To execute clipboard operations on background 
	private static ExecutorService executor = null;
	private static final int FUTUREQUEUEMAXSIZE = 10;
	private static Queue<Future<?>> futures = null;

	private static Logger log;

	private static synchronized void createLogger() {
		if (log != null) {
			return;
		}
		try {
			log = Logger.getLogger("OLELog");
			// With the level OFF, the file handler is not attached and printStackTraceIfNeeded
			// prints nothing. Any other level enables both, and output is appended to
			// log/Clipboard.log.
			log.setLevel(Level.OFF);
			if (!log.getLevel().equals(Level.OFF)) {
				Handler h = new FileHandler(DotfileUtil.getDotFileWithEnsuredPath("log/Clipboard.log").getAbsolutePath(), true);
				h.setFormatter(new SimpleFormatter());
				log.addHandler(h);
			}
		} catch (SecurityException e1) {
			printStackTraceIfNeeded(e1);
		} catch (IOException e1) {
			printStackTraceIfNeeded(e1);
		}
	}

	public static Logger getLog() {
		if (log == null) {
			createLogger();
		}
		return log;
	}

	/**
	 * Starts or stops a single background thread to perform clipboard operations.
	 * Calling this method with false will finish all pending clipboard operations synchronously.
	 * 
	 * @param b when true operations are executed on background thread, else they are all executed synchronously
	 * 
	 * @see ClipboardHandler#startPermanentResources()
	 * @see ClipboardHandler#releasePermanentResources()
	 */
	public static void setWorkOnBackground(boolean b) {
		log.entering("ClipboardHandler", "setWorkOnBackground");
		ExecutorService oldExecutor = null;
		Queue<Future<?>> oldFutures = null;
		synchronized (ClipboardHandler.class) {
			workOnBackground = b;
			if (workOnBackground) {
				log.fine("Starting executors.");
				// Each call with true creates a new single-thread executor. One thread runs tasks in
				// submission order, so a queued clear always runs before the put queued after it.
				executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
				futures = new LinkedList<Future<?>>();
			} else {
				log.fine("Stopping executors.");
				if (executor != null && futures != null) {
					oldExecutor = executor;
					oldFutures = futures;
					futures = null;
					executor = null;
				}
			}
		}
		// Every pending task is awaited before shutdown, so queued exports still reach the
		// clipboard when switching to synchronous mode. The class lock is not held while waiting,
		// since the tasks need it.
		if (oldExecutor != null && oldFutures != null) {
			synchronized (oldFutures) {
				Future<?> t;
				while ((t = oldFutures.poll()) != null) {
					try {
						t.get();
					} catch (InterruptedException e) {
						printStackTraceIfNeeded(e);
					} catch (ExecutionException e) {
						printStackTraceIfNeeded(e);
					}
				}
				oldExecutor.shutdown();
			}
		}
		log.exiting("ClipboardHandler", "setWorkOnBackground");
	}

	/**
	 * True for the operations will be executed on another thread.
	 * @return True if background operation is set true by setWorkOnBackground().
	 * @see #setWorkOnBackground(boolean)
	 */
	public static synchronized boolean getWorkOnBackGround() {
		return workOnBackground;
	}

	/**
	 * Sets whether the clipboard is cleared before each export.
	 */
	public static synchronized void setClearClipboardBeforeExport(boolean b) {
		clearClipboardBeforeExport = b;
	}

	public static synchronized boolean isClearClipboardBeforeExport() {
		return clearClipboardBeforeExport;
	}

	/**
	 * futures is null unless background mode is on, so callers check getWorkOnBackGround first.
	 */
	private static void enQueueFuture(Future<?> f) {
		synchronized (futures) {
			// With FUTUREQUEUEMAXSIZE (10) tasks pending, this waits until fewer than 5 remain
			// before adding the new one.
			if (futures.size() >= FUTUREQUEUEMAXSIZE) {
				processFutures(false);
			}
			futures.add(f);
		}
	}

	private static void processFutures(boolean processAll) {
		if (!getWorkOnBackGround()) {
			return;
		}
		synchronized (futures) {
			// Finished and cancelled tasks are dropped only from the head; a done task queued
			// behind a running one stays until it reaches the head.
			while (futures.peek() != null && (futures.peek().isDone() || futures.peek().isCancelled())) {
				futures.poll();
			}
			if (futures.size() >= FUTUREQUEUEMAXSIZE || processAll) {
				// Math.round(10 * 0.5f) = 5. With processAll, every queued task is awaited; the
				// read methods rely on this so exports queued earlier are on the clipboard before
				// they read it. Task failures are only printed.
				while (futures.size() >= Math.round(FUTUREQUEUEMAXSIZE * 0.5f) || (processAll && futures.peek() != null)) {
					Future<?> t = futures.poll();
					try {
						t.get();
					} catch (InterruptedException e) {
						printStackTraceIfNeeded(e);
					} catch (ExecutionException e) {
						printStackTraceIfNeeded(e);
					}
				}
			}
		}
	}

	public static void putStringToClipboard(String str) {
		log.entering("ClipboardHandler", "putStringToClipboard");
		// The conditional clear is run or queued before the put, so it never removes the new
		// contents.
		clearClipboardConditionally();
		if (getWorkOnBackGround()) {
			enQueueFuture(executor.submit(new StringToClipboardTask(str)));
		} else {
			putStringToClipboardImpl(str);
		}
	}

	private static void putStringToClipboardImpl(String str) {
		getClipboard().setContents(new StringSelection(str), null);
	}

	public static void putImageToClipboard(Image img) {
		log.entering("ClipboardHandler", "putImageToClipboard");
		clearClipboardConditionally();
		if (getWorkOnBackGround()) {
			enQueueFuture(executor.submit(new ImageToClipboardTask(img)));
		} else {
			putImageToClipboardImpl(img);
		}
	}

	private static void putImageToClipboardImpl(Image img) {
		getClipboard().setContents(new MarvinImageTransfer(img), null);
	}

	public static void putMoleculeToClipboard(Molecule mol, Properties props) {
		log.entering("ClipboardHandler", "putMoleculeToClipboard");
		putMoleculeToClipboard(mol, props, null);
	}

	public static void putMoleculeToClipboard(Molecule mol, Properties props, String fmt) {
		clearClipboardConditionally();
		if (getWorkOnBackGround()) {
			enQueueFuture(executor.submit(new MoleculeToClipboardTask(mol, fmt, props)));
		} else {
			putMoleculeToClipboardImpl(mol, props, fmt);
		}
	}

	private static void putMoleculeToClipboardImpl(Molecule mol, Properties props, String fmt) {
		Transferables.getInstance().init();

		//Copy as OLE handling
		if (fmt != null && fmt.equals(Transferables.getInstance().getOLEId())) {
			log.info("putMoleculeToClipboardImpl called from copy as OLE, put OLE to Clipboard.");
			putOLEToClipboardImpl(mol, props);
			return;
		}
		Transferable transfer = getTransferableFor(mol, props, fmt);
		log.info("Seting clipboard contents.");
		getClipboard().setContents(transfer, null);
		//Copy as OLE handling
		if (fmt == null) {
			log.info("putMoleculeToClipboardImpl called with null as format, putting OLE to clipboard");
			putOLEToClipboardImpl(mol, props);
		}
	}

	private static void putOLEToClipboardImpl(Molecule mol, Properties props) {
		if (!Transferables.getInstance().isOLESupported()) {
			log.info("OLE is not supported, putOLEToClipboardImpl exiting.");
			return;
		}
		MarvinOLETransfer oleHandler;
		try {
			log.info("Creating MarvinOLETransfer object.");
			oleHandler = new MarvinOLETransfer(mol, props);
		} catch (MissingResourceException ex) {
			printStackTraceIfNeeded(ex);
			OLEFailedOnCopy(mol, props);
			return;
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
			OLEFailedOnCopy(mol, props);
			return;
		}
		try {
			log.info("Call getDataToClipboard on MarvinOLETransfer");
			oleHandler.getDataToClipboard();
		} catch (IllegalStateException ex) {
			printStackTraceIfNeeded(ex);
			OLEFailedOnCopy(mol, props);
			return;
		} catch (IllegalArgumentException ex) {
			printStackTraceIfNeeded(ex);
			OLEFailedOnCopy(mol, props);
			return;
		} catch (MissingResourceException ex) {
			printStackTraceIfNeeded(ex);
			OLEFailedOnCopy(mol, props);
			return;
		}
	}

	/**
	 * Can be called if the OLE Copy operation fails for some reason.
	 * The new molecule is put to clipboard with default format.
	 */
	private static void OLEFailedOnCopy(Molecule mol, Properties props) {
		// OLE support is removed before the retry with the default format, so the retry's own OLE
		// step returns at the isOLESupported check instead of failing again.
		log.info("OLE copy failed!!");
		if (isClearClipboardBeforeExport()) {
			clearClipboard();
		}
		OLEFailureHandler();
		putMoleculeToClipboardImpl(mol, props, null);
	}

	/**
	 * This method is called if the OLE Copy or Paste operation fails for some reason.
	 */
	private synchronized static void OLEFailureHandler() {
		Transferables.getInstance().removeOLESupport();
		// Dropping the cached clipboard makes the next getClipboard call look it up again.
		mclipboard = null;
	}

	/**
	 * Removes OLE support from the clipboard handler. This method is called,
	 * if OLE should not be used in the application
	 */
	public synchronized static void removeOLESupport() {
		Transferables.getInstance().removeOLESupport();
	}

	/**
	 * Returns a string if the clipboard contains it.
	 * 	 
	 * @return String found on the clipboard otherwise null
	 */
	public static String getStringFromClipboard() {
		processFutures(true);
		if (getClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)) {
			Transferable t = getClipboard().getContents(null);
			try {
				String str = (String) t.getTransferData(DataFlavor.stringFlavor);
				return str;
			} catch (UnsupportedFlavorException e) {
				printStackTraceIfNeeded(e);
				return null;
			} catch (IOException e) {
				printStackTraceIfNeeded(e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Retrieves information from the clipboard through the MarvinOLE protocol.
	 * If the OLE transfer cannot be created, null value is returned.
	 *
	 * @return the stored data on the clipboard or null value.
	 */
	private static Object getDataFromClipboardOLE0() {
		processFutures(true);
		MarvinOLETransfer oleHandler;
		try {
			oleHandler = new MarvinOLETransfer();
		} catch (MissingResourceException ex) {
			printStackTraceIfNeeded(ex);
			OLEFailureHandler();
			return null;
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
			OLEFailureHandler();
			return null;
		}
		return oleHandler.getDataFromClipboard();
	}

	/**
	 * Returns the object stored on the clipboard. If MarvinOLE is supported, the
	 * data read through OLE is returned when available; otherwise the clipboard
	 * contents are converted by the registered input transferables.
	 *
	 * @return the stored data on the clipboard or null value.
	 * 
	 */
	public static Object getObjectFromClipboard() {
		processFutures(true);
		Transferables.getInstance().init();

		// Contents are read before the OLE attempt and are converted only if OLE returns null.
		Transferable t = getClipboard().getContents(null);
		Object m = null;

		//OLE leads the way if supported and available
		if (Transferables.getInstance().isOLESupported()) {
			m = getDataFromClipboardOLE0();
		}

		if (m != null) {
			return m;
		}

		return getObjectFromTransferable(t);

	}

	public static Object getObjectFromTransferable(Transferable transfer) {
		processFutures(true);
		Transferables.getInstance().init();
		Object ret = null;
		DataFlavor[] flavors = transfer.getTransferDataFlavors();
		Iterator<MTransferable> li = Transferables.getInstance().getInputTransferables().iterator();
		MTransferable t;
		//Best is a transferable appreciated by the system clipboard
		while (ret == null && li.hasNext()) {
			t = li.next();
			for (int i = 0; ret == null && i < flavors.length; i++) {
				//string is only used as a fallback input format
				if (!DataFlavor.stringFlavor.equals(flavors[i]) && t.isDataFlavorSupported(flavors[i]) && t.isInputAvailable()) {
					t.setTransfer(transfer);
					try {
						ret = t.getTransferData(flavors[i]);
					} catch (UnsupportedFlavorException e) {
						printStackTraceIfNeeded(e);
					} catch (IOException e) {
						printStackTraceIfNeeded(e);
					}
				}
			}
		}
		// Plain text is the last resort, and the result can still be null.
		if (ret == null) {
			t = Transferables.getInstance().getStringTransferable();
			t.setTransfer(transfer);
			try {
				ret = t.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException e) {
				printStackTraceIfNeeded(e);
			} catch (IOException e) {
				printStackTraceIfNeeded(e);
			}
		}
		return ret;
	}

	public static Transferable getTransferableFor(Molecule mol, Properties props) {
		return getTransferableFor(mol, props, null);
	}

	/**
	 * Returns a Transferable object for the given format.
	 *
	 * @param mol the molecule to transfer
	 * @param props Properties
	 * @param fmt the format id, or null for the default one
	 * @return the Transferable object which represents the given molecule
	 */
	public static Transferable getTransferableFor(Molecule mol, Properties props, String fmt) {
		// fmt must name a registered format (isSupportedTransferFormat checks this), or
		// setMolecule is called on null.
		MTransferable t = Transferables.getInstance().getTransferable(fmt);
		t.setMolecule(mol);
		t.setProperties(props);
		return t;
	}

	public static boolean isSupportedTransferFormat(String fmtId) {
		if (Transferables.getInstance().getTransferable(fmtId) != null) {
			return true;
		}
		return false;
	}

	public static List<String> getCopyAsTransferableNames() {
		return Transferables.getInstance().getCopyAsTransferableNames();
	}

	/**
	 * Removes the content from the clipboard by setting an empty Transferable object.
	 */
	public synchronized static void clearClipboard() {
		getClipboard().setContents(new EmptyTransferable(), null);
	}

	private static void clearClipboardConditionally() {
		if (isClearClipboardBeforeExport()) {
			if (getWorkOnBackGround()) {
				enQueueFuture(executor.submit(new ClipboardClearerTask()));
			} else {
				clearClipboard();
			}
		}
	}

	/**
	 * Returns clipboard which can be used to set contents to it.
	 *
	 * On Mac OS, when the pasteboard wrapper is available, a composite
	 * clipboard wrapping the system clipboard is used. It
	 * can be checked from the returned clipboards name.
	 * If the system clipboard cannot be accessed, a local one is used.
	 *
	 * @see beldetia.marvin.modules.datatransfer.CompositeClipboard
	 * 
	 * @return the clipboard which can be used to set contents.
	 */
	public synchronized static Clipboard getClipboard() {
		// The clipboard is cached until OLEFailureHandler resets it.
		Clipboard cb = mclipboard;
		if (cb == null) {
			try {
				if (Environment.MACOS && OSXPasteboardWrapper.isAvailable()) {
					cb = new CompositeClipboard("CompositeClipboard");
					((CompositeClipboard) cb).addClipboard(Toolkit.getDefaultToolkit().getSystemClipboard());
				} else {
					cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				}
			} catch (SecurityException sex) {
				System.err.println("Warning: Cannot access system clipboard -> using local");
				// A Clipboard created here is private to this application, so other programs
				// cannot see what is copied.
				cb = new Clipboard("Marvin");
			}
			mclipboard = cb;
		}
		return cb;
	}

	/**
	 * Removes the given TransferableDescriptor object from the predefined list of supported clipboard
	 * formats
	 */
	public static TransferableDescriptor removeTransferable(TransferableDescriptor d) {
		return Transferables.getInstance().removeTransferableDescriptor(d.getName());
	}

	/**
	 * Removes a TransferableDescriptor object from the predefined list of clipboard formats
	 * given by the name string.
	 */
	public static TransferableDescriptor removeTransferable(String name) {
		return Transferables.getInstance().removeTransferableDescriptor(name);
	}

	/**
	 * Adds a TransferableDescriptor object to the predefined list of supported clipboard formats
	 * where user can choose for export and/or import.
	 */
	public static void addTransferable(TransferableDescriptor d) {
		Transferables.getInstance().addTransferableDescriptor(d);
	}

	/**
	 * Adds a TransferableDescriptor object to the predefined list of supported clipboard formats
	 * where user can choose for export and/or import.
	 */
	@Deprecated
	public static void addTransferable(String name, String className, Integer priority, Integer inputPriority, boolean isdefault, boolean copyAsTransferable) {
		Transferables.getInstance().addTransferableDescriptor(new TransferableDescriptor(
			  name, className, priority, inputPriority, isdefault, copyAsTransferable));
	}

	public static void addTransferable(String name, String className, Integer priority, Integer inputPriority, boolean isdefault, boolean copyAsTransferable, boolean dndTransferable) {
		Transferables.getInstance().addTransferableDescriptor(new TransferableDescriptor(
			  name, className, priority, inputPriority, isdefault, copyAsTransferable, dndTransferable));
	}

	/**
	 * Starts the OLE server (if supported) and the EMF generator once.
	 * Further calls do nothing until releasePermanentResources is called.
	 *
	 * @see ClipboardHandler#releasePermanentResources()
	 */
	public synchronized static void startPermanentResources() {
		log.entering("ClipboardHandler", "startPermanentResources");

		if (!resourcesStarted) {
			// Without Jacob, OLE and the new EMF generator are disabled and resourcesStarted stays
			// false, so every later call repeats this check.
			if (!Jacob.getInstance().isSupported()) {
				log.info("Jacob is not supported.");
				Transferables.getInstance().removeOLESupport();
				ImageExportUtil.disableNewEmfGenerator();
				return;
			}
			if (Transferables.getInstance().isOLESupported()) {
				try {
					log.fine("Starting OLE Server");
					// The instance is discarded; only its construction matters here, and any
					// failure removes OLE support.
					new MarvinOLETransfer();
				} catch (Throwable ex) { //also catches errors such as UnsatisfiedLinkError
					printStackTraceIfNeeded(ex);
					log.throwing("ClipboardHandler", "startPermanentResources", ex);
					Transferables.getInstance().removeOLESupport();
					System.err.println("MarvinOLE initialization failed with the followning message:");
					System.err.println(ex.getMessage());
				}
			}
			log.fine("Starting new EMF generator on background.");
			ImageExportUtil.startEMFGenerator();

			resourcesStarted = true;
		}
		log.exiting("ClipboardHandler", "startPermanentResources");
	}

	/**
	 * Releases the permanent resources created by startPermanentResources. 
	 *
	 * @see ClipboardHandler#startPermanentResources()
	 */
	public static void releasePermanentResources() {
		log.entering("ClipboardHandler", "releasePermanentResources");
		boolean started;
		synchronized (ClipboardHandler.class) {
			started = resourcesStarted;
		}
		if (started) {
			log.fine("Processing clipboard operations queue.");
			// Queued clipboard tasks are drained first, while OLE support is still present for any
			// queued molecule export.
			ClipboardHandler.setWorkOnBackground(false);
			synchronized (ClipboardHandler.class) {
				if (resourcesStarted) {
					log.fine("Stopping permanent OLE reference");
					Transferables.getInstance().removeOLESupport();
					log.fine("release new emf generator architecture.");
					ImageExportUtil.releaseNewEMFGenerator();
					resourcesStarted = false;
				}
			}
		}
		log.exiting("ClipboardHandler", "releasePermanentResources");
	}

	/**
	 * Clipboard.setContents throws IllegalStateException while the clipboard is unavailable; this
	 * task and the three below retry at once until it succeeds. Any other exception ends the task
	 * and reaches processFutures as an ExecutionException.
	 */
	private static final class StringToClipboardTask implements Runnable {
		private final String str;

		private StringToClipboardTask(String str) {
			this.str = str;
		}

		@Override
		public void run() {
			boolean isDone = false;
			while (!isDone) {
				try {
					putStringToClipboardImpl(str);
					isDone = true;
				} catch (IllegalStateException ex) {
				}
			}
		}
	}

	private static final class ImageToClipboardTask implements Runnable {
		private final Image img;

		private ImageToClipboardTask(Image img) {
			this.img = img;
		}

		@Override
		public void run() {
			boolean isDone = false;
			while (!isDone) {
				try {
					putImageToClipboardImpl(img);
					isDone = true;
				} catch (IllegalStateException ex) {
				}
			}
		}
	}

	private static final class MoleculeToClipboardTask implements Runnable {
		private final Molecule mol;
		private final String formatId;
		private final Properties props;

		private MoleculeToClipboardTask(Molecule mol, String formatId, Properties props) {
			this.mol = mol;
			this.formatId = formatId;
			this.props = props;
		}

		@Override
		public void run() {
			boolean isDone = false;
			while (!isDone) {
				try {
					putMoleculeToClipboardImpl(mol, props, formatId);
					isDone = true;
				} catch (IllegalStateException ex) {
				}
			}
		}
	}

	private static final class ClipboardClearerTask implements Runnable {
		@Override
		public void run() {
			boolean isDone = false;
			while (!isDone) {
				try {
					clearClipboard();
					isDone = true;
				} catch (IllegalStateException ex) {
				}
			}
		}
	}

	/**
	 * Offers no flavors, so setting it leaves the clipboard with nothing readable.
	 */
	private static class EmptyTransferable implements Transferable {
		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			throw new UnsupportedFlavorException(flavor);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[0];
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return false;
		}
	}

	private static void printStackTraceIfNeeded(Throwable t) {
		// Stack traces follow the logger level, which createLogger sets to OFF.
		if (!Level.OFF.equals(log.getLevel())) {
			t.printStackTrace();
		}
	}
}
