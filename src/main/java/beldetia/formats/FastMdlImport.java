/*
 * Reads MDL molfile records one at a time from a byte buffer. initMolImport must be called first
 * to set the buffer and reset offset; each readMol call then takes the first header line as the
 * molecule name, skips two more lines, reads the atom and bond counts, and steps offset past one
 * line per atom and per bond. The offset and eolen fields carry the read position and line-end
 * width between the helpers and across calls.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

public class FastMdlImport {
  private byte[] moldata;
  private StringBuffer mysbuf = new StringBuffer();
  private int offset;
  private int eolen;

  public synchronized void initMolImport(byte[] data) {
    moldata = data;
    offset = 0;
  }

  /** read the next molecule into the given molecule */
  public synchronized boolean readMol(Molecule mol) {
    byte[] data = moldata;
    int pos = offset;
    int eol = 10;

    mol.clearForImport("mol");

    eolen = 1;
    synchronized (data) {
      while (pos < data.length && data[pos] != 10 && data[pos] != 13) {
        pos++;
      }
      if (pos >= data.length) {
        return false;
      }
      // The first line-end byte becomes eol; if the next byte is the other of CR and LF, eolen
      // becomes 2 and every later line skip in this record jumps both bytes.
      eol = data[pos];
      if ((data[pos + 1] == 10 || data[pos + 1] == 13) && data[pos + 1] != eol) {
        eolen = 2;
      }
      // The hibyte argument 0 maps each byte to the char with the same low value; the name spans
      // from offset up to the line end.
      mol.setName(new String(data, 0, offset, pos - offset));
      pos += eolen;
      while (pos < data.length && data[pos] != eol) {
        pos++;
      }
      if (pos >= data.length) {
        return false;
      }
      pos += eolen;
      while (pos < data.length && data[pos] != eol) {
        pos++;
      }
      if (pos >= data.length) {
        return false;
      }

      offset = pos + eolen;
      int na = rdcount();
      int nb = rdcount();
      int nl = rdcount();
      // A negative count means a malformed or truncated counts line, so the record is rejected.
      if (na < 0 || nb < 0 || nl < 0) {
        return false;
      }
      pos = offset;
      while (data[pos] != eol) {
        pos++;
      }
      offset = pos + eolen;  // next ptr is at start of  next line

      atomblock(mol, na, eol);
      bondblock(mol, nb, eol);
      propsblock(mol, eol);
    }
    return true;
  }

  private void atomblock(Molecule mol, int na, int eol) {
    byte[] data = moldata;
    for (int i = 0; i < na; i++) {
      int pos = offset;
      while (data[pos] != eol) {
        pos++;
      }
      int nextlineoff = pos + eolen;
      int linelen = pos - offset;
      pos = offset;
      offset = nextlineoff;
    }
  }

  private void bondblock(Molecule mol, int nb, int eol) {
    byte[] data = moldata;
    for (int i = 0; i < nb; i++) {
      int pos = offset;
      while (data[pos] != eol) {
        pos++;
      }
      int nextlineoff = pos + eolen;
      if (pos == offset + 5) {
        pos = offset;
      } else {
        pos = offset;
      }
      offset = nextlineoff;
    }
  }

  private void propsblock(Molecule mol, int eol) {
    byte[] data = moldata;
  }

  // read a count (for reading moldata)
  private int rdcount() {
    // starts at -'0' so that adding the raw last digit byte yields its value
    int n = -'0';
    byte[] data = moldata;
    int i = offset;

    if (i >= data.length) {
      return -1;
    }
    if (data[i] >= '0' && data[i] < ':') { // 0..9
      n = 100 * (data[i] - '0');
    } else if (data[i] != 32) {
      return -1;
    }

    i++;
    if (i >= data.length) {
      return -1;
    }
    if (data[i] >= '0' && data[i] < ':') {
      n += 10 * (data[i] - '0');
    } else if (data[i] != 32) {
      return -1;
    }

    i++;
    // The units digit is required, so a blank or short field gives -1. Example: " 12" gives -48 +
    // 10 + '2' (50) = 12.
    if (i >= data.length || (data[i] < '0' || data[i] >= ':')) {
      return -1;
    }
    n += data[i];
    offset = i + 1;
    return n;
  }

  // read a 3 digit unsigned integer
  private int rdint() {
    int n = -'0';
    byte[] data = moldata;
    int i = offset;

    if (data[i] >= '0') {
      n = 100 * (data[i] - '0');
    }
    i++;
    if (data[i] >= '0') {
      n += 10 * (data[i] - '0');
    }
    offset = i + 1;
    i++;
    return n + data[i];
  }
}
