package beldetia.jchem.file;

public class FieldData
{
	String name;
	String value;
	
	/**
	 * Creates an instance of FieldData with the given name and value
	 */
	public FieldData(String name,String value)
	{
		this.name = name;
		this.value = value;
	}
	/**
	 * Equality method of FieldData, returns true if name is equivalent
	 */
	public boolean equals(Object o)
	{
		if(o instanceof String)
		{
			return ((String)o).equals(this.name);
		}
		else
		if(o.getClass().getName().equals(getClass().getName()))
		{
			return ((FieldData)o).getName().equals(this.name);
		}
		else
		return false;
	}
	/**
	 * Returns the field's name
	 * @return name as String
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Returns the field's value
	 * @return value as String
	 */
	public String getValue()
	{
		return value;
	}
}
