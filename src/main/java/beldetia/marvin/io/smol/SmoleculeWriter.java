package beldetia.marvin.io.smol;

import beldetia.marvin.io.BitOutputStream;
import beldetia.struc.Smolecule;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Writes molecules in the bit layout that SmoleculeReader.read expects. Any change to the field
 * order or widths must be made on both sides.
 */
public class SmoleculeWriter {


	/**
	 * Bit-level output stream the molecule data is written to.
	 */
	private BitOutputStream bitWriter;

// internal helper data
	/**
	 * Index: atomic number, value: atomic code.<br>
	 * 0: other ; 1: H ; 2: C ; 3: O ;
	 */
	private static final int[] ATNO_CODE = new int[256];
	
	static {
		// These codes are the inverse of SmoleculeReader.CODE_ATNO. Every other atomic number
		// keeps code 0 and is written in full.
		ATNO_CODE[1] = 1;
		ATNO_CODE[6] = 2;
		ATNO_CODE[8] = 3;
	}
	
	/**
	 * Names of the Smolecule getters of the sparse atom properties.
	 */
	private static final String[] SPARSEPROP_GET_METHOD = {
		"getCharge",
		"getRadical",
		"getHybridizationState",
		"getMassno",
		"getRgroupId",
		"getAtomStereo"
	};
	
	/**
	 * Array flags belonging to the above properties.
	 */
	private static final int[]	SPARSEPROP_A_FLAG = {
		0x002,
		0x004,
		0x008,
		0x010,
		0x200,
		0xC00
	};

	/**
	 * Values meaning that the above properties are not set.
	 */
	private static final int[] SPARSEPROP_NO_VALUE = new int[]{
		0,
		0,
		0,
		0,
		0,
		0
	};
	
	/**
	 * Number of atoms having a set value, per property.
	 */
	private int[] sparsePropCount = new int[SPARSEPROP_GET_METHOD.length];

	/**
	 * Minimum of the set values (at most 0), per property.
	 */
	private int[] sparsePropMin = new int[SPARSEPROP_GET_METHOD.length];

	/**
	 * Maximum of the set values (at least 0), per property.
	 */
	private int[] sparsePropMax = new int[SPARSEPROP_GET_METHOD.length];

	/**
	 * Buffers reused across write calls. They are only reallocated when a molecule has more atoms
	 * than any molecule before it.
	 */
	private int[][] sparsePropIndices = new int[SPARSEPROP_GET_METHOD.length][];
	private int[][] sparsePropValues = new int[SPARSEPROP_GET_METHOD.length][];

	/**
	 * Creates a new SmoleculeWriter object.
	 */
	public SmoleculeWriter(OutputStream output)
	{
		bitWriter = new BitOutputStream(output);
	}

