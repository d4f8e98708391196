/*
 * Loads a label volume, rewrites every voxel through a lookup table built from the properties
 * file, and saves the result as NIfTI. remapAtlas reads the file, prints each pair and applies the
 * table to a duplicate slice by slice.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

/**
 * A label map can have a large number of labels; RemapLabelMap re-maps
 * the labels into a smaller range using a properties file of
 * from=into pairs.
 */
public class RemapLabelMap {

	public static ImagePlus remapAtlas(ImagePlus src, String remapLabelsPropertiesFile) {
		
		Properties prop = new Properties();
		try {
			FileInputStream in = new FileInputStream(remapLabelsPropertiesFile);
			prop.load(in);
			in.close();
		} 
		catch (IOException e) {
			throw new RuntimeException(e);
		}

		
		// The table has one entry per 16-bit value. Labels missing from the file stay 0, so they
		// are erased, and a key outside 0..65535 throws.
		int[] remapLut = new int[65536];
		
		System.out.println("Label remap: ");
		for (Map.Entry<Object, Object> e : prop.entrySet()) {
			int from = Integer.valueOf((String) e.getKey());
			int into = Integer.valueOf((String) e.getValue());
			remapLut[from] = into;
			System.out.println("From: " + e.getKey() + ", into: " + e.getValue());
		}
			
		ImagePlus dst = src.duplicate();
		for (int i = 1; i <= dst.getNSlices(); i++) {
			ImageProcessor srcIP = src.getStack().getProcessor(i);
			ImageProcessor dstIP = dst.getStack().getProcessor(i);
			for (int j = 0; j < srcIP.getPixelCount(); j++) {
				// Each voxel is looked up once, so mappings do not chain: with 3=5 and 5=7, a
				// voxel of 3 becomes 5, not 7.
				dstIP.set(j, remapLut[srcIP.get(j)]);
			}
		}
		
		return dst;
	}
	
	
	public static void usage() {
    	System.out.println("Usage: RemapLabelMap src remap_file dst");
	}
	
	public static void main(String[] args) {		
		
		if (args.length < 3) {
			usage();
			System.out.println("Arguments supplied: " + Arrays.toString(args));
			return;
		}
		
		String srcFile = args[0];
		String remapFile = args[1];
		String dstFile = args[2];
		
		ImagePlus src = NiftiReader.load(srcFile);
		ImagePlus dst = remapAtlas(src, remapFile);
		CopyNiftiImage2PatientTransform.copy(src, dst);
		NiftiWriter.save(dst, dstFile);
	}

}
