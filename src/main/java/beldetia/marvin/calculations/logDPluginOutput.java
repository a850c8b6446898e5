/*
 * Writes the text-output header and one result row per molecule for logD. The header reads the
 * same keys as setParameters. The row writes the plugin's cached curve, then its reference values,
 * all joined by the inherited separator.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class logDPluginOutput extends CalculatorPluginOutput {

  public logDPluginOutput(){}

  public String getHeader(){
    StringBuffer s = new StringBuffer();
    double step = 0;
    double lower = 0;
    double upper = 0;
    int count = 0;

    String pHstr = params.getProperty("pH");
    if(pHstr == null || pHstr.length() == 0) {
        pHstr = params.getProperty("ph");
    }

    if (pHstr != null && pHstr.length()> 0){
      // In single-pH mode the header has one curve column; step, lower and upper are assigned here
      // but not used afterwards.
      step = 2;
      lower = Double.parseDouble(pHstr);
      upper = lower + 1;
      count = 0;
      s.append("logD[pH=" + pHstr + "]");
    }
    else{
      step = Double.parseDouble(params.getProperty("step"));
      lower = Double.parseDouble(params.getProperty("lower"));
      upper = Double.parseDouble(params.getProperty("upper"));
      // For lower 0, upper 14 and step 0.5, count is 28, giving 29 labels from pH 0 to 14. All
      // three keys must be present, because parsing null throws.
      count = (int)Math.round((upper - lower)/step);
      double pH = lower;
      for(int i = 0; i <= count; i++){
      	if(i > 0) s.append(separator);
        s.append("pH=" + plugin.format(pH));
        pH += step;
      }
    }

    for (int i = 1; i <= 4; i++){
      String r = params.getProperty("ref" + i);
      // Only ref keys with non-empty text get a column.
      if (r != null && r.length()> 0){
        s.append(separator);
        s.append("logD[pH=" + r + "]");
      }
    }

    return new String(s);
  }

  public String getResult(Molecule target) throws PluginException {
    StringBuffer s = new StringBuffer();
    double[] result;
    result = ((logDPlugin)plugin).getlogDs();
    for(int i = 0; i < result.length; i++){
        if(i > 0) s.append(separator);
      s.append(plugin.format(result[i]));
    }
    result = ((logDPlugin)plugin).getReflogDs();
    for(int i = 0; i < result.length; i++){
        // Tests the buffer length rather than i, so the first reference value gets a separator
        // exactly when curve values were already written.
        if(s.length() > 0) s.append(separator);
      s.append(plugin.format(result[i]));
    }
    return new String(s);
  }

  /**
   * Runs the plugin on the target, then reads the single-argument result and unboxes it as a
   * Double.
   */
  public double getSpecResult(Molecule target, String arg) throws PluginException {
    Calculator.runPlugin(plugin, target);
    Object result = plugin.getResult(arg);

    return ((Double)result).doubleValue();
  }
}
