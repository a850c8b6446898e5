/*
 * Shows the Markush plugin's results and builds the window title from the plugin's counts. When
 * the first result type is "count" it uses the default display and title. Otherwise getTitle
 * reports how many structures are shown out of the library size, or how many random structures
 * were made when the plugin returns no size string. Whether cleaning is needed is decided by the
 * plugin.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

public class MarkushEnumerationPluginDisplay
	extends MultipleMoleculeDisplay
{
	
	/////////////////////////////////////////////////////////////////////////////
	//                             M e m b e r s                               //
	//                             -------------                               //
	/////////////////////////////////////////////////////////////////////////////
    private boolean fusedMultipleMoleculeDisplay;
    
	public void setParameters(Properties params){
		fusedMultipleMoleculeDisplay =
            "true".equalsIgnoreCase(params.getProperty("fusedmultiplemoleculedisplay"));
    }

	protected boolean isDefaultDisplay() {
		return "count".equals(getPlugin().getResultTypes()[0]);
	}
    
	protected boolean isFusedMultipleMoleculeDisplay() {
		return fusedMultipleMoleculeDisplay;
	}
    
	protected boolean isCleanNeeded() {
		return ((MarkushEnumerationPlugin)getPlugin()).isCleanNeeded();
	}
    
	protected String getCleaningOptions() { return "t2000"; }
    
	public String getTitle() {
		if (isDefaultDisplay()) {
			return super.getTitle();
        }
		try {
	        MarkushEnumerationPlugin plugin =
				(MarkushEnumerationPlugin)getPlugin();
	        String librarySize = plugin.getLibrarySizeString();
            if (librarySize != null) {
                final long count = plugin.getStructureCount();
                long countMax = getLimitedResultSource().getRecordCountMax();
                // The shown count is the smaller of the record cap and the known count, e.g. cap
                // 1000 with 250 structures shows 250; an overflowed count (-1) keeps the cap.
                if (count != -1 && count < countMax) {
                    countMax = count;
                }
                // "max. " is used when a filter is set; otherwise "~" marks an approximate count.
                return super.getTitle() + ": " +
                    (plugin.isFiltered()  ? "max. " :
                     plugin.isApproximateCount() ? "~" : "") +
                    countMax + " out of " +
                    (plugin.isApproximateCount() ? "~" : "") +
                    librarySize + " structures";
            }
            // A null size string means RANDOM mode, so only the number of generated records is
            // reported.
            return super.getTitle() + ": " +
	        		getLimitedResultSource().getRecordCountMax() + " random structures";
		}
		catch (PluginException e) {
			return super.getTitle();
		}
	}
    
	protected long getMaxCount() throws PluginException {
		return ((MarkushEnumerationPlugin)getPlugin()).
			getLimitedStructureCount();
	}
}
