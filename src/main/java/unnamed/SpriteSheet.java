/*
 * One class serves several roles, and the constructor and loader used decide which. A frame set
 * reads a binary resource of frames, rebuilding each stored image as an in-memory PNG. A sequence
 * set (load) lists timed frame entries that point into a frame set. A slot pool plays those
 * sequences at moving positions. A font-built instance measures and draws strings from a glyph
 * table, and a point-array instance transforms and draws a closed polyline or filled polygon.
 * Several fields are reused with a different meaning per role, as the field comments note, so a
 * change to one role must respect the others.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.a.e;
import javax.microedition.a.f;

public final class SpriteSheet {
    private short key;
    // slots: 0 free, 1 finished, 2 running; sequences: frame to loop back to, or -1
    private byte state;

    /**
     * Sequences of a sequence set, or the slots of a slot pool; both loops index it directly.
     */
    public SpriteSheet[] children;
    /**
     * The frame set that a sequence set, or a running slot, draws its frames from.
     */
    public SpriteSheet parent;

    /**
     * Scratch PNG buffer while frames load, six bytes per glyph in a font, five bytes per entry in
     * a sequence.
     */
    public byte[] data;

    /**
     * Only transform & 3 indexes this table in drawFrame, so only its first four entries are read
     * there.
     */
    private static int[] TRANSFORMS = {0, 2, 1, 3, 6, 4, 7, 5, 3, 1, 2, 0,
                                       5, 7, 4, 6};

	/**
	 * Table for the standard CRC-32 that PNG requires at the end of every chunk.
	 */
	private static int[] CRC_TABLE = new int[256];
	static {
		// Each entry is the byte value n run through eight shift-and-xor steps of the reflected
		// polynomial.
		for (int n = 0; n < 256; n++) {
			int c = n;
			int k = 8;
			while (--k >= 0) {
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			CRC_TABLE[n] = c;
		}
	}

	/**
	 * Writes v big-endian into four bytes starting at p, the byte order PNG uses for lengths and
	 * CRCs.
	 */
	private void putInt(int p, int v) {
		data[p++] = (byte) (v >>> 24);
		data[p++] = (byte) (v >>> 16);
		data[p++] = (byte) (v >>> 8);
		data[p] = (byte) v;
	}

	/**
	 * Lays out one chunk at offsetX: four length bytes, then the four type bytes, then the body
	 * already placed at offsetX + 8 by the caller, then the CRC. Callers must therefore fill the
	 * body before calling.
	 */
	private void writeChunk(String type, int length) {
		putInt(offsetX, length);
		System.arraycopy(type.getBytes(), 0, data, offsetX + 4, 4);
		int crc = 0xffffffff;
        int i = 4 + offsetX;
        // The CRC covers the type and the body, length + 4 bytes, but not the length field.
        int k = length + 4;
		while (--k >= 0)
			crc = CRC_TABLE[(crc ^ data[i++]) & 0xff] ^ (crc >>> 8);

		putInt(8 + offsetX + length, ~crc);
		// Each chunk takes 12 bytes beyond its body; for example, IHDR at offsetX 8 with 13 body
		// bytes moves offsetX to 33.
		offsetX += length + 12;
	}

	/**
	 * Wraps a frame's raw compressed pixel data, read from is, into a complete indexed PNG and
	 * passes those bytes to f.a. If no buffer is shared, a temporary 10 KB one is used and dropped
	 * afterwards; during loadFrames the shared buffer is reused and may grow.
	 */
	private f decodeImage(int sourceW, int sourceH,
			byte[] palette, int trnsIndex,
			DataInputStream is, int size) {
		boolean needAlloc = false;
		if (data == null) {
			data = new byte[10 * 1024];
			offsetX = 0;
			needAlloc = true;
		}

		// PNG signature
		putInt(0, 0x89504e47);
		putInt(4, 0x0d0a1a0a);

		// Chunks start right after the eight signature bytes.
		offsetX = 8;

		// encode the header
		putInt(offsetX + 8, sourceW);
		putInt(offsetX + 12, sourceH);
		data[offsetX + 16] = 8;// bit depth
		data[offsetX + 17] = 3;// color type (indexed)
		data[offsetX + 18] = 0;// compression method
		data[offsetX + 19] = 0;// filter method
		data[offsetX + 20] = 0;// interlace method
		writeChunk("IHDR", 13);

		// palette chunk
		System.arraycopy(palette, 0, data, offsetX + 8, palette.length);
		writeChunk("PLTE", palette.length);

		// alpha chunk: entries before trnsIndex opaque, entry trnsIndex transparent
		if (trnsIndex != -1) {
			// trnsIndex 2, for example, writes FF FF 00 and a tRNS chunk of length 3.
			int i = 0;

			for (; i < trnsIndex; i++)
				data[offsetX + 8 + i] = (byte) 0xFF;

			data[offsetX + 8 + i] = 0;
			writeChunk("tRNS", trnsIndex + 1);
		}

		//must be enough space or resize it
		if (offsetX + size + 24 > data.length)
		{
			// The 24 spare bytes are the 12-byte overhead of IDAT plus the whole empty IEND chunk;
			// the header chunks already written are copied over.
			final byte[] old = data;
			data = new byte[offsetX + size + 24];
			System.arraycopy(old, 0, data, 0, offsetX );
			System.gc();
		}

		try
		{
			// The compressed data lands directly as the IDAT body, so no copy is needed.
			Launcher.readFully( is, data, 8 + offsetX, size );
		}
		catch (IOException e)
		{}

		// data chunk
		writeChunk("IDAT", size);

		// end chunk
		writeChunk("IEND", 0);

		// Only the first offsetX bytes form the PNG; the rest of the buffer is left over.
		f result = f.a(data, 0, offsetX);

		if (needAlloc)
		{
			data = null;
			System.gc();
		}

		return result;
	}

	/**
	 * Loads every frame of the resource name into this instance, with no key filter and no
	 * replacement palette.
	 */
	public final SpriteSheet loadSequence(String name) throws IOException
	{
		return loadAll(name, null, -1, -1);
	}

	private SpriteSheet loadAll(String name, String customPaletteName, int minKey, int maxKey) throws IOException
	{
		loadFrames(name, null, -1, -1, -1);
		return this;
	}


    // PNG write position while decoding, line height for fonts,
    // x origin for polylines, y position (8.8 fixed) for slots
    public int offsetX;
	/**
	 * Parses the frame resource into frames. When mask is given, every stored palette is skipped
	 * and mask with trnsIndex is used for all frames. When minKey is not -1, only frames whose key
	 * lies in minKey..maxKey are kept. A missing resource leaves frames unchanged.
	 */
	private SpriteSheet loadFrames(String name, byte[] mask, int trnsIndex, int minKey, int maxKey) throws IOException {
		offsetX = 0;
		// Allocating here makes decodeImage reuse one buffer for all frames instead of allocating
		// per frame.
		data = new byte[10 * 1024];

		byte palcnt; //palette count

		InputStream iStrm = getClass().getResourceAsStream(name);

		if (iStrm != null) {
			short frameCount;

			DataInputStream is = new DataInputStream(iStrm);
			// Header size in bytes; fields past the fifth byte are skipped, so longer headers
			// still parse.
			byte chunkSize = is.readByte();
			palcnt = is.readByte();
			frameCount = is.readShort();
			byte layerCount = is.readByte();
			int headlen = 4;
			if (chunkSize > headlen)
            {
				is.readByte();
				++headlen;
			}
			if (chunkSize > headlen)
				is.skipBytes(chunkSize - headlen);

			frames = new SpriteSheet[frameCount];
			// Key of the frame whose image a frame reuses, or -1 when it carries its own data;
			// indexed by kept position.
			short[] aframe = new short[frameCount];

			byte[][] apal;
            short[] apalNoTransp;

			if (mask == null) {
				apal = new byte[palcnt][];
				apalNoTransp = new short[palcnt];
				for (int i = 0; i < palcnt; i++)
                {
					// The stored byte is the palette entry count minus one, and each entry takes
					// three bytes, so a byte of 15 gives 48 bytes.
					int sz = ((0xFF&is.readByte()) + 1) * 3;
					apal[i] = new byte[sz];
					Launcher.readFully( is, apal[i], 0, apal[i].length );
					apalNoTransp[i] = is.readShort();
				}
			} else {
				for (int i = 0; i < palcnt; i++) {
					int realPalcnt = is.readByte() & 0xFF;
					int skipBytes = (realPalcnt + 1) * 3;
					int skipAlphaPalBytes = 2;
					is.skipBytes(skipBytes + skipAlphaPalBytes);
				}

				apal = new byte[1][];
				apalNoTransp = new short[1];
				apal[0] = mask;
				apalNoTransp[0] = (short)trnsIndex;
			}

            int cur = 0;
			SpriteSheet current;

			for (int i = 0; i < frameCount; i++)
            {
				// Each parsed frame is its own SpriteSheet instance holding position and image
				// fields only.
				current = new SpriteSheet((short) 0);

				current.key = is.readShort();
				current.refX = is.readShort();
				current.refY = is.readShort();
				// Written at cur before cur advances, so aframe stays aligned with frames even
				// when frames are filtered out.
				aframe[cur] = is.readShort();
				byte palIndex = is.readByte();
				if (mask != null)
				{
					palIndex = 0;//make all color mapped to simple palette
				}

				// A key of -1 for minKey keeps everything; maxKey is then never read.
				boolean inBounds = minKey == -1 ||
						current.key >= minKey && current.key <= maxKey;
				if (aframe[cur] != -1) // region of another frame's image
				{
					current.srcX = is.readShort();
					current.srcY = is.readShort();
					current.width = is.readShort();
					current.height = is.readShort();
				}
				else //encoded data
				{
					current.srcX = 0;
					current.srcY = 0;
					current.width = is.readShort();
					current.height = is.readShort();
					// Length of the compressed data that follows; skipped frames still need it to
					// stay aligned in the stream.
					int blen = is.readInt();

					if (inBounds)
                    {
						current.image = decodeImage(current.width, current.height,
                                apal[palIndex], apalNoTransp[palIndex],
                                is, blen);
					} else
						is.skipBytes(blen);
				}


				if (inBounds)
                {
					for (int j = 0; j < layerCount; j++)
                    {
						byte layerNodes = is.readByte();
						if (layerNodes > 0)
                        {
							if (current.extras == null)
								current.extras = new short[layerCount][];

							// Four shorts per node, so a layer of 3 nodes takes 12 entries.
							short[] layer = new short[layerNodes << 2];
							for (int ln = layerNodes, pos = 0; ln > 0; ln--, pos += 4 )
                            {
								layer[pos] = is.readShort();
								layer[pos + 1] = is.readShort();
								layer[pos + 2] = is.readShort();
								layer[pos + 3] = is.readShort();
							}

							current.extras[j] = layer;
						}
                    }//for eachlayer
				}
				else
                {
					for (int j = 0; j < layerCount; j++)
                    {
						byte numlayeritem = is.readByte();
						// Eight bytes per node, matching the four shorts read when the frame is
						// kept.
						is.skipBytes(numlayeritem << 3);
					}//for eachlayer
				}
				//paths
				is.readByte();
				byte taglen = is.readByte();
				is.skipBytes(taglen);

				if (inBounds) {
					frames[cur++] = current;
				}
			}//parse frames

			//keep only wanted frames
			if (minKey != -1) {
				// Without filtering, every frame was kept and the array is already full.
				SpriteSheet[] newFrames = new SpriteSheet[cur];
				System.arraycopy(frames, 0, newFrames, 0, cur);
				frames = newFrames;
			}

            SpriteSheet frame;
			// Referenced keys are looked up by binary search, so the kept frames must be in
			// ascending key order and the key must be among them.
			for (int i = frames.length - 1; i >= 0; i--)
            {
                //attach the referenced frame's image
				if (frames[i] != null && aframe[i] != -1)
                {
					frame = frames[findFrameIndex(aframe[i])];
					frames[i].image = frame.image;
				}
			}

			// Dropping the palette arrays and the scratch buffer lets memory be reclaimed once all
			// images exist.
			for (int i = 0; i < apal.length; i++)
				apal[i] = null;

			is.close();
		}

        data = null;
        System.gc();

		return this;
	}

	/**
	 * Releases images and layer data; frames is null afterwards, so drawFrame must not be called
	 * until frames are loaded again.
	 */
	public final void unloadFrames() {
		if (frames != null) {
			for (int i = frames.length - 1; i >= 0; i--) {
				frames[i].image = null;
				if (frames[i].extras != null) {
					for (int j = frames[i].extras.length - 1; j >= 0; j--)
						frames[i].extras[j] = null;
					frames[i].extras = null;
				}
			}
			frames = null;
		}
	}


	/**
	 * Binary search for key over frames, which must be sorted ascending; returns the position or
	 * -1. For keys 2, 5, 9 and key 9: m=1 is 5, l becomes 2, m=2 matches.
	 */
	private int findFrameIndex(int key) {
		int l = 0, h = frames.length - 1, m;
		while (l <= h) {
			m = (l + h) >> 1;
			if (frames[m].key == key)
				return m;
			else if (key > frames[m].key)
				l = m + 1;
			else
				h = m - 1;
		}
		return -1;
	}

	/**
	 * Draws frame position frame so its reference point lands on x, y. Out-of-range positions,
	 * including -1 from a failed lookup, draw nothing.
	 */
	public final void drawFrame(e g, int frame, int x, int y, int transform) {
		if (frame < 0 || frame >= frames.length)
			return;

		final SpriteSheet frm = frames[frame];

		int dx;

		// Bit 0 flips horizontally, so the reference point is measured from the right edge: width
		// 16, refX 4 gives dx = x - 11.
		if ((transform & 1) == 0)
			dx = x - frm.refX;
		else
			dx = x - (frm.width - frm.refX - 1);

		int dy;

		// Bit 1 does the same vertically, measuring refY from the bottom edge.
		if ((transform & 2) == 0)
			dy = y - frm.refY;
		else
			dy = y - (frm.height - frm.refY - 1);

		g.a(frm.image, frm.srcX, frm.srcY, frm.width, frm.height, TRANSFORMS[transform & 3], dx, dy, 0);
	}


    private short[] charIndex;

    private int[] points;
    // y origin for polylines, x velocity for slots
    public int offsetY;
    // y velocity for slots
    public int speed;
    // slot count for slot pools, x position (8.8 fixed) for slots
    public int count;
    public int[] transformed;
    public boolean mirrored;

    /**
     * Picks one of eight colors from the line's slope and direction, then passes the endpoints to
     * g.b. colors needs at least eight entries.
     */
    private static void drawGradientLine(e g, int x1, int y1, int x2,
                                         int y2, int[] colors) {
        int color = 0;
        // Shade 0 is horizontal, 16 vertical, 0..7 mostly horizontal, 8..16 mostly vertical.
        if (x1 == x2)
            color = 16;
        else if (y1 == y2)
            color = 0;
        else {
            int dx = Math.abs(x2 - x1);
            int dy = Math.abs(y2 - y1);

            // For example, (0,0) to (10,5) gives (5 << 3) / 10 = 4, color index 1.
            if (dx > dy)
                color = (dy << 3) / dx;
            else
                color = 16 - (dx << 3) / dy;
        }

        // Lines drawn leftward take the mirrored range 15..31; the same example reversed gives 27,
        // index 6.
        if (x2 < x1)
            color = 31 - color;

        if (color > 31) color = 31;

        // color table, vary by a given gradient
        g.a(colors[color >> 2]);
        g.b(x1, y1, x2, y2);
    }
    /**
     * Sequence file: a count, then per sequence a key, a loop byte and n entries of 5 bytes.
     * frameSet must already hold its frames, and sequences must be in ascending key order.
     */
    public final SpriteSheet load(final String path, SpriteSheet frameSet)
            throws IOException {
        int cnt, l;
        InputStream is;
        DataInputStream dis;

        // Set first, so the entries can be resolved against frameSet while reading.
        parent = frameSet;
        if ((is = getClass().getResourceAsStream(path)) != null) {
            dis = new DataInputStream(is);
            cnt = dis.readShort();
            children = new SpriteSheet[cnt];
            SpriteSheet sequence;

            for (int i = 0; i < cnt; i++) {
                sequence = new SpriteSheet((byte) 0);

                sequence.key = dis.readShort();
                sequence.state = dis.readByte();

                // A sequence with no entries keeps data null.
                if ((l = dis.readShort()) > 0) {
                    sequence.data = new byte[l * 5];
                    int j = 0;

                    for (int k = 0; j < l; j++, k += 5) {
                        int t = dis.readShort();
                        // Stores the frame position in frameSet, not the key; it is kept in a
                        // byte, so positions above 127 wrap negative.
                        sequence.data[k] = (byte) frameSet.findFrameIndex(t);

                        // Offsets are stored as shorts but kept in a byte, so only -128..127
                        // survive.
                        sequence.data[k + 1] = (byte) dis.readShort();// x offset
                        sequence.data[k + 2] = (byte) dis.readShort();// y offset
                        sequence.data[k + 3] = dis.readByte();// duration
                        sequence.data[k + 4] = dis.readByte();// flags
                    }
                }

                children[i] = sequence;
            }

            dis.close();
        }

        return this;
    }

    /**
     * Same binary search as findFrameIndex, over the sequences by key; they must be in ascending
     * key order.
     */
    private int findSpriteIndex (int key) {
        int l = 0, h = children.length - 1, m;

        while (l <= h)
        {
            m = (l + h) >> 1;

            if (children[m].key == key)
                return m;
            else if (key > children[m].key)
                l = m + 1;
            else
                h = m - 1;
        }

        return -1;
    }

    /**
     * Frames of a frame set, sorted by key; position, not key, is what sequences and slots store.
     */
    public SpriteSheet frames[];
    public f image;

    /**
     * Point of the frame placed at the drawing position; flips are measured from the opposite
     * edge.
     */
    private short refX, refY;
    // for slots, height holds the frame index being drawn
    private short srcX, srcY, width, height;

    /**
     * Per layer, groups of four shorts per node; a null layer or null array means no nodes.
     */
    private short[][] extras;

    // slot state
    private byte flags;
    private SpriteSheet sourceSequence;
    private byte frameIndex;
    private byte dx;
    private byte dy;
    /**
     * Updates left before the next frame; -1 holds the frame forever.
     */
    private byte delay;
    private byte animFlags;
    /**
     * Multiplier applied to every frame duration.
     */
    private byte scale;

    public SpriteSheet () {
    }

    private SpriteSheet (byte unused) {
    }

    private SpriteSheet (short unused) {
    }

    public SpriteSheet (char unused) {
    }

    /**
     * Builds a bitmap font: an image-data block passed to f.a, then a glyph count and six bytes
     * per glyph. Any read error ends loading quietly, leaving whatever was set.
     */
    public SpriteSheet(final String path) {
        try {
            DataInputStream dis = new DataInputStream(getClass()
                    .getResourceAsStream(path));
            dis.readByte(); // unused

            int l;
            byte[] d = new byte[l = dis.readInt()];
            Launcher.readFully( dis, d, 0, l );
            image = f.a(d, 0, l);
            // The stored byte is the count minus one, so 0 means one glyph.
            final int count = (dis.readByte() & 0xff) + 1;

            data = new byte[count * 6];

            // Maps the low byte of a character to its glyph's offset in data, or -1 when the font
            // has no glyph.
            charIndex = new short[256];
            for (int i = 0; i < 256; i++)
                charIndex[i] = -1;

            offsetX = 0;

            // per glyph: source x, source y, width, height, y offset, advance
            for (int i = 0, j = 0, k; i < count; i++, j += 6) {
                k = dis.readByte() & 0xff;
                data[j] = dis.readByte();
                data[j + 1] = dis.readByte();
                data[j + 2] = dis.readByte();
                data[j + 3] = dis.readByte();

                // offsetX becomes the tallest glyph height, used by drawString as the line height.
                if (data[j + 3] > offsetX )
                    offsetX = data[j + 3];

                data[j + 4] = dis.readByte();
                data[j + 5] = dis.readByte();
                // Offsets are multiples of six; the third glyph read is at 12.
                charIndex[k] = (short) j;
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the advance, the sixth glyph byte. Accent characters return 0 because drawString
     * places them over the next character instead of advancing.
     */
    public final int charWidth(char w) {
        if (w == '\u00B4' || w == '\u00A8'
                || w == '`' || w == '~'
                || w == '^') {
            return 0;
        }

        final short i;

        // Only the low byte is used, so characters above 255 map onto the same 256 entries.
        if ((i = charIndex[w & 0xff]) != -1) {
            return data[i + 5];
        }

        return 0;
    }

    /**
     * Height of the letter 'H'; the argument is ignored.
     */
    private int capHeight(char w) {
        final short i;

        if ((i = charIndex['H']) != -1) {
            return data[i + 3];
        }

        return 0;
    }

    /**
     * Width of the string; the last character counts with its glyph width
     * instead of its advance.
     */

    public final int stringWidth(String s) {
        int i = 0;
        int j = 0;
        int k = s.length();
        char c;
        short p;

        while (k != 0) {
            if (((c = (char) (s.charAt(i) & 0xff)) != '\u00B4') && (c != '\u00A8') &&
                    (c != '`') && (c != '~') && (c != '^')) {
                if ((p = charIndex[c]) != -1) {
                    j += k > 1 ? data[p + 5] : data[p + 2];
                }
            }
            i++;
            k--;
        }

        return j;
    }

    /**
     * Draws s glyph by glyph from x, y. The low nibble of align offsets x by half the width per
     * step, and the next nibble offsets y.
     */
    public final void drawString(e g, String s, int x, int y, int align) {
        int i = 0;
        int k = s.length();
        char c;
        short p, p2;

        p2 = (p = -1);

        // With width 41 and align 2, x moves left by 20 * 2 = 40, so odd widths lose one pixel.
        if ((align & 0x000F) != 0) {
            x -= ((stringWidth(s) >> 1) * (align & 0x000F));

        }

        if ((align & 0x00F0) != 0) {
            // Without 0x40, y moves up by half the line height per step; with it, the cap height
            // of 'H' sets the offset instead.
            if ((align & 0x0040) == 0) {
                y -= ((offsetX >> 1) * ((align >> 4) & 0x000F));
            } else {
                y -= capHeight('H') - 1;
            }
        }

        /* save the previous clipping */
        final int cx = g.c(), cy = g.d(), cw = g.b(), ch = g.a();

        while (k != 0) {

            if (((c = s.charAt(i)) != '\u00B4') && (c != '\u00A8') &&
                    (c != '`') && (c != '~') && (c != '^')) {
                // The glyph's rectangle sits at the pen, lowered by its y offset, and the sheet is
                // positioned so that the glyph's source cell lands there.
                if ((p = charIndex[c & 0xff]) != -1) {
                    g.e(cx, cy, cw, ch);
                    g.a(x, y + data[p + 4], data[p + 2], data[p + 3]);
                    g.a(this.image, x - (data[p] & 0xff),
                            y + data[p + 4] - data[p + 1],
                            0);

                    /* draw the pending accent over this character */
                    if (p2 != -1) {
                        // The accent's advance is aligned to the right of the base's advance: base
                        // 8, accent 4 puts it 4 pixels in. An accent with no following glyph is
                        // never drawn.
                        int ax = x + data[p + 5] - data[p2 + 5];
                        int ay = y + data[p2 + 4];
                        g.e(cx, cy, cw, ch);
                        g.a(ax, ay, data[p2 + 2], data[p2 + 3]);
                        g.a(this.image,
                                ax - (data[p2] & 0xff),
                                ay - data[p2 + 1],
                                0);
                        p2 = -1;
                    }

                    // Only drawn glyphs move the pen; accents and unknown characters do not.
                    x += data[p + 5];
                }
            } else {
                /* save the position of this compose character */
                p2 = charIndex[c];
            }
            i++;
            k--;
        }

        /* restore the clipping */
        g.e(cx, cy, cw, ch);
    }

    private SpriteSheet (boolean unused) {
    }

    /**
     * Claims a slot: slot -1 takes the first free one, and any other index is taken even if
     * running. Position is stored in 8.8 fixed point in count and offsetX, so offsetX 10 becomes
     * 2560. Velocities start at zero. Returns the slot or -1.
     */
    private int allocSlot(SpriteSheet frameSet, int slot, int flags, int offsetX, int offsetY, int speed)
    {
        SpriteSheet asl;

        if (slot == -1)
        {
            for (slot = 0; slot < count && children[slot].state != 0; slot++);
            if (slot >= count)
                return -1;
        }

        // Always true here, since -1 either found a slot or already returned.
        if (slot != -1)
        {
            asl = children[slot];
            asl.state = 2;
            // Until a sequence is started, the slot shows the frame keyed 0.
            asl.height = (short) frameSet.findFrameIndex(0);
            asl.parent = frameSet;
            asl.sourceSequence = null;
            asl.count = offsetX << 8;
            asl.offsetX = offsetY << 8;
            asl.speed = 0;
            asl.offsetY = 0;
            asl.flags = 0;
        }
        return slot;
    }
    /**
     * Builds a pool of five free slots; count, not the argument, bounds every slot loop.
     */
    public SpriteSheet(int slotCount) {
        count = 5;
        children = new SpriteSheet[count];
        for(int i = 0; i < count; i++) {
            children[i] = new SpriteSheet(false);
            children[i].state = 0;
        }
    }
    /**
     * sequenceSet is a sequence set from load, whose parent holds the frames. Returns the slot, or
     * -1 when none is free.
     */
    public final short spawn(SpriteSheet sequenceSet, int slot, int anim, int offsetX, int offsetY, int flags, int animation_flag, int speed)
    {
        // The slot's speed argument here becomes the duration multiplier in startSlot, not a
        // velocity.
        int res = allocSlot(sequenceSet.parent, slot, flags, offsetX, offsetY, 0);
        if (res != -1)
            startSlot(res, sequenceSet, anim, animation_flag, speed);

        return (short) res;
    }
    /**
     * Frees the slot at once, so it is no longer updated or drawn and allocSlot may reuse it.
     */
    public final void stopSlot(int slot)
    {
        SpriteSheet asl = children[slot];
        asl.state = 0;
    }
    /**
     * Loads the entry at frameIndex into the slot: frame position, flags, offsets and delay. When
     * the slot is mirrored, its flip bits invert those of the entry and negate the matching
     * offsets.
     */
    private static void loadSlotFrame(SpriteSheet asl)
    {
        int p = asl.frameIndex * 5;
        asl.height = (short) asl.sourceSequence.data[p];

        // the slot's mirror bits flip the frame's own flags
        asl.flags = (byte)(asl.sourceSequence.data[p + 4] ^ (asl.animFlags & 3));

        asl.dx = asl.sourceSequence.data[p + 1];
        asl.dy = asl.sourceSequence.data[p + 2];

        // mirror the frame offsets along with the slot
        if ((asl.animFlags & 1 ) != 0)
            asl.dx = (byte)(- asl.dx);

        if ((asl.animFlags & 2) != 0)
            asl.dy = (byte) (- asl.dy);

        // Duration 3 with scale 2 gives 6 updates; a product of 0 advances on every update, and
        // values above 127 wrap in the byte.
        asl.delay = (byte)(asl.sourceSequence.data[p + 3] * asl.scale);
    }

    /**
     * Points the slot at sequence key seq in sequenceSet and shows its first entry at once.
     */
    private void startSlot(int slot, SpriteSheet sequenceSet, int seq, int animation_flag, int speed)
    {
        SpriteSheet asl = children[slot];

        asl.state = 2;
        asl.parent = sequenceSet.parent;
        // seq must be a key in sequenceSet.children, or the -1 lookup fails when indexed.
        asl.sourceSequence = sequenceSet.children[sequenceSet.findSpriteIndex(seq)];
        asl.animFlags = (byte)animation_flag;
        asl.scale = (byte)speed;
        asl.frameIndex = 0;

        loadSlotFrame(asl);
    }

    /**
     * Moves every running slot by its velocity, then counts down its delay and advances the
     * sequence. A slot with no sequence only moves.
     */
    public final void updateSlots()
    {
        for (int i = count - 1; i >= 0; i--)
        {
            if (children[i].state == 2)
            {
                final SpriteSheet asl = children[i];
                asl.count += asl.offsetY;
                asl.offsetX += asl.speed;
                if (asl.sourceSequence != null)
                {
                    if (asl.delay > 0)
                        --asl.delay;

                    // A held frame has delay -1, which neither counts down nor reaches 0, so it
                    // stays until restarted.
                    if (asl.delay == 0)
                    {
                        // The loop byte of the sequence decides what happens after its last entry.
                        if (++asl.frameIndex >= (asl.sourceSequence.data.length / 5 ))
                        {
                            if (asl.sourceSequence.state == -1)
                                // sequence does not loop
                                switch (asl.animFlags & 240)
                                {
                                    // A finished slot is neither drawn nor reused by allocSlot
                                    // until stopSlot frees it.
                                    case 16:
                                        asl.state = 1; /*finished*/
                                        continue;
                                    case 32:
                                        // hold the last frame
                                        --asl.frameIndex;
                                        asl.delay = -1;
                                        continue;
                                    default:
                                        asl.state = 0;
                                        continue;
                                }
                            else
                            {
                                // Restarts at the loop frame: in a 4-entry sequence looping to 1,
                                // entry 3 is followed by entry 1.
                                asl.frameIndex = asl.sourceSequence.state;
                            }
                        }
                        loadSlotFrame(asl);
                    }
                }
            }//useslot
        }//next slot
    }

    /**
     * Draws each running slot at its whole-pixel position plus the current entry's offsets, using
     * the entry's flags as flip bits.
     */
    public final void renderSlots(e g) {
        SpriteSheet asl;
        for (short i = 0; i < count; i++) {
            if ((asl = children[i]).state == 2) {
                asl.parent.drawFrame(g, asl.height, (asl.count >> 8) + asl.dx, (asl.offsetX >> 8) + asl.dy, asl.flags);
            }
        }
    }
    /**
     * The array holds x, y pairs; it is kept, not copied.
     */
    public SpriteSheet(int[] paths) {
        points = paths;
    }
    /**
     * mirrored is set before applyTransform, which reads it; the angle is also kept in speed and
     * count.
     */
    public final void setup(int x,int y, int angle, boolean mirror)
    {
        transformed = new int[points.length];
        offsetX = x;
        offsetY = y;
        speed = count = angle;
        mirrored = mirror;
        applyTransform(angle);
    }

    /**
     * Rebuilds transformed from points each call, so repeated calls do not accumulate.
     */
    public final void applyTransform(int angle)
    {
        System.arraycopy(points, 0, transformed, 0, points.length);
        for (int i = 0; i < transformed.length; i += 2)
        {
            if (mirrored)
                transformed[i] = -transformed[i];
            // Mirroring negates x before App.rotate runs, so the shape is flipped in its own frame
            // first.
            App.rotate(transformed, i, angle);
            // Multiplying by 5888 and shifting by 8 scales by 23: a point of 1 becomes 23 units,
            // where 256 units make one pixel once the origin is added.
            transformed[i] = (transformed[i] * (int)(23.0 * 256)) >> 8;
            transformed[i + 1] = (transformed[i + 1] * (int)(23.0 * 256)) >> 8;
        }
    }

    /**
     * Draws a closed outline through all transformed points, ending back at the first; needs at
     * least one pair. With colors null, lines go straight to g.b.
     */
    public final void drawPolyline(final e g, final int[] colors)
    {
        int x1, x2;
        int y1, y2;
        int startx = 0, starty = 0;
        final int len = transformed.length;

        startx = x1 =  (offsetX + transformed[0]) >> 8 ;
        starty = y1 =  (this.offsetY + transformed[1]) >> 8;

        for (int i = 2; i < len; i += 2)
        {
            x2 = (offsetX + transformed[i]) >> 8;
            y2 = (this.offsetY +  transformed[i + 1]) >> 8;

            if (colors != null)
            {
                // Mirrored shapes pass endpoints reversed, so the direction-dependent shade
                // mirrors with the shape.
                if (!mirrored)
                    drawGradientLine(g, x1, y1, x2, y2, colors);
                else
                    drawGradientLine(g, x2, y2, x1, y1, colors);
            }
            else
                g.b(x1, y1, x2, y2);

            x1 = x2;
            y1 = y2;
        }

        if (colors != null)
        {
            if (!mirrored)
                drawGradientLine(g, x1, y1, startx, starty, colors);
            else
                drawGradientLine(g, startx, starty, x1, y1, colors);
        }
        else
            g.b(x1, y1, startx, starty);
    }

    /**
     * Fills the polygon as a fan of triangles from the first vertex, (0,1,2), (0,2,3) and so on,
     * each passed to g.a; needs at least two pairs, and with three or fewer points no triangle is
     * passed.
     */
    public final void fillPolygon(final e g)
    {
        int x1, x2, x3;
        int y1, y2, y3;
        final int len = transformed.length;
        x1 = (offsetX + transformed[0]) >> 8;
        y1 = (this.offsetY + transformed[1]) >> 8;
        x2 = (offsetX + transformed[2]) >> 8;
        y2 = (this.offsetY + transformed[3]) >> 8;

        for (int i = 4; i < len; i += 2)
        {
            x3 = (offsetX + transformed[i]) >> 8;
            y3 = (this.offsetY + transformed[i + 1]) >> 8;

            g.a(x1, y1, x2, y2, x3, y3);

            x2 = x3;
            y2 = y3;
        }
    }
}
