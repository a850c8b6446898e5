package beldetia.formats;

import beldetia.formats.recognizer.RecognitionSubsystem;
import beldetia.marvin.io.PositionedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * The <code>MolInputStream</code> class is used to automatically detect
 * the format of the input stream. It reads the beginning of the input to
 * recognize text based, binary or image formats and keeps the bytes read
 * in its buffer, so they can be read again later on.
 */

public class MolInputStream extends PositionedInputStream {


	private String fileFormat;
	
    private String filePath;

	private static final byte[] CDX_HEADER     = {'V','j','C','D','0','1','0','0'};
    private static final byte[] SKC_HEADER     = {(byte) 0x01, (byte) 0x03, (byte) 0x00, (byte) 0x04};
	private static final byte[] PS_HEADER      = {'%', '!'};
	private static final byte[] PDF_HEADER     = {'%', 'P', 'D', 'F'};
	private static final byte[] BMP_HEADER     = {'B', 'M'};
	private static final byte[] JPG_HEADER     = {(byte) 0xff, (byte) 0xd8};
	private static final byte[] PPM_HEADER     = {'P', '3'};
	private static final byte[] PPM_HEADER_2   = {'P', '6'};
	private static final byte[] PNG_HEADER     = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', (byte) 0x1a, '\n'};
	private static final byte[] GIF89_HEADER   = {'G', 'I', 'F', '8', '9', 'a'};
	private static final byte[] GIF87_HEADER   = {'G', 'I', 'F', '8', '7', 'a'};

    /**
     * Creates the <code>MolInputStream</code>.
     * @param is the <code>InputStream</code> which is decorated by <code>this</code>
     * PositionedInputStream.
     * @exception IOException if the lines cannot be read.
     */
	public MolInputStream(InputStream is) throws IOException {
		// No format given, so it is detected from the content.
		this(is, (String) null, (String) null, (String) null);
	}


	public MolInputStream(InputStream is, String fmt) throws IOException {
		this(is, fmt, (String) null, (String) null);
	}


	public MolInputStream(InputStream is, String fmt, String enc) throws IOException{
		this(is, fmt, enc, (String) null);
	}
    
    
	/**
	 * A null fmt starts detection; otherwise no detection runs and fmt is kept as given.
	 */
	public MolInputStream(InputStream is, String fmt, String enc, String path) throws IOException {
		super(is, 8192, enc, 1024);
		if (fmt == null) {
			 init(path);
		} else {
            //the format is already known; if no options are given,
            //only the format name is kept
            String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(fmt);
            if(fmtopts[1]==null || fmtopts[1].length()==0) {
                fmt = fmtopts[0];
            }
			fileFormat = fmt;
		}
        // The path is kept in both cases, including when the format was given.
        this.filePath = path;
	}


	/**
	 * Tries text recognition first and binary or image recognition only if that finds nothing;
	 * throws MolFormatException when both fail.
	 */
	private void init(String path) throws IOException {
		MolFormatException ex = null;
		IOException ioex = null;

		try {
			this.initTextFormat(path);
			if (fileFormat==null) {
                // A null path becomes "", so the endsWith checks simply fail instead of throwing.
                this.checkBinaryOrImageFormat(path==null ? "" : path);
            }

		} catch (IOException e) {
			// Rewinds to the buffer start so the binary check sees the first bytes again; the
			// IOException becomes the cause only if no format is found.
			pos = 0;
			this.resetFilePointer();

			this.checkBinaryOrImageFormat(path==null ? "" : path);
			ioex = e;
		}

		if (fileFormat==null) {
			ex = new MolFormatException("Cannot read molecule file.", ioex);
			throw ex;
		}
		
		setDesiredBufferSize(buf.length);
	}
    
    
    /**
     * Checks if the input corresponds to a binary or image format.
     * At this moment we use only the beginning of the input and the
     * file name extension to decide in which format the molecule file
     * is written. If the format is not recognized, it is left unset.
     */
    private void checkBinaryOrImageFormat(String path) {

		// Branches are tried in order and the first match wins, whether by extension or by
		// content; a ".svg" path holding PNG bytes is detected as "png".
		if (count >= 22 && buf[0] == (byte)0x1f && buf[1] == (byte)0x8b) {
			fileFormat = "gzip";

		} else if (count >= 4 && buf[0] == (byte)0xac && buf[1] == (byte)0xed) {
			//java serialization
			fileFormat = "beldetia.struc.Molecule";
			
        //check if the version number at offset 118 is valid
		} else if (path.endsWith(".vmn") || this.isVMNFormat()) {
            fileFormat = "vmn";

		} else if (path.endsWith(".cdx") || this.isHeaderedBinFormat(CDX_HEADER)) {
			fileFormat = "cdx";

        }  else if (path.endsWith(".skc") || this.isHeaderedBinFormat(SKC_HEADER)) {
            fileFormat = "skc";

		} else if (path.endsWith(".ps") || path.endsWith(".pdf") ||
				this.isHeaderedBinFormat(PS_HEADER) || this.isHeaderedBinFormat(PDF_HEADER)) {
			fileFormat = "pdf";

		} else if (path.endsWith(".bmp")||path.endsWith(".gif") ||
				this.isHeaderedBinFormat(BMP_HEADER) ||
				this.isHeaderedBinFormat(GIF89_HEADER) ||
				this.isHeaderedBinFormat(GIF87_HEADER)) {
			fileFormat = "osraimage";

		} else if (path.endsWith(".jpg") || path.endsWith(".jpeg") ||
			this.isHeaderedBinFormat(JPG_HEADER)) {
			fileFormat = "jpeg";

		} else if (path.endsWith(".png") ||
			this.isHeaderedBinFormat(PNG_HEADER)) {
			fileFormat = "png";
        
        } else if (path.endsWith(".ppm") || this.isHeaderedBinFormat(PPM_HEADER) || 
                this.isHeaderedBinFormat(PPM_HEADER_2)) {
            fileFormat = "ppm";
		} else if (path.endsWith(".svg") || this.isSvgFormat()) {
			fileFormat = "svg";
		}
	}
    
