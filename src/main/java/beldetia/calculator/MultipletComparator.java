/*
 * Comparator ordering multiplets ascending by getDomainMin; equal minimums compare as zero.
 */
package beldetia.calculator;

import beldetia.calculations.nmr.Multiplet;

import java.util.Comparator;

class MultipletComparator implements Comparator<Multiplet> {
	@Override
	public int compare(Multiplet m1, Multiplet m2) {
        if (  m1.getDomainMin() >  m2.getDomainMin() ) {  return 1; }
        if (  m1.getDomainMin() <  m2.getDomainMin() ) { return -1; }
        else { return 0; }
    }    
}
