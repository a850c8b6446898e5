package beldetia.marvin.io.smol;

import beldetia.marvin.io.BitInputStream;
import beldetia.struc.WSmolecule;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reader class for bit-compressed molecule data.
 * 
 */
public final class SmoleculeReader
{
/**
 * Maps a 2-bit atom code to an atomic number; code 0 maps to 0, which tells readAtomTypes that a
 * full 31-bit atomic number follows.
 */
private static final int[] CODE_ATNO = new int[4];
static
{
	CODE_ATNO[1] = 1;
	CODE_ATNO[2] = 6;
	CODE_ATNO[3] = 8;
}

private static final String[]		SPARSEPROP_SET_METHOD = new String[0];

private static final int[]			SPARSEPROP_A_FLAG = new int[0];

private BitInputStream		bitReader;

/**
 * Creates a new SmoleculeReader object with given inputstream.
 * 
 * @param input
 *            an {@link java.io.InputStream InputStream} instance.
 */
public SmoleculeReader(InputStream input)
{
	open(input);
}

/**
 * Sets the given input stream as the source of <code>Smolecule</code> data.
 * @param input an {@link java.io.InputStream InputStream} instance.
 */
public void open(InputStream input)
{
	bitReader = new BitInputStream(input);
}

/**
 * Reads a <code>Smolecule</code> from the source or returns null if the
 * header cannot be read because of an <code>EOFException</code>.
 * @param proto dummy object. The molecule created by reading the data will
 * be the same subclass of <code>proto</code>.
 * @param reuse if <code>true</code>, <code>read</code> is allowed to modify and
 * reuse <code>proto</code> as the returned molecule.
 * @return a Smolecule or one of its subclasses or null if the header
 * cannot be read because of an <code>EOFException</code>.
 * @throws IOException on read error.
 */
public WSmolecule read(WSmolecule proto, boolean reuse)
	throws IOException
{
	WSmolecule m;
	
	int na = 0;
	int aflags = 0;
	int nb = 0;
	
	try
	{
		// The header is the 15-bit atom count followed by the 31-bit array flags. An EOFException
		// at this point means the stream ended cleanly between molecules.
		na = bitReader.read(15);
		aflags = bitReader.read(31);
	}
	catch (EOFException ex)
	{
		return null;
	}

	// Bit 0 of the flags says whether a bond count is present. When it is clear, nb stays 0 and no
	// bond section is read.
	if ((aflags & 1) != 0)
	{
		nb = bitReader.read(15);
	}

	// When reusing, proto is reset in place with the new flags and becomes the molecule returned
	// to the caller.
	if (reuse)
	{
		m = proto;
		m.reset(aflags);
	}
	else
	{
		m = proto.newInstance(na, nb, aflags);
	}

	// read the atom types
	readAtomTypes(m, na);

	// read the bonds
	if (nb != 0)
	{
		readBonds(m, nb);
	}

	// These sections must be read in exactly the order SmoleculeWriter.write emits them.
	// Reordering any of them shifts every later bit.
	if ((aflags & 0x20) != 0)
	{
		readImplicitH(m);
	}

	if ((aflags & 0x80) != 0)
	{
		readValence(m);
	}

	if ((aflags & 0x100) != 0)
	{
		readAtomMap(m);
	}
	
	if ((aflags & 0x2) != 0)
	{
		readCharge(m);
	}

	if ((aflags & 0x4) != 0)
	{
		readRadical(m);
	}

	if ((aflags & 0x8) != 0)
	{
		readHybridization(m);
	}

	if ((aflags & 0x10) != 0)
	{
		readMassno(m);
	}

	if ((aflags & 0x200) != 0)
	{
		readRgroup(m);
	}

	// 0xC00 is a two-bit mask, so the stereo section is read when either of those bits is set.
	if ((aflags & 0xC00) != 0)
	{
		readAtomStereo(m);
	}

	//skip padding bits
	bitReader.skipFractionalByte();

	return m;
}

/**
 * Reads the atomic numbers and adds the atoms to <code>m</code>.
 */
private void readAtomTypes(WSmolecule m, int na)
	throws IOException
{
	for (int i = 0; i < na; i++)
	{
		int code = bitReader.read(2);
		int atno = SmoleculeReader.CODE_ATNO[code];
		if (atno == 0)
		{
			// A 2-bit code of 0 is an escape: the atomic number follows in 31 bits. Codes 1 to 3
			// cover the common elements without the escape.
			atno = bitReader.read(31);
		}
		m.addAtom(atno);
	}

}

/**
 * Reads the bonds and adds them to <code>m</code>.
 */
private void readBonds (WSmolecule m, int nb)
	throws IOException
{
		
	// Atom indices use a 5-bit bit count stored minus one. For example, 10 atoms need 4 bits, so 3
	// is stored.
	int nbits = SmoleculeReader.readNBits(bitReader);
	final int na = m.getAtomCount();
	
	for (int i = 0; i < nb; i++)
	{
		int a1 = readAtomIndex(bitReader, nbits, na);
		int a2 = readAtomIndex(bitReader, nbits, na);
		int t = bitReader.read(2);
		if (t == 0)
		{
			// A bond type of 0 is an escape, and the real type follows in 31 bits.
			t = bitReader.read(31);
		}
		m.addBond(a1,a2,t);
	}
}

/**
 * Reads an integer value from the bitReader stream which is compressed
 * into <code>nbits1</code> bits (=number of bits used for reading
 * an <code>int</code>) or <code>specval</code> (special value to
 * shift to <code>nbits2</code> compression).
 * @param reader
 * @param nbits1 number of bits used for reading an <code>int</code>.
 * @param specval special value to shift to <code>nbits2</code> compression.
 * @param nbits2 number of bits used for reading an <code>int</code>
 * if the input value is equal to <code>specval</code> and its compressed
 * into <code>nbits2</code> bits.
 * @return the input Integer value.
 * @throws IOException 
 */
private static int readCompressedInt(BitInputStream reader, int nbits1, int specval, int nbits2)
		throws IOException
{
	int v = reader.read(nbits1);
	// A value equal to specval means the real value follows in nbits2 bits. Any smaller value is
	// stored directly in nbits1 bits.
	if (v == specval)
	{
		v = reader.read(nbits2);
	}
	return v;
}

/**
 * If next bit is equal to <code>1</code>, reads <code>nbits2</code> using
 * <code>readNBits(reader)</code>, otherwise returns <code>0</code>.
 * @param reader
 * @return <code>nbits2</code> or <code>0</code> if the input value is not
 * equal to <code>1</code>
 * @throws IOException
 */
private int readNBits2IfNeeded(BitInputStream reader)
		throws IOException
{
	// One flag bit says whether a wide bit count follows. The result is 0 when no value reached
	// the escape code.
	return reader.readBoolean()
		   ? readNBits(reader)
		   : 0;
}

/**
 * Reads and sets the implicit hydrogen count of each atom.
 * @param m input Wsmolecule.
 * @throws IOException
 */
private void readImplicitH(WSmolecule m)
		throws IOException
{
	final int nbits2 = readNBits2IfNeeded(bitReader);
	for (int i = 0; i < m.getAtomCount(); i++)
	{
		// Hydrogen counts 0 to 2 fit in 2 bits. The code 3 escapes to nbits2 bits.
		final int v = readCompressedInt(bitReader, 2, 3, nbits2);
		m.setImplicitHcount(i, v);
	}
}

/**
 * Reads and sets the valence of each atom.
 * @param m input Wsmolecule which atoms valence will be set.
 * @throws IOException
 */
private void readValence(WSmolecule m)
		throws IOException
{
	final int nbits2 = readNBits2IfNeeded(bitReader);
	for (int i = 0; i < m.getAtomCount(); i++)
	{
		// Valences 0 to 6 fit in 3 bits. The code 7 escapes to nbits2 bits.
		final int v = readCompressedInt(bitReader, 3, 7, nbits2);
		m.setValence(i, v);
	}
}

/**
 * Sets each atom's AtomMap bit field by reading nvalbits bits.
 * @param m Smolecule object 
 * @throws IOException
 */
private void readAtomMap(WSmolecule m)
		throws IOException
{
	int na = m.getAtomCount();
	// the bit count is stored minus one
	final int nvalbits = bitReader.read(5) +1;
	for (int atom = 0; atom < na; atom++)
	{
		// Every atom gets an atom map entry, including the atoms whose map value is 0.
		final int v = bitReader.read(nvalbits);
		m.setAtomMap(atom, v);
	}
}

/**
 * Sets each atom's Charge value.
 * <pre>
 * The first 5 bits represents the <code>nidxbits</code>
 * to read an idx bitfield.<br>
 * It is followed by the minimum value, then 5 bits of
 * <code>nvalbits</code>. Bit counts are stored as
 * <code>(value - 1)</code> so that 32 fits into 5 bits.
 * </pre>
 * @param m input Smolecule object.
 * @throws IOException
 */
private void readCharge(WSmolecule m)
		throws IOException
{
	
	// Sparse layout: index width, minimum, value width, count minus one, then (index, value minus
	// min) pairs. For example, charges {-1, 2} give min = -1 and stored values 0 and 3.
	final int nidxbits = readNBits(bitReader);
	final int min = readMin(bitReader);
	final int nvalbits = readNBits(bitReader);

	final int na = m.getAtomCount();
	final int n = readSparseCount(bitReader, nidxbits, na);

	for (int i = 0; i < n; i++)
	{
		final int atom = readAtomIndex(bitReader, nidxbits, na);
		final int v = bitReader.read(nvalbits) + min;
		m.setCharge(atom, v);
	}
}

private void readRadical(WSmolecule m)
		throws IOException
{
	final int nidxbits = readNBits(bitReader);
	final int min = readMin(bitReader);
	final int nvalbits = readNBits(bitReader);

	final int na = m.getAtomCount();
	final int n = readSparseCount(bitReader, nidxbits, na);

	for (int i = 0; i < n; i++)
	{
		final int atom = readAtomIndex(bitReader, nidxbits, na);
		final int v = bitReader.read(nvalbits) + min;
		m.setRadical(atom, v);
	}
}

private void readHybridization(WSmolecule m)
		throws IOException
{
	final int nidxbits = readNBits(bitReader);
	final int min = readMin(bitReader);
	final int nvalbits = readNBits(bitReader);

	final int na = m.getAtomCount();
	final int n = readSparseCount(bitReader, nidxbits, na);

	for (int i = 0; i < n; i++)
	{
		final int atom = readAtomIndex(bitReader, nidxbits, na);
		final int v = bitReader.read(nvalbits) + min;
		m.setHybridizationState(atom, v);
	}
}

private void readMassno(WSmolecule m)
		throws IOException
{
	final int nidxbits = readNBits(bitReader);
	final int min = readMin(bitReader);
	final int nvalbits = readNBits(bitReader);

	final int na = m.getAtomCount();
	final int n = readSparseCount(bitReader, nidxbits, na);

	for (int i = 0; i < n; i++)
	{
		final int atom = readAtomIndex(bitReader, nidxbits, na);
		final int v = bitReader.read(nvalbits) + min;
		m.setMassno(atom, v);
	}
}

private void readRgroup(WSmolecule m)
		throws IOException
{
	final int nidxbits = readNBits(bitReader);
	final int min = readMin(bitReader);
	final int nvalbits = readNBits(bitReader);

	final int na = m.getAtomCount();
	final int n = readSparseCount(bitReader, nidxbits, na);

	for (int i = 0; i < n; i++)
	{
		final int atom = readAtomIndex(bitReader, nidxbits, na);
		final int v = bitReader.read(nvalbits) + min;
		m.setRgroupId(atom, v);
	}
}

private void readAtomStereo(WSmolecule m)
		throws IOException
{
	// This is the same encoding as readNBits, inlined here.
	final int nidxbits = bitReader.read(5) +1;
	final int min = readMin(bitReader);
	final int nvalbits = bitReader.read(5) +1;

	final int na = m.getAtomCount();
	final int n = readSparseCount(bitReader, nidxbits, na);

	for (int i = 0; i < n; i++)
	{
		final int atom = readAtomIndex(bitReader, nidxbits, na);
		final int v = bitReader.read(nvalbits) + min;
		m.setAtomStereo(atom, v);
	}
}

/**
 * Reads an atom index of <code>nbits</code> bits and checks that it
 * is smaller than the atom count.
 * @param reader
 * @param nbits number of bits of the index.
 * @param na atom count.
 * @return the atom index.
 * @throws IOException if the index is out of range.
 */
private static int readAtomIndex(BitInputStream reader, int nbits, int na)
		throws IOException
{
	final int atom = reader.read(nbits);
	// This guards the setters against indices that the bit width allows but that fall outside the
	// molecule's atom range.
	if (atom < 0 || atom >= na)
	{
		throw new IOException("atom index out of range: " + atom);
	}
	return atom;
}

/**
 * Reads the number of set values of a sparse atom property, stored
 * as <code>(count - 1)</code>, and checks it against the atom count.
 * @param reader
 * @param nbits number of bits of the count.
 * @param na atom count.
 * @return the number of set values.
 * @throws IOException if the count is out of range.
 */
private static int readSparseCount(BitInputStream reader, int nbits, int na)
		throws IOException
{
	final int n = reader.read(nbits) + 1;
	// The count is stored minus one, so 1 is the smallest possible value. The count can never
	// exceed the number of atoms.
	if (n < 1 || n > na)
	{
		throw new IOException("atom property count out of range: " + n);
	}
	return n;
}

/**
 * Reads a bit count stored in 5 bits as <code>(count - 1)</code>.
 * @param reader
 * @return the bit count.
 * @throws IOException
 */
private static int readNBits(BitInputStream reader)
		throws IOException
{
	// Five bits hold 0 to 31, which gives bit counts of 1 to 32.
	return reader.read(5) + 1;
}

/**
 * Reads a sign-magnitude integer: the magnitude's bit count,
 * a sign bit (1 means negative) and the magnitude.
 * @param reader
 * @return the signed value.
 * @throws IOException
 */
private static int readMin (BitInputStream reader)
		throws IOException
{
	final int nminbits = reader.read(5) +1;
	final int negative = reader.read(1);
	final int min = reader.read(nminbits);
	// Sign and magnitude are stored separately, so a minimum of -3 is written as sign 1 followed
	// by the magnitude 3.
	return (negative == 1)? (-1 * min) : min;
}

} // end of SmoleculeReader
