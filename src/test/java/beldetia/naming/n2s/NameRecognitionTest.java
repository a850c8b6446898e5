/*
 * Checks that NameRecognizer.isSurelyName accepts a systematic name, a trivial name and a registry
 * number, and rejects prose and the same number with its last digit changed.
 */
package beldetia.naming.n2s;

import beldetia.formats.recognizer.NameRecognizer;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NameRecognitionTest {

    @Test
    public void recognizesNames() {
        assertTrue(NameRecognizer.isSurelyName("2-methylpropan-1-ol"));
        assertTrue(NameRecognizer.isSurelyName("aspirin"));
        assertTrue(NameRecognizer.isSurelyName("50-78-2"));
        assertFalse(NameRecognizer.isSurelyName("50-78-3"));
        assertFalse(NameRecognizer.isSurelyName("hello world"));
    }
}
