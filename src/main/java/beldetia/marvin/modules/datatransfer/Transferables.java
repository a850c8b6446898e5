/*
 * Lazily created singleton that reads clipboard-format settings from a bundled
 * Transferables.properties, optionally overlaid by a datatransfer.properties resource, and turns
 * each enabled format into a TransferableDescriptor. Callers get MTransferable objects by name or
 * by role (default copy, drag and drop, paste, copy-as names). Each one is created by reflection
 * from the descriptor's class name and has registerNativeNames called before it is returned. When
 * OLE is unavailable, the formats it covers are re-added with their default and drag-and-drop
 * flags recomputed. The descriptor list is shared state, and the role getters copy it under its
 * monitor before sorting the copy.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.util.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public final class Transferables {
    /**
     * Assigned once, by getInstance.
     */
    private static Transferables instance = null;

    /**
     * Built by configure in key order without sorting; addTransferableDescriptor re-sorts it by
     * copy priority after each addition.
     */
    private List<TransferableDescriptor> transferableData;

    private boolean initialized = false;

    private String defaultId;
    /**
     * Name put first in the copy-as list when OLE is supported.
     */
    private String OLEId;
    private String OLECoveredFormats;
    private boolean oleSupported;
    /**
     * Display names of the formats that are followed by a divider in the copy-as list.
     */
    private List<String> separator;
    /**
     * The bundled defaults with the overlay on top, kept for later lookups by name, by
     * removeOLESupport and by runtimeValOf.
     */
    private Properties props;


    private Transferables(){
        Properties defaultProps = new Properties();
        try{
            defaultProps.load(this.getClass().getResourceAsStream("Transferables.properties"));
            // Wrapping the defaults means an overlay key overrides only the keys it sets, and
            // every other key falls back to the bundled value.
            props = new Properties(defaultProps);

            // The overlay is skipped when the environment asks for the default config, or when the
            // resource is not found and the stream is null.
            if(!Environment.isUseDefaultDatatransferConfig()){
				InputStream is = BasicEnvironment.getResourceAsStream(this.getClass(), "/beldetia/marvin/datatransfer.properties");
                if (is != null){
                    props.load(is);
                }
            }

            // props must already be assigned at this point, because configure reads the disabled
            // flags and runtimeValOf reads ole.enabled through the field.
            configure(props);

            defaultId=props.getProperty("default.name");

            // Boolean.valueOf(null) is false, so a missing ole.enabled key turns OLE off, whatever
            // the environment reports.
            oleSupported = Boolean.valueOf(props.getProperty("ole.enabled")) && Environment.isOLESupported();
            OLEId=props.getProperty("ole.name");
            OLECoveredFormats = props.getProperty("ole.coveredformats");

            if(!isOLESupported()){
            	removeOLESupport();
            }

            separator = new ArrayList<String>();

            // The separator property lists format keys, and each key is mapped to its display name
            // so that copy-as names can be matched directly.
            for(String s : props.getProperty("separator").split(",")){
                separator.add(props.getProperty(s+".name"));
            }
        }catch(IOException e){
			// Any field assigned after the failing step keeps its default value, and getInstance
			// still stores and returns this instance.
			System.err.println("Marvin ERROR: Copy module could not be initialized.");
        }
    }

    /**
     * Synchronized so that concurrent first calls construct only one instance.
     */
    public static synchronized Transferables getInstance(){
        if(instance == null) {
            instance = new Transferables();
        }
        return instance;
    }


    /**
     * Uses the class's no-argument constructor; a null descriptor, a missing class, or a failed
     * instantiation all yield null, and every caller skips null.
     */
    private MTransferable createTransferable(TransferableDescriptor d){
        if (d == null){
        	return null;
        }
        try {
            Class<?> cl = Class.forName(d.getRepresentationClass());
            return (MTransferable)cl.newInstance();
        }catch(ClassNotFoundException e){
        }catch(InstantiationException ex){
        }catch(IllegalAccessException exec){
        }
        return null;
    }

    public void init(){
        init(false);
    }

    /**
     * With force, native names are registered again for every descriptor; the created instances
     * are discarded, and only the registration side effect is kept.
     */
    public synchronized void init(final boolean force){
        if (initialized && !force) {
			return;
		}
        // The flag is set before the loop, so an exception thrown by one registration still leaves
        // the registry marked as initialized.
        initialized = true;
        for (TransferableDescriptor d : transferableData) {
            MTransferable t = createTransferable(d);
            if (t != null) {
            	t.registerNativeNames();
            }
        }
    }

    /**
     * Removes only the first descriptor whose name matches and returns it, or returns null if none
     * matches; returning right after remove stops the loop before it would touch the changed list
     * again.
     */
    public TransferableDescriptor removeTransferableDescriptor(String name){
        for(TransferableDescriptor d : transferableData){
            if (d.getName().equals(name)) {
                transferableData.remove(d);
                return d;
            }
        }
        return null;
    }

    /**
     * A null argument is ignored; sorting after each add keeps the list in copy-priority order.
     */
    public void addTransferableDescriptor(TransferableDescriptor data){
        if (data != null) {
        	synchronized (transferableData) {
	            transferableData.add(data);
	            Collections.sort(transferableData);
        	}
        }
    }

    /**
     * Works on a snapshot sorted by copy priority, so descriptors with priorities 20, 10 in that
     * order yield the transferable for 10 first; the result is read-only and holds fresh
     * instances.
     */
    public List<MTransferable> getDefaultTransferables() {
        List<MTransferable> list = new ArrayList<MTransferable>();
        List<TransferableDescriptor> td = null;
        synchronized (transferableData) {
        	td = new ArrayList<TransferableDescriptor>(transferableData);
		}
        Collections.sort(td);
        for (TransferableDescriptor d : td) {
            if(d.isDefaultTransferable()){
                MTransferable t = createTransferable(d);
                if (t != null) {
                	t.registerNativeNames();
                	list.add(t);
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Same flow as getDefaultTransferables, but the filter is the drag-and-drop flag.
     */
    public List<MTransferable> getDndTransferables() {
        List<MTransferable> list = new ArrayList<MTransferable>();
        List<TransferableDescriptor> td = null;
        synchronized (transferableData) {
            td = new ArrayList<TransferableDescriptor>(transferableData);
        }
        Collections.sort(td);
        for (TransferableDescriptor d : td) {
            if(d.isDndTransferable()){
                MTransferable t = createTransferable(d);
                if (t != null) {
                	t.registerNativeNames();
                	list.add(t);
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    public List<MTransferable> getInputTransferables(){
        List<MTransferable> list = new ArrayList<MTransferable>();

        List<TransferableDescriptor> td = null;
        synchronized (transferableData) {
        	td = new ArrayList<TransferableDescriptor>(transferableData);
		}
        // Sorted by paste priority instead of copy priority.
        Collections.sort(td, new InputTransferableComparator());
        for (TransferableDescriptor d : td) {
            MTransferable t = createTransferable(d);
                // Every descriptor is instantiated here, because paste availability is asked of
                // the created object rather than of the descriptor.
                if (t != null && t.isInputAvailable()){
                	t.registerNativeNames();
                	list.add(t);
                }
            }
        return Collections.unmodifiableList(list);
    }

    /**
     * Example: with OLE supported and copy-as formats A (priority 10, a separator) and B (20), the
     * result is [OLE name, A, "   ---------", B].
     */
    public List<String> getCopyAsTransferableNames(){
        List<String> names = new ArrayList<String>();

        if(OLEId!=null && oleSupported){
        	names.add(OLEId);
        }
        List<TransferableDescriptor> td = null;
        synchronized (transferableData) {
            td = new ArrayList<TransferableDescriptor>(transferableData);
        }
        Collections.sort(td);
        for (TransferableDescriptor d : td) {
            if(d.isCopyAsTransferable()){
                names.add(d.getName());
                if(separator.contains(d.getName())){
                    names.add("   ---------");
                }
            }
        }
        return Collections.unmodifiableList(names);
    }

    public MTransferable getTransferable(final String nameStr){

        // A null name means the default format, and "___dnd" is an alias resolved through the
        // dnd.name property.
        String name = nameStr==null? defaultId:nameStr;

        if(name.equals("___dnd")){
        	name = props.getProperty("dnd.name");
        }

        TransferableDescriptor d=null;
        int i=0;
        synchronized (transferableData){
            // Scans in list order and stops at the first descriptor whose name matches; when
            // nothing matches, d stays null and the method returns null.
            while(d==null && i<transferableData.size()){
	            TransferableDescriptor temp = transferableData.get(i);
    	        if (temp != null && temp.getName().equals(name)){
    	            d = temp;
    	        }
    	        i++;
        	}
        }
        MTransferable t = createTransferable(d);
        if (t != null) {
        	t.registerNativeNames();
        }
        return t;
    }

    public MTransferable getStringTransferable(){
        // If string.name is missing, getProperty returns null and the lookup falls back to the
        // default format.
        return getTransferable(props.getProperty("string.name"));
    }

    public String getOLEId() {
        return OLEId;
    }

    public boolean isOLESupported(){
        return oleSupported;
    }

    /**
     * Use {@link #removeOLESupport()} instead.
     */
    @Deprecated
    public void OLEIsRemoved(){
    	removeOLESupport();
    }

    /**
     * For each OLE-covered key, the descriptor is replaced by a copy whose default and
     * drag-and-drop flags are both recomputed from use.default and its dependency. This lifts the
     * OLE-covered exclusion that configure applied to the default flag, while names, priorities
     * and the copy-as flag are kept.
     */
    public void removeOLESupport(){
        oleSupported=false;
        
        MarvinOLETransfer.removeOLEReference();

        for(String s: OLECoveredFormats.split(",")){
            TransferableDescriptor d=removeTransferableDescriptor(props.getProperty(s+".name"));
            if(d!=null){
                boolean def = Boolean.valueOf(props.getProperty(s+".use.default")) &&
                              runtimeValOf(props.getProperty(s+".use.default.depends"));

            	// Re-adding through addTransferableDescriptor re-sorts the list by copy priority.
            	addTransferableDescriptor(new TransferableDescriptor(d.getName(), d.getRepresentationClass(),
            			d.getPriority(), d.getInputPriority(), def, d.isCopyAsTransferable(), def));
            }
        }


    }

    /**
     * For each key in implementation.keys that is not disabled, builds a descriptor whose class
     * name is the package plus "." plus the implementation value.
     */
    private void configure(Properties properties){
        transferableData=new ArrayList<TransferableDescriptor>();
        String pckg = properties.getProperty("implementation.package");
        String keys = properties.getProperty("implementation.keys");

        for(String s : keys.split(",")){
            if(!Boolean.valueOf(props.getProperty(s+".disabled"))){
                String name = properties.getProperty(s+".name");
                String repClass = properties.getProperty(s+".implementation");
                Integer prior = Integer.valueOf(properties.getProperty(s+".priority.copy"));
                Integer iprior = Integer.valueOf(properties.getProperty(s+".priority.paste"));
                // The OLE check is a substring test on the whole comma-separated value, not a
                // comparison with its individual entries.
                boolean isdef = Boolean.valueOf(properties.getProperty(s+".use.default")) &&
                                    runtimeValOf(properties.getProperty(s+".use.default.depends")) && 
                                    (properties.getProperty("ole.coveredformats")==null || !properties.getProperty("ole.coveredformats").contains(s));
                boolean iscopyas = Boolean.valueOf(properties.getProperty(s+".use.dialog")) &&
                                    runtimeValOf(properties.getProperty(s+".use.dialog.depends"));
                // Same test as the default flag minus the OLE exclusion, so formats covered by OLE
                // keep drag and drop even though they are not default.
                boolean isdnd = Boolean.valueOf(properties.getProperty(s+".use.default")) &&
								    runtimeValOf(properties.getProperty(s+".use.default.depends"));

                if(pckg!=null && name!=null && repClass!=null && prior!=null && iprior!=null){
                    try {
                        // A preload class that cannot be found drops the format entirely, because
                        // continue skips the add.
                        preloadIfNeeded(properties, s, isdef);
                    	transferableData.add(new TransferableDescriptor(name, pckg+"."+repClass, prior, iprior, isdef, iscopyas, isdnd));
					} catch (ClassNotFoundException e) {
						continue;
					}
                }
            }
        }
    }
    
    /**
     * Loads up to three classes for a format: a general one, a copy one and a paste one. Each is
     * chosen from the format's own flags, or from the default.* flags when the format is default.
     * For example, a default format with only default.preload.paste set loads the general and
     * paste classes but not the copy class.
     */
    private void preloadIfNeeded(Properties properties, String formatPropertyKey, boolean isFormatInDefault) throws ClassNotFoundException {
    	boolean preloadDef = Boolean.valueOf(properties.getProperty("default.preload"));
    	boolean preloadDefCopy = Boolean.valueOf(properties.getProperty("default.preload.copy"));
    	boolean preloadDefPaste = Boolean.valueOf(properties.getProperty("default.preload.paste"));
    	
    	boolean preload = Boolean.valueOf(properties.getProperty(formatPropertyKey + ".preload"));
    	boolean preloadCopy = Boolean.valueOf(properties.getProperty(formatPropertyKey + ".preload.copy"));
    	boolean preloadPaste = Boolean.valueOf(properties.getProperty(formatPropertyKey + ".preload.paste"));
    	
    	String preloadClass = properties.getProperty(formatPropertyKey + ".preload.class");
    	String preloadClassCopy = properties.getProperty(formatPropertyKey + ".preload.copy.class");
    	String preloadClassPaste = properties.getProperty(formatPropertyKey + ".preload.paste.class");
    	
    	if ( preloadClass != null && !preloadClass.equals("") &&
				( preload || preloadCopy || preloadPaste ||
					(isFormatInDefault && (preloadDef || preloadDefCopy || preloadDefPaste))
				)
				) {
    		Class.forName(preloadClass);
    	}
    	if ( preloadClassCopy != null && !preloadClassCopy.equals("") &&
				( preload || preloadCopy ||
					(isFormatInDefault && (preloadDef || preloadDefCopy))
				)
				) {
    		Class.forName(preloadClassCopy);
    	}
    	if ( preloadClassPaste != null && !preloadClassPaste.equals("") &&
				( preload || preloadPaste ||
					(isFormatInDefault && (preloadDef || preloadDefPaste))
				)
				) {
    		Class.forName(preloadClassPaste);
    	}

    }

    /**
     * A null dependency means no condition. Otherwise each recognised token found as a substring
     * is ANDed in, and "false" anywhere forces false. For example, "windows,imagecopy" on macOS
     * gives false, and unknown tokens are ignored.
     */
    private boolean runtimeValOf(String dependency){
        if(dependency==null) {
			return true;
		}
        boolean ret=true;
        if(dependency.contains("imagecopy")) {
			ret = ret && Environment.IMAGECOPY_ENABLED;
		}
        if(dependency.contains("olesupported")) {
			// Reads the property and the environment rather than the oleSupported field, so
			// removeOLESupport does not change this result.
			ret = ret && Environment.isOLESupported() && Boolean.valueOf(props.getProperty("ole.enabled"));
		}
        if(dependency.contains("windows")) {
			ret = ret && Environment.MSWINDOWS;
		}
        if(dependency.contains("macos")) {
			ret = ret && Environment.MACOS;
		}
        if(dependency.contains("false")) {
			ret=false;
		}

        return ret;
    }

    /**
     * Orders descriptors by paste priority, lower first.
     */
    private class InputTransferableComparator implements Comparator<TransferableDescriptor> {
        @Override
        public int compare(TransferableDescriptor o1, TransferableDescriptor o2) {
            return o1.getInputPriority().compareTo(o2.getInputPriority());
        }
    }

}
