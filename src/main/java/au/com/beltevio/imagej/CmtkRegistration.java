package au.com.beltevio.imagej;

import ij.ImagePlus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;

/**
 * Reads the affine_xform of a registration written by CMTK's "registration -o".
 */
public class CmtkRegistration {

	/**
	 * The matrix that maps the moving image's patient mm to the reference image's patient mm. path
	 * is the folder CMTK wrote, or the "registration" file in it.
	 */
	public static Matrix4f loadMovPatient2refPatientXform(ImagePlus ref, ImagePlus mov, String path) throws IOException {
		File file = new File(path);
		if (file.isDirectory()) {
			file = new File(file, "registration");
		}
		Map<String, double[]> p = new HashMap<String, double[]>();
		boolean inXform = false;
		for (String line : Files.readAllLines(file.toPath())) {
			String[] t = line.trim().split("\\s+");
			if (t[0].equals("affine_xform")) {
				inXform = true;
			}
			else if (inXform && t[0].equals("}")) {
				break;
			}
			else if (inXform && t.length == 4) {
				p.put(t[0], new double[] {Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])});
			}
		}

		// Moving patient to moving CMTK, to reference CMTK through the inverse of the affine (which
		// maps reference to moving), to reference patient.
		Matrix4d m = new Matrix4d(Geometry.getImage2PatientXform(ref));
		m.mul(invert(getImage2CmtkXform(ref)));
		m.mul(invert(getAffine(p)));
		m.mul(getImage2CmtkXform(mov));
		m.mul(invert(new Matrix4d(Geometry.getImage2PatientXform(mov))));
		return new Matrix4f(m);
	}

	static Matrix4d invert(Matrix4d m) {
		Matrix4d inv = new Matrix4d(m);
		inv.invert();
		return inv;
	}

	/**
	 * In CMTK's row-vector form x' = x M + t, with M = SH Rx Ry Rz and t = center + xlate -
	 * center M; returned in column form.
	 */
	static Matrix4d getAffine(Map<String, double[]> p) {
		double[] scale = p.get("scale");
		double[] shear = p.get("shear");
		double[] rotate = p.get("rotate");
		double[] center = p.get("center");
		double[] xlate = p.get("xlate");

		Matrix3d m = new Matrix3d(scale[0], 0, 0, shear[0], scale[1], 0, shear[1], shear[2], scale[2]);
		double x = Math.toRadians(rotate[0]), y = Math.toRadians(rotate[1]), z = Math.toRadians(rotate[2]);
		// CMTK's Rx and Ry are the transposes of vecmath's rotX and rotY; its Rz is rotZ itself.
		Matrix3d r = new Matrix3d();
		r.rotX(x);
		r.transpose();
		m.mul(r);
		r.rotY(y);
		r.transpose();
		m.mul(r);
		r.rotZ(z);
		m.mul(r);
		m.transpose();

		Vector3d c = new Vector3d(center);
		Vector3d t = new Vector3d(c);
		m.transform(t);
		t.sub(c, t);
		t.add(new Vector3d(xlate));
		return new Matrix4d(m, t, 1);
	}

	/**
	 * CMTK's coordinates of an image: each voxel axis turned to the patient axis (+R, +A, +S) it
	 * runs nearest to, counted from the far end where it runs the opposite way, times the voxel size.
	 */
	static Matrix4d getImage2CmtkXform(ImagePlus plus) {
		Matrix4f image2patient = Geometry.getImage2PatientXform(plus);
		int[] n = {plus.getWidth(), plus.getHeight(), plus.getNSlices()};
		Matrix4d m = new Matrix4d();
		m.m33 = 1;
		for (int a = 0; a < 3; a++) {
			double[] axis = new double[3];
			int nearest = 0;
			for (int i = 0; i < 3; i++) {
				axis[i] = image2patient.getElement(i, a);
				if (Math.abs(axis[i]) > Math.abs(axis[nearest])) {
					nearest = i;
				}
			}
			double size = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
			if (axis[nearest] > 0) {
				m.setElement(nearest, a, size);
			}
			else {
				m.setElement(nearest, a, -size);
				m.setElement(nearest, 3, (n[a] - 1) * size);
			}
		}
		return m;
	}
}
