package au.com.beltevio.imagej;

import au.com.beltevio.patterns.AbstractPair;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

public class StackDiff {

	/**
	 * Differences over the slices of a that sliceInset leaves at each end of the stack: _first is
	 * b - a where positive, _second is a - b where positive, both 0 where the mask is 0. The mask
	 * slices are numbered as a's, and the results take a's pixel type.
	 */
	public static AbstractPair<ImagePlus, ImagePlus> getDiffWithPolarity(ImagePlus a, ImagePlus b, ImagePlus mask, int sliceInset) {
		int w = a.getWidth();
		int h = a.getHeight();
		ImageStack first = new ImageStack(w, h);
		ImageStack second = new ImageStack(w, h);
		for (int i = sliceInset + 1; i <= a.getNSlices() - sliceInset; i++) {
			ImageProcessor aIp = a.getStack().getProcessor(i);
			ImageProcessor bIp = b.getStack().getProcessor(i);
			ImageProcessor maskIp = mask.getStack().getProcessor(i);
			ImageProcessor firstIp = aIp.createProcessor(w, h);
			ImageProcessor secondIp = aIp.createProcessor(w, h);
			for (int j = 0; j < w * h; j++) {
				if (maskIp.getf(j) != 0) {
					float d = bIp.getf(j) - aIp.getf(j);
					firstIp.setf(j, Math.max(d, 0));
					secondIp.setf(j, Math.max(-d, 0));
				}
			}
			first.addSlice("", firstIp);
			second.addSlice("", secondIp);
		}
		return new AbstractPair<ImagePlus, ImagePlus>(new ImagePlus("", first), new ImagePlus("", second));
	}
}