    /**
     * Checks whether the beginning of <code>buf</code> is equal to 
     * <code>headerBytes</code>.
     */
	private boolean isHeaderedBinFormat(byte[] headerBytes) {

		// Input shorter than the header never matches.
		if (count >= headerBytes.length) {
			boolean canbe = true;
            int i;
			for (i = 0; i < headerBytes.length && canbe; i++) {
				if (headerBytes[i] != buf[i]) {
					canbe = false;
				}
			}
			// The loop stops at the first mismatch, so canbe is what decides a mismatch on the
			// last byte.
			return (i == headerBytes.length && canbe);
		}
		return false;
	}


	/**
	 * Searches for an <code>&lt;svg</code> tag in the first 250 bytes of the buffer.
	 */
	private boolean isSvgFormat() {
		// Uses buf.length, not count, so the scan is bounded by the array size.
		if (buf.length < 4) {
			return false;
		}
		boolean foundSvgTag = false;
		// Each window is the 4 bytes ending at i; i < 250 means the last window ends at byte 249.
		for (int i = 3; (!foundSvgTag) && (i < buf.length) && i < 250; i++) {
			byte[] arr = {buf[i-3], buf[i-2], buf[i-1], buf[i]};
			String str = new String(arr);
			if (str.equalsIgnoreCase("<svg")) {
				foundSvgTag = true;
			}
		}
		return foundSvgTag;
	}


    /**
     * Checks whether the <code>InputStream</code> is a VMN file or not.
     * Searchs for vmn version string
     * @return <code>true</code> if <code>buf[118]</code> is between <code>0</code>
     * and <code>3</code> <code> &amp;&amp; </code> <code>buf[119]==0</code>
     * and the title fits the VMN layout.
     */
	private boolean isVMNFormat() {
		// 130 bytes cover the highest index read, 127: n is at most 122 and n+5 is 127.
		if (count < 130) {
			return false;
		}

		if ((buf[118] == 0 || buf[118] == 1 || buf[118] == 2 || buf[118] == 3) && buf[119] == 0) {

			//first character of the title
			int n = 120;

			//collapsed == 2
			if (buf[118] == 2) {
				// With buf[118] == 2 the title starts at 122, so buf[122], buf[126] and buf[127]
				// are checked.
				n += 2;
			}

			//either normal or reaction mode
			if ((buf[n] == 'N' || buf[n] == 'Y')) {
				if (buf[n+4] == 0 && buf[n+5] == 0) {
					return true;
				}
			}
		}

		return false;
	}


    /**
     * Initializes the file format and fills the buffer with some lines.
     * Hence the molecule lines will not be lost.
     */
    
