/*
 * Sets the description field of a NIfTI file's header and saves the file, to the third argument if
 * one is given or else over the input. The header is edited in place on the loaded image's "nifti"
 * property, and that same image is saved.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.nifti.NiftiHeader;
import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;

import ij.ImagePlus;

import java.util.Arrays;

public class SetNiftiUserInfo {
	
	static void usage() {
		String s = "Usage: nifti_file description [output_file (overwrite input if not present)]";
		System.out.println(s);
	}
	
    public static void main(String[] args) {
    	
		if (args.length < 2) {
			usage();
			System.out.println("Arguments supplied: " + Arrays.toString(args));
			return;
		}
    	
    	String srcFile = args[0]; 
    	String descr = args[1];
    	String dstFile = args.length > 2 ? args[2] : srcFile;
    	
    	ImagePlus src = NiftiReader.load(srcFile); 
    	NiftiHeader hdr = ((NiftiHeader) src.getProperty("nifti"));
    	hdr.descrip = descr;
    	
    	NiftiWriter.save(src, dstFile);
    }
    
}
