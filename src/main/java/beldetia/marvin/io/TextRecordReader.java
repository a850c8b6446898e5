/*
 * Splits decoded text into MRecords. The constructor picks a record kind from the recognized
 * format, and every nextRecord or skipRecord call goes through read, which pulls lines from
 * readLine and cuts them by that kind. XML input is instead read in full on first use by splitXml
 * and then served from a list by index. The shared lineNo counter gives each record its start and
 * end lines, and the ended flag stops all non-XML kinds after the input runs out.
 */
package beldetia.marvin.io;

import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits text input into records: one line for SMILES-like formats, names and peptides, up to
 * "$$$$" for MDL files (with the SDF data fields as record properties), one MDocument element
 * for MRV (else one molecule or reaction of the cml root), one row of a JTF table and one entry
 * of an RDfile (their fields as record properties too), the whole input for the other formats.
 */
public class TextRecordReader extends AbstractMRecordReader implements MHeaderReader {
    /**
     * Matches one whole MDocument element across lines, non-greedily so neighbours stay apart, or
     * a self-closing one; the [\s>] after the name rejects longer tag names.
     */
    private static final Pattern MDOC = Pattern.compile("<MDocument[\\s>].*?</MDocument>|<MDocument[^>]*/>",
            Pattern.DOTALL);
    /**
     * Group 1 is "/" for an end tag and group 2 is "/" for a self-closing tag; splitXml uses both
     * to track nesting depth.
     */
    private static final Pattern CML_ELEMENT = Pattern.compile("<(/?)(?:molecule|reaction)\\b[^>]*?(/?)>");
    /**
     * Captures the name in the first angle brackets of an SDF data header, e.g. ">  <MW> (3)"
     * gives "MW".
     */
    private static final Pattern DATA_HEADER = Pattern.compile("^>.*?<([^>]*)>.*$");

    private enum Kind { LINE, MDL, XML, JTF, RDF, WHOLE }

    private final Kind kind;
    private final String fmt;
    private final String encName;
    /**
     * Lines returned by readLine so far; zero-based start lines are taken from it.
     */
    private int lineNo;
    private boolean ended;
    private String xmlDecl, rootElement, footer, head;
    /**
     * Null until splitXml runs; each xmlLines entry is {start line, start index, end index} as
     * character indexes into the joined text.
     */
    private List<String> xmlRecords;
    private List<int[]> xmlLines;
    private int xmlIndex;
    /** JTF: the column names of the header line. */
    private String[] jtfColumns;