    private void initTextFormat(String fname) throws IOException {
        // Bytes per character: 1 without an encoding, else the encoding's word length.
        int wlen = 1;
        if (encoding != null) {
            wlen = encoding.wordLength();
        }

        int c;
        int prevc = 0;
        fileFormat = null;

        int off = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        RecognitionSubsystem recog = new RecognitionSubsystem();
        
        ByteBuffer cByteBuffer  = ByteBuffer.allocate(wlen);
        setByteOrder(cByteBuffer);
        byte cbytes[] = cByteBuffer.array();
        
        while ((c = this.bufincRead()) != -1) {
            // Every byte read is also kept in baos, so it can be put back into the buffer later.
            baos.write(c);
            cbytes[0] = (byte) (c & 0xff);
            
            int i = 1;
            while (true) {
                if (i >= wlen)
                    break;
                if ((c = this.bufincRead()) == -1)
                    break;
                baos.write(c);
                cbytes[i++] = (byte) (c & 0xff);
            }
            // the input ended inside a character
            if(i<wlen)
                break;
            c = getWord(cByteBuffer,0);


            if (c != '\r' && c!='\n') {
                // off == 1 means the second character, and prevc holds the first one.
                if (off==1 && prevc==0x1f && c==0x8b) {
                    fileFormat = "gzip";
                    break;
                } else if (off==1 && prevc==0xac && c==0xed) {
		    		//java serialization 
					//assume that this is a molecule serialized into stream
		    		fileFormat = "beldetia.struc.Molecule";
                    break;
                }
                
                byte[] lineBuf = lineByteBuffer.array();
                // Doubles the line buffer when the next word would start at or past its end,
                // copying only the bytes already filled.
                if (wlen * lineCurrentColumn >= lineBuf.length) {
                    byte b[] = new byte[lineBuf.length<<1];
                    System.arraycopy(lineBuf, 0, b, 0, wlen * lineCurrentColumn);
                    lineBuf = b;
                    lineByteBuffer = ByteBuffer.wrap(b);
                    setByteOrder(lineByteBuffer);
                }
                setWord(lineByteBuffer, wlen * lineCurrentColumn, c);
                lineCurrentColumn++;
            } else {
                // A CR LF or LF CR pair counts as one line break; prevc is reset so "\r\n\r" still
                // gives two breaks.
                if ((prevc == '\r' && c=='\n') ||
                    (prevc == '\n' && c=='\r')) {
                    prevc = 0;
                    continue;
                }

                // False means the recognizer has decided, so reading stops.
                boolean r = processLine(recog, false);
                if (!r) {
                    break;
                }
            }

            prevc = c;
            off++;
        }

        byte[] head = baos.toByteArray();

        int maxHeadSize = 20;
        if (head.length > maxHeadSize) {
            char[] headCharBuff = new char[maxHeadSize];
            for (int i = 0; i < headCharBuff.length; i++) {
                headCharBuff[i] = (char) (head[i] & 0xff);
            }
        } else {
            char[] headCharBuff = new char[head.length];
            for (int i = 0; i < headCharBuff.length; i++) {
                headCharBuff[i] = (char) (head[i] & 0xff);
            }
        }
        
        // Passes the unfinished last line at end of input, or the only line if no line break was
        // seen.
        if (recog.getNumProcessedLines() == 0 || c == -1) {
            processLine(recog, c == -1);
        }
        
        // the head goes back first, so that binary formats can be checked if this fails
        int bufsize = buf.length;
        // Head bytes plus the unread rest; e.g. an 8192-byte buffer, a 300-byte head and 8000
        // unread bytes give 8300, so the size doubles to 16384.
        int total = head.length + count - pos;
        while (bufsize<total) {
            bufsize <<= 1;
        }

        byte[] oldbuf = buf;
        if (bufsize != buf.length) {
            buf = new byte[bufsize];
        }
        
        // The rest is moved before the head is written, because with the same array the head could
        // overwrite unread bytes.
        System.arraycopy(oldbuf, pos, buf, head.length, count-pos);
        System.arraycopy(head, 0, buf, 0, head.length);
 
        count = total;
        pos = 0;
        this.resetFilePointer();

        // Keeps gzip or serialization found in the loop; the recognizer decides only otherwise.
        if (fileFormat == null)
            fileFormat = recog.getFormat(fname);

        // Empty input can only be identified by its file name; the IOException makes init fall
        // back to the binary check.
        if (head.length == 0) {
            
            fileFormat = MFileFormatUtil.getMostLikelyMolFormat(fname);
            
            if (fileFormat != null)
                return;
            
            throw new IOException("Cannot read empty molecule file");
        }


    }
    
    /**
     * Passes the collected line to the recognizer and clears the line buffer.
     */
    private boolean processLine(RecognitionSubsystem recog, boolean last) 
        throws UnsupportedEncodingException, MolFormatException {
            
        String s;
        byte[] lineBuf = lineByteBuffer.array();
        if (encoding != null) {
            // Each column holds wordLength bytes; without an encoding one byte is one character.
            s = encoding.convert(lineBuf, 0, encoding.wordLength() * lineCurrentColumn);
        } else {
            s = new String(lineBuf, 0, lineCurrentColumn);
        }
        // Resets the column so the next line starts at the beginning of the buffer.
        lineCurrentColumn = 0;

        return recog.processLine(s, last);
    }

    public String getFormat() {
        return fileFormat;
    }
    
    /**
     * Sets the format of the input.
     */
    public void setFormat(String fmt) {
        // Overrides any detected format.
        fileFormat = fmt;
    }

    /**
     * @return the path of the original input file
     */
    public String getPath() {
        return filePath;
    }


}
