/*
 * Checks the image helpers on tiny int16 volumes built by TestVolumes.volume: polarity-split
 * differences, masked statistics, the sigmoid colour map, the header-to-patient transform and the
 * CMTK affine, each against numbers worked out by hand.
 */
package au.com.beltevio.imagej;

import static au.com.beltevio.TestVolumes.assertVoxels;
import static au.com.beltevio.TestVolumes.volume;
import static org.junit.Assert.assertEquals;

import au.com.beltevio.nifti.NiftiHeader;
import au.com.beltevio.patterns.AbstractPair;

import ij.ImagePlus;
import ij.process.ImageStatistics;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.vecmath.Matrix4f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageJTest {

	static final float[][] IDENTITY = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stackDiffSplitsPolarityMasksAndDropsTheInsetSlices() {
		ImagePlus a = volume(IDENTITY, 2, 1, 5, (x, y, z) -> 100 + 10 * z + x);
		ImagePlus b = volume(IDENTITY, 2, 1, 5, (x, y, z) -> 100 + 10 * z + x + (x == 0 ? 30 : -20));
		ImagePlus mask = volume(IDENTITY, 2, 1, 5, (x, y, z) -> x == 1 && z == 2 ? 0 : 1);
		// An inset of 1 on 5 slices keeps input slices 2 to 4, so output z is input z + 1, and the
		// masked voxel (1, 0, 2) lands at output z 1.
		AbstractPair<ImagePlus, ImagePlus> ap = StackDiff.getDiffWithPolarity(a, b, mask, 1);
		assertEquals(16, ap._first.getBitDepth());
		assertEquals(3, ap._first.getStackSize());
		assertVoxels((x, y, z) -> x == 0 ? 30 : 0, ap._first);
		assertVoxels((x, y, z) -> x == 1 && z != 1 ? 20 : 0, ap._second);
	}

	@Test
	public void meanAndStdDevCountOnlyMaskedVoxelsOfAllSlices() {
		ImagePlus image = volume(IDENTITY, 3, 1, 2, (x, y, z) -> x == 2 ? 1000 : 1 + x + 2 * z);
		ImageStatistics stats = ImageJUtil.getMeanStdDev(image, volume(IDENTITY, 3, 1, 2, (x, y, z) -> x == 2 ? 0 : 1));
		// The masked voxels are 1 and 2 at z 0 and 3 and 4 at z 1, so the mean is 10 / 4 and the
		// variance is (30 - 100 / 4) / 3 = 5 / 3.
		assertEquals(2.5, stats.mean, 1e-9);
		assertEquals(Math.sqrt(5 / 3.0), stats.stdDev, 1e-9);
	}

	@Test
	public void sigmoidMeetsBothColoursAtTheEnds() {
		FalseColorSigmoid fc = new FalseColorSigmoid(5.0, 0.75, 0, 0, 64, 255, 128, 0);
		// Rows are gray, R, G, B. At gray 191 the weight is about 0.631, which gives 255 x 0.631 =
		// 161, 128 x 0.631 = 81 and 64 - 64 x 0.631 = 24 after rounding.
		int[][] rgb = {{0, 0, 0, 64}, {191, 161, 81, 24}, {255, 255, 128, 0}};
		for (int[] c : rgb) {
			assertEquals(c[1], fc.getR(c[0]));
			assertEquals(c[2], fc.getG(c[0]));
			assertEquals(c[3], fc.getB(c[0]));
		}
	}

	@Test
	public void image2PatientXformTakesSformThenQformThenPixdim() {
		ImagePlus imp = volume(IDENTITY, 1, 1, 1, (x, y, z) -> 0);
		NiftiHeader h = (NiftiHeader) imp.getProperty("nifti");
		h.sform_code = 0;
		h.qform_code = 1;
		h.pixdim = new float[] {-1, 2, 3, 4, 1, 1, 1, 1};
		// 90 degrees about z, and qfac -1 turns the third axis.
		h.quatern_d = (float) Math.sqrt(0.5);
		h.qoffset_x = 10;
		h.qoffset_y = 20;
		h.qoffset_z = 30;
		// With b = c = 0 and d = sqrt(0.5), a is also sqrt(0.5), so the rotation columns become
		// (0, 1, 0), (-1, 0, 0) and (0, 0, 1), times dx 2, dy 3 and dz 4 x qfac -1.
		assertMatrix(new Matrix4f(0, -3, 0, 10, 2, 0, 0, 20, 0, 0, -4, 30, 0, 0, 0, 1), Geometry.getImage2PatientXform(imp));

		h.sform_code = 1;
		h.srow_x = new float[] {0.9f, 0.1f, 0, -50};
		// Only srow_x is replaced; srow_y and srow_z keep the identity rows that volume set, and
		// the sform now wins over the qform.
		assertMatrix(new Matrix4f(0.9f, 0.1f, 0, -50, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1), Geometry.getImage2PatientXform(imp));

		h.sform_code = 0;
		h.qform_code = 0;
		// With neither code set, only pixdim 1 to 3 remain, and qfac does not flip this diagonal.
		assertMatrix(new Matrix4f(2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 4, 0, 0, 0, 0, 1), Geometry.getImage2PatientXform(imp));
	}

	static void assertMatrix(Matrix4f want, Matrix4f got) {
		assertEquals(want + " but was " + got, true, want.epsilonEquals(got, 1e-4f));
	}

	@Test
	public void cmtkAffineIsComposedAsDof2matBuildsIt() throws Exception {
		String path = tmp.getRoot() + "/registration";
		Files.write(Paths.get(path), List.of("registration {", "\taffine_xform {", "\t\txlate 1 2 3 ", "\t\trotate 30 40 50 ",
				"\t\tscale 2 3 4 ", "\t\tshear 0.1 0.2 0.3 ", "\t\tcenter 5 6 7 ", "\t}", "}"));
		// Unit voxels at the origin: the patient and CMTK coordinates of both images are the same.
		ImagePlus unit = volume(IDENTITY, 1, 1, 1, (x, y, z) -> 0);
		// Both image-to-CMTK transforms are identities here, so the result is the inverse affine,
		// and inverting it leaves the affine itself.
		Matrix4f mov2ref = CmtkRegistration.loadMovPatient2refPatientXform(unit, unit, path);
		mov2ref.invert();
		// dof2mat's rows, translation last; the matrix in column form is their transpose.
		Matrix4f dof2mat = new Matrix4f(0.984808f, -1.17365f, -1.28558f, 0, 2.65925f, 0.872723f, 1.08479f, 0,
				0.258676f, -3.01554f, 2.64f, 0, -16.6902f, 29.7407f, -8.56089f, 1);
		dof2mat.transpose();
		assertMatrix(dof2mat, mov2ref);
	}
}
