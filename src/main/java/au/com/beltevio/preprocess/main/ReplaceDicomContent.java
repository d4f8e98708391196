/*
 * Writes a DICOM file whose pixels come from an ordinary image and whose geometry comes from a
 * reference DICOM. main loads both and shows them. It then builds a fresh header from a duplicate
 * of the reference that carries the new image, and copies the listed elements from the reference
 * header into it. Finally it prints the result and writes it.
 */
package au.com.beltevio.preprocess.main;

import ij.ImageJ;
import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import lu.tudor.santec.dicom.DicomOpener;
import lu.tudor.santec.dicom.exporter.DicomExporter;
import lu.tudor.santec.dicom.gui.header.DicomHeader;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

class ReplaceDicomContent {

	/**
	 * Throws when the key is missing from src's properties, rather than silently copying nothing.
	 */
	public static void copyProp(ImagePlus src, ImagePlus dst, String key) {
		String value = src.getProperties().getProperty(key);
		if (value == null) {
			throw new RuntimeException("Could not find key: " + key);
		}
		dst.getProperties().put(key, value);		
	}
	
	public static void main(String[] args) {
		try {
			File reference = new File("/home/user/vis_tarsier/data/samples2/newstudy_one/1.3.12.2.1107.5.2.32.35208.30000014073021520946800014251.dcm");
			File src = new File("/home/user/vis_tarsier/temp/test.png");
			File dst = new File("/home/user/vis_tarsier/data/samples2/test.dcm");
			
			ImagePlus refPlus = DicomOpener.loadImageStack(reference, null);
			ImagePlus srcPlus = new Opener().openImage(src.getPath());
			ImagePlus dstPlus = refPlus.duplicate();
			dstPlus.setProcessor(srcPlus.getProcessor());
			
			new ImageJ();
			refPlus.show();
			srcPlus.show();
			dstPlus.show();
			
			
			DicomObject refObj = new DicomHeader(reference).getDicomObject();
			DicomExporter exporter = new DicomExporter();
			DicomObject dstObj = exporter.createHeader(dstPlus, false, true, true);

			String[] fields = {
					"(0028,0030)", // resolution
					"(0020,0032)", // PATIENT_POSITION
					"(0020,0037)", // IMAGE_ORIENTATION
					"(0020,0052)", // FRAME_REFERENCE_UID
					};

			Iterator<DicomElement> itr = refObj.iterator();
			while (itr.hasNext()) {
				DicomElement elem = itr.next();
				String s = elem.toString();
				for (String field : fields) {
					// Tags are matched as substrings of each element's text form, so a match
					// depends on how DicomElement prints its tag.
					if (s.contains(field)) {
						dstObj.add(elem);
					}
				}
			}

			for (Iterator<DicomElement> itr2 = dstObj.iterator(); itr2.hasNext();) {
				DicomElement elem = itr2.next();
				System.out.println("elem: " + elem);
			}			
			exporter.write(dstObj, srcPlus, dst, false);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
