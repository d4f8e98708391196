package au.com.beltevio;

import au.com.beltevio.nifti.NiftiHeader;
import au.com.beltevio.nifti.NiftiReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

/**
 * Volumes made by hand for the tests.
 */
public class TestVolumes {

	public interface Voxel {
		int at(int x, int y, int z);
	}

	/**
	 * An int16 volume with voxel (x, y, z) = v, under a header with the given sform rows.
	 */
	public static ImagePlus volume(float[][] sform, int w, int h, int d, Voxel v) {
		ImageStack stack = new ImageStack(w, h);
		for (int z = 0; z < d; z++) {
			ShortProcessor ip = new ShortProcessor(w, h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					ip.set(x, y, v.at(x, y, z));
				}
			}
			stack.addSlice("", ip);
		}
		ImagePlus imp = new ImagePlus("", stack);
		NiftiHeader hdr = new NiftiHeader();
		hdr.datatype = NiftiReader.DT_INT16;
		hdr.sform_code = 1;
		hdr.srow_x = sform[0];
		hdr.srow_y = sform[1];
		hdr.srow_z = sform[2];
		imp.setProperty("nifti", hdr);
		return imp;
	}

	/**
	 * Writes hdr to path (a .hdr) and the 16-bit data of imp to the .img beside it, in that order.
	 */
	public static void writePair(String path, NiftiHeader hdr, ImagePlus imp, ByteOrder order) throws IOException {
		ByteBuffer h = ByteBuffer.allocate(NiftiHeader.SIZE).order(order);
		hdr.write(h);
		Files.write(Paths.get(path), h.array());
		ByteBuffer data = ByteBuffer.allocate(2 * imp.getWidth() * imp.getHeight() * imp.getStackSize()).order(order);
		for (int i = 1; i <= imp.getStackSize(); i++) {
			for (short s : (short[]) imp.getStack().getPixels(i)) {
				data.putShort(s);
			}
		}
		Files.write(Paths.get(path.replace(".hdr", ".img")), data.array());
	}

	/**
	 * A 16-bit header for a .hdr/.img pair.
	 */
	public static NiftiHeader header(short datatype, int w, int h, int d) {
		NiftiHeader hdr = new NiftiHeader();
		hdr.dim = new short[] {3, (short) w, (short) h, (short) d, 1, 1, 1, 1};
		hdr.datatype = datatype;
		hdr.bitpix = 16;
		hdr.magic = "ni1";
		return hdr;
	}

	public static void assertVoxels(Voxel expected, ImagePlus imp) {
		for (int z = 0; z < imp.getStackSize(); z++) {
			for (int y = 0; y < imp.getHeight(); y++) {
				for (int x = 0; x < imp.getWidth(); x++) {
					assertEquals("voxel " + x + "," + y + "," + z, expected.at(x, y, z), imp.getStack().getProcessor(z + 1).get(x, y));
				}
			}
		}
	}
}