	/**
	 * Writes the molecule in bit-compressed form.
	 */
	public void write (Smolecule m)
		throws IOException
	{
		final int na = m.getAtomCount();
		final int nb = m.getBondCount();
		int aflags = m.getArrayFlags();

		// When every atom map value is 0, the atom map flag is cleared so the section is skipped
		// entirely.
		final int maxAtomMap = maxAtomMap(m);

		if (maxAtomMap == 0)
		{
			aflags &= (~0x100);
		}
		
		//write field on a 15 length bits field.
		bitWriter.write(na, 15);
		
		try
		{
			// This must run before the flags are written, because a property that no atom has gets
			// its flag cleared. The reader then skips that section.
			for (int i = 0; i < SPARSEPROP_GET_METHOD.length; i++)
			{
				if (!sparseAtomProperty(m, i))
				{
					aflags &= (~SPARSEPROP_A_FLAG[i]);
				}
			}
		}
		catch (InvocationTargetException ex)
		{
			IOException t = new IOException("cannot write atom properties");
			t.initCause(ex);
			throw t;
		}
		catch (NoSuchMethodException ex)
		{
			IOException t = new IOException("cannot write atom properties");
			t.initCause(ex);
			throw t;
		}
		catch (IllegalAccessException ex)
		{
			IOException t = new IOException("cannot write atom properties");
			t.initCause(ex);
			throw t;
		}

		// The flags go out only after the sparse-property scan, so the flags on disk match the
		// sections that actually follow.
		bitWriter.write(aflags, 31);
		
		if ((aflags & 1) != 0)
		{
			//write field on a 15 length bits field.
			bitWriter.write(nb, 15);
		}

		writeAtomTypes(m);

		// The bond count is written only when flag bit 0 is set. Writing bonds without it would
		// leave the reader unaware of them.
		if (nb != 0 && (aflags & 1) != 0)
		{
			writeBonds(m);
		}

		if ((aflags & 0x20) != 0)
		{
			writeImplicitH(m);
		}

		if ((aflags & 0x80) != 0)
		{
			writeValence(m);
		}

		if ((aflags & 0x100) != 0)
		{
			writeAtomMap(m, maxAtomMap);
		}

		for (int i = 0; i < sparsePropCount.length; i++)
		{
			if (sparsePropCount[i] != 0)
			{
				writeSparseAtomProperty(na, i);
			}
		}

		bitWriter.byteAlign();
	}

	public void close()
		throws IOException
	{
		bitWriter.close();
	}

	/**
	 * Writes the atomic numbers, common elements in 2 bits.
	 */
	private void writeAtomTypes(Smolecule m)
		throws IOException
	{
		int na = m.getAtomCount();
		for (int i = 0; i < na; i++)
		{
			int atno = m.getAtomType(i);
			int code = SmoleculeWriter.ATNO_CODE[atno];
			if (code == 0)
			{
				// This assignment is never read; the escape code 0 is written on the next line.
				code = atno<<2;
				bitWriter.write(0, 2);
				bitWriter.write(atno, 31);
			}
			else
			{
				bitWriter.write(code, 2);
			}
		}
	}

	/**
	 * Writes the bonds.
	 */
	private void writeBonds (Smolecule m)
		throws IOException
	{
		final int na = m.getAtomCount();
		final int nb = m.getBondCount();
		
		// The bit width is sized for the largest atom index, na - 1. For example, 9 atoms give
		// index 8, which needs 4 bits. A single atom still uses 1 bit.
		int nbits = (na > 1) ? (BitOutputStream.countBits(na -1)) : 1;
		bitWriter.write(nbits -1, 5);

		// each bond is written as
		// - atom 1, in "nbits" bits
		// - atom 2, in "nbits" bits
		// - "bond type" coded as
		//                 0 (00b) 31-bit custom
		//                 1 (01b) 1 bond type
		//                 2 (10b) 2 bond type
		//                 3 (11b) 3 bond type
		for (int i = 0; i < nb; i++)
		{
			bitWriter.write(m.getAtom1(i), nbits);
			bitWriter.write(m.getAtom2(i), nbits);

			int t = m.getBondFlags(i);
			// Bond flags 1 to 3 fit directly in 2 bits. Anything else, including 0, is escaped
			// with 0 and written in 31 bits.
			if (t >= 1 && t <= 3)
			{
				bitWriter.write(t, 2);
			}
			else
			{
				bitWriter.write(0, 2);
				bitWriter.write(t, 31);
			}

		}
	}
	
