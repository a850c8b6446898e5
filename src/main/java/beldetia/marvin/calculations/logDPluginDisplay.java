/*
 * Collects logD results molecule by molecule and turns them into a table and chart view. Each
 * store() appends the plugin's image molecule, its reference logDs and its curve to three lists
 * that stay index-aligned; pop() removes the last entry of each and clear() empties them.
 * getResultComponent lays the stored results out as one column per molecule. It takes the pH row
 * labels from the plugin's current state, so every stored curve is assumed to share the same grid
 * and reference pHs.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public class logDPluginDisplay extends CalculatorPluginDisplay{

    private ArrayList reflogDList = null;
    private ArrayList logDList = null;

  public logDPluginDisplay(){}

  public void pop(){
    super.pop();
    if(reflogDList != null && reflogDList.size() > 0){
      reflogDList.remove(reflogDList.size() - 1);
    }
    if(logDList != null && logDList.size() > 0){
      logDList.remove(logDList.size() - 1);
    }
  }

  public void clear(){
        super.clear();
    if(reflogDList != null){
      reflogDList.clear();
    }
    if(logDList != null){
      logDList.clear();
    }
  }

  public void store() throws PluginException{
    logDPlugin plugin = (logDPlugin)getPlugin();
    Molecule mol = plugin.getImageMolecule();
        // With no image molecule nothing is stored, which keeps the three lists the same length.
        if(mol == null){
      return;
    }
    if(resultMolList == null){
      resultMolList = new ArrayList();
    }
    resultMolList.add(mol);
    if(reflogDList == null){
      reflogDList = new ArrayList();
    }
    // Stores the arrays the plugin returns at this moment, so the plugin must already have run for
    // this molecule.
    reflogDList.add(plugin.getReflogDs());
    if(logDList == null){
      logDList = new ArrayList();
    }
    logDList.add(plugin.getlogDs());
  }

  public Component getResultComponent() throws PluginException{
    if(resultMolList == null || resultMolList.isEmpty()){
      return null;
    }
    logDPlugin plugin = (logDPlugin)getPlugin();
    MolPanel mpan = parent instanceof MolPanel ? (MolPanel)parent :
        null;
    ResultView view = createResultView("logD", mpan);
    int count = resultMolList.size();
    // One molecule gives "| pH|logD"; three give "| pH|logD1|logD2|logD3".
    String header = "| pH";
    if(count == 1){
      header += "|logD";
    }
    else{
            for(int i = 1; i <= count; i++){
                header += "|logD" + i;
            }
    }
    double[][] reflogDs = new double[reflogDList.size()][];
    reflogDList.toArray(reflogDs);
    double[][] logDs = new double[logDList.size()][];
    logDList.toArray(logDs);
    // Row labels come from the plugin's latest settings rather than from the stored results.
    double[] refpHs = plugin.getRefpHs();
    double[] pHs = plugin.getpHs();
    String[] refpHlabels = getLabels(refpHs);
    String[] pHlabels = getLabels(pHs);
    view.setTopTextArea(getTableText(header, refpHlabels, reflogDs));
    view.setBottomTextArea(getTableText(header, pHlabels, logDs));
    view.setMenu(new String[]{"logD at reference pH's", "Open Viewer"});
    MarvinModule chart = (MarvinModule)MarvinModule.load("MChart", null);
    if(chart != null){
      chart.modfunc(new Object[]{"setTitle", "logD"});
      chart.modfunc(new Object[]{"setSampleLabels", pHlabels});
      chart.modfunc(new Object[]{"setSampleValues", logDs});
      chart.modfunc(new Object[]{"setRange", new double[]{Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY}});
      Molecule[] legendmols = new Molecule[count];
      resultMolList.toArray(legendmols);
      chart.modfunc(new Object[]{"setLegendImages", legendmols});
      chart.modfunc(new Object[]{"setSampleHighlightOn", new Boolean(false)});
      view.setChart(chart);
    }
    else{
      // Without the chart module the view is still built, with tables only.
      System.err.println("Could not load chart.jar.");
    }
    view.build();
    return view;
  }
}
