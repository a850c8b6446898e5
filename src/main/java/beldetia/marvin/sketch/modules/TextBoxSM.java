/*
 * Handles the text-box sketch mode. Presses, drags and releases over the focused text box place
 * the cursor or update the text selection; a press over a different text box gives that box focus
 * first. Other gestures go to the rectangle base class. A click without a drag, where the base
 * buttonUp returns 0 and the pointer is still at clickPoint, creates an auto-size text box at that
 * point and focuses it. selectingText links a press that placed the cursor with the drag and
 * release that follow it.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TextBoxSM extends RectangleSM {
    private static final long serialVersionUID = 7100978795783445200L;
    /**
     * Runs after the super constructor, so getMObject returns the object given to super; because
     * the field is transient, readObject sets it again.
     */
    private transient MTextBox textBox = (MTextBox)getMObject();
    private boolean selectingText;

    public TextBoxSM() {
	super(new MTextBox());
	textBox.setTOption(1);
    }
    
    public TextBoxSM(TextBoxSM so) {
	super (so);
    }

    /**
     * Keeps textBox in step with the object the base class now holds.
     */
    public void initMObject(MObject o) {
	super.initMObject(o);
	textBox = (MTextBox)o;
    }

    public MTextBox getTextBox() {
	return textBox;
    }

    public Object clone() {
	return new TextBoxSM(this);
    }

    public int buttonDown(boolean dblClick, int modifiers) {
	MolEditor med = getEditor();
        MTextBox t = med.getFocusedMTextBox();
        if (t != null) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr, false);
            // A negative position means the pointer maps to no text position, so the press falls
            // through to the checks below.
            if (i >= 0) {
                t.setCursorPos(i, false);
		selectingText = true;
                return 1;
            }
        }
        DPoint3 scrptrpos= med.getScreenPointerPos();
        MObject mo= med.findObjectAt(scrptrpos.x,scrptrpos.y,new double[1]);
        // A different text box under the pointer takes focus and receives the cursor.
        if (t != mo && mo != null && mo instanceof MTextBox) {
	    t= (MTextBox) mo;
	    med.setFocus(t);
	    DPoint3 ptr = med.getPointerPos();
	    int i = t.determinePosition(ptr, false);
	    if (i >= 0){
		t.setCursorPos(i, false);
		selectingText = true;
		return 1;
	    }
        }
        return super.buttonDown(dblClick, modifiers);
    }

    public int buttonUp(int modifiers, boolean doHist) {
	MolEditor med = getEditor();
        MTextBox t= med.getFocusedMTextBox();
	if(t != null && selectingText){
	    DPoint3 ptr = med.getPointerPos();
	    int i = t.determinePosition(ptr, false);
	    // selectingText is cleared only when the release maps to a text position.
	    if(i >= 0){
		t.setCursorPos(i, true);
		selectingText = false;
		return 1;
	    }
	}
	int ret = super.buttonUp(modifiers, doHist);
	if(ret == 0){
	    MPoint p = med.getMPointerPos(false);
	    if(startPoint != null && clickPoint != null
	       && p.equals(clickPoint)){
		startPoint = null;
		clickPoint = null;
		// Both corners at the click point give a zero-size rectangle, which is marked auto-size.
		setCorners(p, p);
		t = (MTextBox)newRectangle();
		t.setAutoSize(true);
		addObject(t);
		return 2;
	    }
	}
	return ret;
    }

    /**
     * Plain moves, and copy drags below, are reported as handled without calling the base class.
     */
    public boolean pointerMove(int modifiers) {
	return true;
    }

    public boolean pointerDrag(int modifiers) {
	MolEditor med = getEditor();
        MTextBox t= med.getFocusedMTextBox();
	if(t != null && selectingText){
	    DPoint3 ptr= med.getPointerPos();
	    int i= t.determinePosition(ptr, true);
	    if(i >= 0){
		t.setCursorPos(i, true);
		return true;
	    }
	}
	return super.pointerDrag(modifiers);
    }

    public boolean pointerCopyDrag(int modifiers) {
	return true;
    }

    
    protected void addObject(MObject o) {
	super.addObject(o);
	MolEditor med= getEditor();
	med.setFocus(o);
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
	// Only the version byte 0 is written; readObject rejects any larger version.
	oos.writeByte(0);
    }

    private void readObject(ObjectInputStream ois)
	throws ClassNotFoundException, IOException {
	int version = ois.readByte();
	if(version > 0){
	    throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
	}
	textBox = (MTextBox)getMObject();
    }
}