	/**
	 * Writes value if it is smaller than the <code>specVal</code> to
	 * <code>writer</code> compressed into <code>nbits1</code> bits,
	 * otherwise writes <code>specval</code> into <code>nbits1</code> bits
	 * followed by the value in <code>nbits2</code> bits.
	 * @param writer
	 * @param v value to write.
	 * @param nbits1 number of bits for small values.
	 * @param specval special value marking that <code>v</code> follows
	 * in <code>nbits2</code> bits.
	 * @param nbits2 number of bits for the large values,
	 * its the same as returned by <code>writeNBits2IfNeeded</code>,
	 * if not needed its value is <code>0</code>.
	 * @throws IOException
	 */
	private static void writeCompressedInt(BitOutputStream writer, int v, int nbits1, int specval, int nbits2)
			throws IOException
	{
		// Values at or above specval are escaped. nbits2 is nonzero whenever that can happen,
		// because it is derived from the maximum value.
		if (v < specval)
		{
			// not needed
			writer.write(v, nbits1);
		}
		else
		{
			// needed
			writer.write(specval, nbits1);
			writer.write(v, nbits2);
		}
	}

	/**
	 * If <code>max</code> is not smaller than <code>specVal</code> then
	 * writes a true binary value into the <code>writer</code>, followed by
	 * the bit count of <code>max</code> minus one in <code>5</code> bits,
	 * and returns that bit count.
	 * Writes a binary false value otherwise and returns <code>0</code>.
	 * @param writer
	 * @param max the max limit we need to persist in an Integer value.
	 * @param specval special value of the compressed integer encoding.
	 * If <code>max</code> is smaller it writes a <code>false</code> binary value
	 * and returns <code>0</code>.
	 * @return the counted bits of <code>max</code> which used for reading
	 * <code>max</code>.
	 * @throws IOException
	 */
	private static int writeNBits2IfNeeded(BitOutputStream writer, int max, int specval)
			throws IOException
	{
		// The escape width is only recorded when at least one value reaches the escape code.
		// Otherwise a single false bit is written.
		if (max >= specval)
		{
			writer.writeBoolean(true);
			final int nbits2 = BitOutputStream.countBits(max);
			writer.write(nbits2 -1, 5);
			return nbits2;
		}
		writer.writeBoolean(false);
		return 0;
	}

	/**
	 * Writes the implicit hydrogen counts.
	 * @param m input molecule.
	 * @throws IOException
	 */
	private void writeImplicitH(Smolecule m)
			throws IOException
	{
		final int na = m.getAtomCount();
		int max = 0;
		for (int i = 0; i < na; i++)
		{
			final int v = m.getImplicitHcount(i);
			if (v > max)
			{
				max = v;
			}
		}
		
		final int nbits2 = writeNBits2IfNeeded(bitWriter, max, 0x3);

		for (int i = 0; i < na; i++)
		{
			final int v = m.getImplicitHcount(i);
			writeCompressedInt(bitWriter, v, 2, 3, nbits2);
		}
	}

	/**
	 * Writes the valences.
	 */
	private void writeValence(Smolecule m)
		throws IOException
	{
		final int na = m.getAtomCount();
		int max = 0;
		for (int i = 0; i < na; i++)
		{
			final int v = m.getValence(i);
			if (v > max)
			{
				max = v;
			}
		}

		final int nbits2 = writeNBits2IfNeeded(bitWriter, max, 0x7);

		for (int i = 0; i < na; i++)
		{
			final int v = m.getValence(i);
			writeCompressedInt(bitWriter, v, 3, 7, nbits2);
		}
	}

	/**
	 * Iterates over Smolecule atoms, and looks for the highest atom map
	 * number inside <code>m</code>. Returns this value.
	 * @param m input Smolecule.
	 * @return the highest AtomMap in <code>m</code>.
	 */
	private int maxAtomMap(Smolecule m)
	{
		final int na = m.getAtomCount();
		int max = 0;
		for (int atom = 0; atom < na; atom++)
		{
			final int v = m.getAtomMap(atom);
			if (v > max)
			{
				max = v;
			}
		}
		return max;
	}

