/*
 * Maps training IDs to properties files and reads, writes and lists them. getFile splits the ID at
 * its first colon into a group directory and a file name, rejects names that are empty or contain
 * a slash, backslash or "..", and resolves both under getTrainingFolder. The folder is looked up
 * again on every call, so a changed system property takes effect at once. loadParameters and
 * saveParameters both resolve paths through getFile. getTrainingIds lists a group directory
 * directly and returns bare names without the group prefix.
 */
package beldetia.calculations.training;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * Storage of training results. A training ID "group:name" (for example "logp:mylogp") is kept in
 * the file group/name.properties under the training folder: the system property
 * "beldetia.training.dir", by default ~/.beldetia/calculations/training.
 */
public class TrainerUtils {

    public static File getTrainingFolder() {
        String dir = System.getProperty("beldetia.training.dir");
        if (dir == null) {
            dir = System.getProperty("user.home") + File.separator + ".beldetia" + File.separator
                    + "calculations" + File.separator + "training";
        }
        return new File(dir);
    }

    private static File getFile(String trainingId) {
        // With no colon, k is -1, so the group is "general" and substring(0) keeps the whole ID:
        // "mylogp" maps to general/mylogp.properties. "logp:a:b" splits at the first colon, giving
        // group logp and name "a:b".
        int k = trainingId.indexOf(':');
        String group = k < 0 ? "general" : trainingId.substring(0, k);
        String name = trainingId.substring(k + 1);
        if (name.length() == 0 || name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new IllegalArgumentException("Invalid training ID: " + trainingId);
        }
        return new File(new File(getTrainingFolder(), group), name + ".properties");
    }

    public static Properties loadParameters(String trainingId) throws IOException {
        File f = getFile(trainingId);
        // isFile is also false for a directory of that name, which is reported as no training
        // found.
        if (!f.isFile()) {
            throw new FileNotFoundException("No training found: " + trainingId);
        }
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    public static void saveParameters(String trainingId, Properties params) throws IOException {
        File f = getFile(trainingId);
        // The result of mkdirs is not checked; if the directories cannot be made, the
        // FileOutputStream constructor throws instead.
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        try {
            params.store(out, "training " + trainingId);
        } finally {
            out.close();
        }
    }

    /** The names of the trainings stored in a group, sorted. */
    public static String[] getTrainingIds(String group) {
        ArrayList<String> ids = new ArrayList<String>();
        // listFiles returns null when the group directory is missing or is not a directory, and
        // that case yields an empty array.
        File[] files = new File(getTrainingFolder(), group).listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (f.isFile() && n.endsWith(".properties")) {
                    ids.add(n.substring(0, n.length() - ".properties".length()));
                }
            }
        }
        // Natural String order is case-sensitive, so "B" sorts before "a".
        Collections.sort(ids);
        return ids.toArray(new String[ids.size()]);
    }
}
