package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.NoSuchElementException;

public abstract class MDocSource
{

    /**
     * Get next molecule or other chemical structure from the source.
     * Returns null if there are no more records.
     */
    public abstract MDocument nextDoc() throws IOException;
    
    /**
     * Close the source. It is useful if processing of the source is
     * canceled; for example a different format is required.
     */
    public void close() throws IOException {}
    
    /**
     * Get label to be displayed for a given molecule record (1-based).
     * @param i 0-based index of the record
     * @param d the corresponding document
     */
    public String getDocLabel(int i, MDocument d) {
	return String.valueOf(i+1);
    }

    /**
     * Read next record, but do not parse molecule.
     * Return FALSE if end of file was reached.
     */
    public abstract boolean skipRecord() throws IOException;

    /**
     * Return true if we can scroll back in the input.
     */
    public abstract boolean isRewindable();
    
    public abstract void seekRecord(int i, MProgressMonitor pmon)
	throws EOFException, IOException;

    public final void seekRecordAtFraction(double q, int start, int n, int ncols,
	    MProgressMonitor pmon)
	throws IOException {
	if(isEndReached()) {
	    int m = n == 0 ? getRecordCountMax() : Math.min(getRecordCountMax(), start+n);
	    int k = start+(int)(q*(m-start+ncols-1)/ncols)*ncols;
	    if(k > m) k = m; // safety
	    seekRecord(k, pmon);
	} else {
	    if(q == 1.0 && n == 0) {
		getRecordCount(); // read in all
		seekForward(Integer.MAX_VALUE, pmon, 0, null);
		return;
	    }
	    int max = (n == 0 ? estimateNumRecords()-start : Math.min(estimateNumRecords()-start, n));
	    int k = start+(int)(q*max/ncols)*ncols;
	    if(k < getRecordCountMax()) {
		seekRecord(k, null);
		return;
	    }
	    seekRecord(getRecordCountMax(), null);
	    int min = getRecordCount()-start;
	    if(pmon != null) {
		int start1000 = (1000*min)/max;
		int end1000 = (int)(1000.*q);
		String starts = (q == 0.0 ? "0" : (start1000/10)+"."+(start1000 % 10));
		String ends = (q == 1.0 ? "100" : (end1000/10)+"."+(end1000 % 10));
		pmon.initProgressMonitor("Reading records "+starts+"%-"+ends+"%", start+min, k);
	    }
	    boolean r = true;
	    while(r) {
		int nskip = ncols-(getRecordCount()-start) % ncols;
		for(int i = 0; i < nskip && r; ++i, r = skipRecord()) {}
		if(n == 0) {
		    max = estimateNumRecords()-start;
		} else {
		    max = Math.min(estimateNumRecords()-start, n);
		}
		k = start+(int)(q*max/ncols)*ncols;

		if(pmon != null) {
		    pmon.setMaximum(k);
		    pmon.setProgressValue(getRecordCount());
		    if(pmon.isCanceled()) return;
		}
		
		if(k == getRecordCount()) break;
		if(k < getRecordCount()) {
		    if(isRewindable()) seekRecord(k, null);
		    break;
		}
	    }
	    if(pmon != null) pmon.setMaximum(getRecordCount());
	}
    }

    protected abstract void seekVisitedRecord(int i) throws IOException;
    
    /**
     * Seek specified position in input. If less than the max pos then
     * do it directly.
     */
    public final int seekForward(int k, MProgressMonitor pmon, int dt, Runnable sizeupdater)
	throws IOException {
	if(isRewindable()) { 
	    if(k <= getRecordCountMax()) { // mark already read
		seekVisitedRecord(k);
	    } else {
		seekVisitedRecord(getRecordCountMax());
		k = skipRecords(getRecordCountMax(), k, pmon, dt, sizeupdater);
	    }
	} else { // just scroll as far as we can
	    k = skipRecords(getRecordCount(), k, pmon, dt, sizeupdater);
	}
	return k;
    }