	/**
	 * Writes the atom maps of <code>m</code>, each in a bit field
	 * just wide enough for <code>max</code>.
	 * @param m input Smolecule.
	 * @param max the highest Atommap in Molecule m.
	 * @throws IOException
	 */
	private void writeAtomMap(Smolecule m, final int max)
		throws IOException
	{
		final int na = m.getAtomCount();
		// For example, max = 5 gives 3 bits. A max of 0 or 1 still uses 1 bit.
		final int nvalbits = (max > 1) ? BitOutputStream.countBits(max) : 1;
		//write value 0 to 31 as value 1 to 32.
		bitWriter.write(nvalbits -1, 5);

		for (int i = 0; i < na; i++)
		{
			bitWriter.write(m.getAtomMap(i), nvalbits);
		}
	}

	/**
	 * Fills the sparsePropIndices[i] with the non-zero values' indices,
	 * Fills the sparsePropValues[i] with the non-zero values,
	 * its count as sparsePropCount[i]. returns with sparsePropCount[i] != 0
	 */
	private boolean sparseAtomProperty(Smolecule m, int i)
		throws InvocationTargetException, NoSuchMethodException, IllegalAccessException
	{
		int na = m.getAtomCount();
		int n = 0;
		
		int[] indices = sparsePropIndices[i];
		int[] values = sparsePropValues[i];
		int min = 0;
		int max = 0;

		if (indices == null || indices.length < na)
		{
			sparsePropIndices[i] = indices = new int[na];
			sparsePropValues[i] = values = new int[na];
		}

		// Each property getter is looked up by name and takes an int atom index.
		Method method = Smolecule.class.getMethod(SPARSEPROP_GET_METHOD[i], Integer.TYPE);
		int no_value = SPARSEPROP_NO_VALUE[i];

		// min and max start at 0, so min is always ≤ 0 and max ≥ 0. This keeps range = max - min
		// non-negative.
		for (int atom = 0; atom < na; atom++)
		{
			Object o = method.invoke(m, new Integer(atom));

			int v = ((Integer) o).intValue();

			if ( v != no_value ) // != 0
			{
				indices[n] = atom;
				values[n] = v;

				if (v > max)
				{
					max = v;
				}

				if (v < min)
				{
					min = v;
				}

				n++;
			}
		}

		sparsePropCount[i] = n;
		sparsePropMin[i] = min;
		sparsePropMax[i] = max;

		return (n != 0);
	}

	/**
	 * Compresses/serializes the non-zero AtomProperty in bit-level and
	 * writes them to the underlying bitWriter.
	 */
	private void writeSparseAtomProperty(int na, int i)
		throws IOException
	{
		final int nidxbits = (na > 1) ? BitOutputStream.countBits(na -1) : 1;
		// write value 0 to 31 as value 1 to 32.
		bitWriter.write(nidxbits -1, 5);

		final int[] indices = sparsePropIndices[i];
		final int[] values = sparsePropValues[i];
		final int min = sparsePropMin[i];
		final int max = sparsePropMax[i];
		
		// Values are stored offset by min, so every stored value lies in 0..range. For example,
		// min = -2 and max = 3 give range 5 and 3-bit values.
		final int range = max - min;

		final int absmin = Math.abs(min);
		// the size of the "absmin" in a minimal bitfield.
		final int nminbits = (absmin > 1) ? (BitOutputStream.countBits(absmin)) : 1;
		
		//write nminbits -1
		bitWriter.write(nminbits -1, 5);
		//write negative flag, 1 true 0 false
		bitWriter.write((min >= 0) ? 0 : 1, 1);
		//write abs min using length nminbits
		bitWriter.write(absmin, nminbits);

		final int nvalbits = (range > 1) ? (BitOutputStream.countBits(range)) : 1;
		//write nvalbits -1
		bitWriter.write(nvalbits -1, 5);

		final int n = sparsePropCount[i];
		//write (number of non zero values -1 (1))
		bitWriter.write(n -1, nidxbits);

		for (int j = 0; j < n; j++)
		{
			bitWriter.write(indices[j], nidxbits);
			bitWriter.write(values[j]-min, nvalbits);
		}
	}
	
} // end of SmoleculeWriter
