package au.com.beltevio.nifti;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Loads a NIfTI-1 volume, a single .nii file or a .hdr with its .img beside it, as one stack slice
 * per z. The header is set as the image property "nifti".
 */
public class NiftiReader {

	public static final short DT_UINT8 = 2, DT_INT16 = 4, DT_FLOAT32 = 16, DT_UINT16 = 512;

	public static ImagePlus load(String path) {
		try {
			ByteBuffer hb = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()));
			// sizeof_hdr is 348 in the file's own byte order.
			hb.order(ByteOrder.LITTLE_ENDIAN);
			if (hb.getInt(0) != NiftiHeader.SIZE) {
				hb.order(ByteOrder.BIG_ENDIAN);
			}
			NiftiHeader hdr = NiftiHeader.read(hb);

			ByteBuffer data = hb;
			if (path.endsWith(".hdr")) {
				String img = path.substring(0, path.length() - 4) + ".img";
				data = ByteBuffer.wrap(Files.readAllBytes(new File(img).toPath())).order(hb.order());
			}
			data.position((int) hdr.vox_offset);

			int w = hdr.dim[1], h = hdr.dim[2], d = Math.max(1, (int) hdr.dim[3]);
			ImageStack stack = new ImageStack(w, h);
			for (int z = 0; z < d; z++) {
				stack.addSlice("", readSlice(data, hdr.datatype, w, h));
			}

			ImagePlus imp = new ImagePlus(new File(path).getName(), stack);
			Calibration cal = imp.getCalibration();
			cal.pixelWidth = hdr.pixdim[1];
			cal.pixelHeight = hdr.pixdim[2];
			cal.pixelDepth = hdr.pixdim[3];
			cal.setUnit("mm");
			imp.setProperty("nifti", hdr);
			return imp;
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// 16-bit values keep their stored bits, so int16 -1 reads as 65535.
	static ImageProcessor readSlice(ByteBuffer b, short datatype, int w, int h) {
		switch (datatype) {
		case DT_UINT8:
			byte[] bytes = new byte[w * h];
			b.get(bytes);
			return new ByteProcessor(w, h, bytes);
		case DT_INT16:
		case DT_UINT16:
			short[] shorts = new short[w * h];
			b.asShortBuffer().get(shorts);
			b.position(b.position() + 2 * shorts.length);
			return new ShortProcessor(w, h, shorts, null);
		case DT_FLOAT32:
			float[] floats = new float[w * h];
			b.asFloatBuffer().get(floats);
			b.position(b.position() + 4 * floats.length);
			return new FloatProcessor(w, h, floats);
		default:
			throw new RuntimeException("Cannot read NIfTI datatype " + datatype);
		}
	}
}
