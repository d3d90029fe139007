/*
 * Builds .td0 images byte by byte in the shared body buffer, saves them to temporary files, and
 * checks what TD0DiskImage reports and writes. The helpers append track and sector records to
 * body, and td0 wraps them in a header, an optional comment block and an end mark, then empties
 * body. So each image's tracks must be appended just before its td0 call.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TD0DiskImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	private void bytes(int... v) {
		for(int x : v)
			body.write(x);
	}

	private void track(int spt, int cyl, int head) {
		bytes(spt, cyl, head, 0);
	}

	// data is the type byte and what follows it
	private void sector(int cyl, int head, int sec, int sln, int... data) {
		// The data length goes in low byte first, so 129 bytes of data become 129, 0.
		bytes(cyl, head, sec, sln, 0, 0, data.length & 0xff, data.length >> 8);
		bytes(data);
	}

	private void fillTrack(int cyl, int head, int spt, int sln) {
		track(spt, cyl, head);
		// Each sector is type 1 with count 64 << sln and a two-byte 0xe5 pattern; with sln 0 that
		// is 64 copies filling 128 bytes.
		for(int s = 1; s <= spt; ++s)
			sector(cyl, head, s, sln, 1, 64 << sln, 0, 0xe5, 0xe5);
	}

	// Writes header, comment block (version 21 on), the tracks built so far and the end mark.
	private File td0(String sig, int vers, int dtype) throws IOException {
		byte[] tracks = body.toByteArray();
		body.reset();
		bytes(sig.charAt(0), sig.charAt(1), 0, 0, vers, 0, dtype, 0, 0, 1, 0, 0);
		if(vers >= 21) {
			// The 10 matches the ten characters of the label written next. reportsLabel expects
			// 86, 4, 14, 9, 5, 7 to show as 04/14/1986 09:05:07.
			bytes(0, 0, 10, 0, 86, 4, 14, 9, 5, 7);
			bytes("disk one\0\0".chars().toArray());
		}
		body.write(tracks, 0, tracks.length);
		// A track record with 0xff as its sector count ends the image.
		bytes(0xff, 0, 0, 0);
		File f = tmp.newFile();
		Files.write(f.toPath(), body.toByteArray());
		body.reset();
		return f;
	}

	@Test
	public void opensGoodImage() throws IOException {
		fillTrack(0, 0, 4, 0);
		File f = td0("TD", 21, 0);
		TD0DiskImage img = new TD0DiskImage(f, false);
		assertFalse(img.isError());
		assertEquals(f.length(), img.length());
	}

	@Test
	public void reportsGeometry() throws IOException {
		for(int t = 0; t < 77; ++t)
			fillTrack(t, 0, 26, 0);
		TD0DiskImage img = new TD0DiskImage(td0("TD", 21, 2), false);
		assertEquals(8, img.mediaSize());
		assertEquals(1, img.numSides());
		assertEquals(77, img.numTracks());
		assertEquals(26, img.sectorsPerTrack());
		assertEquals(128, img.sectorSize());
		assertFalse(img.interlaced());
		// 77 tracks × 26 sectors × 128 bytes = 256256.
		assertEquals(256256, img.capacity());
		for(int t = 0; t < 40; ++t)
			fillTrack(t, 0, 26, 0);
		assertEquals(5, new TD0DiskImage(td0("TD", 21, 0), false).mediaSize());
	}

	@Test
	public void reportsLabel() throws IOException {
		fillTrack(0, 0, 4, 0);
		assertEquals("04/14/1986 09:05:07\ndisk one", new TD0DiskImage(td0("TD", 21, 0), false).getTitle());
		fillTrack(0, 0, 4, 0);
		assertEquals("unlabelled", new TD0DiskImage(td0("TD", 20, 0), false).getTitle());
	}

	@Test
	public void overlaysSectorsInBothLayouts() throws IOException {
		for(boolean interlaced : new boolean[] { true, false }) {
			for(int t = 0; t < 2; ++t)
				for(int s = 0; s < 2; ++s) {
					int tag = 16 * (t * 2 + s + 1);
					// Index 0 stays 0, the raw type byte, ahead of 128 data bytes.
					int[] raw = new int[129];
					for(int i = 0; i < 128; ++i)
						raw[i + 1] = (tag + i) & 0xff;
					track(3, t, s);
					sector(t, s, 1, 0, raw);
					sector(t, s, 3, 0, 1, 64, 0, tag + 3, tag + 3);
					// Sectors are stored in the order 1, 3, 2, so overlay must place them by
					// sector number; this type 2 record must expand to 128 bytes of tag + 2.
					sector(t, s, 2, 0, 2, 0, 2, tag + 2, tag + 2, 1, 63, tag + 2, tag + 2);
				}
			File out = tmp.newFile();
			TD0DiskImage img = new TD0DiskImage(td0("TD", 21, 0), interlaced);
			// Counts this process's open descriptors under /proc/self/fd before and after overlay
			// to check that it closes the image file.
			int open = new File("/proc/self/fd").list().length;
			assertTrue(img.overlay(out));
			assertEquals("the image file is closed", open, new File("/proc/self/fd").list().length);
			byte[] disk = Files.readAllBytes(out.toPath());
			assertEquals(4 * 384, disk.length);
			for(int t = 0; t < 2; ++t)
				for(int s = 0; s < 2; ++s) {
					int tag = 16 * (t * 2 + s + 1);
					// Interlaced keeps both sides of a cylinder together; otherwise all of side 0
					// comes first. For example, t 1, s 0 starts at 768 when interlaced but at 384
					// when not.
					int track = (interlaced ? t * 2 + s : s * 2 + t) * 384;
					for(int sec = 1; sec <= 3; ++sec)
						for(int i = 0; i < 128; ++i)
							assertEquals((sec == 1 ? tag + i : tag + sec) & 0xff,
								disk[track + (sec - 1) * 128 + i] & 0xff);
				}
		}
	}

	private static void assertRefused(File f) throws IOException {
		TD0DiskImage img = new TD0DiskImage(f, false);
		assertTrue(img.isError());
		assertFalse(img.overlay(new File(f.getPath() + ".img")));
	}

	@Test
	public void refusesBadImages() throws IOException {
		// not a .td0 file
		File text = tmp.newFile();
		Files.write(text.toPath(), "not a disk image".getBytes());
		assertRefused(text);
		// advanced compression
		fillTrack(0, 0, 4, 0);
		assertRefused(td0("td", 21, 0));
		// a later track with another sector count, then another sector size
		fillTrack(0, 0, 4, 0);
		fillTrack(1, 0, 5, 0);
		assertRefused(td0("TD", 21, 0));
		fillTrack(0, 0, 4, 0);
		fillTrack(1, 0, 4, 1);
		assertRefused(td0("TD", 21, 0));
		// an unknown data type
		fillTrack(0, 0, 4, 0);
		track(4, 1, 0);
		sector(1, 0, 1, 0, 3, 0);
		assertRefused(td0("TD", 21, 0));
		// a fill running past its sector
		fillTrack(0, 0, 2, 0);
		track(2, 1, 0);
		sector(1, 0, 1, 0, 1, 64, 0, 0xe5, 0xe5);
		sector(1, 0, 2, 0, 1, 65, 0, 0xe5, 0xe5);
		assertRefused(td0("TD", 21, 0));
		// raw data cut short by the end of the file
		fillTrack(0, 0, 2, 0);
		track(2, 1, 0);
		sector(1, 0, 1, 0, 1, 64, 0, 0xe5, 0xe5);
		// This sector header claims 129 bytes, but only four follow before the end mark.
		bytes(1, 0, 2, 0, 0, 0, 129, 0, 0, 1, 2, 3);
		assertRefused(td0("TD", 21, 0));
	}
}
