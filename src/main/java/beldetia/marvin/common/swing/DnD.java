/*
 * Connects a Component to AWT drag and drop, acting as gesture, drag-source and drop-target
 * listener at once, and forwards selected events to a module loaded by name. The DRAG flag parses
 * the option string into allowed drag actions and installs a gesture recognizer; the DROP flag
 * installs a DropTarget. The module is loaded on the first forwarded event and receives "init"
 * with this object, after which it gets "dragGestureRecognized", "dragOver", "dragDropEnd" and
 * "drop" callbacks; all other events are only logged. AWT objects are transient and rebuilt from
 * dndFlags after deserialization.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

public class DnD implements Serializable, DragGestureListener, DragSourceListener, DropTargetListener {

	private static final long serialVersionUID = -5098079184957405432L;

	public static final int DRAG = 0x1;
	public static final int DROP = 0x2;

	// Component that holds the dnd
	private Component theComponent = null;

	// HourGlass of the caller
	private HourglassHandler theHourglass = null;

	// MolPanel of the caller
	private MolPanel theMolPanel = null;

	// name of the drag/drop mainclass
	private String dndModuleName = null;

	// is dragging enabled, is dropping
	private int dndFlags = 0;

	/**
	 * Kept only when the DRAG flag is set, so initDrag can parse it again in readObject.
	 */
	private String dragOptString = null;

	private int debugLevel = 0;

	/**
	 * These are not serialized: the module is reloaded on demand and the drag source and drop
	 * target are rebuilt in readObject.
	 */
	private transient CallbackIface dndModule = null;
	private transient DropTarget dropTarget;
	private transient DragSource dragSource;



	public DnD(String modname, Component component, HourglassHandler hourglass,
			MolPanel molPanel, int flags, String dragOpts, int debug) {
		dndModuleName = modname;
		theComponent = component;
		theHourglass = hourglass;
		theMolPanel = molPanel;
		dndFlags = flags;

		if ((flags & DRAG) != 0) {
			dragOptString = dragOpts;
			initDrag();
		}

		if ((flags & DROP) != 0) {
			initDrop();
		}

		debugLevel = debug;
	}


	public Component getComponent() {
		return theComponent;
	}
	public HourglassHandler getHourglass() {
		return theHourglass;
	}
	public MolPanel getMolPanel() {
		return theMolPanel;
	}
	public DragSource getDragSource() {
		return dragSource;
	}

	public int getDebug() {
		return debugLevel;
	}
	public void setDebug(int debug) {
		debugLevel = debug;
	}
	public void log(String s) {
		// Prints only while debugLevel is positive, prefixed with the module name.
		if (debugLevel > 0) System.err.println("dnd." + dndModuleName + ": " + s);
	}

	public void dragGestureRecognized(DragGestureEvent ev) {
		log("[Source] dragGestureRecognized");

		CallbackIface c = getDnDModule();
		if (c != null)
			c.callback("dragGestureRecognized", ev);
	}

	public void dragEnter(DragSourceDragEvent ev) {
		log("[Source] dragEnter");
	}

	public void dragEnter(DropTargetDragEvent ev) {
		log("[Target] dragEnter");
		// Each entering drag is accepted as copy or move before the module is consulted; the
		// module sees the drag only from dragOver on.
		ev.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	public void dragOver(DragSourceDragEvent ev) {
		log("[Source] dragOver");
	}

	public void dragOver(DropTargetDragEvent ev) {
		CallbackIface c = getDnDModule();
		if (c != null)
			c.callback("dragOver", ev);

		log("[Target] dragOver");
	}

	public void dragExit(DragSourceEvent ev) {
		log("[Source] dragExit");
	}

	public void dragExit(DropTargetEvent ev) {
		log("[Target] dragExit");
	}

	public void dragDropEnd(DragSourceDropEvent ev) {
		CallbackIface c = getDnDModule();
		if (c != null)
			c.callback("dragDropEnd", ev);
	}

	public void drop(DropTargetDropEvent ev) {
		CallbackIface c = getDnDModule();
		// When no module loads, the drop event is left untouched here.
		if (c != null) {
			log("DROP");
			c.callback("drop", ev);
		}
	}

	public void dropActionChanged(DragSourceDragEvent ev) {
		log("[Source] dragActionChanged");
	}

	public void dropActionChanged(DropTargetDragEvent ev) {
		log("[Target] dropActionChanged");
	}




	/**
	 * Whitespace is removed first, so " ACTION_COPY | ACTION_MOVE " becomes
	 * "ACTION_COPY|ACTION_MOVE" and yields ACTION_COPY | ACTION_MOVE. Unknown names are ignored;
	 * if none match, opts stays 0.
	 */
	private void initDrag() {
		int opts = 0;

		// strip whitespace, then parse the "|"-separated action names
		StringTokenizer st = new StringTokenizer(dragOptString, " \t\n\r");
		StringBuffer sb = new StringBuffer();
		while (st.hasMoreTokens())
			sb.append(st.nextToken());

		st = new StringTokenizer(sb.toString(), "|");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();

			if (s.equals("ACTION_COPY")) {
				opts |= DnDConstants.ACTION_COPY;
			} else if (s.equals("ACTION_MOVE")) {
				opts |= DnDConstants.ACTION_MOVE;
			}
		}


		dragSource =
			new DragSource();
		dragSource.createDefaultDragGestureRecognizer(theComponent,
				opts, this);
	}

	private void initDrop() {
		dropTarget =
			new DropTarget(theComponent, this);
		theComponent.setDropTarget(dropTarget);
	}

	/**
	 * A null result from MarvinModule.load leaves dndModule null, so loading is tried again on the
	 * next event. "init" is sent once for each loaded instance, before any other callback.
	 */
	private CallbackIface getDnDModule() {
		if (dndModule == null) {
			dndModule = (CallbackIface)MarvinModule.load(dndModuleName, null);
			if (dndModule != null)
				dndModule.callback("init", this);
		}
		return dndModule;
	}


	/**
	 * After defaultReadObject the transient AWT fields are null, so the stored flags decide which
	 * listeners to reinstall on the restored component.
	 */
	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException {
		in.defaultReadObject();

		if ((dndFlags & DRAG) != 0)
			initDrag();
		if ((dndFlags & DROP) != 0)
			initDrop();
	}


}
