/*
 * Menu action that contracts S-groups in the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Contract Sgroups.
 */


public class ContractSgroupAction extends MAction {

	private MolPanel molPanel;


	public ContractSgroupAction(ResourceBundle rc, MolPanel p) {
		super("contractSgroup", rc.getString("contractSgroup"));
		molPanel = p;
	}


	protected void doAction(ActionEvent ev) {
		// getCurrentTarget, inherited from MAction, supplies what the panel should contract.
		molPanel.doContractSgroup(getCurrentTarget());
	}

}
