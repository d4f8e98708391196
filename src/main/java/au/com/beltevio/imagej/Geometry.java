package au.com.beltevio.imagej;

import au.com.beltevio.nifti.NiftiHeader;

import ij.ImagePlus;

import javax.vecmath.Matrix4f;

/**
 * The image-to-patient transform kept in an image's "nifti" header. Voxel (x, y, z), z the
 * 0-based slice, maps to patient mm (RAS).
 */
public class Geometry {

	/**
	 * The sform when sform_code > 0, else the qform when qform_code > 0, else pixdim scaling.
	 */
	public static Matrix4f getImage2PatientXform(ImagePlus plus) {
		NiftiHeader h = (NiftiHeader) plus.getProperty("nifti");
		if (h.sform_code > 0) {
			Matrix4f m = new Matrix4f();
			m.setRow(0, h.srow_x);
			m.setRow(1, h.srow_y);
			m.setRow(2, h.srow_z);
			m.m33 = 1;
			return m;
		}
		float dx = h.pixdim[1], dy = h.pixdim[2], dz = h.pixdim[3];
		if (h.qform_code <= 0) {
			return new Matrix4f(dx, 0, 0, 0, 0, dy, 0, 0, 0, 0, dz, 0, 0, 0, 0, 1);
		}
		float b = h.quatern_b, c = h.quatern_c, d = h.quatern_d;
		float a = (float) Math.sqrt(Math.max(0, 1 - b * b - c * c - d * d));
		dz *= h.pixdim[0] < 0 ? -1 : 1;
		return new Matrix4f(
				(a * a + b * b - c * c - d * d) * dx, 2 * (b * c - a * d) * dy, 2 * (b * d + a * c) * dz, h.qoffset_x,
				2 * (b * c + a * d) * dx, (a * a + c * c - b * b - d * d) * dy, 2 * (c * d - a * b) * dz, h.qoffset_y,
				2 * (b * d - a * c) * dx, 2 * (c * d + a * b) * dy, (a * a + d * d - c * c - b * b) * dz, h.qoffset_z,
				0, 0, 0, 1);
	}

	/**
	 * Stores m as the sform of the image's header.
	 */
	public static void setNiftiTransform(ImagePlus plus, Matrix4f m) {
		NiftiHeader h = (NiftiHeader) plus.getProperty("nifti");
		if (h.sform_code <= 0) {
			h.sform_code = 1;
		}
		m.getRow(0, h.srow_x);
		m.getRow(1, h.srow_y);
		m.getRow(2, h.srow_z);
	}
}
