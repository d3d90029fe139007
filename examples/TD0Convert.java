/*
 * Opens the .td0 image named first, prints its label and geometry, then writes the raw disk image
 * to the second path. It exits with status 1 on too few arguments, on an image flagged as an
 * error, or on a failed overlay.
 */
import java.io.File;

/*
 * Convert a .td0 image into a raw disk image:
 *   java -cp target/classes examples/TD0Convert.java IN.td0 OUT.img [-i]
 */
public class TD0Convert {
	public static void main(String[] args) {
		if(args.length < 2) {
			System.err.format("usage: TD0Convert IN.td0 OUT.img [-i]\n");
			System.exit(1);
		}
		// Only a third argument of exactly -i selects the interlaced layout.
		boolean interlaced = args.length > 2 && args[2].equals("-i");
		TD0DiskImage td0 = new TD0DiskImage(new File(args[0]), interlaced);
		if(td0.isError()) {
			System.err.format("not a usable .td0 image: %s\n", args[0]);
			System.exit(1);
		}
		System.out.println(td0.getTitle());
		System.out.format("media: %d\n", td0.mediaSize());
		System.out.format("sides: %d\n", td0.numSides());
		System.out.format("tracks: %d\n", td0.numTracks());
		System.out.format("sectors: %d\n", td0.sectorsPerTrack());
		System.out.format("sector size: %d\n", td0.sectorSize());
		System.out.format("interlaced: %b\n", td0.interlaced());
		System.out.format("capacity: %d\n", td0.capacity());
		if(!td0.overlay(new File(args[1])))
			System.exit(1);
	}
}
