/*
 * Feeds a text file line by line to the format recognizers, which narrow a shared RecognizerList
 * until one format remains or none asks for more input. getFormat then names the format or throws
 * MolFormatException. Recognizers are grouped in levels: level 0 sees each line as it arrives, and
 * a higher level starts only once the lower ones need no more, replaying the lines kept in
 * lineList. linenums holds each level's count of lines fed, and textFileHead keeps the text for
 * the error message. Call processLine for each line, then getFormat.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;

public class RecognitionSubsystem {

    private RecognizerList importableList;
    private RecognizerList recognizerList;
    private List<String> lineList;
    private int[] linenums;
    private StringBuffer textFileHead;
    private boolean lastLineReached = false;

    public RecognitionSubsystem() throws MolFormatException {
        this(MFileFormatUtil.findFormats(null, 4L, 4L));
    }

    public RecognitionSubsystem(MFileFormat[] formats_to_recognize)
            throws MolFormatException {
        // importableList is used only by getFormat for extension matching. Both lists share one
        // linenums array, sized to the larger level count.
        MFileFormat[] mff = MFileFormatUtil.findFormats(null, 2L, 2L);
        importableList = new RecognizerList(mff);
        recognizerList = new RecognizerList(formats_to_recognize);
        int nlevels = recognizerList.getLevelCount();
        if (importableList.getLevelCount() > nlevels) {
            nlevels = importableList.getLevelCount();
        }
        linenums = new int[nlevels];
        lineList = new ArrayList<String>();
        for (int i = 0; i < nlevels; i++) {
            linenums[i] = 0;
        }
        textFileHead = new StringBuffer();
    }

    public int getNumProcessedLines() {
        return lineList.size();
    }

    /**
     * Process a new text line and determine, wether more lines have to be read.
     * @param line the new line of the text file.
     * @param last whether this is the last line of the text
     * @return true if more lines have to be read in order to determine the
     *         format of the file
     */
    public boolean processLine(String line, boolean last)
            throws MolFormatException {

        lineList.add(line);
        // An empty last line is stored in lineList but kept out of the error text, and '\n' goes
        // in only when a line is already there.
        if (!last || line.length() != 0) {
            if (lineList.size() > 1) {
                textFileHead.append('\n');
            }
            textFileHead.append(line);
        }
        boolean needsmore = processLine(line, last, 0);

        for (int level = 1; level < recognizerList.getLevelCount() && !needsmore; level++) {
            if (recognizerList.size(level) != 0) {
                if (!recognizerList.isLevelMade(level)) {
                    recognizerList.makeLevel(level);
                }
                for (int i = linenums[level]; i < lineList.size(); i++) {
                    boolean ret = processLine(lineList.get(i), last
                                        && i == lineList.size() - 1, level);
                    // Only the verdict after the newest line is kept, since it reflects the
                    // recognizers' state after all input so far.
                    if (i == lineList.size() - 1) {
                        needsmore |= ret;
                    }
                }
            }
        }
        if (last) {
            lastLineReached = true;
        }
        // Once a single candidate remains, no more lines are needed, whatever the recognizers say.
        return (recognizerList.size() == 1) ? false : needsmore;
    }

    private boolean processLine(String line, boolean last, int level) {
        // The counter advances before the loop so that recognizers see line numbers starting from
        // 1.
        linenums[level]++;
        // Walks from the end so that removals made by tryToRecognize touch entries already
        // visited. lastProcessedLineNum keeps a recognizer from seeing the same line number twice.
        for (int i = recognizerList.size(level) - 1; i >= 0; i--) {
            Recognizer r = recognizerList.getRecognizer(level, i);
            if (r.getLastProcessedLineNum() < linenums[level]) {
                if (last) {
                    r.setLastLine();
                }
                r.tryToRecognize(line, linenums[level], recognizerList);
                r.setLastProcessedLineNum(linenums[level]);
                // the recognizer list may have shrunk meanwhile
                if (i > recognizerList.size(level)) {
                    // If removals shrank the level below i, the loop resumes at the new last
                    // entry. With 5 recognizers and 2 left after i = 4, i becomes 2 and the loop
                    // goes on at 1.
                    i = recognizerList.size(level);
                }
            }
        }

        // The level needs more as soon as any surviving recognizer does.
        for (int i = recognizerList.size(level) - 1; i >= 0; i--) {
            Recognizer r = recognizerList.getRecognizer(level, i);
            if (r.needsMore()) {
                return true;
            }
        }
        return false;
    }

    public String getFormat(String fname) throws MolFormatException {

        String format = null;
        RecognizerList r = recognizerList;
        if (r.size() == 1) {
            String fmt = r.getName(0);
            return fmt;
        }
        // With a file name, extension matching on the importable formats may settle it. If none
        // match, all candidates are used; if several match, the candidates are narrowed by
        // extension instead.
        if (fname != null) {
            // select importable formats by file extension
            r = importableList.selectByExtension(fname);
            if (r.size() == 1) {
                String fmt = r.getName(0);
                return fmt;
            } else if (r.size() == 0) {
                r = recognizerList;
            } else {
                //not enough -- try again
                r = recognizerList.selectByExtension(fname);
            }
        }

        // Remaining ties are broken by getPriority, and more than one survivor is an error.
        r = r.selectHighestPriority();
        if (r.size() == 1) {
            String fmt = r.getName(0);
            return fmt;
        }
        String possiblefmts = r.toString();

        if (fname != null) {
            throw new MolFormatException(fname + ": Cannot recognize format ("
                    + possiblefmts + "?)");
        }

        StringBuffer sb = new StringBuffer("Cannot recognize format (");
        sb.append(possiblefmts.toString());
        sb.append("?)");
        if (textFileHead.length() != 0) {
            sb.append("\nUnrecognized file contents:\n");
            // Long heads are cut to 253 characters plus "..." so the quoted text stays at 256
            // characters. "\n..." marks input that was not read to the end.
            if (textFileHead.length() > 256) {
                sb.append(textFileHead.substring(0, 253));
                sb.append("...");
            } else {
                sb.append(textFileHead.toString());
            }
            if (!lastLineReached) {
                sb.append("\n...");
            }
        }
        throw new MolFormatException(sb.toString());
    }
}