    /**
     * The base name before ':' decides the kind, and the order of the tests matters: "cssmiles"
     * ends with "smiles" and becomes LINE before the "cs" prefix test could make it MDL.
     */
    public TextRecordReader(InputStream is, String opts) throws IOException {
        super(is, opts);
        String f = getRecognizedFormat();
        fmt = f == null ? "" : f.toLowerCase();
        String base = fmt.indexOf(':') < 0 ? fmt : fmt.substring(0, fmt.indexOf(':'));
        if (base.endsWith("smiles") || base.endsWith("smarts") || base.equals("inchi") || base.equals("abbrevgroup")
                || base.equals("name") || base.equals("peptide")) {
            kind = Kind.LINE;
        } else if (base.equals("jtf")) {
            kind = Kind.JTF;
        } else if (base.endsWith("rdf")) {
            kind = Kind.RDF;
        } else if (base.equals("mol") || base.equals("sdf") || base.equals("rxn") || base.startsWith("cs")) {
            kind = Kind.MDL;
        } else if (base.equals("mrv") || base.equals("cml")) {
            kind = Kind.XML;
        } else {
            kind = Kind.WHOLE;
        }
        // Without a stream encoding, lines are decoded as UTF-8; this name is also set on every
        // record.
        Encoding e = getMolInputStream().getEncoding();
        encName = e != null ? e.name() : "UTF-8";
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return read(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return read(true);
    }

    /**
     * Reads code units of 1, 2 or 4 bytes, the width taken from the encoding name without hyphens
     * ("UTF-16LE" gives 2). A unit ends the line only when nl is 1: '\n' adds 1, a zero byte 0,
     * any other byte 2, so UTF-16LE bytes 0A 00 end a line but 0A 41 do not. The terminator is
     * dropped, a partial unit at the end is kept, and null comes only at end of input with nothing
     * read.
     */
    private String readLine() throws IOException {
        InputStream in = getMolInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String n = encName.toUpperCase().replace("-", "");
        int unit = n.startsWith("UTF32") ? 4 : n.startsWith("UTF16") ? 2 : 1;
        byte[] u = new byte[unit];
        int c = 0;
        while (c != -1) {
            int k = 0;
            int nl = 0;
            while (k < unit && (c = in.read()) != -1) {
                u[k++] = (byte) c;
                nl += c == '\n' ? 1 : c == 0 ? 0 : 2;
            }
            if (k == unit && nl == 1) {
                break;
            }
            b.write(u, 0, k);
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        lineNo++;
        String s = b.toString(encName);
        // Removes the carriage return of CRLF lines.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * The start offset is taken before reading; end stays -1 unless the XML case sets it, in which
     * case the file pointer after reading is used. Properties are built only when not skipping.
     */
    private MRecord read(boolean skip) throws MRecordParseException, IOException {
        // XML never sets ended; it stops when xmlIndex passes the record list.
        if (ended && kind != Kind.XML) {
            return null;
        }
        long start = getMolInputStream().getFilePointer();
        long end = -1;
        int startLine = lineNo;
        StringBuilder sb = new StringBuilder();
        String molString = null;
        MPropertyContainer props = skip ? null : new MPropertyContainer();
        switch (kind) {
            case LINE: {
                String line;
                do {
                    line = readLine();
                    // Gives the zero-based index of the line just read; the record adds one.
                    startLine = lineNo - 1;
                } while (line != null && line.trim().isEmpty());
                if (line == null) {
                    ended = true;
                    return null;
                }
                sb.append(line);
                break;
            }
            case MDL: {
                String line;
                String key = null;
                StringBuilder value = null;
                boolean data = false;
                // The first line starting with '>' opens the data section, and molString becomes
                // the text before it: with sb "A\nB\n> <X>\n", removing the 5-character line and
                // its newline leaves "A\nB\n".
                while ((line = readLine()) != null && !line.startsWith("$$$$")) {
                    sb.append(line).append('\n');
                    if (!data && line.startsWith(">")) {
                        data = true;
                        molString = sb.substring(0, sb.length() - line.length() - 1);
                    }
                    if (!data || skip) {
                        continue;
                    }
                    Matcher m = DATA_HEADER.matcher(line);
                    // A header opens a field, an empty line closes it, and other lines are joined
                    // with '\n'; a header seen while a field is open is taken as value text.
                    if (key == null && m.matches()) {
                        key = m.group(1);
                        value = new StringBuilder();
                    } else if (key != null && line.isEmpty()) {
                        props.set(key, new MStringProp(value.toString()));
                        key = null;
                    } else if (key != null) {
                        value.append(value.length() > 0 ? "\n" : "").append(line);
                    }
                }
                // A field still open at "$$$$" or end of input is stored as well.
                if (key != null) {
                    props.set(key, new MStringProp(value.toString()));
                }
                // A last record without "$$$$" is still returned unless it is blank.
                if (line == null) {
                    ended = true;
                    if (sb.toString().trim().isEmpty()) {
                        return null;
                    }
                }
                break;
            }
            case JTF: {
                // header line of column names, then one row a record: tab separated fields,
                // a quoted field (the structure) may hold line breaks
                String line = readLine();
                // The first call takes the header line as the column names.
                if (jtfColumns == null) {
                    jtfColumns = line == null ? new String[0] : splitJTF(line);
                    line = readLine();
                }
                while (line != null && line.trim().isEmpty()) {
                    line = readLine();
                }
                if (line == null) {
                    ended = true;
                    return null;
                }
                startLine = lineNo - 1;
                sb.append(line);
                // An odd quote count means a quoted field goes on past the line break, so lines
                // are appended until the quotes balance.
                while (count(sb, '"') % 2 != 0 && (line = readLine()) != null) {
                    sb.append('\n').append(line);
                }
                String[] f = splitJTF(sb.toString());
                molString = "";
                // Only positions present in both the row and the header are used; CD_STRUCTURE
                // becomes the molecule text and other non-empty fields become properties.
                for (int i = 0; i < f.length && i < jtfColumns.length; i++) {
                    if (jtfColumns[i].equalsIgnoreCase("CD_STRUCTURE")) {
                        molString = f[i];
                    } else if (!skip && !f[i].isEmpty()) {
                        props.set(jtfColumns[i], new MStringProp(f[i]));
                    }
                }
                break;
            }
            case RDF: {
                // a molfile or rxnfile, then the data fields as "$DTYPE name" and "$DATUM value"
                // (continued on the lines after); the "$MFMT" or "$RFMT" line that starts the
                // next record ends this one, the file header comes before the first
                String line = readLine();
                // Skips file header lines and the $MFMT/$RFMT that opens a record; on later calls
                // that line was already consumed by the previous record's loop.
                while (line != null && (line.startsWith("$RDFILE") || line.startsWith("$DATM")
                        || line.startsWith("$MFMT") || line.startsWith("$RFMT"))) {
                    line = readLine();
                }
                if (line == null) {
                    ended = true;
                    return null;
                }
                StringBuilder mol = new StringBuilder();
                String key = null;
                StringBuilder value = null;
                while (line != null && !line.startsWith("$MFMT") && !line.startsWith("$RFMT")) {
                    sb.append(line).append('\n');
                    // "$DTYPE name" stores the open field and starts a new one; "$DATUM" starts
                    // its value, later lines extend it, and only lines before the first $DTYPE
                    // form the molecule. Lines between $DTYPE and $DATUM go only into the raw
                    // text.
                    if (line.startsWith("$DTYPE")) {
                        if (key != null && !skip) {
                            props.set(key, new MStringProp(value != null ? value.toString() : ""));
                        }
                        key = line.substring(6).trim();
                        value = null;
                    } else if (key != null && value == null && line.startsWith("$DATUM")) {
                        value = new StringBuilder(line.substring(6).trim());
                    } else if (value != null) {
                        value.append('\n').append(line);
                    } else if (key == null) {
                        mol.append(line).append('\n');
                    }
                    line = readLine();
                }
                if (key != null && !skip) {
                    props.set(key, new MStringProp(value != null ? value.toString() : ""));
                }
                // Reaching end of input here ends the reader, but this record is still returned.
                ended = line == null;
                molString = mol.toString();
                break;
            }
            case XML: {
                if (xmlRecords == null) {
                    splitXml();
                }
                if (xmlIndex >= xmlRecords.size()) {
                    return null;
                }
                // The stored offsets replace file pointers because the input was consumed in full
                // by splitXml.
                startLine = xmlLines.get(xmlIndex)[0];
                start = xmlLines.get(xmlIndex)[1];
                end = xmlLines.get(xmlIndex)[2];
                sb.append(xmlRecords.get(xmlIndex++));
                break;
            }
            default: {
                String line;
                while ((line = readLine()) != null) {
                    sb.append(line).append('\n');
                }
                ended = true;
                // The whole input is one record, and blank input gives none.
                if (sb.toString().trim().isEmpty()) {
                    return null;
                }
            }
        }
        // The start line is stored one-based.
        MRecord r = new MRecord(start, end >= 0 ? end : getMolInputStream().getFilePointer(), startLine + 1,
                sb.toString(), props, null);
        r.setMolString(molString != null ? molString : sb.toString());
        r.setFormat(fmt);
        r.setInputFormat(fmt);
        r.setEncoding(encName);
        r.setEndLineCount(lineNo);
        endRecord(true);
        return r;
    }

    /** The tab separated fields of a JTF line, each without its enclosing quotes. */
    private static String[] splitJTF(String line) {
        List<String> l = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\t' && !quoted) {
                l.add(f.toString());
                f.setLength(0);
            } else {
                f.append(c);
            }
        }
        l.add(f.toString());
        return l.toArray(new String[0]);
    }

    private static int count(CharSequence s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            n += s.charAt(i) == c ? 1 : 0;
        }
        return n;
    }

