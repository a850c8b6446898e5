/*
 * Describes one named source of templates, given by a location string, and builds its TemplateSet
 * lazily from that location. The static import helpers read templates from a URL or a string: the
 * path suffix picks csmol or mrv parsing, and any other suffix falls back to format detection,
 * stopping after maxCount templates. The nested loader resolves a location in order as a URL, a
 * classpath or codebase resource, then a dotfile, which may be created empty; for file URLs it
 * walks directories and keeps subfolders and known molecule files. setTemplates and save do
 * nothing unless the location is editable. compareTo orders locations by index, with unset indexes
 * last and name as the tiebreak.
 */
package beldetia.marvin.sketch.templates;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class TemplateSetLocation implements Comparable<TemplateSetLocation> {

    /**
     * -1 means no index was assigned; compareTo sorts such locations after every indexed one.
     */
    private int index = -1;

    private String name;
    private String location;
    /**
     * Null until getTemplateSet, setTemplates or isValidTemplateSet builds it; isValidTemplateSet
     * sets it back to null.
     */
    private TemplateSet templateSet = null;
    private boolean editable = false;
    /**
     * Extensions accepted by isKnownFormat: the library's molfile formats plus "t". The list is
     * static and shared by every instance.
     */
    private static ArrayList<String> knownMoleculeExtensions =
            new ArrayList<>(Arrays.asList(MFileFormatUtil.getMolfileFormats()));

    static {
        // Lets directory scanning keep ".t" files, which importTemplates reads as csmol.
        knownMoleculeExtensions.add("t");
    }


    public TemplateSetLocation(String name, String location) {
        this(name, location, false);
    }

    public TemplateSetLocation(String name, String location, boolean editable) {
        this.name = name;
        this.location = location;
        this.editable = editable;

    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Templates are added to one list as they are read, so a FileNotFoundException, which is
     * ignored, or another IOException, which is printed, still returns what was read before it. A
     * path that resolves to no URL gives an empty list.
     */
    public static ArrayList<Template> importTemplates(String path, int maxCount)
            throws TemplateIOException {


        ArrayList<Template> mols = new ArrayList<Template>();

        try {
            URL url = TemplateSetLoader.getURL(path);

            if (url == null) {
                return mols;
            }

            // The undotted "mytemplates" suffix matches the dotfile name "marvin.mytemplates" that
            // save writes in mrv, so that file is read as mrv.
            if (path.endsWith(".csmol") || path.endsWith(".t")) {
                readMoleculeStream("csmol", maxCount, mols, url);

            } else if (path.endsWith(".mrv") || path.endsWith("mytemplates")) {
                readMoleculeStream("mrv", maxCount, mols, url);
            } else {
                // Any other suffix, or none, goes to the reader that detects the format from the
                // stream.
                readMoleculeStream(maxCount, mols, url);
            }

        } catch (FileNotFoundException fnfex) {
            // I'm just ignoring this...
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mols;
    }

    /**
     * Reads records of a fixed format until the importer returns null or maxCount templates are
     * added; maxCount 0 or less adds nothing. If the importer cannot be built for the stream,
     * nothing is added and no error is raised.
     */
    private static void readMoleculeStream(String format, int maxCount, ArrayList<Template> mols, URL url) throws IOException {

        int i = 0;
        Molecule mol = null;

        MRecordImporter importer;

        try {
            importer = new MRecordImporter(new MolInputStream(url.openStream(), format), null);
        } catch (MolFormatException ex) {
            return;
        }

        while (i < maxCount) {
            try {
                mol = importer.readMol(null);
            } catch (MRecordParseException e) {
                e.printStackTrace();

            }

            if (mol == null) {
                break;
            }

            mols.add(Template.createTemplate(mol));
            i++;
        }
    }

    /**
     * Reads with format detection. The loop condition reads a molecule before it tests the count,
     * so with maxCount 2 a third record is read and then dropped.
     */
    private static void readMoleculeStream(int maxCount, ArrayList<Template> mols, URL url) throws IOException {

        int i = 0;
        MolImporter importer = new MolImporter(url.openStream());
        Molecule mol;

        while ((mol = importer.read()) != null && i < maxCount) {
            mols.add(Template.createTemplate(mol));
            i++;
        }
    }

    /**
     * Parses molString as one or more documents and makes one template from the main molecule
     * graph of each. An empty string returns an empty list without parsing; molString must not be
     * null. IO or parse errors are printed, and the templates read so far are returned.
     */
    public static ArrayList<Template> convertToTemplates(String molString) throws TemplateIOException {

        ArrayList<Template> mols = new ArrayList<Template>();

        if ("".equals(molString)) {
            return mols;
        }

        Molecule m;
        MDocument mDocument;
        MRecordImporter importer;

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(molString.getBytes());
            MolInputStream mis = new MolInputStream(inputStream, null, null, null);
            String options = "Xsg,S";
            importer = new MRecordImporter(mis, options);

            while ((mDocument = importer.readDoc()) != null) {
                // The cast requires the main graph of each document to be a Molecule.
                m = (Molecule) mDocument.getMainMoleculeGraph();
                mols.add(Template.createTemplate(m));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (MRecordParseException re) {
            re.printStackTrace();
        }

        return mols;
    }

    public static String getValidPath(String path) {


        try {
            URL url = new URL(path);
            File f = new File(url.getFile());

            return url.getProtocol() + ":" + f.getPath();
        } catch (MalformedURLException e) {

        }


        return "";
    }

    /**
     * The first call builds the set and copies the editable flag into it. Later setEditable calls
     * do not reach an already built set. This can throw TemplateIOException through
     * createTemplateSet.
     */
    public TemplateSet getTemplateSet() {
        if (templateSet == null) {
            createTemplateSet();
            templateSet.setEditable(editable);
        }

        return templateSet;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Resolving the location can create an empty dotfile as a side effect. The set is cleared
     * afterwards, so any templates given through setTemplates are dropped and the next
     * getTemplateSet rebuilds the set from the location.
     */
    public boolean isValidTemplateSet() {

        initTemplateSet();
        TemplateSetLoader loader = new TemplateSetLoader(location);

        boolean b = loader.isValidURL();

        templateSet = null;

        return b;
    }


    /**
     * When the location does not resolve, an empty placeholder set is stored before the exception
     * is thrown. A later getTemplateSet then returns that placeholder without throwing and without
     * copying the editable flag.
     */
    private void createTemplateSet() {

        TemplateSetLoader loader = new TemplateSetLoader(location);

        if (!loader.isValidURL()) {
            initTemplateSet();
            throw new TemplateIOException(null, location);
        } else {
            loader.load();
            templateSet = loader.getSet();
            // Replaces the file or directory name that load set with this location's display name.
            templateSet.setName(name);
        }

    }

    /**
     * Creates an empty set only when none exists, so a loaded set is kept and nothing is read from
     * the location.
     */
    private void initTemplateSet() {
        if (templateSet == null) {
            templateSet = new TemplateSet(location);
            templateSet.setName(name);
            templateSet.setLocation(location);
        }
    }

    /**
     * Ignored unless editable. The templates go into the existing set, or into a new empty one if
     * none exists, without loading the location first.
     */
    public void setTemplates(ArrayList<Template> templates) {
        if (!editable) {
            return;
        }
        initTemplateSet();
        templateSet.setTemplates(templates);

    }

    /**
     * Writes every template of the set as mrv to the "marvin.mytemplates" dotfile, whatever the
     * location is. getTemplateSet may load the set from the location first, or throw. The exporter
     * is closed before the stream beneath it.
     */
    public void save() throws IOException {
        if (!editable) {
            return;
        }

        OutputStream os = DotfileUtil.create("marvin.mytemplates");

        TemplateSet set = getTemplateSet();
        MolExporter molExporter = new MolExporter(os, "mrv");

        for (Template t : set.getTemplates()) {
            molExporter.write(t.getMolecule());
        }

        molExporter.close();
        os.close();
    }

    /**
     * Equal indexes compare by name. Otherwise -1 sorts last: index -1 against 2 gives 1, and
     * index 3 against 5 gives -2.
     */
    @Override
    public int compareTo(TemplateSetLocation o) {
        int i;
        if (index == o.index)
            i = getName().compareTo(o.getName());
        else
            i = index == -1 ? 1 : (o.index == -1 ? -1 : index - o.index);
        return i;
    }


    /**
     * Resolves the path once, at construction, and holds a set identified by that path, which load
     * fills in.
     */
    private static class TemplateSetLoader {

        private URL url;
        private TemplateSet set;

        TemplateSetLoader(String path) {
            url = TemplateSetLoader.getURL(path);

            set = new TemplateSet(path);
        }

        public TemplateSet getSet() {
            return set;
        }


        /**
         * A path that is not a URL is tried as a resource first, then as a dotfile. A null result
         * means the path could not be resolved.
         */
        private static URL getURL(String path) {

            URL url;

            try {
                url = new URL(path);
            } catch (MalformedURLException e) {
                url = getResourceURL(path);

                if (url == null) {
                    url = getDotFileURL(path);
                }
            }

            return url;
        }

        /**
         * Tries the classpath from its root, adding a leading "/", so "templates/a.t" is looked up
         * as "/templates/a.t". If that fails, the path is resolved against the codebase with any
         * leading "/" removed, so it stays relative to the codebase.
         */
        private static URL getResourceURL(String path) {
            URL url = null;

            url = TemplateSetLoader.class.getResource((path.startsWith("/") ? "" : "/") + path);
            if (url == null) {
                URL codebase = Environment.getCodeBase();
                if (codebase != null) {
                    try {
                        url = new URL(codebase, (path.startsWith("/") ? path.substring(1) : path));
                    }
                    catch (MalformedURLException maex) {
                    }
                }
            }

            return url;
        }

        /**
         * An existing dotfile is returned as a file URL. Otherwise, unless Environment.UNTRUSTED
         * is set, the parent folders and an empty file are created and returned, so the location
         * counts as valid. A creation failure returns null.
         */
        private static URL getDotFileURL(String path) {
            File file = DotfileUtil.getDotFile(path);

            if (file.exists()) {

                try {
                    return file.toURI().toURL();
                } catch (MalformedURLException e) {
                    return null;
                }
            } else if (!Environment.UNTRUSTED) {
                try {
                    file.getParentFile().mkdirs();
                    file.createNewFile();

                    return file.toURI().toURL();

                } catch (IOException e) {
                }
            }

            return null;
        }


        public boolean isValidURL() {
            return url != null;
        }

        /**
         * Only file URLs are scanned for contents. For any other protocol only the name and
         * location are set.
         */
        public void load() {


            if (!isValidURL())
                return;

            if (url.getProtocol().equals("file")) {
                File f = new File(url.getFile());
                processFile(f, set);
            } else {
                set.setName(url.getFile());
                set.setLocation(url.toString());
            }
        }


        /**
         * Returns whether the caller should keep the set. Directories are always kept and hold one
         * child set for each entry that is kept in turn; files are kept only when their extension
         * is known.
         */
        private boolean processFile(File f, TemplateSet templateSet) {


            if (f.isDirectory()) {
                templateSet.setName(f.getName());
                templateSet.setLocation(url.getProtocol() + ":" + f.getPath());

                templateSet.setContainsTemplates(false);

                ArrayList<TemplateSet> templateSets = new ArrayList<>();
                templateSet.setTemplateSets(templateSets);

                for (File fi : f.listFiles()) {
                    // Each child set is made with the root set's identifier, not with its own
                    // path.
                    TemplateSet newSet = new TemplateSet(set.getIdentifier());

                    if (processFile(fi, newSet)) {
                        templateSets.add(newSet);
                    }
                }
                return true;
            } else {
                templateSet.setName(f.getName());
                templateSet.setLocation(url.getProtocol() + ":" + f.getPath());

                return isKnownFormat(f);

            }
        }

    }


    /**
     * Takes the text after the last dot of the whole path and compares it exactly, case included:
     * "a/b.mrv" gives "mrv", but "dir.v2/file" gives "v2/file", which does not match.
     */
    private static boolean isKnownFormat(File f) {
        int extIndex = f.getPath().lastIndexOf(".");

        return extIndex != -1 && knownMoleculeExtensions.contains(f.getPath().substring(extIndex + 1));

    }
}
