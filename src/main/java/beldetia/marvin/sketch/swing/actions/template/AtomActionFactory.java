/*
 * Builds one atom-placing action per element, each tagged with a command key made of the prefix
 * and the element symbol, and with a long description naming the element.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.uif.module.ActionFactory;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Creates {@link AtomModeAction} actions for each atom of {@link PeriodicSystem}. 
 * 
 */
public class AtomActionFactory implements ActionFactory{

	public static final String ID_PREFIX = "atom.";

	@Override
	public Action[] createActions() {
		List result = new ArrayList(PeriodicSystem.getElementCount());

		// Atomic numbers start at 1, so the loop runs up to and including the element count.
		for (int i = 1 ; i <= PeriodicSystem.getElementCount() ; i++) {
			AtomModeAction action = new AtomModeAction(i);
			action.putValue(Action.ACTION_COMMAND_KEY, ID_PREFIX+PeriodicSystem.getSymbol(i));
			action.putValue(Action.LONG_DESCRIPTION, "Places " + PeriodicSystem.getName(i) + " atom on the canvas.");
			result.add(action);
		}

		return (Action[])result.toArray(new Action[result.size()]);
	}
}
