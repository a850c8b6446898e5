/*
 * Native library loader for macOS that takes its files from the "lib/osx" dot-file directory and
 * prefers the macOS environment. It records an initialization failure in the inherited flag, which
 * isInitSuccess reports inverted.
 */
package beldetia.marvin.modules.osx;

import beldetia.marvin.modules.NativeLibrary;
import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

public class OSXLibrary extends NativeLibrary {

    private static final String libDir = "lib/osx";

    public OSXLibrary(String name, String jarname) {
        super(name, jarname, DotfileUtil.getDotFile(libDir));
    }
    
    protected boolean isPreferredOS() {
        return Environment.MACOS;
    }

    protected void initializationFailed() {
        this.isInitFailed = true;
    }

    public boolean isInitSuccess() {
        return !this.isInitFailed;
    }

}
