/*
 * Keeps one process-wide, ordered list of template set locations, a lazily built list of the
 * template sets they load, and the position of the My Templates set within that list. Callers read
 * sets by index and add, replace, swap, sort and remove locations. Structural changes recompute or
 * shift the My Templates position and then notify weakly held listeners that either one set
 * changed or the structure changed. A structure change drops the cached set list, so the next
 * getTemplateSets call rebuilds it from the locations. My Templates edits go through
 * setMyTemplates, which replaces the set's templates and can save them, and they are skipped while
 * My Templates is disabled.
 */
package beldetia.marvin.sketch.templates;

import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemplateLibrary {
	private ArrayList<TemplateSetLocation> templateSetLocations;
	/**
	 * Cache of the sets loaded from templateSetLocations, in the same order; null means not yet
	 * built, or dropped by fireTemplateStructureChanged.
	 */
	private ArrayList<TemplateSet> templateSets = null;
	/**
	 * Position of the My Templates location in templateSetLocations, or -1 while none has been
	 * added.
	 */
	private int myTemplatesIndex = -1;
	/**
	 * Set once a My Templates location holds a valid template set; it then stops
	 * setMyTemplatesProperty from overwriting that set with the property contents.
	 */
	private boolean myTemplatesFound = false;
	
	private List<WeakReference<TemplateLibraryListener>> listenerList;	//registered TemplateLibraryListeners
	/**
	 * Receives listener references whose targets were garbage collected, so clearListeners can
	 * drop them from listenerList.
	 */
	private ReferenceQueue<TemplateLibraryListener> queue;
	
	/**
	 * Private because the single instance comes from getInstance; an exception from init is
	 * printed, not thrown.
	 */
	private TemplateLibrary() {
		try {
			init();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts over with no locations, no cached sets and no listeners; myTemplatesIndex and
	 * myTemplatesFound keep their values.
	 */
	public void clear() {
		init();
	}
	
	/**
	 * Counts locations, not loaded sets, so it works while the set cache is null.
	 */
	public int getTemplateSetCount() {
		return templateSetLocations.size();
	}
	
	
	/**
	 * The range is only checked when assertions are enabled; the set comes from the location at
	 * that position.
	 */
	public TemplateSet getTemplateSet(int index) {
		assert index < templateSetLocations.size();
		assert index >= 0;
		return templateSetLocations.get(index).getTemplateSet();
	}
	
	/**
	 * Duplicate check for addCustomTemplateSet: a location matches only when both its name and its
	 * path are equal.
	 */
	private boolean containsLocation(String name, String location) {
		for(int i=0;i<templateSetLocations.size();i++) {
			if(templateSetLocations.get(i).getName().equals(name)
					&& templateSetLocations.get(i).getLocation().equals(location))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the first location with this name, or null.
	 */
	public TemplateSetLocation getTemplateSetLocation(String name) {
		for(int i=0;i<templateSetLocations.size();i++){
			if(templateSetLocations.get(i).getName().equals(name))
				return templateSetLocations.get(i);
		}
		return null;
	}
	
	/**
	 * Pairs a set with its location by comparing the location path with the set's identifier; null
	 * when none matches.
	 */
	public TemplateSetLocation getTemplateSetLocation(TemplateSet set) {
		for(int i=0;i<templateSetLocations.size();i++){
			if(templateSetLocations.get(i).getLocation().equals(set.getIdentifier()))
				return templateSetLocations.get(i);
		}
		return null;
	}
	
	/**
	 * Same match as the lookup above, but gives the position, or -1.
	 */
	public int getTemplateSetLocationIndex(TemplateSet set) {
		for(int i=0;i<templateSetLocations.size();i++){
			if(templateSetLocations.get(i).getLocation().equals(set.getIdentifier()))
				return i;
		}
		return -1;
	}
	
	public TemplateSetLocation getTemplateSetLocation(int index) {
		return this.templateSetLocations.get(index);
	}
	
	
	///modify the Template Library
	public void replaceTemplateSets(int index1, int index2) {
		// Swaps the two locations and their stored indices; for example, swapping 0 and 2 puts the
		// former second-index location at 0 with index 0. My Templates is then found again by
		// name, and the structure event makes the set list rebuild.
		TemplateSetLocation tloc1 = getTemplateSetLocation(index1);
		TemplateSetLocation tloc2 = getTemplateSetLocation(index2);
		
		templateSetLocations.set(index1,tloc2);
		templateSetLocations.set(index2,tloc1);
			
		tloc1.setIndex(index2);
		tloc2.setIndex(index1);
		
		fixMyTemplatesIndex();
		fireTemplateStructureChanged();
	}
	
	/**
	 * Puts a new location at index, appending when index is at or past the end. If the slot holds
	 * My Templates, that location first moves to the end and myTemplatesIndex follows it; with 3
	 * locations and My Templates at 1, setting 1 leaves My Templates fourth with index 3. A built
	 * set cache is patched in step rather than dropped, and only a set-changed event is sent.
	 */
	public void setTemplateSet(int index, String name, String path) {
		TemplateSetLocation location = new TemplateSetLocation(name,path);
		location.setIndex(index);
		if(index >= getTemplateSetCount()) {
			templateSetLocations.add(location);
			if(templateSets != null) {
				templateSets.add(location.getTemplateSet());
			}
		} else {
			if(index == myTemplatesIndex) {
				templateSetLocations.add(templateSetLocations.get(myTemplatesIndex));
				templateSetLocations.set(index, location);
				myTemplatesIndex = getTemplateSetCount() - 1;
				if(templateSets != null) {
					templateSets.set(index,location.getTemplateSet());
					// Reads myTemplatesIndex after it was moved to the end above, so it returns
					// the moved location's set.
					templateSets.add(getMyTemplates());
				}
			} else {
				templateSetLocations.set(index,location);
				if(templateSets != null) {
					templateSets.set(index,location.getTemplateSet());
				}
			}
		}
		fireTemplateSetChanged(index);
	}
	
	
	/**
	 * Builds the cache on the first call, and again after each structure change, by asking each
	 * location for its set in order; returns the live cached list.
	 */
	public ArrayList<TemplateSet> getTemplateSets() {
		if(templateSets == null) {
			templateSets = new ArrayList<TemplateSet>();
			for (TemplateSetLocation loc : templateSetLocations) {
				templateSets.add(loc.getTemplateSet());
			}
		}
		return templateSets;
	}
	
	/**
	 * A fresh ReferenceQueue goes with the fresh listener list, so references from earlier
	 * listeners never reach clearListeners.
	 */
	private void init() {
		templateSetLocations = new ArrayList<TemplateSetLocation>();
		listenerList = new CopyOnWriteArrayList<WeakReference<TemplateLibraryListener>>();
		queue = new ReferenceQueue<TemplateLibraryListener>();
		templateSets = null;
	}
	
	////////////////////////////////////////////////////////////////////
	//TEMPLATE SET MANIPULATION
	
	/**
	 * Sets the templates of the My Templates set and saves them if requested.
	 * @param templates
	 * @param save
	 */
	public void setMyTemplates(ArrayList<Template> templates, boolean save) {
		// Without this check getMyTemplatesSet would return null here.
		if(!isMyTemplatesEnabled())
			return;
		getMyTemplatesSet().setTemplates(templates);
		if(!save)
			return;
		try {
			getMyTemplatesSet().save();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public boolean isMyTemplatesEnabled() {
		return TemplateHandler.myTemplatesEnabled && !Environment.UNTRUSTED;
	}
	
	public void setMyTemplatesProperty(String molString) {
		// Without a My Templates location, the default one is added. This holds the library's lock,
		// as the toolbar rebuild does, until the set list is built again.
		if(myTemplatesIndex == -1 && isMyTemplatesEnabled()){
			synchronized(this) {
				addCustomTemplateSet("My Templates", "marvin.mytemplates", -1);
				getTemplateSets();
			}
		}
		// Only when no valid My Templates file was found does the property content become the My
		// Templates set and get saved.
		if(!myTemplatesFound){
			if(myTemplatesIndex == -1){
				myTemplatesIndex = templateSetLocations.size();
			}
			setMyTemplates(TemplateSetLocation.convertToTemplates(molString), true);
		}
	}
	
	public void addToMyTemplates(Molecule m) {
		if(!isMyTemplatesEnabled())
			return;
		// Works on the set's own list, then passes it back through setMyTemplates so it is saved.
		ArrayList<Template> templates = getMyTemplates().getTemplates();
		Template template = Template.createTemplate(m);
		// Templates added here are editable, like those loaded into an editable set.
		template.setEditable(true);
		templates.add(template);
		setMyTemplates(templates, true);
		fireTemplateSetChanged(myTemplatesIndex);
	}
	
	public void removeMyTemplate(Template t) {
		if(!isMyTemplatesEnabled())
			return;
		ArrayList<Template> templates = getMyTemplates().getTemplates();
		// Nothing is saved or fired when the template is not in the set; Template does not
		// override equals, so removal matches the same object.
		if(templates.remove(t)) {
			setMyTemplates(templates, true);
			fireTemplateSetChanged(myTemplatesIndex);
		}
	}
	
	public void resetMyTemplates() {
		if(!isMyTemplatesEnabled())
			return;
		// Saves the current templates again and notifies listeners without changing the templates.
		setMyTemplates(getMyTemplates().getTemplates(), true);
		fireTemplateSetChanged(myTemplatesIndex);
	}
	
	/**
	 * Null when My Templates is disabled; otherwise the location at myTemplatesIndex.
	 */
	public TemplateSetLocation getMyTemplatesSet() {
		if(!isMyTemplatesEnabled()) 
			return null;
		return templateSetLocations.get(myTemplatesIndex);
	}
	
	/**
	 * This position is also the id listeners receive in set-changed events for My Templates.
	 */
	public int getMyTemplatesIdentifier() {
		return myTemplatesIndex;
	}
	
	public TemplateSet getMyTemplates() {
		TemplateSetLocation loc = getMyTemplatesSet();
		if(loc != null) {
			return loc.getTemplateSet();
		}
		return null;
	}
	////////////////////////////////////////////////////////////////////
	
	public void refreshTemplates(TemplateSet set) {
		// Swaps in a new location object with the same name and path, discarding the old one and
		// whatever it had loaded; the structure event then drops the set cache.
		int tsi = getTemplateSetLocationIndex(set);
		TemplateSetLocation templateSet = templateSetLocations.get(tsi);
		TemplateSetLocation newSet = new TemplateSetLocation(templateSet.getName(),templateSet.getLocation());
		templateSetLocations.set(tsi,newSet);
		fireTemplateStructureChanged();
	}
	
	
	/**
	 * The id is a position in the location list; listeners whose targets were collected are
	 * skipped.
	 */
	private void fireTemplateSetChanged(int id) {
		for (WeakReference<TemplateLibraryListener> ref : listenerList) {
			TemplateLibraryListener listener = ref.get();
			if(listener != null) {
				listener.templateSetChanged(id);
			}
		}
	}
	
	private void fireTemplateStructureChanged() {
		// Cleared before notifying, so listeners that call getTemplateSets get a list rebuilt from
		// the current locations.
		this.templateSets = null;
		
		for (WeakReference<TemplateLibraryListener> ref : listenerList) {
			TemplateLibraryListener listener = ref.get();
			if(listener != null) {
				listener.templateSetStructureChanged();
			}
		}
	}
	
	/**
	 * Listeners are held weakly, so the library does not keep them alive; null is ignored, and
	 * adding the same listener twice registers it twice. Each add also purges collected entries.
	 */
	public void addTemplateLibraryListener(TemplateLibraryListener l) {
		if(l == null) {
			return;
		}
		
		listenerList.add(new WeakReference<TemplateLibraryListener>(l, queue));
		clearListeners();
	}
	
	public void removeTemplateLibraryListener(TemplateLibraryListener l) {
		if(l == null) {
			return;
		}
		
		synchronized (listenerList) {
			// Searches from the end and removes only the last registration of this listener.
			for (int i = listenerList.size() - 1; i >= 0; i--) {
				if(listenerList.get(i).get() == l) {
					listenerList.remove(i);
					break;
				}
			}
		}
		
		clearListeners();
	}
	
	/**
	 * Appends a location unless one with the same name and path exists; the index argument is
	 * stored on the location but does not set its position. A set named My Templates becomes the
	 * My Templates slot and is editable, and if its content is a valid set, myTemplatesFound is
	 * set.
	 */
	public void addCustomTemplateSet(String name, String path, int index) {
		if(containsLocation(name,path))
			return;	//no doubles allowed
		
		TemplateSetLocation loc = new TemplateSetLocation(name, path);
		loc.setIndex(index);
		templateSetLocations.add(loc);
		
		if("My Templates".equals(name)){
			myTemplatesIndex = templateSetLocations.size() - 1;
			loc.setEditable(true);
			if(loc.isValidTemplateSet())
				myTemplatesFound = true;
		}
		
		fireTemplateStructureChanged();
	}
	
	/**
	 * Sorts by TemplateSetLocation's natural order, then finds My Templates again by name; no
	 * event is fired.
	 */
	public void sortTemplateSets() {
		Collections.sort(this.templateSetLocations);
		fixMyTemplatesIndex();
	}
	
	/**
	 * Takes the first location named My Templates; when none is left, or My Templates is disabled,
	 * the old index stays.
	 */
	private void fixMyTemplatesIndex() {
		if(!isMyTemplatesEnabled())
			return;
		for(int i=0;i<templateSetLocations.size();i++) {
			if("My Templates".equals(templateSetLocations.get(i).getName())){
				myTemplatesIndex = i;
				return;
			}
		}
	}
	
	
	public void removeTemplateSet(TemplateSet set) {
		// Matches the location by the set's name, unlike the identifier-based lookups above.
		final TemplateSetLocation loc = getTemplateSetLocation(set.getName());
		templateSetLocations.remove(loc);
		fixMyTemplatesIndex();
		fireTemplateStructureChanged();
	}
	
	public void removeTemplateSet(int index) {
		// Shifts myTemplatesIndex down when an earlier location goes; removing 1 with My Templates
		// at 3 leaves it at 2. Then sends a set-changed event for the freed position, followed by
		// a structure event.
		templateSetLocations.remove(index);
		if(index < myTemplatesIndex) {
			myTemplatesIndex--;
		}
		fireTemplateSetChanged(index);
		fireTemplateStructureChanged();
	}
	
	/**
	 * The instance is created when getInstance first loads this holder class, and JVM class
	 * initialization runs that only once.
	 */
	private static class SingletonHolder {
		public static final TemplateLibrary INSTANCE = new TemplateLibrary();
	}
	
	public static TemplateLibrary getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	
	/**
	 * Removes each reference the garbage collector has queued; the remove matches the reference
	 * object itself, since WeakReference uses identity equality.
	 */
	private void clearListeners() {
		Reference<? extends Object> ref;
		while((ref = queue.poll()) != null) {
			listenerList.remove(ref);
		}
		
	}
	
}
