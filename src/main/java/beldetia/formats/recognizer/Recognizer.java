package beldetia.formats.recognizer;

/**
 * Base class of the line based file format recognizers.
 **/
public abstract class Recognizer {

    /**
     * Written only by RecognitionSubsystem, which uses it to keep a replay from sending a
     * recognizer the same line twice.
     */
    private int lastProcessedLine = 0;
    private boolean lastLine = false;

    public abstract void tryToRecognize(String line, int linenum,
            RecognizerList reclist);

    public abstract boolean needsMore();

    /*
     * Priority of recognizers. We use this mechanism, if we have multiple
     * alternatives with the same recognizer flags.
     */
    public int getPriority() {
        // Used by selectHighestPriority to break ties between candidates that are still left.
        return 10;
    }

    public int getLastProcessedLineNum() {
        return lastProcessedLine;
    }

    public boolean isLastLine() {
        return lastLine;
    }

    // //////////////////////////////////////////
    // Methods called by RecognitionSubsystem //
    // //////////////////////////////////////////
    void setLastProcessedLineNum(int linenum) {
        this.lastProcessedLine = linenum;
    }

    void setLastLine() {
        this.lastLine = true;
    }
}
