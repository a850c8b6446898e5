/*
 * Describes the MSketchPane bean to JavaBeans introspection. It lists the descriptors from the
 * base class, then eight sketch-specific properties with display names and tooltips, and supplies
 * 16- and 32-pixel color icons.
 */
package beldetia.marvin.beans;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Vector;

public class MSketchPaneBeanInfo extends MarvinPaneBeanInfo {

    public PropertyDescriptor[] getPropertyDescriptors() {
        Vector v = new Vector();
        PropertyDescriptor pd;
        try {
            Class self = null;
            try {
                // If the class is not found, self stays null and the lookup error is discarded
                // here.
                self = Class.forName("beldetia.marvin.beans.MSketchPane");
            } catch (ClassNotFoundException e) {}

            // Inherited descriptors go into v first, ahead of the sketch-specific ones.
            super.getPropertyDescriptors(self, v);

            // Each PropertyDescriptor(name, class) needs matching bean-style accessors on
            // MSketchPane, or it throws IntrospectionException.
            v.addElement(pd = new PropertyDescriptor("scale", self));
            pd.setDisplayName("Magnification");
            pd.setShortDescription("Magnification");

            v.addElement(pd = new PropertyDescriptor("stickdst", self));
            pd.setDisplayName("Sticking distance");
            pd.setShortDescription("Sticking distance");

            v.addElement(pd = new PropertyDescriptor("mergedst", self));
            pd.setDisplayName("Merge distance");
            pd.setShortDescription("Merge distance");
            
            v.addElement(pd = new PropertyDescriptor("undo", self));
            pd.setDisplayName("Undo depth");
            pd.setShortDescription("Undo depth");

            v.addElement(pd = new PropertyDescriptor("reactionSupport", self));
            pd.setDisplayName("Reaction support");
            pd.setShortDescription("Reactions can be drawn if true.");

            v.addElement(pd = new PropertyDescriptor("bondDraggedAlong", self));
            pd.setDisplayName("Drag bond along");
            pd.setShortDescription("Bond in hand is hidden in case of false value");

            v.addElement(pd = new PropertyDescriptor("debug", self));
            pd.setDisplayName("Debug");
            pd.setShortDescription("Print debugging messages");

            v.addElement(pd = new PropertyDescriptor("valenceErrorVisible", self));
            pd.setDisplayName("Valence errors visible");
            pd.setShortDescription("Underline valence errors");
        } catch (IntrospectionException e) {
            System.out.println("Introspection error " + e.getMessage());
        }

        // Returning null when nothing was collected tells the Introspector to fall back to
        // automatic analysis of the class.
        if (v.size() > 0) {
            PropertyDescriptor[] pds = new PropertyDescriptor[v.size()];
            v.copyInto(pds);
            return pds;
        } else {
            return null;
        }
    }

    /**
     * Only the two color icon sizes are provided; any other kind, such as monochrome icons, yields
     * null.
     */
    public Image getIcon(int iconKind) {
        String s = null;
        switch (iconKind) {
            case ICON_COLOR_16x16:
                s = "msketch16.gif";
                break;
            case ICON_COLOR_32x32:
                s = "msketch32.gif";
                break;
            default:
                return null;
        }
        return loadImage(s);
    }

}
