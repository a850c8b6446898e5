/*
 * Wraps a molecule iterator so its sequence can be replayed. The first pass pulls molecules from
 * the source and keeps each one in memory while enough heap is free, then spills the rest to a
 * temporary file in the given format. After restart, next serves positions below the memory list
 * size from that list and later positions by reading the file in order. This works because spilled
 * molecules always follow the in-memory ones. hasNext closes the writer and records the total
 * count when the source runs out, and the replay pass counts against that total.
 */
package beldetia.util.iterator;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Iterator which caches molecules to disk, memory or both.
 */
public class CachedMoleculeIterator implements MoleculeIterator{

    private static final Logger logger = Logger.getLogger(CachedMoleculeIterator.class.getName());

    private static String cacheFilePrefix = "molcache";

    private MoleculeIterator it;
    private String format;
    /**
     * Minimum free heap, in whole megabytes, to keep before spilling to disk.
     */
    private double reserveMemorySize = 64;
    private File cacheFile = null;

    /**
     * Position in the current pass: molecules pulled from the source on the first pass, and
     * molecules served on replay.
     */
    private int index = 0;
    /**
     * Total molecule count, known only after hasNext has seen the source exhausted.
     */
    private int cacheSize = 0;
    private boolean restarted = false;
    private ArrayList<Molecule> memCache = null;
    /**
     * Latches to false on the first failed memory check and never returns to true.
     */
    private boolean memoryCacheAvailable = true;

    private MolExporter diskCacheWriter = null;
    private MolImporter diskCacheReader = null;
    private Runtime runtime = null;

    public CachedMoleculeIterator(MoleculeIterator it, String format, double reserveMemorySize) {
        this.it = it;
        this.format = format;
        this.reserveMemorySize = reserveMemorySize;
        index = 0;
        memCache = new ArrayList<Molecule>();
        runtime = Runtime.getRuntime();
    }

    /**
     * Rewinds to the start; closing the reader makes the next disk read reopen the file from its
     * beginning. Later calls replay the cache again, since the source is no longer touched.
     */
    public void restart() {
        index = 0;
        restarted = true;
        if(diskCacheReader != null) {
            try {
                diskCacheReader.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Cannot close importer.", e);
            }
            diskCacheReader = null;
        }
    }

    @Override
    public Molecule next() {
        // Returns null instead of throwing once exhausted.
        if(!hasNext()) {
            return null;
        }
        Molecule next = null;
        if(!restarted) {
            next = it.next();
            if(isMemoryCacheAvailable()) {
                memCache.add(next);
            } else {
                // The temp file is created only when memory first runs short, so a run that fits
                // in memory never touches disk.
                if(diskCacheWriter == null) {
                    try {
                        cacheFile = File.createTempFile(cacheFilePrefix,null);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Temp file created:: "+cacheFile.getAbsolutePath());
                        }
                        cacheFile.deleteOnExit();
                        diskCacheWriter = new MolExporter(new BufferedOutputStream(new FileOutputStream(cacheFile)), format);
                    } catch (MolExportException e) {
                        throw new NoSuchElementException("Export error ocurred when writing file: "+cacheFile.getAbsolutePath());
                    } catch (IOException e) {
                        throw new NoSuchElementException("File "+cacheFile.getAbsolutePath()+" cannot be created, or cannot write to file.");
                    }
                }
                try {
                    diskCacheWriter.write(next);
                } catch (MolExportException e) {
                    throw new NoSuchElementException("Export error ocurred when writing file: "+cacheFile.getAbsolutePath());
                } catch (IOException e) {
                    throw new NoSuchElementException("Cannot write to file: "+cacheFile.getAbsolutePath());
                }
            }
            index++;
        } else {
            // Memory entries come first in the sequence, so index alone decides between list and
            // file. For example, with 300 molecules cached in memory, index 300 is the first
            // molecule in the file.
            if(index < memCache.size()) {
                next = memCache.get(index);
            } else {
                if(diskCacheReader == null) {
                    try {
                        diskCacheReader = new MolImporter(cacheFile, format);
                    } catch (MolFormatException e) {
                        throw new NoSuchElementException("Cannot read file: "+cacheFile.getAbsolutePath());
                    } catch (IOException e) {
                        throw new NoSuchElementException("Cannot read file: "+cacheFile.getAbsolutePath());
                    }
                }
                try {
                    next = diskCacheReader.read();
                } catch (IOException e) {
                    throw new NoSuchElementException("Cannot read file: "+cacheFile.getAbsolutePath());
                }
            }
            index++;
        }
        return next;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Samples memory only when the list size is a multiple of 100, including the empty list, so
     * each verdict holds for the next 100 additions. Unallocated heap counts as free. For example,
     * 30 MB free with max 512 MB and total 256 MB gives 30 + 256 = 286 MB, which passes a 64 MB
     * reserve.
     */
    private boolean isMemoryCacheAvailable() {
        if(memoryCacheAvailable) {
            if(memCache.size() % 100 == 0) {
                double totalFreeMemory = (runtime.freeMemory()
                        + (runtime.maxMemory()- runtime.totalMemory()))
                        / (1024 * 1024);
                if(totalFreeMemory < reserveMemorySize) {
                    // A garbage collection is requested before giving up, so collectable garbage
                    // does not force an early spill.
                    runtime.gc();
                    totalFreeMemory = (runtime.freeMemory()
                            + (runtime.maxMemory()- runtime.totalMemory()))
                            / (1024 * 1024);
                }
                memoryCacheAvailable = totalFreeMemory > reserveMemorySize;
            }
        }
        return memoryCacheAvailable;
    }

    @Override
    public boolean hasNext() {
        if(!restarted) {
            boolean hasNext = it.hasNext();
            if(!hasNext) {
                // Closing the writer flushes the buffered file before any replay reads it. If
                // closing fails, the error is logged and false is returned.
                if(diskCacheWriter != null) {
                    try {
                        diskCacheWriter.close();
                    } catch (MolExportException e) {
                        logger.log(Level.WARNING, "Export error when closing file: "+cacheFile.getAbsolutePath(), e);
                        return false;
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "Cannot close file: "+cacheFile.getAbsolutePath(), e);
                        return false;
                    }
                }
                // index now equals the number of molecules pulled, e.g. 350 after 350 calls to
                // next.
                cacheSize = index;
            }
            return hasNext;
        } else {
            // A restart before the source ran out leaves cacheSize at 0, so the replay then yields
            // nothing.
            return index < cacheSize;
        }
    }

    @Override
    public Throwable getThrowable() {
        return null;
    }

    /**
     * Estimates progress of this iterator until input iterator is finished.
     *
     * @return between 0 and 1 double value
     */
    @Override
    public double estimateProgress() {
        if(!restarted) {
            return it.estimateProgress();
        } else {
            return ((double)index)/((double)cacheSize);
        }
    }

    /**
     * Releases the reader and writer and deletes the temp file when the iterator is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        if(diskCacheReader != null) {
            diskCacheReader.close();
        }
        if(diskCacheWriter != null) {
            diskCacheWriter.close();
        }
        if(cacheFile != null) {
            cacheFile.delete();
        }
    }

}
