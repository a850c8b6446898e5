/*
 * Holds a named template set that loads its templates from its location on first request and keeps
 * them until unload or setTemplates replaces them. A set with containsTemplates false acts as a
 * folder of child sets instead, and getTemplateSet searches that tree depth-first by location.
 */
package beldetia.marvin.sketch.templates;

import java.util.ArrayList;

public class TemplateSet {
	private String name;
	private String location;
	private String identifier;
	/**
	 * When false, getTemplates gives an empty list and getTemplateSet descends into this set.
	 */
	private boolean containsTemplates = true;
	private boolean editable = false;
	
	
	/**
	 * Null means not loaded yet; getTemplates fills it and unload clears it.
	 */
	private ArrayList<Template> templates = null;
	
	/**
	 * TemplateSet can contain TemplateSets themself (structurally, not templatewise)
	 */
	private ArrayList<TemplateSet> templateSets = new ArrayList<TemplateSet>();
	
	public TemplateSet(String identifier) {
		this.identifier = identifier;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isContainsTemplates() {
		return containsTemplates;
	}

	public void setContainsTemplates(boolean containsTemplates) {
		this.containsTemplates = containsTemplates;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	public ArrayList<Template> getTemplates() {
		return getTemplates(Integer.MAX_VALUE);
	}
	
	/**
	 * Synchronized so concurrent first calls load only once. maxCount matters only for that first
	 * load; later calls return the cached list whatever count they pass. Callers get the cached
	 * list itself, so editing it changes the set.
	 */
	public synchronized ArrayList<Template> getTemplates(int maxCount) {
		if(templates == null) {
			templates = (containsTemplates ? TemplateSetLocation.importTemplates(location, maxCount) : new ArrayList<Template>());
			
			// In editable sets, every loaded template is marked editable.
			if(editable) {
				for(Template t : templates) {
					t.setEditable(editable);
				}
			}
		}
		return templates;
	}
	
	public ArrayList<TemplateSet> getTemplateSets() {
		return templateSets;
	}
	
	/**
	 * Searches children depth-first; a folder child is searched inside before its own location is
	 * compared. Returns null when no set at any depth matches.
	 */
	public TemplateSet getTemplateSet(String loc) {
		for(TemplateSet set : templateSets) {
			if(!set.containsTemplates) {
				TemplateSet subset = set.getTemplateSet(loc);
				if(subset != null)
					return subset;
			}
			if(loc.equals(set.getLocation()))
				return set;
		}
		return null;
	}
	
	
	public void setTemplates(ArrayList<Template> templates) {
		this.templates = templates;
	}
	
	public void setTemplateSets(ArrayList<TemplateSet> templateSets) {
		this.templateSets = templateSets;
	}
	
	
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * The next getTemplates call loads again from the location.
	 */
	public void unload() {
		this.templates = null;
	}
	
	
}
