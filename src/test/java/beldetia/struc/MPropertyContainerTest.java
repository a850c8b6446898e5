/*
 * Tests MPropertyContainer and the property classes. Nested hash properties are flattened into
 * dotted keys and rebuilt. MPropHandler creates typed scalars and arrays from text and turns
 * properties into strings. Array constructors check the element count, and plain Java objects set
 * on a molecule must come back from an MRV round trip.
 */
package beldetia.struc;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MStringProp;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MPropertyContainerTest {

    @Test
    public void flattenAndHierarchizeRoundTrip() {
        MPropertyContainer p = new MPropertyContainer();
        MHashProp inner = new MHashProp();
        inner.put("b", new MStringProp("x"));
        MHashProp outer = new MHashProp();
        outer.put("inner", inner);
        outer.put("c", new MStringProp("y"));
        p.set("top", outer);
        p.set("plain", new MStringProp("z"));
        assertTrue(p.isHierarchic());
        p.flatten();
        assertFalse(p.isHierarchic());
        // Flattening joins nested keys with dots, so b inside inner inside top becomes
        // top.inner.b.
        assertEquals("x", p.getString("top.inner.b"));
        assertEquals("y", p.getString("top.c"));
        p.hierarchize();
        // After hierarchize only the two top-level keys, top and plain, remain.
        assertEquals(2, p.size());
        MHashProp h = (MHashProp) p.get("top");
        assertEquals("x", ((MHashProp) h.get("inner")).get("b").toString());
        assertEquals("z", p.getString("plain"));
    }

    @Test
    public void propertyHandlerCreatesAndWritesValues() throws Exception {
        MProp i = MPropHandler.createScalar("integer", "42");
        assertEquals(42, i.getPropValue());
        assertEquals("integer", i.getPropXSDType());
        // The third argument is the expected element count and the fourth the separator; -1 is
        // used here with space-separated text.
        MProp a = MPropHandler.createArrayXSD("double", "1.5 2.5", 2, -1);
        assertTrue(a instanceof MDoubleArrayProp);
        assertEquals(2.5, ((MDoubleArrayProp) a).getDoubleArray()[1], 0);
        MHashProp h = new MHashProp();
        h.put("k", new MStringProp("v"));
        // A hash property is written as bracketed key=value pairs, while a container with a key
        // gives only that key's value.
        assertEquals("[k=v]", MPropHandler.convertToString(h, null));
        MPropertyContainer p = new MPropertyContainer();
        p.set("a", i);
        assertEquals("42", MPropHandler.convertToString(p, "a"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void arrayWithWrongCountIsRejected() {
        // Three values against a declared count of 4 must throw.
        new MIntegerArrayProp("1 2 3", 4, -1);
    }

    @Test
    public void arrayIsWrittenSpaceSeparated() {
        // The comma given as separator is used for reading only; the value is written back with
        // spaces.
        MIntegerArrayProp a = new MIntegerArrayProp("1,2,3", 3, ',');
        assertEquals(3, a.getPropArraySize());
        assertEquals("1 2 3", a.toString());
    }

    @Test
    public void objectPropertiesTheProgramWritesReadBackFromMrv() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.setPropertyObject("index", 3);
        m.setPropertyObject("angles", new double[] {1.5, 2});
        Molecule back = MolImporter.importMol(m.toFormat("mrv"));
        assertEquals(3, back.getPropertyObject("index"));
        assertArrayEquals(new double[] {1.5, 2}, (double[]) back.getPropertyObject("angles"), 0);
    }
}
