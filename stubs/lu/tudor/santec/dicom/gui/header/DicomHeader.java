// Stand-in for the santec DICOM library's DicomHeader, which no registry here serves.
package lu.tudor.santec.dicom.gui.header;

import ij.plugin.DICOM;

import java.io.File;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

/**
 * ImageJ reads the file, and each top-level element keeps the text that ImageJ gives for its
 * value, so text values are written back as they were read.
 */
public class DicomHeader {

	DicomObject _object = new DicomObject();

	public DicomHeader(File file) {
		for (String line : new DICOM().getInfo(file.getPath()).split("\n")) {
			// "gggg,eeee  Name: value"; a '>' after the tag marks a line inside a sequence.
			int colon = line.indexOf(": ");
			if (colon > 0 && line.matches("[0-9A-F]{4},[0-9A-F]{4}  [^>].*")) {
				int tag = Integer.parseInt(line.substring(0, 4) + line.substring(5, 9), 16);
				_object.add(new DicomElement(tag, line.substring(colon + 2), ' '));
			}
		}
	}

	public DicomObject getDicomObject() {
		return _object;
	}
}
