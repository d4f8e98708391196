/*
 * Resizes a NIfTI volume to the in-plane width and height of a reference volume, given as the
 * third argument, and saves it; the slice count is not matched.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;

import ij.ImagePlus;

public class ResizeNiiToSameSize {

	public static void main(String[] args) {
		
		String srcFile = args[0];
		String dstFile = args[1];
		String refFile = args[2];
		
		ImagePlus srcPlus = NiftiReader.load(srcFile);
		ImagePlus refPlus = NiftiReader.load(refFile);
		ImagePlus dstPlus = ResizeNii.resize(srcPlus, refPlus.getWidth(), refPlus.getHeight());
		NiftiWriter.save(dstPlus, dstFile);
	}
}
