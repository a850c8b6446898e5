package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.swing.MDialogProgressMonitor;

import java.awt.Component;

public class StereoisomerPluginDisplay extends MultipleMoleculeDisplay {

    /**
     * Returns the view dimension of the molecules to depict.
     * 
     * @return 3 if 3D stereoisomers are requested, 2 otherwise
     */
    @Override
    protected int getViewDim() {
        // 3D view only when 3D stereoisomers were requested.
        return ((StereoisomerPlugin) getPlugin()).isIn3D() ? 3 : 2;
    }

    @Override
    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        // Short delays make the dialog appear almost immediately.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
}