	/**
	 * Skip records with a loop
     * Record index here and everywhere except estimateNumRecords == 0-based
	 * @param end record up to index of which we want to read, or Integer.MAX_VALUE for unknown
     * @return position reached.
     * runnable is called when the maximum reading length increases
	 */
    protected final int skipRecords(final int start, final int end, final MProgressMonitor pmon, int dt, Runnable runnable)
		throws IOException {
	
		if(pmon != null) {
	    	if(pmon.isCanceled()) return start;
			if(EventQueue.isDispatchThread()) { //monitor can be controlled from EDT only
				if(end == Integer.MAX_VALUE) {
		    		int mx = estimateNumRecords();
		    		pmon.initProgressMonitor("Reading records "+(start+1)+"-...", start, mx);
				} else {
		    		pmon.initProgressMonitor("Reading records "+(start+1)+"-"+(end+1), start, end);
				}
			} else {
				final int fstart = start;
				final int fend = end;
				try {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							if(pmon.isCanceled()) return;
							if(fend == Integer.MAX_VALUE) {
								int mx = estimateNumRecords();
								pmon.initProgressMonitor("Reading records "+(fstart+1)+"-...", fstart, mx);
							} else {
								pmon.initProgressMonitor("Reading records "+(fstart+1)+"-"+(fend+1), fstart, fend);
							}
						}
					});
				} catch(InterruptedException ex) {
		    		ex.printStackTrace();
				} catch(InvocationTargetException ex) {
					ex.printStackTrace();
				}
	    	}
		}
	
		int i = start;
	
		int ipm = 0; // number of iterations since the last progress tick
		int npm = 1; // interval for updating progress bar
		long tpm0 = System.currentTimeMillis();
	
		if(pmon != null && pmon.isCanceled()) return start;

		int prevmax = getRecordCountMax();
		long prev_size_update_time = System.currentTimeMillis();
		boolean size_update_needed = false;
		while(i < end) {
	    	if(skipRecord()) {
				if(runnable != null 
				&& getRecordCountMax() != prevmax) {
					long t = System.currentTimeMillis();
					if(t-prev_size_update_time >= dt) {
						runnable.run();
						prevmax = getRecordCountMax();
						prev_size_update_time = t;
						size_update_needed = false;
					} else {
						size_update_needed = true;
					}
				}

				// Periodically update the progress meter
				if(pmon != null) {
					if(++ipm >= npm) {
						int max = estimateNumRecords();
						if(EventQueue.isDispatchThread()) {
							pmon.setMaximum(max);
							pmon.setProgressValue(i);
						} else {
							try {
								final int j = i;
								final int fmax = max;
						        EventQueue.invokeAndWait(new Runnable() {
						    		public void run() {
										pmon.setMaximum(fmax);
						    			pmon.setProgressValue(j);
						        	}
						        });
							} catch(InterruptedException ex) {
					    		ex.printStackTrace();
							} catch(InvocationTargetException ex) {
								ex.printStackTrace();
							}
						}
		    
						// Adapt update frequency to the current speed of scrolling
						long tpm1 = System.currentTimeMillis();
						ipm = 0;
						if(tpm1-tpm0 < 50) {
							npm *= 2;
						} else if(tpm1-tpm0 > 100) {
							npm = (npm > 1 ? npm/2 : 1);
						} // else keep old npm
						tpm0 = tpm1;
					}
					if(pmon.isCanceled()) {
						if(size_update_needed && runnable != null) {
							runnable.run();
						}
						return i;
					}
				}
		
				++i;
	    	} else {
				if(size_update_needed && runnable != null) {
					runnable.run();
				}
				if(pmon != null) pmon.setMaximum(i);
				return i;
			}
		}

		if(size_update_needed && runnable != null) {
			runnable.run();
		}
		if(pmon != null) {
			if(EventQueue.isDispatchThread()) {
				pmon.setProgressValue(pmon.getMaximum());
			} else {
				try {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							pmon.setProgressValue(pmon.getMaximum());
						}
					});
				} catch(InterruptedException ex) {
					ex.printStackTrace();
				} catch(InvocationTargetException ex) {
					ex.printStackTrace();
	    		}
	    	}
		}
		return end;
    }
    
    public abstract boolean isEndReached();
    public abstract int getRecordCount();
    public abstract int getRecordCountMax();
    public abstract int estimateNumRecords();
    
    public final MoleculeIterator getMoleculeIterator() {
	return new MyMoleculeIterator();
    }
    
    class MyMoleculeIterator implements MoleculeIterator {
	Molecule nextMolecule = null;
	Throwable throwable = null;
	double progress;
    
	public MyMoleculeIterator() {
	    readNext();
	}
    
	public Molecule next() {
	    Molecule m = nextMolecule;
	    if(throwable != null) {
	    	String message = throwable.getMessage();
	    	throwable = null;
	    	readNext();
	    	throw new NoSuchElementException("Cannot read next molecule. "+message);
	    }
	    readNext();
	    return m;
	}
    
	private void readNext() {
	    MDocument d = null;
	    try {
		d = nextDoc();
	    } catch(Throwable t) {
		throwable = t;
		return;
	    }
	    if(d != null) {
		nextMolecule = (Molecule)d.getMainMoleculeGraph();
		int pos = getRecordCount();
		int all = estimateNumRecords();
		progress = all != 0 ? (double)(pos-1)/(double)all : 0.0;
	    } else {
		nextMolecule = null;
		progress = 1.0;
	    }
	}
    
	public boolean hasNext() {
	    return nextMolecule != null;
	}
    
	public void remove() {
	    throw new UnsupportedOperationException();
	}

	@Deprecated
	public Throwable getThrowable() {
	    return throwable;
	}
	
	public double estimateProgress() {
	    return progress;
	}
    }
}
