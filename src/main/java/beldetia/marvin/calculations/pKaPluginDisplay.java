/*
 * Shows pKa plugin results, switching to a custom view when the plugin runs a microspecies
 * calculation. In that mode the view gets the single result molecule on top. When the chart module
 * loads, it also gets a distribution chart and a text table, both built from the same filtered
 * data. Otherwise the superclass display is used. Legend entries come either from charges, in an
 * overflow calculation, or from cleaned-up microspecies molecules. Every method casts the plugin
 * to pKaPlugin, so only that type may be set.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public class pKaPluginDisplay extends CalculatorPluginDisplay {

	@Override
	public synchronized void setPlugin(CalculatorPlugin plugin) {
		// The cast runs on what getPlugin returns after super.setPlugin, so a plugin that is not a
		// pKaPlugin fails here with a ClassCastException before model 1 is set.
		super.setPlugin(plugin);
		((pKaPlugin)getPlugin()).setModel(1);
	}

	@Override
	public MProgressMonitor getProgressMonitor(Component parent) {
		return new MDialogProgressMonitor(parent, "Macro pKa");
	}

	@Override
	public boolean isMultipleDisplay() {
		// Microspecies results share one combined view, so multiple display is reported only when
		// the plugin is not in that mode.
		return !((pKaPlugin) getPlugin()).isMsCalc();
	}
	
	@Override
	public Component getResultComponent() throws PluginException {
		pKaPlugin plugin = (pKaPlugin)getPlugin();
		
		if (!plugin.isMsCalc()) {
			return super.getResultComponent();
		}
		
		// No result molecules gives no component at all rather than an empty view.
		if (resultMolList == null || resultMolList.isEmpty()) {
			return null;
		}
		
		// The view holds one top molecule and one chart, so more than one result molecule is
		// rejected instead of showing only the first.
		if (resultMolList.size() > 1) {
			throw new PluginException("pKa cannot display microspecies data for more molecules.");
		}
		
		MolPanel mpan = parent instanceof MolPanel ? (MolPanel)parent : null;
		ResultView view = createResultView("pKa", mpan);
		view.setTopMolViewer((Molecule)resultMolList.get(0));
		view.setMenu(new String[] { "pKa Values", "Open Viewer", });

		// The chart module is loaded by name at run time; when it comes back null the view is
		// still built, but without chart or table.
		MarvinModule chart = (MarvinModule)MarvinModule.load("MChart", null);
		if (chart != null) {
			String[] labels = getLabels(plugin.getpHs());
			
			double[][] distributions = plugin.getMsDistributions();
			boolean overflowCalc = plugin.isOverflowCalculation();
			ArrayList dlist = new ArrayList(distributions.length);
			ArrayList mlist = new ArrayList(distributions.length);
			
			String header = "| pH";
			// Negligible distributions are dropped, keeping chart rows, legend entries and header
			// columns aligned one to one. Overflow labels use the original index i, whereas
			// microspecies labels count only kept rows. With species 0, 1 and 2 where 1 is
			// negligible, the legend shows molecules 0 and 2 labelled %-1 and %-2.
			for (int i=0 ; i<distributions.length ; i++) {
				if (!plugin.isNegligible(distributions[i])) {
					dlist.add(distributions[i]);
					if (overflowCalc) {
						String label = getLegendLabel(i);
						mlist.add(label);
						header += "|" + label;
					}
					else {
						mlist.add(getLegendMolecule(i));
						header += "| " + getLegendLabel(dlist.size()-1);
					}
				}
			}
			
			// values holds one row per kept species, in the same order as the legend entries.
			double[][] values = new double[dlist.size()][];
			dlist.toArray(values);
			chart.modfunc(new Object[] { "setTitle", getChartTitle() });
			chart.modfunc(new Object[] { "setSampleLabels", labels });
			chart.modfunc(new Object[] { "setSampleValues", values });
			// The axis is fixed at 0 to 100 because the distributions are charted as percentages.
			chart.modfunc(new Object[] { "setRange", new double[] { 0, 100 }});
			if (overflowCalc) {
				String[] legendlabels = new String[mlist.size()];
				mlist.toArray(legendlabels);
				chart.modfunc(new Object[] { "setLegendLabels", legendlabels });
			}
			else {
				Molecule[] msmols = new Molecule[mlist.size()];
				mlist.toArray(msmols);
				chart.modfunc(new Object[] { "setLegendImages", msmols }); 
			}
			chart.modfunc(new Object[] { "setSampleHighlightOn", new Boolean(false) });
			chart.modfunc(new Object[] { "setRangeDecimalCount", new Integer(0) });
			
			view.setChart(chart);
			view.setBottomTextArea(getTableText(header, labels, values));
		}
		else {
			System.err.println("Could not load chart.jar.");
		}
		
		view.build();
		return view;
	}

	/**
	 * Returns null in overflow mode, where charge labels replace images. Otherwise it ungroups
	 * S-groups, clears extra labels and dearomatizes when the input was not aromatized, so the
	 * image matches the input's form. These calls act on the molecule that getMsMolecule returns.
	 */
	private Molecule getLegendMolecule(int index) {
		pKaPlugin plugin = (pKaPlugin)getPlugin();
		if (plugin.isOverflowCalculation()) {
			return null;
		}
		Molecule msmol = plugin.getMsMolecule(index);
		msmol.ungroupSgroups();
		msmol.clearExtraLabels();
		if (!plugin.isInputMoleculeAromatized()) {
			msmol.dearomatize();
		}

		return msmol;
	}

	/**
	 * Gives a bare % when there is only one species. Otherwise it appends the macrospecies charge
	 * as %(charge) in overflow mode, or a 1-based number, so index 0 becomes %-1.
	 */
	public String getLegendLabel(int index) {
		pKaPlugin plugin = (pKaPlugin)getPlugin();
		String label = "%";
		if (plugin.getMsCount() > 1) {
			label += plugin.isOverflowCalculation() ? "(" + plugin.getMacroSpeciesCharge(index) + ")" : "-" + (index+1);
		}
		return label;
	}

	private String getChartTitle() {
		return ((pKaPlugin)getPlugin()).isOverflowCalculation() ? "Macrospecies distribution (%)" : "Microspecies distribution (%)";
	}
}
