package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An instance of this class holds the list of 
 * {@link beldetia.formats.recognizer.Recognizer} instances
 * that are used to recognize molecular file formats.
 *
 */
public class RecognizerList
{
    /**
     * Lists are indexed by hierarchy level; the three lists at one level are parallel, so entry i
     * of each describes the same recognizer and every add or remove must touch all three.
     */
    private List[] recognizerList;
    private List[] formatList;
    private List[] subformatList;
    /**
     * Marks which levels have had their recognizers created; a level not yet made holds null
     * placeholders in the recognizer list.
     */
    private boolean[] made;
	
    /**
     * Creates a recognizer list for the specified formats.
     * Only the recognizers of level 0 are created here, the others
     * are created when {@link #makeLevel} is called.
     * @param mff the formats to be recognized
     */
    RecognizerList(MFileFormat[] mff) throws MolFormatException
    {
        // A format's level is its priority for a null subformat, so a negative value there would
        // fail in countRecognizers.
        MFileFormat[][] hierarchy = hierarchizeFormats(mff);
        recognizerList = new List[hierarchy.length];
        formatList = new List[hierarchy.length];
        subformatList = new List[hierarchy.length];
        made = new boolean[hierarchy.length];
        for (int level = 0; level < hierarchy.length; level++)
        {
            recognizerList[level] = new ArrayList(hierarchy[level].length);
            formatList[level] = new ArrayList(hierarchy[level].length);
            subformatList[level] = new ArrayList(hierarchy[level].length);
            made[level] = false;
			
            for (int i = 0; i < hierarchy[level].length; i++)
            {
                MFileFormat f = hierarchy[level][i];
                String[] names = f.getNames();
                for (int j = 0; j < names.length; j++)
                {
                    // Placeholder only; makeLevel replaces it with a real recognizer, so level
                    // entries stay null until that level is made.
                    recognizerList[level].add(null);
                    formatList[level].add(f);
                    // One entry per name, so a format with three names occupies three slots at its
                    // level.
                    subformatList[level].add(names[j]);
                }
            }
        }
        // Only level 0 is built now; higher levels keep null recognizers until makeLevel is called
        // for them.
        makeLevel(0);
    }
	
    /**
     * Builds empty levels for the select methods to fill; made stays null here, so isLevelMade
     * must not be called on such a list.
     */
    private RecognizerList(int nlevels)
    {
        recognizerList = new List[nlevels];
        formatList = new List[nlevels];
        subformatList = new List[nlevels];
        for (int level = 0; level < nlevels; level++)
        {
            recognizerList[level] = new ArrayList();
            formatList[level] = new ArrayList();
            subformatList[level] = new ArrayList();
        }
    }
	
    boolean isLevelMade(int level)
    {
        return made[level];
    }
	
