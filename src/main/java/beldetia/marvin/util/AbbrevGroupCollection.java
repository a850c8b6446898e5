/*
 * Holds named abbreviation groups in three parallel arrays (name, source text line and cached
 * molecule), with size counting the used slots. Entries come either from tab-separated text, one
 * group per line with the name first, or from molecules' Sgroups and their "abbreviation"
 * property. getMolecule parses a text entry lazily, may clean it with the setClean settings,
 * caches the result and hands each caller a clone. The arrays can have spare capacity beyond size,
 * which addAbbrevGroup and increaseArrayCapacities manage.
 */
package beldetia.marvin.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class AbbrevGroupCollection {
    private String[] abbrevNames;
    private String[] fileContents;//whole line of the abbreviation group text, or null
    private Molecule[] molecules;
    private int size;
    private int cleanDim = 0;
    private String cleanOpts = null;

    public AbbrevGroupCollection() {
        abbrevNames = new String[0];
        fileContents = new String[0];
        molecules = new Molecule[0];
        size = 0;
    }
    /* Used to load data coming from an abbreviation group file */
    public AbbrevGroupCollection(String text) {
        Vector<String> abbrevNamesV = new Vector<String>();
        Vector<String> fileContentsV = new Vector<String>();
        Map<String, Integer> nameMap = new HashMap<String, Integer>();
        LineNumberReader lr = new LineNumberReader(new StringReader(text));
        String[] line;
        /* A later line with an already listed name replaces the earlier one.
         * A new abbreviation with a rightname= or leftname= sub attribute
         * is also listed under the first name= value.
         */
        do {
            //line: [0] = abbreviation's name, [1] = the whole line
            line = readLine(lr); 
            // In a do-while, continue jumps to the loop condition, so blank or tab-only lines are
            // skipped and a null line ends the loop.
            if ((line == null) || (line[0] == null)) {
                continue;
            }
            int abbrevIdx = -1;//idx of abbreviation in list
            // Names match case-sensitively here, so "Me" and "ME" become separate entries.
            Integer idx = nameMap.get(line[0]);
            if (idx != null) {
                abbrevIdx = idx;
            }
            if (abbrevIdx < 0) {
                nameMap.put(line[0], abbrevNamesV.size());
                abbrevNamesV.add(line[0]);
                fileContentsV.add(line[1]);
                addAlternativeName(line[1], abbrevNamesV, fileContentsV, nameMap);
            } else {
                // Only the text is replaced. An alias that the earlier line added keeps its own
                // copy of the earlier text.
                fileContentsV.setElementAt(line[1], abbrevIdx);
            }
        } while (line != null);
        int n = abbrevNamesV.size();
        abbrevNames = new String[n];
        fileContents = new String[n];
        // The molecule slots all start null and getMolecule fills them on demand. The arrays are
        // exactly n long, so the next addAbbrevGroup grows them.
        molecules = new Molecule[n];
        abbrevNamesV.copyInto(abbrevNames);
        fileContentsV.copyInto(fileContents);
        size = n;
    }

    /**
     * A dimension of 0 means parsed molecules are not cleaned. The settings take effect only when
     * a molecule is first parsed, so already cached molecules are unaffected.
     */
    public void setClean(int cleanDim, String cleanOpts) {
        this.cleanDim = cleanDim;
        this.cleanOpts = cleanOpts;
    }

    /*
     * Extends list of abbreviation's names with first rightname= or leftname= sub attribute names.
     **/
    private static void addAlternativeName(String s, Vector<String> anV,
                                           Vector<String> fcV, Map<String, Integer> nameMap) {
        // The lowercase copy only makes the key search case-insensitive. An index greater than 0
        // means a key at the very start of the line is not counted. The alias is read after the
        // first "name=" anywhere in the line; for example, "Et\tleftname=tE" adds "tE" with the
        // same whole line. If nothing but tabs or spaces follows, nextToken throws
        // NoSuchElementException.
        String lcs = s.toLowerCase();
        if ((lcs.indexOf("rightname=")>0) || (lcs.indexOf("leftname=")>0)) {
            String an = s.substring(lcs.indexOf("name=")+5);
            StringTokenizer st = new StringTokenizer(an, "\t ");
            an = st.nextToken();
            // The alias's map entry overwrites any earlier index, so a later line starting with
            // this alias replaces this entry's text instead of adding a new one.
            nameMap.put(an, anV.size());
            anV.add(an);
            fcV.add(s);
        }
    }
    /* Used to build the collection from Molecules rather than a file */
    public AbbrevGroupCollection(Molecule[] mols) {
        this();
        for (int i = 0; i < mols.length; i++) {
            if (mols[i] != null) {
                add(mols[i]);
            }
        }
    }

    public int getSize() {
        return size;
    }

    public String getAbbrevName(int i) {
        return abbrevNames[i];
    }

    public String getString(int i) {
        return fileContents[i];
    }

    public Molecule getMolecule(String name) throws MRecordParseException,
            MolFormatException, IOException
    {
        for (int i = 0; i < size; i++) {
            // The search is case-sensitive and the first match wins; null when no name matches.
            if (abbrevNames[i].equals(name)) return getMolecule(i);
        }
        return null;
    }

    public Molecule getMolecule(int i) throws MRecordParseException,
            MolFormatException, IOException
    {
        // Entries built from molecules have null text but a stored molecule. An entry with neither
        // gives null.
        String text = fileContents[i];
        Molecule m = this.molecules[i];
        if (m == null && text != null) {
            // getBytes encodes with the platform default charset.
            InputStream is = new ByteArrayInputStream(text.getBytes());
            MolInputStream mis = new MolInputStream(is, "abbrevgroup");
            MRecordImporter mri = MolLoader.createImporter(mis, null);
            Molecule mm = mri.readMol(null);
            if (mm != null && cleanDim != 0) {
                mm.clean(cleanDim, cleanOpts);
            }
            molecules[i] = m = mm;
        }
        // Returning a clone keeps the cached molecule unchanged whatever the caller does to it.
        return m != null ? m.cloneMolecule() : null;
    }

    public String[] getAbbrevNames() {
        String[] tmp = new String[size];
        // Only the first size names are copied, because the array may have spare slots.
        System.arraycopy(abbrevNames, 0, tmp, 0, tmp.length);
        return tmp;
    }

    public String[] getAbbrevNamesLC() {
        String[] tmp = new String[size];
        for (int i = 0; i < size; ++i) {
            tmp[i] = abbrevNames[i].toLowerCase();
        }
        return tmp;
    }

    /**
     * Appends every entry of other with no duplicate check and shares its cached molecule objects.
     * When capacity is short, it is raised to exactly the new total.
     */
    public void add(AbbrevGroupCollection other) {
        int dsize = other.getSize();
        int n = size + dsize;
        if (n > abbrevNames.length) {
            increaseArrayCapacities(n);
        }
        System.arraycopy(other.abbrevNames, 0, abbrevNames, size, dsize);
        System.arraycopy(other.fileContents, 0, fileContents, size, dsize);
        System.arraycopy(other.molecules, 0, molecules, size, dsize);
        size = n;
    }

    private void increaseArrayCapacities(int newSize) {
        String[] tmps = new String[newSize];
        System.arraycopy(abbrevNames, 0, tmps, 0, size);
        abbrevNames = tmps;
        tmps = new String[newSize];
        System.arraycopy(fileContents, 0, tmps, 0, size);
        fileContents = tmps;
        Molecule[] tmpmols = new Molecule[newSize];
        System.arraycopy(molecules, 0, tmpmols, 0, size);
        molecules = tmpmols;
    }

    private void add(Molecule m) {
        int n = m.getSgroupCount();
        // With Sgroups, the property is ignored, and each Sgroup's subscript becomes a name whose
        // molecule is built from that Sgroup of a clone, so the Sgroups read belong to the copy.
        // Without Sgroups, only the "abbreviation" property is used, so a molecule with neither
        // adds nothing.
        if (n != 0) {
            m = m.cloneMolecule();
        } else {
            if (m.getProperty("abbreviation") != null) {
                addAbbreviation(m.getProperty("abbreviation"), m);
            }
        }
        for (int i = 0; i < n; ++i) {
            Sgroup sg = m.getSgroup(i);
            String s = sg.getSubscript();
            addAbbreviation(s, sg.createMolecule());
        }
    }

    private void addAbbreviation(String s, Molecule m) {
        boolean found = false;
        // The comparison ignores case, so the first entry wins and a later "ME" after "Me" is
        // dropped silently.
        for (int j = 0; j < size && !found; j++) {
            if (abbrevNames[j].equalsIgnoreCase(s)) {
                found = true;
            }
        }
        if (!found) {
            int j = size;
            // addAbbrevGroup only reserves slot j by raising size; the three fields are filled
            // here.
            addAbbrevGroup();
            abbrevNames[j] = s;
            fileContents[j] = null;
            molecules[j] = m;
        }
    }

    private void addAbbrevGroup() {
        // A fresh empty collection gets 8 slots at first.
        if (size == 0 && abbrevNames.length == 0) {
            final int n = 8;
            abbrevNames = new String[n];
            fileContents = new String[n];
            molecules = new Molecule[n];
        } else {
            if (size == abbrevNames.length) {
                // The growth rule traced on a full array of 8: (8 + 1) * 3 / 2 = 13 slots.
                increaseArrayCapacities((size + 1) * 3 / 2);
            }
        }
        ++size;
    }

    /**
     * Returns {first tab-separated token, whole line}. An empty line or a line made only of tabs
     * gives {null, line}. End of input gives null, and so does an IOException.
     */
    private static String[] readLine(LineNumberReader r) {
        try {
            String line = r.readLine();
            if (line != null) {
                StringTokenizer st = new StringTokenizer(line, "\t");
                if (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    return new String[]{s, line};
                } else {
                    return new String[]{null, line};
                }
            }
        } catch (IOException ex) { }
        return null;
    }
}
