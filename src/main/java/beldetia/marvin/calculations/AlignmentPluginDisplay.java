/*
 * Shows the output of the alignment plugin in two ways. createSpacePanel loads a 3D viewer by
 * class name at run time. It feeds the viewer the plugin's volume Tanimoto score, the first
 * molecule and the parent component through string-keyed callbacks, and falls back to an error
 * pane when loading fails. The createViewPanel pair builds a read-only grid ViewPanel: the
 * one-argument form accepts exactly one molecule and delegates to the five-argument form, which
 * derives rows, colors, rendering and layout, then loads each molecule into its own cell.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.util.Properties;

import javax.swing.JOptionPane;

public class AlignmentPluginDisplay extends  CalculatorPluginDisplay {

    Color[] colors = {Color.BLUE, Color.YELLOW, 
		      Color.CYAN, Color.ORANGE, 
		      Color.PINK, Color.RED};

    private static int SIZE = 500;

    public AlignmentPluginDisplay() {
    }
    
    /**
     * returns a dialog progress monitor.
     */
    public MProgressMonitor getProgressMonitor(Component parent) {
        return new MDialogProgressMonitor(parent,"");
    }

    
    /**
     * Builds the 3D view through reflection so the code still loads without MarvinSpace;
     * each missing piece disables MarvinSpace display and returns an error pane.
     */
    protected Component createSpacePanel(Molecule[] mols) throws PluginException {

        // sanity checks

        if (mols==null || mols.length==0)
            return null;

        // Probing for the viewer class first; on failure the inherited displayInMarvinSpace flag
        // is cleared and an error pane is returned as the component to show.
        try {
            // class MSpace not found
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch(ClassNotFoundException cne){
            cne.printStackTrace();
            displayInMarvinSpace = false;
            return   new JOptionPane("MarvinSpace is not available", JOptionPane.ERROR_MESSAGE );
        }

        // No JOGL check: the MarvinSpace stand-in (see README) draws without OpenGL.

        Class MSpacePluginDisplayClass = null;
        CallbackIface mspd = null;

        // Catching Throwable covers a missing class, a failed no-argument constructor and a failed
        // cast to CallbackIface alike, each ending in the same error pane.
        try {
            MSpacePluginDisplayClass = Class.forName("beldetia.marvin.space.MSpacePluginAlignment");
            mspd = (CallbackIface) MSpacePluginDisplayClass.getConstructor().newInstance();
        } catch(Throwable t) {
            displayInMarvinSpace = false;
            // class MspacePlugin not found
            t.printStackTrace();
            return   new JOptionPane("Error opening MarvinSpace", JOptionPane.ERROR_MESSAGE );
        }

        // passing parameters to the MarvinSpace plugin
        // through the CallbackIface interface

        AlignmentPlugin al = (AlignmentPlugin) super.getPlugin() ;

        // The plugin sets this score only when run() succeeds; before any successful run it is
        // still 0.
        Double d = new Double(al.getVolumeTanimoto());

        mspd.callback("setVolumeTanimoto", d);

        // Only mols[0] reaches the viewer, so further molecules in the array are not shown here.
        mspd.callback("setMolecule", mols[0]);
        mspd.callback("setParent", parent );

        return (Component)   mspd.callback("getMSpaceDialog", null);
    }

    /**
     * Returns the IUPAC name of the molecule without atoms of atomic
     * number 130, or "Molecule i" if naming fails.
     */
    private static String getIUPACName(Molecule m,int i)
    {
	String name = "";
	Molecule tmp = m.cloneMolecule();

        int atomIndex = 0;
        // The index advances only when no atom was removed, so after a removal the same index is
        // read again, expecting the following atom to have moved into it.
        while(atomIndex < tmp.getAtomCount()){
            if(tmp.getAtom(atomIndex).getAtno() == 130){
                tmp.removeAtom(atomIndex);
            }else{
                atomIndex++;
            }
        }
        

	// Any exception from toFormat yields the fallback label, e.g. "Molecule 3" for i = 3, after
	// printing the stack trace.
	try {
            name = tmp.toFormat("name");
	} catch (Exception e){
	    name = "Molecule "+i;
	    e.printStackTrace();
    	}
	return name;
    }

    /*
     * Alignment Display
     */
    protected ViewPanel createViewPanel(Molecule[] mols) throws PluginException {

        // sanity check
        if (mols==null || mols.length==0)
            return null;

        // More than one molecule throws UnsupportedOperationException; one molecule becomes a 1x1
        // grid with size 380 and no property text unless pH is set.
        if (mols.length != 1) {
            throw new UnsupportedOperationException("Molecule count must equal to one. ");
        }       
        return createViewPanel(mols,1,1,380,0);
    }
    /*
     * Split Display
     * propertyDisplayType: 0 none, 1 label, 2 title, 3 superscripted title
     */
    protected ViewPanel createViewPanel(Molecule[] mols, int rows,int cols,int size,int propertyDisplayType) {

        // sanity check
        if (mols==null || mols.length==0)
            return null;

        // The first molecule's dimension decides the look of every cell: 3 gives a black
        // background with sticks, anything else white with wireframe.
        int dim = mols[0].getDim();

        Color bgcolor = dim==3 ? Color.black : Color.white;
        String bgstr = dim==3 ? "#000000" : "#ffffff";
        String rendering = dim==3 ? "sticks" : "wireframe";
        
        // create viewpanel
        int nrows = (mols.length + (cols-1))/cols;
        // nrows is the ceiling of mols.length / cols, e.g. 7 molecules in 3 columns give (7 + 2) /
        // 3 = 3 rows; rows is then capped at that count, so asking for 5 visible rows yields 3.
        rows = Math.min(rows,nrows);

        ViewPanel vp = new ViewPanel(null,dim,null);
        Properties viewProps = new Properties();
        viewProps.put("rendering",rendering);
        viewProps.put("extrabonds","arom,wedge");
        viewProps.put("molbg",bgstr);
        viewProps.put("viewmolbg2d",bgstr);
        viewProps.put("viewmolbg3d",bgstr);
        viewProps.put("rows",""+nrows);
        viewProps.put("cols",""+cols);
        viewProps.put("visibleCols",""+cols);
        viewProps.put("atomSymbolsVisible", "false");

        // pH has been set: show the properties as a label
        if(!Double.isNaN(super.getPlugin().getpH()) && propertyDisplayType == 0){
            // A set pH turns on label display when no display type was asked for, giving the pH
            // text a place to appear.
            propertyDisplayType = 1;
        }

        String layout,param;
        layout = param = null;

        // Scrolling is needed when the grid has more rows than may be visible, and only then is
        // visibleRows set; param carries the cell size, e.g. size 380 with no property display
        // gives ":M:380:380".
        if(nrows > rows) { // need scrollbar
            switch(propertyDisplayType){
                case 1:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
                    param = ":M:" + size + ":" + size + ":L:12b";
                    break;
                case 2:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b";
                    break;
                case 3:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b:0";
                    break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + size + ":" + size;
            }
            viewProps.put("visibleRows",""+rows);

        }else { // no scrollbar
            switch(propertyDisplayType){
                case 1:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
                    param = ":M:" + size + ":" + size + ":L:12b";
                    break;
                case 2:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:h:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b";
                    break;
                case 3:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b:0";
                    break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + size + ":" + size;
            }

        }
        viewProps.put("layout",layout);
        viewProps.put("param",param);

        vp.setProperties(viewProps);

        vp.setBorderWidth(1);

        // Label display gets a light grey panel background (RGB 204, 204, 204); other types use
        // the dimension-based color.
        if(propertyDisplayType == 1){
            vp.setBackground(new Color(13421772));
        }else{
            vp.setBackground(bgcolor);
        }

        vp.setMolbg(bgcolor);
        vp.setEditable(0);
        vp.setDetachable(false);
        
        // setting molecules
        for (int i=0; i<mols.length; i++ ) {
            Molecule mol = mols[i];

            if(propertyDisplayType != 0) {

                String text = null;
                // The inherited property text has the pH text appended; when the combined text is
                // null the cell gets no label or title.
                text = getPropertyText(mol);
                text = appendpHText(text);

                if(text != null) {

                    switch(propertyDisplayType) {

                        case 1:
                            vp.setL(i,text);
                            break;
                        case 2:
                            vp.setT(i,text);
                            break;
                        case 3:
                            vp.setT(i,NameConverter.convertToSuperscriptedString(text));
                    }
                }
            }

            vp.molLoaded(new Molecule[] { mol }, i);
        }
        return vp;

    }

}
