package au.com.beltevio.preprocess.main;

import au.com.beltevio.imagej.Geometry;

import ij.ImagePlus;
import ij.io.Opener;
import ij.plugin.DICOM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

public class MatchNiiWithDicom {

	/**
	 * Element k-1 is the DICOM file in refDicomDir whose Image Position (Patient) lies nearest to
	 * voxel (0, 0, k-1) of refNii. Files that are not DICOM are passed over.
	 */
	public static File[] MatchStackWithDicoms(String refDicomDir, ImagePlus refNii) {
		List<File> files = new ArrayList<File>();
		List<Point3f> positions = new ArrayList<Point3f>();
		Opener opener = new Opener();
		for (File f : new File(refDicomDir).listFiles()) {
			if (f.isFile() && opener.getFileType(f.getPath()) == Opener.DICOM) {
				// ImageJ's header text holds a line "0020,0032  Image Position (Patient): x\\y\\z".
				String info = new DICOM().getInfo(f.getPath());
				int line = info.indexOf("0020,0032");
				String[] p = info.substring(info.indexOf(": ", line) + 2, info.indexOf('\n', line)).trim().split("\\\\");
				files.add(f);
				positions.add(new Point3f(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2])));
			}
		}

		Matrix4f image2patient = Geometry.getImage2PatientXform(refNii);
		File[] matches = new File[refNii.getNSlices()];
		for (int k = 0; k < matches.length; k++) {
			Point3f p = new Point3f(0, 0, k);
			image2patient.transform(p);
			// NIfTI patient mm are RAS and DICOM's are LPS.
			p.x = -p.x;
			p.y = -p.y;
			double best = Double.MAX_VALUE;
			for (int i = 0; i < files.size(); i++) {
				double distance = positions.get(i).distance(p);
				if (distance < best) {
					best = distance;
					matches[k] = files.get(i);
				}
			}
		}
		return matches;
	}
}
