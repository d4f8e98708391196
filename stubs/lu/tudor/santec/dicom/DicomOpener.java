// Stand-in for the santec DICOM library's DicomOpener, which no registry here serves.
package lu.tudor.santec.dicom;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;

/**
 * ImageJ reads the file.
 */
public class DicomOpener {

	/**
	 * The second argument is not used here.
	 */
	public static ImagePlus loadImageStack(File file, Object unused) {
		return new Opener().openImage(file.getPath());
	}
}
