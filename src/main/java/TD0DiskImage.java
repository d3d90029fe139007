/*
 * Loads a whole .td0 image into memory, checks its signature and header, and walks every track
 * once to learn the geometry: sectors per track, sector size, track and side counts, and the
 * sector numbering of the first track. The constructor runs check, which stores the header fields
 * and calls getTrack with a null file for each track. Later, overlay repeats the same track walk
 * from trkStart with an open file. Each sector's raw, fill-word or block-encoded data is expanded
 * at an offset computed from that geometry, and the DiskImage getters report the learned values.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TD0DiskImage implements DiskImage {
	private byte[] img = null;
	/**
	 * Sector numbers in the order they appear on the first track; sector s of every track is
	 * placed using sectbl[s], so all tracks are laid out with the first track's ordering.
	 */
	private int[] sectbl;
	private int nsec;
	/**
	 * Lowest sector number on the first track; a sector's position is sectbl[s] - sec0, so with
	 * numbering from 1, sector 1 lands at offset 0.
	 */
	private int sec0;
	private int nbyt;
	/**
	 * Step between the first two sector numbers of the first track, e.g. 2 for sectors numbered
	 * 1,3,5.
	 */
	private int lat;
	/**
	 * ntrk and nsid grow during the scanning pass to the highest track and side seen plus one.
	 */
	private int ntrk;
	private int nsid;
	private boolean density;
	private boolean interlaced;
	/**
	 * Scratch buffer for fill words, allocated on first use with nbyt bytes.
	 */
	private byte[] sb= null;
	String label;
	int media;
	/**
	 * Offset of the first track record, just past the header and any comment block.
	 */
	int trkStart;
	int version;


	public TD0DiskImage(File f,boolean interlaced) {
		byte[] b;
		try {
			// The whole file is read at once; this test accepts either letter case, and check then
			// rejects the lowercase form.
			b= new byte[(int)f.length()];
			FileInputStream fd= new FileInputStream(f);
			fd.read(b);
			fd.close();
			if(b.length < 4 ||
				Character.toUpperCase(b[0]) != 'T' ||
				Character.toUpperCase(b[1]) != 'D' ||
				b[2] != 0)
				return;		// not .td0 file
		} catch(Exception e) {
			return;	// error opening .td0 file
		}
		// An nsec of zero tells getTrack that the next track is the first one, and that its
		// geometry should be recorded.
		nsec = 0;
		if(!check(b))
			return;
		// img is assigned only after check succeeds, so isError reports any failure above.
		img = b;
		this.interlaced = interlaced;
		// The track count from the scan overrides the drive-type guess made in check: 77 tracks
		// gives 8, and 40 or 80 gives 5; any other count keeps the header value.
		if(ntrk==77)
			media = 8;
		else if(ntrk == 40 || ntrk == 80)
			media = 5;
	}

	public boolean isError() {
		return img == null;
	}

	public int length() {
		return img == null ? 0 : img.length;
	}

	/*
	 * Input .td0 disc image block data structures
	 */
	class TD0Track {
		static final int sizeof=4;
		public int spt;			// sectors per track
		public int ptrk;		// physical track number
		public int psid;		// physical side number
		public int crc;

		public TD0Track(byte[] b, int p) {
			spt = b[p++] & 0xff;
			ptrk = b[p++] & 0xff;
			psid = b[p++] & 0xff;
			crc = b[p++] & 0xff;
		}
	}

	class TD0Sector {
		static final int sizeof=8;
		public int trk;
		public int sid;
		public int sec;
		public int sln;		// sector size= (1 << sln) * 128
		public int syn;
		public int crc;
		/**
		 * Little-endian 16-bit length of this sector's data record, counted from its encoding type
		 * byte, since getTrack skips by it from that byte.
		 */
		public int len;

		public TD0Sector(byte[] b, int p) {
			trk = b[p++] & 0xff;
			sid = b[p++] & 0xff;
			sec = b[p++] & 0xff;
			sln = b[p++] & 0xff;
			syn = b[p++] & 0xff;
			crc = b[p++] & 0xff;
			len = b[p++] & 0xff;
			len |= (b[p++] & 0xff) << 8;
		}
	}

	/**
	 * Literal run inside an encoding-2 sector: one length byte followed by that many data bytes.
	 */
	class TD0Data20 {
		static final int sizeof=1;
		public int len;
		public int _offset;		// offset to byte stream

		public TD0Data20(byte[] b, int p) {
			len = b[p++] & 0xff;
			_offset = p;
		}
	}

	/**
	 * Repeat block inside an encoding-2 sector: a one-byte count and a little-endian fill word,
	 * producing len_2 * 2 bytes.
	 */
	class TD0Data21 {
		static final int sizeof=3;
		public int len_2;
		public int fil;

		public TD0Data21(byte[] b, int p) {
			len_2 = b[p++] & 0xff;
			fil = b[p++] & 0xff;
			fil |= (b[p++] & 0xff) << 8;
		}
	}

	/**
	 * Block header inside an encoding-2 sector: type 0 is a literal run and type 1 a repeated
	 * word.
	 */
	class TD0Data2 {
		static final int sizeof=1;
		public int typ;
		public int _offset;		// offset to the data following the type

		public TD0Data2(byte[] b, int p) {
			typ = b[p++] & 0xff;
			_offset = p;
		}
	}

	/**
	 * Encoding 1: a 16-bit repeat count and a 16-bit fill word.
	 */
	class TD0Data1 {
		static final int sizeof=4;
		public int len_2;
		public int fil;

		public TD0Data1(byte[] b, int p) {
			len_2 = b[p++] & 0xff;
			len_2 |= (b[p++] & 0xff) << 8;
			fil = b[p++] & 0xff;
			fil |= (b[p++] & 0xff) << 8;
		}
	}

	/**
	 * Encoding type byte that starts each sector's data: 0 raw, 1 fill word, 2 block sequence.
	 */
	class TD0Data {
		static final int sizeof=1;
		public int typ;
		public int _offset;		// offset to the data following the type

		public TD0Data(byte[] b, int p) {
			typ = b[p++] & 0xff;
			_offset = p;
		}
	}

	private static boolean fits(byte[] b, int p, int n) {
		// Compares p against b.length - n instead of adding p + n, so a huge n such as
		// Integer.MAX_VALUE fails the check instead of wrapping negative.
		return p >= 0 && n >= 0 && p <= b.length - n;
	}

	/*
	 * fill buffer with 16 bit fillword
	 */
	private void fillShorts(int v, int count) {
		if(sb == null)
			sb= new byte[nbyt];
		int i= 0;
		// Stops at nbyt bytes even if count is larger, and bytes past count * 2 keep older
		// contents, so callers write only the first count * 2 bytes.
		for(; i < nbyt && count > 0; --count) {
			sb[i++]= (byte)(v & 0xff);
			sb[i++]= (byte)((v >> 8) & 0xff);
		}
	}


	/**
	 * Scan the image looking for a track
	 * @param  b    the image buffer to scan
	 * @param  start    the offset in the image to begin the scan
	 * @param  file     the file to write to (scanning pass otherwise)
	 * @return   length of track in file, 0 at end of data, -1 on error
	 */
	private int getTrack(byte[] b, int start, RandomAccessFile file) {
		TD0Track track;

		int p = start;
		try {
			// Reading past the end of b throws; this is treated as end of data, not as an error.
			track = new TD0Track(b, p);
		} catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
		p += TD0Track.sizeof;
		if(track.spt == 255)	// eoi
			return 0;
		TD0Sector sector;
		try {
			// The first sector header is read without advancing p, so the loop below reads it
			// again as sector 0.
			sector = new TD0Sector(b, p);
		} catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
		if(track.spt == 1) {
			System.err.format("Nonsense track - assuming end of data\n");
			return 0;
		}
		int spt = track.spt;
		// Only the low two bits of the size code count, so sizes are 128 to 1024; e.g. code 2
		// gives 128 << 2 = 512.
		int ssz = 128 << (sector.sln & 3);
		int trk = sector.trk;
		int sid = sector.sid;
		// A first sector number at or past spt is taken to encode side 1.
		if(sector.sec >= spt)		// sector number explicit
			sid = 1;
		int minsec = -1;
		// The first track fixes the geometry, and a non-negative minsec marks it as the track
		// whose sector numbers are recorded instead of its data being decoded.
		if(nsec == 0) {
			nsec = spt;
			nbyt = ssz;
			lat = 1;
			sectbl= new int[nsec];
			minsec = spt;
		} else if(nsec != spt || nbyt != ssz) {
			System.err.format("SPT/SSZ mismatch in TD0 file trk %d (%d,%d):(%d,%d)\n",
				trk, spt, ssz, nsec, nbyt);
			System.err.format("dump %d: track %d %d %d\n",
				start, track.spt, track.ptrk, track.psid);
			System.err.format("dump %d: sector %d %d %d %d %d\n",
				p, sector.trk, sector.sid, sector.sec,
				sector.sln, sector.len);
			return -1;
		}
		// Only the scanning pass grows the counts, so overlay computes tkoff with the final ntrk
		// and nsid.
		if(file == null) {
			if(trk >= ntrk)
				ntrk = trk + 1;
			if(sid >= nsid)
				nsid = sid + 1;
		}
		long tkoff;
		// E.g. trk 2, sid 1, spt 10, ssz 512: interlaced with nsid 2 gives (2*2+1)*5120 = 25600;
		// otherwise, with ntrk 40, it gives (1*40+2)*5120 = 215040.
		if(interlaced)
			tkoff = ((long)trk * nsid + sid) * spt * ssz;
		else
			tkoff = ((long)sid * ntrk + trk) * spt * ssz;
		for(int s = 0; s < spt; ++s) {

			TD0Data data;
			if(!fits(b, p, TD0Sector.sizeof)) {
				System.err.format("Truncated TD0 file @ %d\n", p);
				return -1;
			}
			TD0Sector current = new TD0Sector(b, p);
			p += TD0Sector.sizeof;
			// Runs on every track during overlay, and during the scan on every track but the
			// first, which only gathers sector numbers; the first track's data is therefore
			// checked only when overlaying.
			if(file != null || minsec < 0) {		// write it
				if(sectbl[s] < sec0 || sectbl[s] - sec0 >= spt) {
					System.err.format("Sector number out of range in TD0 file: %d\n",
						sectbl[s]);
					return -1;
				}
				int secOffset = (sectbl[s] - sec0) * ssz;
				// fileOffset moves forward through the sector as pieces are produced, and
				// sectorEnd keeps each piece inside the sector.
				long fileOffset = tkoff + secOffset;
				long sectorEnd = fileOffset + ssz;
				if(!fits(b, p, TD0Data.sizeof)) {
					System.err.format("Truncated TD0 file @ %d\n", p);
					return -1;
				}
				data = new TD0Data(b, p);
				switch(data.typ) {
				case 0:
					if(!fits(b, data._offset, ssz)) {
						System.err.format("Format error: data out of range @ %d\n", p);
						return -1;
					}
					if(file != null) {
						try {
							file.seek(fileOffset);
							file.write(b, data._offset, ssz);
						} catch(Exception e) {
							e.printStackTrace();
							return -1;
						}
					}
					fileOffset += ssz;
					p += current.len;
					break;
				case 1:
					if(!fits(b, data._offset, TD0Data1.sizeof)) {
						System.err.format("Format error: data out of range @ %d\n", p);
						return -1;
					}
					TD0Data1 data1 = new TD0Data1(b, data._offset);
					// Keeps the fill inside the sector, which also keeps it inside the nbyt-sized
					// fill buffer.
					if(data1.len_2 * 2 > sectorEnd - fileOffset) {
						System.err.format("Format error: data out of range @ %d\n", p);
						return -1;
					}
					if(file != null) {
						try {
							fillShorts(data1.fil, data1.len_2);
							file.seek(fileOffset);
							file.write(sb, 0, data1.len_2 * 2);
						} catch(Exception e) {
							e.printStackTrace();
							return -1;
						}
					}
					fileOffset += data1.len_2 * 2;
					p += current.len;
					break;
				case 2:
					int dataStart = p;
					// Starts one byte past p, at the first block after the type byte; the loop
					// ends once current.len bytes of blocks have been consumed.
					for(p++; p - dataStart < current.len; ) {
						if(!fits(b, p, TD0Data2.sizeof)) {
							System.err.format("Format error: data out of range @ %d\n", p);
							return -1;
						}
						TD0Data2 data2 = new TD0Data2(b, p);
						switch(data2.typ) {
						case 0:
							if(!fits(b, data2._offset, TD0Data20.sizeof)) {
								System.err.format("Format error: data out of range @ %d\n", p);
								return -1;
							}
							TD0Data20 data20 = new TD0Data20(b, data2._offset);
							if(!fits(b, data20._offset, data20.len) ||
									data20.len > sectorEnd - fileOffset) {
								System.err.format("Format error: data out of range @ %d\n", p);
								return -1;
							}
							if(file != null) {
								try {
									file.seek(fileOffset);
									file.write(b, data20._offset, data20.len);
								} catch(Exception e) {
									e.printStackTrace();
									return -1;
								}
							}
							fileOffset += data20.len;
							// Skips the block type byte, the length byte and the literal bytes;
							// e.g. a run of 5 moves p by 7.
							p += data20.len + TD0Data20.sizeof + TD0Data2.sizeof;
							break;
						case 1:
							if(!fits(b, data2._offset, TD0Data21.sizeof)) {
								System.err.format("Format error: data out of range @ %d\n", p);
								return -1;
							}
							TD0Data21 data21 = new TD0Data21(b, data2._offset);
							if(data21.len_2 * 2 > sectorEnd - fileOffset) {
								System.err.format("Format error: data out of range @ %d\n", p);
								return -1;
							}
							if(file != null) {
								try {
									fillShorts(data21.fil, data21.len_2);
									file.seek(fileOffset);
									file.write(sb, 0, data21.len_2 * 2);
								} catch(Exception e) {
									e.printStackTrace();
									return -1;
								}
							}
							fileOffset += data21.len_2 * 2;
							// A repeat block always takes 4 bytes: the type, the count and the
							// two-byte word.
							p += TD0Data21.sizeof + TD0Data2.sizeof;
							break;
						default:
							System.err.format("Format error type 2: %02x @ %d\n",
							                  data2.typ, p);
							return -1;
						}
					}
					break;
				default:
					System.err.format("Format error type 0: %02x @ %d\n",
					                  data.typ, p - start);
					return -1;
				}
			} else {
				// Scan of the first track: keep each sector's number and skip its data.
				sectbl[s] = current.sec;
				if(s == 1)
					lat = sectbl[1] - sectbl[0];
				if(current.sec < minsec)
					minsec = current.sec;
				p += current.len;
			}
		}
		// sec0 is set from the first track only, since minsec stays -1 on later tracks.
		if(file == null && minsec >= 0)
			sec0 = minsec;
		// Bytes consumed by this track record, which callers add to their offset.
		return(p - start);
	}

	/*
	 * Input .td0 disk image file
	 */
	class TD0Header {
		static final int sizeof=12;
		public int vers;		// version of input program
		public int dens;    // density
		public int dtype;	// drive type
		public int tdens;	// tracking flags
		public int dos;

		public int surf;	// surfaces
		public int crc;

		public TD0Header(byte[] b, int p) {
			p += 4;
			vers = b[p++] & 0xff;
			dens = b[p++] & 0xff;
			dtype = b[p++] & 0xff;
			tdens = b[p++] & 0xff;
			dos = b[p++] & 0xff;
			surf = b[p++] & 0xff;
			crc = b[p++] & 0xff;
			crc |= (b[p++] & 0xff) << 8;
		}
	}

	class TD0Header2 {
		static final int sizeof=10;
		int crc;
		int len;
		int yr, mo, dy;
		int hr, mn, se;

		public TD0Header2(byte[] b, int p) {
			crc = b[p++] & 0xff;
			crc |= (b[p++] & 0xff) << 8;
			len = b[p++] & 0xff;
			len |= (b[p++] & 0xff) << 8;
			yr = b[p++] & 0xff;
			mo = b[p++] & 0xff;
			dy = b[p++] & 0xff;
			hr = b[p++] & 0xff;
			mn = b[p++] & 0xff;
			se = b[p++] & 0xff;
		}
	}

	/**
	 * Check the header and scan through file.
	 */
	private boolean check(byte b[]) {
		if(b[0] == 't' && b[1] == 'd') {
			System.err.format("Advance compression TD0 not supported\n");
			return false;
		}
		if(!fits(b, 0, TD0Header.sizeof))
			return false;
		int i = 0;
		TD0Header header = new TD0Header(b, i);
		i += TD0Header.sizeof;
		// Version 21 and later add a comment block: a 10-byte header whose len gives the length of
		// the text that follows.
		if(header.vers >= 21) {
			if(!fits(b, i, TD0Header2.sizeof))
				return false;
			TD0Header2 header2 = new TD0Header2(b, i);
			i += TD0Header2.sizeof;
			if(!fits(b, i, header2.len))
				return false;
			int len = header2.len;
			// Trailing zero bytes are dropped from the comment text.
			while(len > 0 && b[i + len - 1] == 0)
				--len;
			// The year is stored as an offset from 1900.
			label= String.format("%02d/%02d/%04d %02d:%02d:%02d\n",
				header2.mo, header2.dy, header2.yr+1900,
				header2.hr, header2.mn, header2.se);
			label += new String(b, i, len);
			i += header2.len;
		} else {
			label= "unlabelled";
		}
		version= header.vers;
		media= (header.dtype == 2) ? 5 : 8;
		density= (header.tdens&1) != 0;
		trkStart= i;
		// Stops on an end marker, at the end of the buffer, or with failure on a malformed track.
		for(;;) {
			int trklen = getTrack(b, i, null);
			if(trklen < 0)
				return false;
			if(trklen == 0)
				break;
			i += trklen;
			if(i >= b.length)
				break;
		}
		return true;
	}

	/*
	 * copy bytes from td0 to image file
	 */

	public boolean overlay(File file) {
		if(img == null)
			return false;
		RandomAccessFile rfile = null;
		try {
			// Mode "rw" creates the file if it is absent; only sector positions present in the
			// image are written, and other bytes are left as they were.
			rfile = new RandomAccessFile(file,"rw");
		} catch(Exception e) {
			return false;
		}
		int i = trkStart;
		// Try-with-resources closes the file on every return path.
		try(RandomAccessFile f = rfile) {
			for(;;) {
				int trklen = getTrack(img,i,f);
				if(trklen < 0)
					return false;
				if(trklen == 0)
					break;
				i += trklen;
				if(i >= img.length)
					break;
			}
		} catch(IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public int mediaSize() {
		return media;
	}

	@Override
	public int numSides() {
		return nsid;
	}

	@Override
	public int numTracks() {
		return ntrk;
	}

	@Override
	public int sectorsPerTrack() {
		return nsec;
	}

	@Override
	public int sectorSize() {
		return nbyt;
	}

	@Override
	public boolean interlaced() {
		return interlaced;
	}

	@Override
	public int capacity() {
		// E.g. 2 sides, 80 tracks, 9 sectors of 512 bytes gives 737280.
		return nsid * ntrk * nsec * nbyt;
	}

	public String getTitle() {
		return label;
	}
}
