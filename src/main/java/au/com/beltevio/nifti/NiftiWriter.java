package au.com.beltevio.nifti;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Saves an image as a little-endian single-file .nii. Size and datatype follow the image; all
 * other fields come from its "nifti" header, or from a plain header when it has none.
 */
public class NiftiWriter {

	public static void save(ImagePlus imp, String path) {
		NiftiHeader hdr = (NiftiHeader) imp.getProperty("nifti");
		if (hdr == null) {
			hdr = new NiftiHeader();
			Calibration cal = imp.getCalibration();
			hdr.pixdim[1] = (float) cal.pixelWidth;
			hdr.pixdim[2] = (float) cal.pixelHeight;
			hdr.pixdim[3] = (float) cal.pixelDepth;
		}

		ImageStack stack = imp.getStack();
		int w = stack.getWidth(), h = stack.getHeight(), d = stack.getSize();
		short datatype;
		switch (imp.getBitDepth()) {
		case 8:
			datatype = NiftiReader.DT_UINT8;
			break;
		case 16:
			// A 16-bit image read as int16 is written as int16.
			datatype = hdr.datatype == NiftiReader.DT_INT16 ? NiftiReader.DT_INT16 : NiftiReader.DT_UINT16;
			break;
		case 32:
			datatype = NiftiReader.DT_FLOAT32;
			break;
		default:
			throw new RuntimeException("Cannot write a " + imp.getBitDepth() + "-bit image as NIfTI");
		}
		int bytesPerVoxel = imp.getBitDepth() / 8;
		hdr.dim = new short[] {3, (short) w, (short) h, (short) d, 1, 1, 1, 1};
		hdr.datatype = datatype;
		hdr.bitpix = (short) (8 * bytesPerVoxel);
		hdr.sizeof_hdr = NiftiHeader.SIZE;
		// The 4 bytes after the header say that no extension follows.
		hdr.vox_offset = NiftiHeader.SIZE + 4;
		hdr.magic = "n+1";

		ByteBuffer b = ByteBuffer.allocate(NiftiHeader.SIZE + 4 + w * h * d * bytesPerVoxel);
		b.order(ByteOrder.LITTLE_ENDIAN);
		hdr.write(b);
		b.putInt(0);
		for (int i = 1; i <= d; i++) {
			Object pixels = stack.getPixels(i);
			if (pixels instanceof byte[]) {
				b.put((byte[]) pixels);
			}
			else if (pixels instanceof short[]) {
				b.asShortBuffer().put((short[]) pixels);
				b.position(b.position() + 2 * w * h);
			}
			else {
				b.asFloatBuffer().put((float[]) pixels);
				b.position(b.position() + 4 * w * h);
			}
		}
		try {
			Files.write(new File(path).toPath(), b.array());
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
