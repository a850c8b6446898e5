package beldetia.naming.n2s;

/**
 * CAS registry numbers.
 */
public class CASNumberConverter {

    /** True for "2-7 digits - 2 digits - check digit" with a valid check digit (e.g. 50-78-2). */
    public static boolean isCASNumber(String s) {
        if (s == null || !s.trim().matches("\\d{2,7}-\\d{2}-\\d")) {
            return false;
        }
        String digits = s.trim().replace("-", "");
        int check = digits.charAt(digits.length() - 1) - '0';
        int sum = 0;
        // Weights run 1, 2, 3... from the digit before the check digit. For 50-78-2, 8*1 + 7*2 +
        // 0*3 + 5*4 = 42, which ends in 2.
        for (int i = digits.length() - 2, w = 1; i >= 0; i--, w++) {
            sum += w * (digits.charAt(i) - '0');
        }
        return sum % 10 == check;
    }
}
