package au.com.beltevio.imagej;

import ij.ImagePlus;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.util.Map;
import java.util.Properties;

public class ImageJUtil {

	/**
	 * Sets every property of from, the "nifti" header among them, on into.
	 */
	public static void copyProperties(ImagePlus from, ImagePlus into) {
		Properties p = from.getProperties();
		if (p != null) {
			for (Map.Entry<Object, Object> e : p.entrySet()) {
				into.setProperty((String) e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Mean and standard deviation over the voxels of all slices whose mask voxel is nonzero.
	 */
	public static ImageStatistics getMeanStdDev(ImagePlus image, ImagePlus mask) {
		double sum = 0, sum2 = 0;
		long n = 0;
		for (int i = 1; i <= image.getNSlices(); i++) {
			ImageProcessor ip = image.getStack().getProcessor(i);
			ImageProcessor maskIp = mask.getStack().getProcessor(i);
			for (int j = 0; j < ip.getPixelCount(); j++) {
				if (maskIp.getf(j) != 0) {
					double v = ip.getf(j);
					sum += v;
					sum2 += v * v;
					n++;
				}
			}
		}
		ImageStatistics stats = new ImageStatistics();
		stats.mean = sum / n;
		// The sample standard deviation, as ImageJ's own statistics give it.
		stats.stdDev = Math.sqrt(Math.max(0, (sum2 - sum * sum / n) / (n - 1)));
		return stats;
	}
}
