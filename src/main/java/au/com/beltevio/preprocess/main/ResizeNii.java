package au.com.beltevio.preprocess.main;

import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

public class ResizeNii {

	/**
	 * Every slice is resized bilinearly, so the slice count is unchanged. The duplicate keeps the
	 * source's calibration, scaled to the new size, and its stack is replaced.
	 */
	public static ImagePlus resize(ImagePlus srcPlus, int dstWidth, int dstHeight) {
		ImageStack dstStack = new ImageStack(dstWidth, dstHeight);
		for (int i = 1; i <= srcPlus.getNSlices(); i++) {
			ImageProcessor ip = srcPlus.getStack().getProcessor(i);
			ip.setInterpolate(true);
			ip.setInterpolationMethod(ImageProcessor.BILINEAR);
			ImageProcessor ipResized = ip.resize(dstWidth, dstHeight);
			dstStack.addSlice("", ipResized);
		}
		
		ImagePlus dstPlus = srcPlus.duplicate();
		dstPlus.setStack(dstStack);
		dstPlus.getCalibration().pixelWidth *= (double) srcPlus.getWidth() / dstWidth;
		dstPlus.getCalibration().pixelHeight *= (double) srcPlus.getHeight() / dstHeight;
		return dstPlus;
	}

	public static void main(String[] args) {
		
		// Expects three arguments. Fewer throw ArrayIndexOutOfBoundsException.
		String srcFile = args[0];
		String dstFile = args[1];
		int dstWidth = Integer.parseInt(args[2]);
		
		ImagePlus srcPlus = NiftiReader.load(srcFile);
		
		// Keeps the aspect ratio, truncating. For example, 320x240 resized to width 256 gives
		// height 192.
		int dstHeight = dstWidth*srcPlus.getHeight()/srcPlus.getWidth();
		ImagePlus dstPlus = resize(srcPlus, dstWidth, dstHeight);
		NiftiWriter.save(dstPlus, dstFile);
	}
}
