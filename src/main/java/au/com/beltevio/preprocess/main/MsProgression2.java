/*
 * Builds colour overlays of change between two brain volumes and writes them as DICOM. main loads
 * the fixed, floating and mask volumes and gets a positive and a negative difference from
 * StackDiff. Each difference goes through scaledAndMapColor, which windows it and the fixed
 * background to bytes and blends them in colorMap. combine then picks each pixel from one of the
 * two RGB results. Slices are addressed with ImageJ's 1-based stack indices.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.imagej.FalseColor;
import au.com.beltevio.imagej.FalseColorSigmoid;
import au.com.beltevio.imagej.ImageJUtil;
import au.com.beltevio.imagej.StackDiff;
import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.patterns.AbstractPair;

import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.TypeConverter;

import java.io.File;
import java.util.Arrays;

import lu.tudor.santec.dicom.exporter.DicomExporter;

import org.dcm4che2.data.DicomObject;

public class MsProgression2 {

	/**
	 * main colours the positive difference with the first map and the negative difference with the
	 * second.
	 */
	static FalseColorSigmoid _posFalseColor = new FalseColorSigmoid(5.0, 0.75, 0, 0, 64, 255, 128, 0);
	static FalseColorSigmoid _negFalseColor = new FalseColorSigmoid(5.0, 0.85, 0, 0, 64, 0, 255, 0);

	/*
	 * Apply the false color overlay slice by slice over the background stack.
	 */
	public static ImagePlus colorMap(ImagePlus background, ImagePlus src, FalseColor falseColor) {		
		ImageStack dst = new ImageStack(background.getWidth(), background.getHeight());
		// The loop runs over background's slice count and casts every slice to ByteProcessor, so
		// both stacks must be 8-bit and src must have at least as many slices.
		for (int i = 1; i <= background.getNSlices(); i++) {
			dst.addSlice("", colorMap((ByteProcessor) background.getStack().getProcessor(i), (ByteProcessor) src.getStack().getProcessor(i), falseColor));
		}
		return new ImagePlus("", dst);
	}
	
	/*
	 * Interpolate between the background's brightness (if it were grayscale)
	 *   and the overlay's RGB.
	 * 
	 *   r_dst = a*r_overlay + (1-a)*gray
	 *   a = overlay_gray_value/255
	 */
	public static ColorProcessor colorMap(ByteProcessor background, ByteProcessor src, FalseColor falseColor) {
		
		if (background.getWidth() != src.getWidth() || background.getHeight() != src.getHeight()) {
			throw new RuntimeException("Background and the overlay color map is different size");
		}
		
		int w = src.getWidth();
		int h = src.getHeight();
		ColorProcessor dst = new ColorProcessor(w, h);	
			
		byte[] bgPixels = (byte[]) background.getPixels();
		byte[] srcPixels = (byte[]) src.getPixels();
		int[] dstPixels = (int[]) dst.getPixels();
		
		for (int y = 0, i = 0; y < h; y++) {
			for (int x = 0; x < w; x++, i++) {
				// The overlay byte is both the index into the false colour map and, below, the
				// blend weight.
				int gray = srcPixels[i] & 0xff;
				int srcR = falseColor.getR(gray);
				int srcG = falseColor.getG(gray);
				int srcB = falseColor.getB(gray);
				int dstR = bgPixels[i] & 0xff; 
				int dstG = bgPixels[i] & 0xff;
				int dstB = bgPixels[i] & 0xff;
				// For example, overlay 128 gives alpha 0.502; with background 100 and map channel
				// 200 the result is 0.498*100 + 0.502*200 = 150.2, truncated to 150. Overlay 0
				// keeps the background gray, and 255 gives the pure map colour.
				float alpha = gray/255f;
				dstR = (int) ((1f-alpha)*dstR + alpha*srcR);
				dstG = (int) ((1f-alpha)*dstG + alpha*srcG);
				dstB = (int) ((1f-alpha)*dstB + alpha*srcB);
				dstPixels[i] = (dstR << 16) | (dstG << 8) | dstB;
			}
		}
		
		return dst;
	}
	

	static void usage() {
		String s = "Usage: destinationDir  fixed  floating_resliced_to_fixed  brain_surface_mask";
		System.out.println(s);
	}

	/**
	 * start is a 1-based slice index, so the result holds slices start to start+length-1, and all
	 * of those slices must exist.
	 */
	public static ImagePlus getSubStack(ImagePlus plus, int start, int length) {
		ImageStack s = new ImageStack(plus.getWidth(), plus.getHeight());
		
		for (int i = 0; i < length; i++) {
			s.addSlice("", plus.getStack().getProcessor(start + i));
		}		
		return new ImagePlus("", s);
	}
	

	public static void copyPixelDepthRatio(ImagePlus from, ImagePlus into) {
		Calibration src = from.getCalibration();
		Calibration dst = into.getCalibration();
		// Stores a ratio, not a depth: a width of 0.5 and a depth of 2 give 4. The pixelWidth of
		// into is left as it was.
		dst.pixelDepth = src.pixelDepth/src.pixelWidth;
	}
	
	public static ImagePlus convertToByte(ImagePlus from, boolean scale) {
		ImageStack dst = new ImageStack(from.getWidth(), from.getHeight());
		for (int i = 1; i <= from.getNSlices(); i++) {
			TypeConverter tc = new TypeConverter(from.getStack().getProcessor(i), scale);
			dst.addSlice("", tc.convertToByte());
		}
		return new ImagePlus("", dst);
	}
	
	public static ImagePlus convertToFloat(ImagePlus from) {
		ImageStack dst = new ImageStack(from.getWidth(), from.getHeight());
		for (int i = 1; i <= from.getNSlices(); i++) {
			TypeConverter tc = new TypeConverter(from.getStack().getProcessor(i), false);
			dst.addSlice("", tc.convertToFloat(null));
		}
		return new ImagePlus("", dst);
	}
	
	public static ImagePlus scale(ImagePlus plus, double srcMin, double srcMax, double dstMin, double dstMax) {
		// Maps srcMin to dstMin and srcMax to dstMax on a duplicate. With srcMin 0, srcMax 10 and
		// a range of 0..255, m is 25.5 and c is 0, so 4 becomes 102.
		double m = (dstMax - dstMin)/(srcMax - srcMin);
		// dst = dstMin + m*(src - srcMin) => dst = m*src + dstMin -m*srcMin
		double c = -srcMin*m + dstMin;
		ImagePlus dst = plus.duplicate();
		for (int i = 1; i <= plus.getNSlices(); i++) {
			dst.getStack().getProcessor(i).multiply(m);
			dst.getStack().getProcessor(i).add(c);
		}
		
		return dst;
	}
	
	
	public static ImagePlus scaleShortToByte(ImagePlus src, int srcMin, int srcMax) {
		
		ImageStack dstStack = new ImageStack(src.getWidth(), src.getHeight());
		for (int i = 1; i <= src.getNSlices(); i++) {
			ByteProcessor dstBP = new ByteProcessor(src.getWidth(), src.getHeight());
			short[] srcPixels = (short[]) src.getStack().getProcessor(i).getPixels();
			byte[] dstPixel = (byte[]) dstBP.getPixels();
			for (int j = 0; j < srcPixels.length; j++) {
				int val = srcPixels[j] & 0xffff;
				// Multiplying before dividing keeps integer precision: a window of 100..600 maps
				// 350 to 250*255/500 = 127, and values outside the window clamp to 0 or 255. The
				// cast to short[] means src must be 16-bit.
				val = (val - srcMin)*255/(srcMax - srcMin);
				val = Math.max(val, 0);
				val = Math.min(val, 255);
				dstPixel[j] = (byte) val;
			}
			dstStack.addSlice("", dstBP);
		}
		return new ImagePlus("", dstStack);
	}
	
	public static ImagePlus scaledAndMapColor(ImagePlus background, ImagePlus diff, ImagePlus mask, FalseColor fc) {
		
		ImageStatistics stats = ImageJUtil.getMeanStdDev(diff, mask);
		
		// Statistics are taken inside the mask. The difference's masked mean plus five standard
		// deviations maps to 255, and the background window below is its masked mean plus or minus
		// three standard deviations.
		double max = stats.mean + stats.stdDev*5.0;
		diff = scale(diff, 0, max, 0, 255.0);
		diff = convertToByte(diff, false);
		
		stats = ImageJUtil.getMeanStdDev(background, mask);
		System.out.println(stats.mean);
		System.out.println(stats.stdDev);
		double min = stats.mean - stats.stdDev*3.0;
		max = stats.mean + stats.stdDev*3.0;
		
		background = scaleShortToByte(background, (int) min, (int) max);
		return colorMap(background, diff, fc);
	}
	
	
	public static ImagePlus combine(ImagePlus posDiffRGB, ImagePlus negDiffRGB, ImagePlus posDiffGray) {
		
		int w = posDiffRGB.getWidth();
		int h = posDiffRGB.getHeight();
		
		ImageStack dst = new ImageStack(w, h);
		for (int i = 1; i <= posDiffRGB.getNSlices(); i++) {
			ColorProcessor dstIP = new ColorProcessor(w, h);
			ImageProcessor gray = posDiffGray.getStack().getProcessor(i);
			
			int[] posPixels = (int[]) posDiffRGB.getStack().getProcessor(i).getPixels();
			int[] negPixels = (int[]) negDiffRGB.getStack().getProcessor(i).getPixels();
			int[] dstPixels = (int[]) dstIP.getPixels();
			int j = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++, j++) {
					// A nonzero raw positive difference selects the positive overlay pixel. Every
					// other pixel, including one with no change, takes the negative overlay. All
					// three stacks need posDiffRGB's size and slice count.
					if (gray.getPixelValue(x,y) != 0) {
						dstPixels[j] = posPixels[j];
					} 
					else {
						dstPixels[j] = negPixels[j];
					}
				}
			}
			dst.addSlice(null, dstIP);
			
		}
		return new ImagePlus(null, dst);
	}

	
	public static void exportDicom(ImagePlus plus, String filename) {
		try {
			DicomExporter exporter = new DicomExporter();
			File dcmFile = new File(filename);
			DicomObject dObj = exporter.createHeader(plus, true, true, true);
			exporter.write(dObj, plus, dcmFile, true);			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		
		if (args.length < 4) {
			usage();
			System.out.println("Arguments supplied: " + Arrays.toString(args));
			return;
		}
		
		String destDir = args[0];
		String fixedName = args[1];
		String floatingName = args[2];
		String brainMaskName = args[3];
		int sliceInset = 0;
		
		ImagePlus fixed = NiftiReader.load(fixedName); 
		ImagePlus floating = NiftiReader.load(floatingName);
		ImagePlus brainMask = NiftiReader.load(brainMaskName);
						
		// _first is treated as the positive difference: it gets _posFalseColor, drives combine's
		// choice and is written as getting_worse, while _second becomes getting_better.
		AbstractPair<ImagePlus, ImagePlus> ap = StackDiff.getDiffWithPolarity(floating, fixed, brainMask, sliceInset);
		ap._first.show();
		
		ImagePlus posDiff = scaledAndMapColor(fixed, ap._first, brainMask, _posFalseColor);
		ImagePlus negDiff = scaledAndMapColor(fixed, ap._second, brainMask, _negFalseColor);
		ImagePlus bothDiff = combine(posDiff, negDiff, ap._first);
		new ImageJ();
		bothDiff.show();
		
		exportDicom(posDiff, destDir + "/getting_worse.dcm");
		exportDicom(negDiff, destDir + "/getting_better.dcm");
		exportDicom(bothDiff, destDir + "/all_changes.dcm");
	}
	
	
	
}
