/*
 * Converts between string forms and MProp property values in both directions. createScalar and
 * createArray choose a built-in property class by type name, or else load a class by reflection
 * and call its string-parsing constructor. The XSD entry points first map schema type names
 * through XSD_TYPE_MAP, and stringToScalar also accepts a self-describing ENTITY form.
 * convertToString walks hash and list properties recursively and exports molecule properties with
 * MolExporter. parseMolecule and createMMoleculeProp accept only input that MolInputStream detects
 * as MRV.
 */
package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.cml.MrvImport;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MByteArrayProp;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MListProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public final class MPropHandler
{
    /**
     * Delegates with a null monitor, so a reflectively created class that has the (String,
     * MProgressMonitor) constructor receives null as its monitor.
     */
    public static MProp createScalar(String type, String sval)
	throws MolFormatException {

	return createScalar(type, sval, null);
    }

    public static MProp createScalar(String type, String sval, MProgressMonitor pmon)
	throws MolFormatException {

	// An IllegalArgumentException from any branch, including the built-in constructors, is
	// rethrown as MolFormatException by the outer catch.
	try {	
	    if(type.equals("string")) {
		return new MStringProp(sval);
	    }	else if(type.equals("boolean")) {
		return new MBooleanProp(sval);
	    }	else if(type.equals("integer")) {
		return new MIntegerProp(sval);
	    }	else if(type.equals("double")) {
		return new MDoubleProp(sval);
	    }	else if(type.equals("mfont")) {
		return new MFontProp(sval);
	    }	else if(type.equals("Molecule")) {
				try {
					return createMMoleculeProp(sval);
				} catch (IOException e) {
					throw new MolFormatException(e);
				}
	    }	else if(type.equals("MDocument")) {
		return MDocument.parseMRV(sval).getMProp();
	    }	else if(type.equals("MHCoords3D")) {
		return new MHCoords3DProp(sval);
	    }	else if(type.equals("object")) {
				try {
					return new MObjectProp(sval);
				} catch (IOException e) {
					throw new MolFormatException(e);
				}
	    }	else {  
			// A type with no dot is a short name in the mprop modules package, so "Foo" becomes
			// "beldetia.marvin.modules.mprop.Foo", while "a.b.Foo" is used as given.
			int dot = type.indexOf('.');
			String clname = (dot < 0 ? "beldetia.marvin.modules.mprop."+type : type);  
			Constructor c = null;
			Class cl = null;
			int n; // 1 - Constructor(String), 2 - Constructor(String, MProgressMonitor)
			try {
				// The class is loaded without being initialized, through this class's own loader;
				// n starts at 2 because the monitor-taking constructor is preferred.
				cl = Class.forName(clname, false, MPropHandler.class.getClassLoader());
			    n = 2;
			} catch(Exception ex) {
				throw new MolFormatException("Invalid property class "+clname, ex);
			}
			// Rejecting non-MProp classes here means the (MProp) cast after instantiation cannot
			// fail.
			if(!MProp.class.isAssignableFrom(cl)) {
				throw new MolFormatException("Invalid property class "+clname);
			}
			// The code falls back to the (String) constructor only on NoSuchMethodException; any
			// other lookup failure aborts at once.
			try {
				c = cl.getConstructor(new Class[] { String.class, MProgressMonitor.class });
			} catch(NoSuchMethodException e) { // try constructor without MProgressMonitor
				try {
					c = cl.getConstructor(new Class[] { String.class });
					n = 1;
				} catch(Exception ex) {
					throw new MolFormatException("Invalid property class "+clname, ex);					
				}
			} catch(Exception ex) {
				throw new MolFormatException("Invalid property class "+clname, ex);
			}
			try {
				return (n == 2 ? (MProp)c.newInstance(new Object[] {sval, pmon}) :
					(MProp)c.newInstance(new Object[] {sval}));
			} catch(InstantiationException ex) {
				throw new MolFormatException("Cannot create "+clname+": "+ex.getMessage(), ex);
			} catch(IllegalAccessException ex) {
				throw new MolFormatException("Cannot create "+clname+": "+ex.getMessage(), ex);
			} catch(InvocationTargetException ex) {
				// The constructor's own exception is unwrapped, and a MolFormatException passes
				// through unchanged so the parse error keeps its message.
				Throwable t = ex.getTargetException();
				if(t instanceof MolFormatException) throw (MolFormatException)t;
				throw new MolFormatException(t);
			}
	    }
        } catch(IllegalArgumentException ex) {
	    throw new MolFormatException(ex);
	}
    }

    /**
     * arrsize and delim go unchanged to the property's constructor. Unlike createScalar, the class
     * here is loaded with initialization, and only a (String, int, int) constructor is looked for.
     */
    public static MProp createArray(String type, String sval, int arrsize, int delim)
	throws MolFormatException, IllegalArgumentException {

	if(type.equals("integer")) {
	    return new MIntegerArrayProp(sval, arrsize, delim);
	} else if(type.equals("double")) {
	    return new MDoubleArrayProp(sval, arrsize, delim);
	} else if(type.equals("byte")) {
	    return new MByteArrayProp(sval, arrsize, delim);
	} else {
		int dot = type.indexOf('.');
		String clname = (dot < 0 ? "beldetia.marvin.modules.mprop." + type : type);
	    Constructor c = null;
	    try {
			Class cl = Class.forName(clname);
	    	c = cl.getConstructor(new Class[] { String.class, Integer.TYPE, Integer.TYPE });
		} catch(Exception ex) {
	    	throw new MolFormatException("Invalid property class "+clname, ex);
		}
	    try {
				// The boxed Integers match the Integer.TYPE parameters, and reflection unboxes
				// them on the call.
				return (MProp)c.newInstance(new Object[] { sval, new Integer(arrsize), new Integer(delim) });
			} catch(InstantiationException ex) {
				throw new MolFormatException("Cannot create "+clname+": "+ex.getMessage(), ex);
			} catch(IllegalAccessException ex) {
				throw new MolFormatException("Cannot create "+clname+": "+ex.getMessage(), ex);
			} catch(InvocationTargetException ex) {
				Throwable t = ex.getTargetException();
				if(t instanceof MolFormatException) throw (MolFormatException)t;
				throw new MolFormatException(t);
			}
	}
    }

	/**
	 * Maps schema type names to the names createScalar and createArray accept: "int" and "integer"
	 * both give "integer", and "decimal" gives "double".
	 */
	private static final Properties XSD_TYPE_MAP;
	
	static {
		Properties p = new Properties();
		p.put("string", "string");
		p.put("boolean", "boolean");
		p.put("int", "integer");
		p.put("integer", "integer");
		p.put("double", "double");
		p.put("decimal", "double");
		p.put("byte", "byte");
		p.put("mfont", "mfont"); // Beldetia specific
		XSD_TYPE_MAP = p;
	}
	
    public static MProp createScalarXSD(String xsdtype, String sval)
	throws MolFormatException {

        // An unmapped schema type becomes a plain string property instead of an error, so "date"
        // yields MStringProp("date"-typed value).
        String type = XSD_TYPE_MAP.getProperty(xsdtype);
		return type != null ? createScalar(type, sval) : new MStringProp(sval);
	}

    public static MProp createArrayXSD(String xsdtype, String sval, int size, int delim)
	throws MolFormatException {

		String type = XSD_TYPE_MAP.getProperty(xsdtype);
    	return createArray(type, sval, size, delim);
    }

	/**
	 * Convert property value to string
	 * @param fmt output format (MOL,RXN,RD,MRV, etc).
     * @throws IllegalArgumentException if the convertion has failed
	 */
	public static String convertToString(MProp p, String fmt)
		throws IllegalArgumentException
	{
		// Hash, list and molecule properties get format-aware conversion, and hash and list values
		// recurse through this method. Any other type uses toString, and null gives null.
		if (p instanceof MStringProp) return ((MStringProp) p).stringValue();
		else if (p instanceof MHashProp) return convertToString((MHashProp) p, fmt);
		else if (p instanceof MListProp) return convertToString((MListProp) p, fmt);
		else if (p instanceof MMoleculeProp)
			return convertToString((MMoleculeProp) p, fmt);
		else return (p == null ? null : p.toString());
	}

    /**
     * Entries appear in index order as "[key=value]" joined by ", ": keys a→1 and b→x give "[a=1],
     * [b=x]", and an empty hash gives "".
     */
    private static String convertToString(MHashProp p, String fmt)
    {
        StringBuffer sb = new StringBuffer();
    
        for (int i = 0; i < p.size(); i++) {
            String key = p.getKey(i);
            MProp prop = p.get(i);
            if(i > 0) sb.append(", ");
            sb.append("[");
            sb.append(key);
            sb.append("=");
            sb.append(convertToString(prop, fmt));
            sb.append("]");
        }
    
        return sb.toString();
    }

    /**
     * Each element is bracketed, and a null element gives "[]"; the list (1, null) gives "[1],
     * []".
     */
    private static String convertToString(MListProp p, String fmt)
    {
        // construct stringbuffer
        StringBuffer sb = new StringBuffer();
   
        for(int i = 0; i < p.size(); i++) {
            MProp prop = p.get(i);
            if(i > 0) sb.append(", ");
            sb.append("[");
			if(prop != null) sb.append(convertToString(prop, fmt));
			sb.append("]");
        }
    
        return sb.toString();
    }

    /**
     * Convert a molecule property to a string in the given format
     *
     * @param p the property containing a molecule
     * @param fmt the required output format
     * @return the exported molecule without the XML declaration
     */
    private static String convertToString(MMoleculeProp p, String fmt)
    {
        // try to set format from the source if possible
        Molecule molecule = p.getMolecule();
        
        // An explicit fmt wins, otherwise the molecule's input format is used, otherwise "mrv".
        // "rdf" is replaced by "rxn" for a reaction and by "mol" otherwise.
        if(fmt == null) {
            fmt = molecule.getInputFormat();
        }

        if(fmt == null) {
            fmt = "mrv";
        } else if(fmt.equals("rdf")) {
            if(molecule.isReaction()) fmt = "rxn";
            else										fmt = "mol";
        }
    
        String s = null;
    
        // write molecule file
        try {
            s = MolExporter.exportToFormat(molecule, fmt);
        } catch (IOException e) {
            // An export failure surfaces as IllegalArgumentException, which the MPropertyContainer
            // overload catches.
            throw new IllegalArgumentException(e);
        }
    
        // A leading XML declaration is cut off so the markup can be embedded: "<?xml
        // version=\"1.0\"?>\n<cml>…" becomes "<cml>…".
        if(s.startsWith("<?xml") || s.startsWith("<?XML")) {
            int i = s.indexOf("?>");
            return s.substring(i + 2).trim(); // strip <?xml ... ?> part
        } else {
            return s;
        }
    }

    /**
     * convert property value to string
     */
    public static String convertToString(MPropertyContainer p, String key)
    {
        // Returns null when the key is absent but "" when conversion fails, so callers can tell
        // the two cases apart.
        MProp o = p.get(key);
	if(o != null) {
	    try {
		return convertToString(o, null);
	    } catch(IllegalArgumentException ex) {
		return "";
	    }
	} else {
	    return null;
	}
    }

    public static MProp stringToScalar(String xsdtype, String sval)
	throws IOException {

	// A null type yields a string property. An "xsd:" prefix is dropped, so "xsd:int" and "int"
	// are handled the same way.
	if(xsdtype == null) {
	    return new MStringProp(sval);
	} else if(xsdtype.startsWith("xsd:")) {
	    xsdtype = xsdtype.substring(4);
	}

	if(xsdtype.equals("ENTITY")) {
	    // An ENTITY value names its own type as "MProp:type:value", and the colon search starts
	    // after the prefix. "MProp:double:1.5" gives createScalar("double", "1.5"), and later
	    // colons stay in the value.
	    if(sval.startsWith("MProp:")) {
		int k = sval.indexOf(':', 6);
		if(k >= 0) {
		    return createScalar(sval.substring(6, k), sval.substring(k + 1));
		} else {
		    throw new MolFormatException(
            "Cannot read ENTITY type property, \"MProp:\" is not followed by type name");
		}
	    } else {
            throw new MolFormatException(
            "Cannot read ENTITY type property, value does not start with \"MProp:\"");
	    }
	} else {
	    return createScalarXSD(xsdtype, sval);
	}
    }

    public static MProp stringToArray(String xsdtype, String sval, int size, int delim)
	throws IOException {

	// Strips the same "xsd:" prefix as stringToScalar before the schema-name lookup.
	if(xsdtype.startsWith("xsd:")) xsdtype = xsdtype.substring(4);
	return createArrayXSD(xsdtype, sval, size, delim);
    }

    public static Molecule parseMolecule(String sval)
	throws IOException {

        MolInputStream mis;
        Molecule result = null;
	
		// The string is turned back into bytes so that MolInputStream can detect the format from
		// its content.
		byte[] data = sval.getBytes();
	
        try {
            mis = new MolInputStream(new ByteArrayInputStream(data));
        } catch (IOException ex) {
            throw ex;
        }
        // Only detected MRV is read; any other detected format, or no detected format, raises
        // IOException.
        String format = mis.getFormat();
        if (format != null && format.equals("mrv")) {
            MolImportModule mi = new MrvImport();
            try {
                mi.initMolImport(mis);
                // Reads into a fresh empty document and returns that document's primary molecule.
                MDocument d = mi.readDocument(new MDocument(new Molecule()));
		result = d.getPrimaryMolecule();
            } catch (IOException ex) {
                throw ex;
            }
        } else {
            throw new IOException("argument is not in MRV format");
        }
        return result;
    }
    
    public static MMoleculeProp createMMoleculeProp(String sval)
	throws IOException {
	MMoleculeProp prop = new MMoleculeProp(parseMolecule(sval));
	return prop;
    }
}
