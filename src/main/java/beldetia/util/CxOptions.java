/*
 * Parses a delimited option string into a map of case-insensitive option names and values, and
 * offers typed lookups on that map. The constructor splits the string on the separator, or on one
 * given by a leading "sep=" prefix, and cuts each non-empty token at the divider character into a
 * name and a value. When allowed names are passed, each token must start with one of them followed
 * by the divider, or parsing throws. Names registered as repeatable collect their values in a
 * list, while other names keep only their last value. All names are stored lowercase, so the
 * getters, setters and toString work on lowercase keys.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CxOptions {
    
    /**
     * Token separator: the constructor's separator argument unless a "sep=" prefix replaces it;
     * toString writes it after each entry.
     */
    private String delimiter;
    /**
     * Character between an option name and its value inside one token.
     */
    private char divider;
    /**
     * Maps a lowercase option name to a String value, or to an ArrayList of Strings for repeatable
     * names.
     */
    private Map optMap = new HashMap();
    /**
     * Lowercase names whose values accumulate in a list instead of overwriting each other.
     */
    private ArrayList repeatableOptions = new ArrayList();
    
    
    
    /**
     * Accepts any option name, with space-separated tokens and ':' between name and value; a null
     * string leaves the map empty.
     */
    public CxOptions(String optionString){
        this(null, optionString," ", ':');
    }
    
    public CxOptions(String[] allowedOptions, String optionString){
        this(allowedOptions, optionString," ", ':');
    }
    
    public CxOptions(String[] allowedOptions, String optionString,
            String separator, char divider){
        this(allowedOptions, null, optionString, separator, divider);
    }
    
    
    /**
     * Repeatable names are registered before parsing because setOption checks this list as each
     * token is stored.
     */
    public CxOptions(String[] allowedOptions, String[] repeatableOptions,
            String optionString, String separator, char divider){
        
        if(repeatableOptions != null){
            for(int i=0; i < repeatableOptions.length; i++){
                String rableOpt = repeatableOptions[i];
                addRepeatableOption(rableOpt);
            }
        }
        
        
        this.delimiter = separator;
        this.divider = divider;
        
        // options are case insensitive
        String [] lowerAllowedOptions = null;
        
        // The lowercased copies let the case-insensitive prefix test in processOptionCheckAllowed
        // match mixed-case input such as "tableType".
        if(allowedOptions != null){
            lowerAllowedOptions = new String[allowedOptions.length];
            for (int ix = 0; ix < lowerAllowedOptions.length; ix++) {
                lowerAllowedOptions[ix] = allowedOptions[ix].toLowerCase();
            }
        }
        
        if(optionString == null) optionString = "";
        // A null or blank string leaves the map empty and keeps the separator argument as the
        // delimiter.
        if(optionString.trim().length()==0) {
            return;
        }
        
        // separator substring is followed by a space; should it be fixed somehow?
        // reading of the separator is not lower case. conflict with case insensitive processing?
        if (optionString.startsWith("sep=")){
            // The separator is the text between "sep=" and the first space; for example "sep=!
            // a:1!b:2" sets the delimiter to "!" and then parses "a:1!b:2".
            int firstSpacePos = optionString.indexOf(" ");
            if (firstSpacePos == -1){
                throw new IllegalArgumentException("The separator string " +
                        "option must be ended with a space (which is not part " +
                        "of the separator string).");
            }
            delimiter = optionString.substring("sep=".length(), firstSpacePos);
            
            // An empty separator, as in "sep= a:1", falls back to a single space.
            if (delimiter.length() == 0){
                delimiter = " ";
            }
            optionString = optionString.substring(firstSpacePos+1);
        }
        int lastIdx, nextIdx;
        // Starting one delimiter length before zero makes the first token begin at index 0.
        lastIdx = 0 - delimiter.length();
        // Each token runs from just past the previous delimiter to the next one; with "," the
        // string "a=1,,b=2" yields "a=1", then an empty token that is skipped, and leaves "b=2" as
        // the last piece.
        for (nextIdx = optionString.indexOf(delimiter);
        nextIdx != -1;
        nextIdx = optionString.indexOf(delimiter, lastIdx+1)
        ){
            String token = optionString.substring(lastIdx+delimiter.length(),
                    nextIdx);
            if (token.length() > 0){
                processOption(lowerAllowedOptions, token, divider);
            }
            lastIdx = nextIdx;
        }
        // for the last piece of the string
        String token = optionString.substring(lastIdx+delimiter.length());
        // The text after the last delimiter is the final token, and a string with no delimiter at
        // all is handled here as a single token.
        if (token.length() > 0){
            processOption(lowerAllowedOptions, token, divider);
        }
        
    }
    /**
     * A null allowed list means any option name is accepted.
     */
    private void processOption(String[] allowedOptions, String option, char divider){
        if(allowedOptions == null){
            processOption(option, divider);
        }
        else processOptionCheckAllowed(allowedOptions, option, divider);
    }
    
    /**
     * The first allowed name, in array order, whose name plus divider prefixes the lowercased
     * token wins; the value keeps its case, so "tableType=anyStructures" stores "anyStructures"
     * under "tabletype".
     */
    private void processOptionCheckAllowed(String[] allowedOptions, String option, char divider){
        for (int ix = 0; ix < allowedOptions.length; ix++) {
            String extOpt = allowedOptions[ix] + divider;
            if (option.toLowerCase().startsWith(extOpt)) {
                String optValue = option.substring(extOpt.length());
                setOption(allowedOptions[ix], optValue);
                return;
            }
        }
        // Only the part before the divider goes into the error message; a blank name, as in the
        // token "=x", is dropped instead of throwing.
        int idx = option.indexOf(divider);
        if(idx > -1) option = option.substring( 0, idx);
        
        
        if(option.trim().length() == 0){
            //ignore empty options
            return;
        }
        throw new IllegalArgumentException("Illegal option: " + option);
    }
    
    /**
     * splits 'option' to name and value-part by using 'divider' splits the
     * name-value pair according to divider.
     */
    private void processOption(String option, char divider){
        // The name ends at the first divider, so any further dividers stay in the value: "a:b:c"
        // with ':' stores "b:c" under "a".
        int nameEnd = option.indexOf(divider);
        
        if (nameEnd == -1) throw new IllegalArgumentException(
                "Option without value: >"+option+"<");
        
        int valueStart = nameEnd + 1;
        String name = option.substring(0, nameEnd);
        String value = option.substring(valueStart);
        setOption(name.toLowerCase(), value);
    }
    
    /**
     * For a repeatable name the list is created with its first value and each later value is
     * appended; for other names a later value replaces the earlier one.
     */
    private void setOption(String optionName, String optionValue){
        optionName = optionName.toLowerCase();
        if (repeatableOptions.contains(optionName)){
            List valueList = (List)optMap.get(optionName);
            if (valueList == null){
                valueList = new ArrayList();
                optMap.put(optionName, valueList);
            }
            valueList.add(optionValue);
        } else {
            optMap.put(optionName, optionValue);
        }
    }
    
    
    /**
     * A missing option yields def; a present value must be "y" or "n", in any case.
     */
    public boolean getBoolValue(String option, boolean def){
		String value = getStringValue( option);
        if (value == null) return def;
		
        return getBooleanValue( option, value, def);
		
    }
	
	/**
	 * Any value other than "y" or "n" leads to an IllegalArgumentException naming the option.
	 */
	public static boolean getBooleanValue(String name, String value, boolean def){
        
        if (value == null) return def;
		
        if (value.equalsIgnoreCase("y")) return true;
        if (value.equalsIgnoreCase("n")) return false;
        
        throwBadOptionValueException(value.toCharArray(), name);
        return false;
	}
    
    /**
     * Meant for single-valued options: a repeatable option's stored list fails the String cast
     * with ClassCastException, as it does in both getStringValue overloads; returns null when the
     * option was never set.
     */
    public char[] getValue(String option){
        String value = (String)optMap.get(option.toLowerCase());
        
        if(value == null) return null;
        return value.toCharArray();
    }
    
    
    
    public String getStringValue(String option){
        return (String)optMap.get(option.toLowerCase());
    }
    
    
	
    public String getStringValue(String option, String dfltValue){
        String val = (String)optMap.get(option.toLowerCase());
        if(val == null) return dfltValue;
		else return val;
    }
	
	/**
	 * The default applies only when the option is absent; a present non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getIntValue(String option, int dfltValue){
		int v = dfltValue;
		String s = getStringValue( option);
		if (s != null) v = Integer.parseInt( s);
		
		return v;
	}
	
    /**
     * Repeatable names are rejected because their map entries must stay lists for getValueList and
     * toString.
     */
    public void setOptionValue(String optName, String value){
        if (repeatableOptions.contains(optName.toLowerCase())){
            throw new IllegalArgumentException(optName + " is repeatable");
        }
        optMap.put(optName.toLowerCase(), value);
    }
    
    /**
     * removes an option from the holder
     * @param optName
     */
    public void removeOption(String optName){
        // For a repeatable name the whole list of values is removed.
        optMap.remove(optName.toLowerCase());
    }
    
    /**
     * Yields the lowercase names in HashMap order, which is unspecified.
     */
    public Iterator optionNames(){
        return optMap.keySet().iterator();
    }
    
	public boolean containsOptionName( String name) {
		return optMap.keySet().contains(  name.toLowerCase());
	}
    
    /**
     * Must be called before any value for that name is set; a value already stored as a String is
     * not turned into a list, and getValueList would then fail its cast.
     */
    public void addRepeatableOption(String optionName){
        repeatableOptions.add(optionName.toLowerCase());
    }
    
    /**
     * returns the list of values for the given option name
     * @param optionName
     * @return
     */
    public ArrayList getValueList(String optionName){
        // Returns the stored list itself, so changes to it show up in this holder; returns null if
        // the option never received a value.
        optionName = optionName.toLowerCase();
        
        if (!repeatableOptions.contains(optionName)){
            throw new IllegalArgumentException(optionName
                    + " is not a repeatable option");
        }
        
        return (ArrayList)optMap.get(optionName);
    }
    
    /**
     * Entries come out in HashMap order, each followed by the delimiter; with delimiter "," and
     * divider '=' a single option a=1 gives "sep=, a=1,", which the constructor parses back into
     * the same entry.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
		if (delimiter != null) sb.append( "sep=").append( delimiter).append( " ");
        for (Iterator names = optMap.keySet().iterator();
        names.hasNext();){
            String name = (String)names.next();
            // Repeatable options store lists; each of their values is written as its own entry.
            Object value = optMap.get(name);
            if (value instanceof List) {
                for (Iterator vals = ((List)value).iterator(); vals.hasNext();) {
                    sb.append( name).append( divider).append( vals.next()).append( delimiter);
                }
            } else {
			sb.append( name).append( divider).append( value).append( delimiter);
            }
        }
        return sb.toString();
    }
    
	/**
	 * Always throws, yet it is declared void, so callers still need a return statement after it,
	 * as getBooleanValue has.
	 */
	public static void throwBadOptionValueException( char [] carr, String optionName){
		throw new IllegalArgumentException( "Value '" + new String( carr) + "' for option '" + optionName + "'");
	}
	
    /**
     * The "sep=! " prefix overrides the "," separator argument, so the three autoCalcCt tokens,
     * whose values contain commas, arrive as separate values in one list.
     */
    public static void main(String[] args){
        String[] allowedOptions = new String[]{
            "JCHEMPROPERTIESTABLE",
            "TABLESPACE",
            "STORAGE",
            "DEBUGLEVEL",
            "ABSOLUTESTEREO",
            "FP_SIZE",
            "FP_BIT",
            "PAT_LENGTH",
            "STD_CONFIG",
            "REGENERATETABLE",
            "BUILDTYPE",
            "PASSWORD",
            "STRUCTURALFP_CONFIG",
            "HALTONBADFORMAT",
            "TABLETYPE",
            "AUTOCALCCT"};
        
        String [] repeatableOptions = new String[]{"AUTOCALCCT"};
        
        String param = "sep=! " +
                "autoCalcCt=numeric(30,15);logp()" +
                "!autoCalcCt=numeric(10,0);rotatableBondCount()" +
                "!autoCalcCt=numeric(30,15);pKa(\"acidic\",\"2\")" 
                +
                "!JCHEMPROPERTIESTABLE=JCHEMPROPERTIES" +
                "!tableType=anyStructures";
        
        
        
        CxOptions jcOptions =
                new CxOptions(allowedOptions, repeatableOptions, param, ",", '=');
        String[] ctArray = null;
        ArrayList ctlist = jcOptions.getValueList(
                "AUTOCALCCT");
        
        if(ctlist != null){
            ctArray = new String[ctlist.size()];
            ctlist.toArray(ctArray);
        }
		
        // The one-argument constructor given a null string yields an empty holder, so this prints
        // "sep=  t:na " to standard error.
        CxOptions o = new CxOptions(null);
		o.setOption("t", "na");
		System.err.println(o.toString());
    }
    
    
    
 public static void log(char[] carr){
	 if(carr == null) { System.out.println("null"); return; }
	 System.out.println(new String(carr));
 }
 public static void log(boolean b){
	System.out.println(b); 
 }
	
}
