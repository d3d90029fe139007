/*
 * Geometry of a floppy disk image.
 */
public interface DiskImage {
	int mediaSize();
	int numSides();
	int numTracks();
	int sectorsPerTrack();
	int sectorSize();
	boolean interlaced();
	/**
	 * Total bytes; for 1 side of 77 tracks, 26 × 128: 256256.
	 */
	int capacity();
}
