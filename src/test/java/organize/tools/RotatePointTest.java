/*
 * Checks the point rotation in test against the standard rotation formulas, both through main's
 * printed output and by direct calls, including the wrap past 360 degrees and the origin, which
 * has no angle.
 */
package organize.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RotatePointTest {

    @Test
    public void mainPrintsThePointRotatedBy45Degrees() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            test.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String[] f = out.toString().trim().split(" ");
        // Rotating by 45 degrees makes cos and sin both √0.5, so the printed x is (x − y)·√0.5 and
        // the printed y is (x + y)·√0.5.
        double x = 4.145494353509326, y = 6.557293940358997, c = Math.sqrt(0.5);
        assertEquals(x * c - y * c, Double.parseDouble(f[0]), 1e-9);
        assertEquals(x * c + y * c, Double.parseDouble(f[1]), 1e-9);
    }

    @Test
    public void lowerHalfPlaneWrapsPast360() {
        // (0, -1) is at 270 degrees; +135 gives 405, wrapped to 45.
        double[] p = test.rotatepoint(0, -1, 135);
        assertEquals(Math.sqrt(0.5), p[0], 1e-9);
        assertEquals(Math.sqrt(0.5), p[1], 1e-9);
    }

    @Test
    public void originIsReturnedUnrotated() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            assertArrayEquals(new double[] {0, 0}, test.rotatepoint(0, 0, 45), 0);
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("CAN NOT MAKE COORD"));
    }
}