    /**
     * Returns a string containing the names of the formats recognizable by this list.
     */
    public String toString()
    {
        int n = size();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++)
        {
            String fmt = getName(i);
            // Example with names a, b, c: "a, b or c".
            if (i > 0) { sb.append(i == n - 1 ? " or " : ", "); }
            sb.append(fmt);
        }
        return sb.toString();
    }
	
    /**
     * Creates the recognizers for one level and orders them by descending subformat priority;
     * calling it twice creates fresh recognizers and discards the old ones.
     */
    void makeLevel(int level) throws MolFormatException
    {
        int n = recognizerList[level].size();
        List reclist = new ArrayList(n);
        List mfflist = new ArrayList(n);
        List sublist = new ArrayList(n);
		
        for (int i = 0; i < formatList[level].size(); i++)
        {
            MFileFormat mff = (MFileFormat)formatList[level].get(i);
            String fmt = (String)subformatList[level].get(i);
            Recognizer r = mff.createRecognizer(fmt);
			
            int p = mff.getPriority(fmt);
			
            boolean inserted = false;
            // Insertion sort: the new entry goes before the first existing entry with lower
            // priority, so equal priorities keep their original order.
            for (int k = 0; !inserted && k < reclist.size(); k++)
            {
                String fmtk = (String)sublist.get(k);
                MFileFormat mffk = (MFileFormat)mfflist.get(k);
                Recognizer rk = (Recognizer)reclist.get(k);
                
                int pk = mffk.getPriority(fmtk);
                if (p > pk)
                {
                    reclist.add(k,r);
                    mfflist.add(k,mff);
                    sublist.add(k,fmt);
                    inserted = true;
                } 
            }
            if (!inserted)
            {
                reclist.add(r);
                mfflist.add(mff);
                sublist.add(fmt);
            }
        }
        // The sorted lists replace the old ones instead of being edited in place, so index-based
        // readers never see a half-sorted level.
        recognizerList[level] = reclist;
        formatList[level] = mfflist;
        subformatList[level] = sublist;
        made[level] = true;
    }
	
    /**
     * Returns the number of recognizers in the list.
     */
    public int size()
    {
        int n = 0;
        for (int level = 0; level < recognizerList.length; level++) 
        {
            n += recognizerList[level].size();
        }
        return n;
    }

    /**
     * Returns the number of recognition hierarchy levels.
     */
    public int getLevelCount()
    {
        return recognizerList.length;
    }

    /**
     * Returns the number of recognizers in the given recognition hierarchy level
     */
    public int size(int level)
    {
        return recognizerList[level].size();
    }

    /**
     * Returns the ith recognizer in the list.
     */
    public Recognizer getRecognizer(int level, int i)
    {
        return (Recognizer)recognizerList[level].get(i);
    }

    /**
     * Returns the format of the ith recognizer.
     */
    MFileFormat getFormat(int level, int i)
    {
        return (MFileFormat)formatList[level].get(i);
    }
    
    /**
     * Returns the recognized subformat of the ith recognizer.
     */
    String getName(int i)
    {
        int ii = i;
        for (int level = 0; level < subformatList.length; level++) {
            int n = subformatList[level].size();
            if (ii < n) {
                return (String)subformatList[level].get(n - ii - 1);
            }
            ii -= n;
        }
        throw new ArrayIndexOutOfBoundsException(
            "Array index out of bounds " + i + " >= " + size());
    }
    
    /**
     * Returns the recognized subformat of the ith recognizer within hierarchy level with index level.
     */
    String getName(int level, int i)
    {
        return (String) subformatList[level].get(i);
    }
	
    /**
     * Returns the level and the index as an array where a format with the specified name is recognized
     * by this recognizer list.
     * @param format a format name
     * @return  The level and index of the recognizer, null if none found.
     */
    public int[] indicesOf(String format)
    {
        for (int level = 0; level < getLevelCount(); level++)
        {
            for (int i = 0; i < size(level); i++)
            {
                if (getName(level, i).equals(format))
                {
                    return new int[] {level, i};
                }
            }
        }
        return null;
    }
	
    /**
     * Removes the recognizer with the specified format name from this list.
     * @param format a format name
     */
    public void remove(String format)
    {
        int[] i = indicesOf(format);
        if (i != null) { remove(i[0], i[1]); }
    }
	
    /**
     * Removes all recognizers with format name different from the list of
     * specified format names.
     * @param formats a whitespace-separated list of format names
     */
    public void removeAllExcept(String formats)
    {
        StringTokenizer st = new StringTokenizer(formats);
        int n = st.countTokens();
        List[] reclist = new List[getLevelCount()];
        List[] mfflist = new List[getLevelCount()];
        List[] sublist = new List[getLevelCount()];
        for (int level = 0; level < getLevelCount(); level++) {
            reclist[level] = new ArrayList();
            mfflist[level] = new ArrayList();
            sublist[level] = new ArrayList();
        }
        for (int i = 0; i < n; i++) 
        {
            String xfmt = st.nextToken();
            for (int level = 0; level < getLevelCount(); level++) {
                for (int j = 0; j < size(level); j++) {
                    Recognizer rec = getRecognizer(level, j);
                    MFileFormat mff = getFormat(level, j);
                    String fmt = getName(level, j);
                        
                    // Stops scanning this level once a name already kept is met, so a repeated
                    // token does not add a duplicate; this also cuts the scan short for later
                    // entries at the level.
                    if (sublist[level].contains(fmt)) break;
                        
                    if (fmt.equals(xfmt)) 
                    {
                        reclist[level].add(rec);
                        mfflist[level].add(mff);
                        sublist[level].add(fmt);
                    }
                }
            }
        }
        // The original lists are refilled in place rather than replaced, so the kept entries end
        // up ordered by token order instead of by priority.
        for (int level = 0; level < getLevelCount(); level++) {
            recognizerList[level].clear();
            formatList[level].clear();
            subformatList[level].clear();
            for (int i = 0; i < reclist[level].size(); i++) {
                recognizerList[level].add(reclist[level].get(i));
                formatList[level].add(mfflist[level].get(i));
                subformatList[level].add(sublist[level].get(i));
            }
        }
    }
	
    /**
     * Removes all recognizers whose formats do not match the given flags.
     * @param flags the format flags to be matched
     * @param mask  the bit mask to be used in the matching
     */
    public void removeAllExcept(long flags, long mask)
    {
        for (int level = 0; level < getLevelCount(); level++) {
            // Iterates backwards so removing entry i does not shift the indices still to be
            // visited.
            for (int i = size(level) - 1; i >= 0; i--)
            {
                MFileFormat mff = getFormat(level, i);
                if (!mff.matches(null, flags, mask)) remove(level, i);
            }
        }
    }
	
    private void remove(int level, int i)
    {
        recognizerList[level].remove(i);
        formatList[level].remove(i);
        subformatList[level].remove(i);
    }
	
    /**
     * Returns a list of recognizers whose formats match the given file name.
     * @param fname a file name
     * @return a list of recognizers
     */
    RecognizerList selectByExtension(String fname)
    {
        RecognizerList r = new RecognizerList(getLevelCount());
        for (int level = 0; level < getLevelCount(); level++) {
            for (int i = 0; i < size(level); i++)
            {
                Recognizer rec = getRecognizer(level, i);
                MFileFormat mff = getFormat(level, i);
                String fmt = getName(level,i);
			
                String[] exts = mff.getExtensions();
                boolean matches = true;
                // A format with no extensions matches every file name.
                if (exts.length != 0) 
                {
                    matches = false;
                    for (int j = 0; j < exts.length; j++) 
                    {
                        // The dot is required, so for extension "mol" the name "x.mol" matches but
                        // "xmol" does not.
                        if (fname.endsWith("." + exts[j])) matches = true;
                    }
                }
			
                if (matches) 
                {
                    r.recognizerList[level].add(rec);
                    r.formatList[level].add(mff);
                    r.subformatList[level].add(fmt);
                }
            }
        }
        return r;
    }

    /**
     * Returns the recognizers in this list having the highest priority.
     * @return a list of recognizers
     */
    RecognizerList selectHighestPriority()
    {
		
        int minp = Integer.MAX_VALUE;
        for (int level = 0; level < getLevelCount(); level++) {
            for (int i = 0; i < size(level); i++)
            {
                Recognizer rec = getRecognizer(level, i);
                // Entries at levels not yet made are null and are ignored in both passes.
                if (rec == null) continue;
                MFileFormat mff = getFormat(level, i);
                String fmt = getName(level, i);
		   
                int p = mff.getPriority(fmt);
                if (p < minp) minp = p;
            }
        }
		
        RecognizerList r = new RecognizerList(getLevelCount());
        for (int level = 0; level < getLevelCount(); level++) {
            for (int i = 0; i < size(level); i++)
            {
                Recognizer rec = getRecognizer(level, i);
                if (rec == null) continue;
                MFileFormat mff = getFormat(level, i);
                String fmt = getName(level, i);
                int p = mff.getPriority(fmt);
                // An empty input leaves minp at Integer.MAX_VALUE and yields an empty list.
                if (p != minp) continue;
			
                r.recognizerList[level].add(rec);
                r.formatList[level].add(mff);
                r.subformatList[level].add(fmt);
            }
        }
        return r;
    }
	
    /*
    * Hierarchizing the formats: putting them to the appropriate
    * levels. The number of levels is the greatest ordinal of the formats
    * plus 1. Formats with ordinal 0 are in level 0, formats with
    * ordinal 1 are put into level 1 etc.
    */
    private MFileFormat[][] hierarchizeFormats(MFileFormat[] mff)
    {
        int nlevels = countLevels(mff);
        int[] num = countRecognizers(mff, nlevels);
        MFileFormat[][] hierarchy = new MFileFormat[nlevels][];
        for (int i = 0; i < nlevels; i++)
        {
            int n = num[i];
            hierarchy[i] = new MFileFormat[n];
            if (n == 0) continue;
            int k = 0;
            for (int j = 0; j < mff.length; j++)
            {
                MFileFormat f = mff[j];
                int ord = f.getPriority(null);
                if (ord == i) hierarchy[i][k++] = f;
            }
        }
        return hierarchy;
    }
	
    private static int[] countRecognizers(MFileFormat[] mff, int nlevels)
    {
        int[] num = new int[nlevels];
        for (int i = 0; i < mff.length; i++)
        {
            int ord = mff[i].getPriority(null);
            num[ord]++;
        }
        return num;
    }
	
    private static int countLevels(MFileFormat[] mff)
    {
        int maxord = -1;
        for (int i = 0; i < mff.length; i++)
        {
            int ord = mff[i].getPriority(null);
            if (ord > maxord) { maxord = ord; }
        }
        // An empty input gives -1 + 1 = 0 levels.
        return maxord + 1;
    }
}
