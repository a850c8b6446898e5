/*
 * Turns a calculator result into text. An array or List becomes its elements' strings joined by
 * semicolons, any other value becomes its own string, and null stays null.
 */
package beldetia.calculator;

import java.util.Arrays;
import java.util.List;

public class CalculatorFormatter {
	
	public String convert(Object result) {
		StringBuffer buffer = new StringBuffer();
		if (result == null) {
			return null;
		}
		List resultList = null;
		if (result instanceof Object[]) {
			resultList = Arrays.asList((Object[])result);
		} else if (result instanceof List) {
			resultList = (List)result;
		}
		if (resultList != null) {
			Object[] atoms = resultList.toArray();
			for (int i = 0; i < atoms.length; i++) {
				buffer.append(convertSingle(atoms[i]));
				if (i < atoms.length - 1) {
					buffer.append(";");
				}
			}
		} else {
			buffer.append(convertSingle(result));
		}
		return buffer.toString();
	}
	
	/**
	 * Subclasses can override this to format each element. A null element throws
	 * NullPointerException here.
	 */
	protected String convertSingle(Object item) {
		return item.toString();
	}
	
	public static void main(String[] args) {
		CalculatorFormatter c = new CalculatorFormatter();
		// Prints 1;3;2.
		System.out.println(c.convert(new Integer[]{1, 3, 2}));
	}
}
