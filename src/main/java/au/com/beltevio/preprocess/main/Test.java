/*
 * Opens ImageJ, loads two volumes and shows slice 80 of each in its own single-slice window, so
 * the two can be compared by eye.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.nifti.NiftiReader;

import ij.ImageJ;
import ij.ImagePlus;

public class Test {

	public static void main(String[] args) {
		new ImageJ();
		String aFile = "/home/user/vis_tarsier/data/AUSTIN2/brain_extracted.hdr"; 
		String bFile = "/home/user/vis_tarsier/data/AUSTIN2/fixed_resized.nii";
		
		ImagePlus aPlus = NiftiReader.load(aFile);
		ImagePlus bPlus = NiftiReader.load(bFile);
		
		aPlus.setSlice(80);
		bPlus.setSlice(80);
		
		new ImagePlus("", aPlus.getProcessor()).show("a");
		new ImagePlus("", bPlus.getProcessor()).show("b");
	}
}
