package beldetia.util;

import java.io.File;

/**
 * Stores information about an uploaded file.
 */
public class SavedFile {
    /**
     * Directory path; getFile joins it to the file name with the platform separator.
     */
    private String dir;
    private String filename;
    private String type;
    private String oldFilename;

    /**
     * Size is kept as an int, so the value cannot go above Integer.MAX_VALUE.
     */
    private int size;

    /**
     * Constructs a file with the given parameters.
     * @param directory a directory
     * @param fname a file name, this name should be unique in the given directory
     * @param ftype content type of the file
     * @param oldfname the original file name
     * @param fsize size of the file
     */
    SavedFile(final String directory, final String fname, final String ftype, final String oldfname, final int fsize) {
        dir = directory;
        filename = fname;
        type = ftype;
        oldFilename = oldfname;
        
        size = fsize;
    }

    /**
     * Gets the size of the file in bytes.
     * @return size of the file
     */
    public int getFileSize() {
        return size;
    }

    /**
     * Gets the type of content of this file.
     * @return MIME type of the file
     */
    public String getContentType() {
        return type;
    }

    /**
     * Gets the file name of the file in the directory.
     * @return file name in the directory
     */
    public String getFileName(){
        return filename;
    }

    /**
     * Gets the file name of the file that was in the client-side machine
     * @return original file name
     */
    public String getOldFileName() {
        return oldFilename;
    }

    /**
     * Gets the file in the directory.
     * @return file, or <code>null</code> if the directory or the file name is unknown
     */
    public File getFile() {
        // Both parts are required. The path is joined as a string, for example "up" and "a.mol"
        // become "up/a.mol" on Unix.
        if (dir == null || filename == null) return null;
        return new File(dir + File.separator + filename);
    }
}
