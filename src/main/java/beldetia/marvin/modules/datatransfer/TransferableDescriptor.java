/*
 * Holds the settings for one clipboard format: its name, the class name of its implementation, a
 * copy priority, a paste priority, and flags for default copy, the copy-as list and drag and drop.
 * Only the constructors set the fields, and there are no setters. Instances sort by copy priority
 * alone, while equality and hashing cover all seven fields.
 */
package beldetia.marvin.modules.datatransfer;

public class TransferableDescriptor implements Comparable<TransferableDescriptor>{
    private String name;
    private String representationClass;
    private Integer priority;
    private Integer inputPriority;
    private boolean defaultTransferable;
    private boolean copyAsTransferable;
    private boolean dndTransferable;

    /**
     * Same as the seven-argument constructor, but drag-and-drop support is always off.
     */
    @Deprecated
    public TransferableDescriptor(String name,
                                  String className,
                                  Integer priority,
                                  Integer inputPriority,
                                  boolean isDefault,
                                  boolean copyAsTransferable){
        dndTransferable=false;
        this.name = name;
        this.representationClass = className;
        this.priority = priority;
        this.inputPriority = inputPriority;
        this.defaultTransferable=isDefault;
        this.copyAsTransferable = copyAsTransferable;
    }
    
    /**
     * Any argument may be null, but sorting calls compareTo on priority and the paste comparator
     * in Transferables calls compareTo on inputPriority, so a descriptor that will be sorted needs
     * those values non-null.
     */
    public TransferableDescriptor(String name,
            String className,
            Integer priority,
            Integer inputPriority,
            boolean isDefault,
            boolean copyAsTransferable,
            boolean isDnDSupport){
dndTransferable=isDnDSupport;
this.name = name;
this.representationClass = className;
this.priority = priority;
this.inputPriority = inputPriority;
this.defaultTransferable=isDefault;
this.copyAsTransferable = copyAsTransferable;
}

    public String getName() {
        return name;
    }

    public String getRepresentationClass() {
        return representationClass;
    }

    public boolean isDefaultTransferable() {
        return defaultTransferable;
    }

    public boolean isCopyAsTransferable() {
        return copyAsTransferable;
    }
    
    public Integer getPriority() {
		return priority;
	}

	public Integer getInputPriority() {
		return inputPriority;
	}
	
	public boolean isDndTransferable() {
		return dndTransferable;
	}

	/**
	 * Orders by copy priority only, lower first, so 10 sorts before 20; two descriptors with equal
	 * priority compare as 0 even when equals returns false for them.
	 */
	@Override
	public int compareTo(TransferableDescriptor o) {
		return priority.compareTo(o.getPriority());
	}
	
	/**
	 * Mixes every field that equals compares, using 1231 or 1237 for each flag as Boolean.hashCode
	 * does and 0 for a null field, so equal descriptors hash alike.
	 */
	@Override
	public int hashCode(){
			final int prime = 31;
			int result = 1;
			result = prime * result + (copyAsTransferable ? 1231 : 1237);
			result = prime * result + (defaultTransferable ? 1231 : 1237);
			result = prime * result + (dndTransferable ? 1231 : 1237);
			result = prime * result
			+ ((inputPriority == null) ? 0 : inputPriority.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result
			+ ((priority == null) ? 0 : priority.hashCode());
			result = prime
			* result
			+ ((representationClass == null) ? 0 : representationClass
			.hashCode());
			return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
		return true;
		if (obj == null)
		return false;
		// Exact class match, so an instance of a subclass is never equal to a plain descriptor
		// with the same fields.
		if (getClass() != obj.getClass())
		return false;
		TransferableDescriptor other = (TransferableDescriptor) obj;
		if (copyAsTransferable != other.copyAsTransferable)
		return false;
		if (defaultTransferable != other.defaultTransferable)
		return false;
		if (dndTransferable != other.dndTransferable)
		return false;
		if (inputPriority == null) {
		if (other.inputPriority != null)
		return false;
		} else if (!inputPriority.equals(other.inputPriority))
		return false;
		if (name == null) {
		if (other.name != null)
		return false;
		} else if (!name.equals(other.name))
		return false;
		if (priority == null) {
		if (other.priority != null)
		return false;
		} else if (!priority.equals(other.priority))
		return false;
		if (representationClass == null) {
		if (other.representationClass != null)
		return false;
		} else if (!representationClass.equals(other.representationClass))
		return false;
		return true;
		}
		
}
