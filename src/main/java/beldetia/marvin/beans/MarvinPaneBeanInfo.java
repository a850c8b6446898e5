/*
 * Publishes the bean properties of a pane class to JavaBeans tools. A helper appends one
 * PropertyDescriptor per property to a caller-supplied Vector, giving each a display name and
 * tooltip text. Enumerated properties also get a ListEditor subclass from the editors package,
 * which turns their stored codes into readable choices. Descriptors land in the vector in the
 * order they are created, so that is the order a tool receives them.
 */
package beldetia.marvin.beans;

import beldetia.marvin.beans.editors.ChiralitySupportEditor;
import beldetia.marvin.beans.editors.ColorSchemeEditor;
import beldetia.marvin.beans.editors.DownWedgeEditor;
import beldetia.marvin.beans.editors.ImplicitHEditor;
import beldetia.marvin.beans.editors.MolFormatEditor;
import beldetia.marvin.beans.editors.RenderingEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Vector;

public class MarvinPaneBeanInfo extends SimpleBeanInfo {

    /**
     * Takes the bean class and the vector to fill; it only appends, so anything already in v stays
     * in front. Each PropertyDescriptor(name, self) looks up the standard is/get and set accessors
     * on self. A property lacking them makes the constructor throw IntrospectionException, leaving
     * v with only the descriptors added before it.
     */
    protected void getPropertyDescriptors(Class self , Vector v ) throws IntrospectionException {
	PropertyDescriptor pd;

        // The descriptor is stored before it is configured; this works because v holds the same
        // object that the following setters change.
        v.addElement(pd = new PropertyDescriptor("params",self));
	pd.setDisplayName("Parameters");
	pd.setShortDescription("Parameters");

        v.addElement(pd = new PropertyDescriptor("saveIniEnabled",self));
	pd.setDisplayName("Initialization file");
	pd.setShortDescription("Automatically save/load preferences");

        v.addElement(pd = new PropertyDescriptor("background",self));
	pd.setDisplayName("Background color");
	pd.setShortDescription("Background color");

        v.addElement(pd = new PropertyDescriptor("molbg",self));
	pd.setDisplayName("Molecule background color");
	pd.setShortDescription("Molecule background color");

        v.addElement(pd = new PropertyDescriptor("atomsize",self));
	pd.setDisplayName("Atom size");
	pd.setShortDescription("Atom size");

        v.addElement(pd = new PropertyDescriptor("colorScheme",self));
	pd.setDisplayName("Color scheme");
	pd.setShortDescription("Color scheme");
        // Attaching an editor class lets a property sheet show named choices instead of the raw
        // value; properties without one get the default editor for their type.
        pd.setPropertyEditorClass(ColorSchemeEditor.class);

        v.addElement(pd = new PropertyDescriptor("labels",self));
	pd.setDisplayName("Labels");
	pd.setShortDescription("Display atom labels");
	
	v.addElement(pd = new PropertyDescriptor("rendering",self));
	pd.setDisplayName("Rendering");
	pd.setShortDescription("Rendering style");
	pd.setPropertyEditorClass(RenderingEditor.class);

        v.addElement(pd = new PropertyDescriptor("stickThickness",self));
	pd.setDisplayName("Stick thickness");
	pd.setShortDescription("Diameter of the 3D sticks, in Angstroms");

        v.addElement(pd = new PropertyDescriptor("ballRadius",self));
	pd.setDisplayName("Ball radius");
	pd.setShortDescription("Ball radius in units of covalent radius");

        v.addElement(pd = new PropertyDescriptor("implicitH",self));	
	pd.setDisplayName("Implicit H labels");
	pd.setShortDescription("How to display implicit H labels");
	pd.setPropertyEditorClass(ImplicitHEditor.class);

        v.addElement(pd = new PropertyDescriptor("explicitH",self));	
	pd.setDisplayName("Explicit H atoms");
	pd.setShortDescription("How to display explicit H labels");

        v.addElement(pd = new PropertyDescriptor("chiralitySupport",self));
	pd.setDisplayName("Chirality support");
	pd.setShortDescription("When to chirality (R/S)");
	pd.setPropertyEditorClass(ChiralitySupportEditor.class);

        v.addElement(pd = new PropertyDescriptor("ezVisible",self));
	pd.setDisplayName("E/Z labels");
	pd.setShortDescription("Show E/Z labels?");

        v.addElement(pd = new PropertyDescriptor("invisibleSets",self));
	pd.setDisplayName("Invisible atom sets");
	// The value is read as a bit mask, as the description says: for example 5, binary 101, hides
	// sets 0 and 2 and leaves set 1 shown.
	pd.setShortDescription("Set n is hidden if the n-th bit is 1");

        v.addElement(pd = new PropertyDescriptor("format",self));
	pd.setDisplayName("Mol. file format");
	pd.setShortDescription("Default format for File/Save");
	pd.setPropertyEditorClass(MolFormatEditor.class);

        v.addElement(pd = new PropertyDescriptor("downWedge",self));
	pd.setDisplayName("Down wedge");
	pd.setShortDescription("Down wedge bond orientation");
	pd.setPropertyEditorClass(DownWedgeEditor.class);

        v.addElement(pd = new PropertyDescriptor("atomNumbersVisible",self));
	pd.setDisplayName("Atom numbers");
	pd.setShortDescription("Display atom numbers");
	

        v.addElement(pd = new PropertyDescriptor("atomMappingVisible",self));
	pd.setDisplayName("Atom mapping");
	pd.setShortDescription("Display atom mapping");


        v.addElement(pd = new PropertyDescriptor("grinvVisible",self));
	pd.setDisplayName("Graph invariants");
	pd.setShortDescription("Display Graph invariants");


        v.addElement(pd = new PropertyDescriptor("popupMenusEnabled",self));
	pd.setDisplayName("Popup menus");
	pd.setShortDescription("Enable popup menus");
    }
}