    /**
     * Reads all remaining input and joins the lines with '\n', so the indexes refer to this text
     * and not to bytes.
     */
    private void splitXml() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = readLine()) != null) {
            sb.append(line).append('\n');
        }
        String text = sb.toString();
        xmlRecords = new ArrayList<>();
        xmlLines = new ArrayList<>();
        Matcher d = Pattern.compile("^\\s*(<\\?xml[^>]*\\?>)").matcher(text);
        xmlDecl = d.find() ? d.group(1) : null;
        // Only a cml root sets rootElement and footer; an MDocument or molecule root leaves both
        // null.
        Matcher root = Pattern.compile("<(cml|MDocument|molecule)[\\s>/][^>]*>?").matcher(text);
        if (root.find() && root.group(1).equals("cml")) {
            rootElement = root.group();
            footer = "</cml>";
        }
        Matcher h = Pattern.compile("<MHead[\\s>].*?</MHead>", Pattern.DOTALL).matcher(text);
        head = h.find() ? h.group() : null;
        List<int[]> spans = new ArrayList<>();
        if (fmt.startsWith("mrv")) {
            Matcher m = MDOC.matcher(text);
            while (m.find()) {
                spans.add(new int[] {m.start(), m.end()});
            }
        }
        // A cml root's children are used only when no MDocument spans were found and no
        // reactionScheme is present.
        boolean cmlChildren = spans.isEmpty() && rootElement != null && !text.contains("<reactionScheme");
        if (cmlChildren) {
            // without MDocument elements, each molecule or reaction child of the cml root is a record
            Matcher m = CML_ELEMENT.matcher(text);
            int depth = 0;
            int start = 0;
            while (m.find()) {
                // A start tag raises depth and an end or self-closing tag lowers it, and a span
                // closes when depth is back to 0, so molecules nested in a reaction stay in its
                // record. A self-closing `<molecule/>` goes 0 to 1 to 0 at once.
                if (m.group(1).isEmpty() && depth++ == 0) {
                    start = m.start();
                }
                if ((!m.group(1).isEmpty() || !m.group(2).isEmpty()) && --depth == 0) {
                    spans.add(new int[] {start, m.end()});
                }
            }
        }
        if (spans.size() > 1) {
            for (int[] s : spans) {
                String rec = text.substring(s[0], s[1]);
                xmlRecords.add(cmlChildren ? rootElement + rec + footer : rec);
                xmlLines.add(new int[] {countLines(text, s[0]), s[0], s[1]});
            }
        } else if (!text.trim().isEmpty()) {
            xmlRecords.add(text);
            xmlLines.add(new int[] {0, 0, text.length()});
        }
    }

    /**
     * Counts newlines before the index, giving the zero-based line of that offset.
     */
    private static int countLines(String s, int end) {
        int n = 0;
        for (int i = 0; i < end; i++) {
            if (s.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    /** The MHead element of an MRV input (global GUI properties), or null. */
    public String getHeadElement() throws IOException {
        // Splitting here makes the head available before the first record, and it consumes the
        // input.
        if (kind == Kind.XML && xmlRecords == null) {
            splitXml();
        }
        return head;
    }

    public String getXmlDeclarationHeader() {
        return xmlDecl;
    }

    public String getRootElement() {
        return rootElement;
    }

    @Override
    public String getFooterAsString() {
        return footer;
    }

    @Override
    public String getHeaderAsString() {
        // Joins the declaration and root tag with a newline, gives either one alone, or null when
        // both are missing.
        return xmlDecl == null ? rootElement : rootElement == null ? xmlDecl : xmlDecl + "\n" + rootElement;
    }
}
