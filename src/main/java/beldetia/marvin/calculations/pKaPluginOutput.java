/*
 * Writes macro pKa results as delimited rows. Each row has na acidic pKa columns, then nb basic
 * ones, then one column listing the atoms those values belong to. setOutputParameters must run
 * first, because the counts it sets decide both the header and the array sizes in getResult.
 * getSpecResult instead runs the plugin itself and returns one named value.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class pKaPluginOutput extends CalculatorPluginOutput {

	/**
	 * Column count used for acidic and for basic values when the parameters give none.
	 */
	private static int DEF_NA = 2;
	private static int DEF_NB = 2;
	
	private int na = DEF_NA; 
	private int nb = DEF_NB;
	
	/**
	 * A type of pKa turns on both kinds. A kind not requested gets zero columns. A requested kind
	 * reads na or nb from the parameters, where Integer.parseInt throws on a non-number; if the
	 * key is unset it keeps its current count.
	 */
	public void setOutputParameters(Object[] types) throws PluginException {
		boolean acidic = false;
		boolean basic = false;
		
		for (int i = 0; i < types.length; i++) {
			String typestr = types[i].toString();
			if (typestr.equalsIgnoreCase("acidic")) acidic = true;
			if (typestr.equalsIgnoreCase("basic")) basic = true;
			if (typestr.equalsIgnoreCase("pKa")) {
				acidic = true;
				basic = true;
			}
		}
		
		if (acidic) {
			String nastr = params.getProperty("na");
			if (nastr != null) na = Integer.parseInt(nastr);
		} else {
			na = 0;
		}
		if (basic) {
			String nbstr = params.getProperty("nb");
			if (nbstr != null) nb = Integer.parseInt(nbstr);
		} else {
			nb = 0;
		}		
	}
	
	/**
	 * With na=2, nb=1 and a tab separator, the header is apKa1, apKa2, bpKa1 and atoms,
	 * tab-separated. With both counts zero it starts with a separator before atoms.
	 */
	public String getHeader() {
		StringBuffer s = new StringBuffer();
		
		for (int i = 1; i <= na; i++) {
			if (i > 1) s.append(separator);
			s.append("apKa" + i);
		}
		for (int i = 1; i <= nb; i++) {
			if (i > 1 || na > 0) s.append(separator);
			s.append("bpKa" + i);
		}
		s.append(separator);
		s.append("atoms");
		return new String(s);	
	}
	
	public String getResult(Molecule target) throws PluginException {		
		// Arrays sized to the column counts are filled by the plugin with values and atom indices,
		// using -1 for acidic and 1 for basic.
		double[] a = new double[na]; int[] ai = new int[na];
		double[] b = new double[nb]; int[] bi = new int[nb];
		
		((pKaPlugin)plugin).getMacropKaValues(-1, a, ai);
		((pKaPlugin)plugin).getMacropKaValues(1, b, bi);
		
		StringBuffer s = new StringBuffer();
		StringBuffer si = new StringBuffer();
		
		int n = na + nb;
		// A NaN value leaves its cell empty but still emits the separator, so columns stay
		// aligned. Only non-NaN values add their 1-based atom index to the atoms list. For
		// example, acidic {4.2, NaN} at atom 3 and basic {9.1} at atom 0 give the cells 4.2, empty
		// and 9.1, with atoms 4,1.
		for (int i = 0; i < n; i++) {
			if (i > 0) s.append(separator);
		
			if (i < na) {
				if (!Double.isNaN(a[i])) {
					s.append(plugin.format(a[i]));
					si.append(ai[i]+1);
					si.append(",");
				}
			} else {
				if (!Double.isNaN(b[i-na])) {
					s.append(plugin.format(b[i-na]));
					si.append(bi[i-na]+1);
					si.append(",");
				}
			}	
		}
		
		String sistr = new String(si);
		// Drops the trailing comma the loop leaves after the last index.
		if (sistr.length() > 0) sistr = sistr.substring(0,sistr.length()-1);
		s.append(separator);
		s.append(sistr);
		
		return new String(s);
	}
	
	/**
	 * The argument has the form type:index. Without a colon the type stays acidic and the whole
	 * argument becomes the index, since k+1 is then 0. The result must be a Double or the cast
	 * fails.
	 */
	public double getSpecResult(Molecule target, String arg) throws PluginException {
		Calculator.runPlugin(plugin, target);
		String type = "acidic";
		int k = arg.indexOf(":");
		if (k != -1) type = arg.substring(0,k);
		String index = arg.substring(k+1);
		
		Object result = plugin.getResult(type, index);	
		return ((Double)result).doubleValue();
	}
	
}
