/*
 * Runs each command-line program's main on small volumes saved into a temporary folder, then reads
 * the outputs back and compares every voxel with a formula and the image-to-patient transform with
 * the input's. The nii helpers write a volume under SFORM or a given sform and return its path,
 * and xform loads a file's transform. fixed and floating give two voxel patterns that differ by
 * -50, 0 or +50. DICOM inputs are written with DicomExporter.
 */
package au.com.beltevio.preprocess.main;

import static au.com.beltevio.TestVolumes.assertVoxels;
import static au.com.beltevio.TestVolumes.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import au.com.beltevio.TestVolumes;
import au.com.beltevio.imagej.Geometry;
import au.com.beltevio.imagej.StackDiff;
import au.com.beltevio.nifti.NiftiHeader;
import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.Opener;
import ij.process.ByteProcessor;
import ij.process.ShortProcessor;
import ij.util.DicomTools;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

import lu.tudor.santec.dicom.exporter.DicomExporter;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each program through its main, on volumes made by hand.
 */
public class ProgramsTest {

	/**
	 * A slightly tilted, shifted sform with 2.5 mm slices, so a program that dropped or reset the
	 * transform would fail the xform checks.
	 */
	static final float[][] SFORM = {{0.9f, 0.1f, 0, -50}, {-0.1f, 0.95f, 0.05f, -60}, {0, 0.02f, 2.5f, -30}};
	// Sagittal: slices go from left to right.
	static final float[][] SAGITTAL = {{0, 0, 4, -8}, {2, 0, 0, 10}, {0, 2, 0, 20}};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	// A 6x5x8 volume under SFORM, saved in the temporary folder.
	String nii(String name, TestVolumes.Voxel v) {
		return nii(name, volume(SFORM, 6, 5, 8, v));
	}

	String nii(String name, ImagePlus imp) {
		NiftiWriter.save(imp, path(name));
		return path(name);
	}

	static Matrix4f xform(String path) {
		// Loads the whole file only to read its header's transform.
		return Geometry.getImage2PatientXform(NiftiReader.load(path));
	}

	static int fixed(int x, int y, int z) {
		// Values run from 500 to 870, within int16, and vary along every axis as steps of 7, 3 and
		// 1 wrap modulo 11.
		return 500 + 37 * ((7 * x + 3 * y + z) % 11);
	}

	static int floating(int x, int y, int z) {
		// Differs from fixed by 50 x ((x + y + z) % 3 - 1), that is -50, 0 or +50, so both
		// difference polarities appear.
		return fixed(x, y, z) + 50 * ((x + y + z) % 3 - 1);
	}

	@Test
	public void applyMaskZeroesVoxelsOutsideTheMask() {
		String src = nii("src.nii", ProgramsTest::fixed);
		ApplyMask.main(new String[] {src, nii("mask.nii", (x, y, z) -> (x + y + z) % 2), path("out.nii")});
		// The mask is 0 where x + y + z is even.
		assertVoxels((x, y, z) -> (x + y + z) % 2 == 0 ? 0 : fixed(x, y, z), NiftiReader.load(path("out.nii")));
		assertEquals(xform(src), xform(path("out.nii")));
	}

	@Test
	public void copyNiftiImage2PatientTransformWritesIntoUnderTheHeaderOfFrom() {
		String from = nii("from.nii", (x, y, z) -> 1);
		String into = nii("into.nii", volume(SAGITTAL, 6, 5, 8, ProgramsTest::fixed));
		CopyNiftiImage2PatientTransform.main(new String[] {from, into, path("out.nii")});
		assertVoxels(ProgramsTest::fixed, NiftiReader.load(path("out.nii")));
		// Voxels come from into and the transform from from; into's SAGITTAL sform is unlike
		// from's SFORM, so the copy shows.
		assertEquals(xform(from), xform(path("out.nii")));
	}

	@Test
	public void flipNiiFlipsEachSliceTopToBottom() {
		FlipNii.main(new String[] {nii("src.nii", ProgramsTest::fixed), path("out.nii")});
		// The height is 5, so row y comes from row 4 - y.
		assertVoxels((x, y, z) -> fixed(x, 4 - y, z), NiftiReader.load(path("out.nii")));
	}

	@Test
	public void imageDifferenceWritesTheDifferenceOfTheChosenPolarity() {
		String fixed = nii("fixed.nii", ProgramsTest::fixed);
		String floating = nii("floating.nii", ProgramsTest::floating);
		ImageDifference.main(new String[] {tmp.getRoot().getPath(), fixed, floating, "both.nii"});
		ImageDifference.main(new String[] {tmp.getRoot().getPath(), fixed, floating, "bright.nii", "-p", "bright_in_floating_to_dark_in_fixed"});
		// Without -p the output is |floating - fixed|; with the bright polarity only the positive
		// part of floating - fixed is kept.
		assertVoxels((x, y, z) -> Math.abs(floating(x, y, z) - fixed(x, y, z)), NiftiReader.load(path("both.nii")));
		assertVoxels((x, y, z) -> Math.max(floating(x, y, z) - fixed(x, y, z), 0), NiftiReader.load(path("bright.nii")));
		assertEquals(xform(fixed), xform(path("both.nii")));
	}

	@Test
	public void remapLabelMapMapsLabelsByTheProperties() throws Exception {
		Files.write(Paths.get(path("remap.properties")), List.of("100=10", "200=20", "300=3"));
		String src = nii("labels.nii", (x, y, z) -> 100 * ((x + y + z) % 4));
		RemapLabelMap.main(new String[] {src, path("remap.properties"), path("out.nii")});
		int[] into = {0, 10, 20, 3};
		// Label 0 has no entry and stays 0; for example, x + y + z = 3 gives 300, which maps to 3.
		assertVoxels((x, y, z) -> into[(x + y + z) % 4], NiftiReader.load(path("out.nii")));
		assertEquals(xform(src), xform(path("out.nii")));
	}

	@Test
	public void remapLabelMapWritesNothingWithoutItsRemapFile() {
		String src = nii("labels.nii", (x, y, z) -> 1);
		assertThrows(RuntimeException.class, () -> RemapLabelMap.main(new String[] {src, path("missing.properties"), path("out.nii")}));
		// The program has to fail before it creates any output.
		assertFalse(new File(path("out.nii")).exists());
	}

	@Test
	public void resizeNiiResizesEachSliceKeepingTheAspectRatio() {
		ResizeNii.main(new String[] {nii("src.nii", (x, y, z) -> 100 * z), path("out.nii"), "12"});
		ImagePlus out = NiftiReader.load(path("out.nii"));
		// A target of 12 doubles the width 6, so the height 5 becomes 10 and the 1 mm pixdim from
		// volume's header halves to 0.5.
		assertEquals(10, out.getHeight());
		assertEquals(0.5, out.getCalibration().pixelWidth, 1e-6);
		assertEquals(0.5, out.getCalibration().pixelHeight, 1e-6);
		// Each slice is constant, so any in-slice interpolation still gives 100 x z.
		assertVoxels((x, y, z) -> 100 * z, out);
	}

	@Test
	public void resizeNiiToSameSizeTakesTheWidthAndHeightOfTheReference() {
		String ref = nii("ref.nii", volume(SFORM, 9, 7, 3, (x, y, z) -> 0));
		ResizeNiiToSameSize.main(new String[] {nii("src.nii", (x, y, z) -> 100 * z), path("out.nii"), ref});
		ImagePlus out = NiftiReader.load(path("out.nii"));
		assertEquals(9, out.getWidth());
		// Width and height come from the 9 x 7 reference, but the source's 8 slices are kept
		// rather than the reference's 3.
		assertEquals(8, out.getStackSize());
		assertVoxels((x, y, z) -> 100 * z, out);
	}

	@Test
	public void setNiftiUserInfoWritesTheDescriptionInPlace() {
		String src = nii("src.nii", ProgramsTest::fixed);
		Matrix4f before = xform(src);
		SetNiftiUserInfo.main(new String[] {src, "follow-up 2"});
		ImagePlus out = NiftiReader.load(src);
		assertEquals("follow-up 2", ((NiftiHeader) out.getProperty("nifti")).descrip);
		assertVoxels(ProgramsTest::fixed, out);
		// The file is rewritten in place, so its voxels and transform must survive alongside the
		// new descrip.
		assertEquals(before, xform(src));
	}

	@Test
	public void testShowsSlice80OfBothVolumes() throws Exception {
		String dir = "/home/user/vis_tarsier/data/AUSTIN2/";
		new File(dir).mkdirs();
		// An int16 .hdr/.img pair of 81 slices whose voxels equal z, next to a .nii whose voxels
		// equal 1000 + z.
		TestVolumes.writePair(dir + "brain_extracted.hdr", TestVolumes.header(NiftiReader.DT_INT16, 4, 3, 81), volume(SFORM, 4, 3, 81, (x, y, z) -> z), ByteOrder.LITTLE_ENDIAN);
		NiftiWriter.save(volume(SFORM, 4, 3, 81, (x, y, z) -> 1000 + z), dir + "fixed_resized.nii");
		au.com.beltevio.preprocess.main.Test.main(new String[0]);
		int[] ids = WindowManager.getIDList();
		ImagePlus a = WindowManager.getImage(ids[ids.length - 2]);
		ImagePlus b = WindowManager.getImage(ids[ids.length - 1]);
		// Slice 80 in ImageJ's 1-based numbering holds z 79, so the two newest windows show 79 and
		// 1079.
		assertVoxels((x, y, z) -> 79, a);
		assertVoxels((x, y, z) -> 1079, b);
	}

	@Test
	public void msProgressionWritesBothPolaritiesAndTheMaskWithoutTheInsetSlices() {
		String fixed = nii("fixed.nii", ProgramsTest::fixed);
		String mask = nii("mask.nii", (x, y, z) -> x == 1 ? 0 : 1);
		// An inset of 2 on 8 slices keeps input z 2 to 5, the 4 slices checked below as output z +
		// 2.
		MsProgression.main(new String[] {tmp.getRoot().getPath(), fixed, nii("floating.nii", ProgramsTest::floating), mask, "2"});

		ImagePlus bright = NiftiReader.load(path("diff_bright_in_floating_to_dark_in_fixed.nii"));
		assertEquals(4, bright.getStackSize());
		assertVoxels((x, y, z) -> x == 1 ? 0 : Math.max(floating(x, y, z + 2) - fixed(x, y, z + 2), 0), bright);
		assertVoxels((x, y, z) -> x == 1 ? 0 : Math.max(fixed(x, y, z + 2) - floating(x, y, z + 2), 0), NiftiReader.load(path("diff_dark_in_floating_to_bright_in_fixed.nii")));
		assertVoxels((x, y, z) -> x == 1 ? 0 : 1, NiftiReader.load(path("diff_brain_surface_mask.nii")));

		// Output voxel (0, 0, 0) is input voxel (0, 0, 2), so the mask's translation column must
		// equal fixed's transform of that point, here (-50, -59.9, -25).
		Point3f origin = new Point3f(0, 0, 2);
		xform(fixed).transform(origin);
		Matrix4f shifted = xform(path("diff_brain_surface_mask.nii"));
		assertEquals(origin.x, shifted.m03, 1e-4);
		assertEquals(origin.y, shifted.m13, 1e-4);
		assertEquals(origin.z, shifted.m23, 1e-4);
	}

	@Test
	public void msProgression2WritesTheOverlaysAsMultiFrameRgbDicom() {
		String fixed = nii("fixed.nii", ProgramsTest::fixed);
		String floating = nii("floating.nii", ProgramsTest::floating);
		String mask = nii("mask.nii", (x, y, z) -> 1);
		MsProgression2.main(new String[] {tmp.getRoot().getPath(), fixed, floating, mask});

		ImagePlus f = NiftiReader.load(fixed);
		ImagePlus m = NiftiReader.load(mask);
		// getDiffWithPolarity(floating, fixed)._first keeps fixed - floating where it is positive,
		// that is, the voxels where fixed is brighter.
		ImagePlus expected = MsProgression2.scaledAndMapColor(f, StackDiff.getDiffWithPolarity(NiftiReader.load(floating), f, m, 0)._first, m, MsProgression2._posFalseColor);
		ImagePlus worse = new Opener().openImage(path("getting_worse.dcm"));
		assertEquals(8, worse.getStackSize());
		for (int i = 1; i <= 8; i++) {
			int[] want = (int[]) expected.getStack().getPixels(i);
			int[] got = (int[]) worse.getStack().getPixels(i);
			for (int j = 0; j < want.length; j++) {
				// Only the low 24 colour bits of each read pixel are compared.
				assertEquals(want[j], got[j] & 0xffffff);
			}
		}
		for (String name : new String[] {"getting_better", "all_changes"}) {
			ImagePlus dcm = new Opener().openImage(path(name + ".dcm"));
			assertEquals(24, dcm.getBitDepth());
			assertEquals(8, dcm.getStackSize());
		}
	}

	@Test
	public void convertCmtkXformWritesTheMovingToReferencePatientMatrix() throws Exception {
		String ref = nii("ref.nii", volume(new float[][] {{1.5f, 0, 0, -60}, {0, 1.5f, 0, -55}, {0, 0, 3, -40}}, 80, 76, 30, (x, y, z) -> 0));
		String mov = nii("mov.nii", volume(new float[][] {{-2, 0, 0, 64}, {0, 1.8f, 0, -58}, {0, 0, 2.5f, -35}}, 64, 66, 34, (x, y, z) -> 0));
		// What CMTK's "registration --dofs 3" wrote for these two images.
		new File(path("reg")).mkdir();
		// Rotation 0, scale 1 and shear 0 make the affine a pure shift by xlate (9, -1, 0), with
		// the center cancelling out.
		Files.write(Paths.get(path("reg/registration")), List.of("! TYPEDSTREAM 2.4", "", "registration {", "\treference_study \"ref.nii\"", "\tfloating_study \"mov.nii\"",
				"\taffine_xform {", "\t\txlate 9 -1 0 ", "\t\trotate -0 -0 -0 ", "\t\tscale 1 1 1 ", "\t\tshear 0 0 0 ", "\t\tcenter 54 59.49999845 41.25 ", "\t}", "}"));
		ConvertCmtkXform.main(new String[] {ref, mov, path("reg"), path("out.txt")});

		List<String> rows = Files.readAllLines(Paths.get(path("out.txt")));
		// Traced for x: mov's x axis runs -2 mm, so its CMTK x is patient x + 62 (63 x 2 - 64).
		// The shift takes away 9, and ref's offset of -60 leaves patient x - 7. For y, 58 + 1 - 55
		// gives +4, and for z, 35 - 40 gives -5.
		float[][] want = {{1, 0, 0, -7}, {0, 1, 0, 4}, {0, 0, 1, -5}, {0, 0, 0, 1}};
		for (int r = 0; r < 4; r++) {
			String[] got = rows.get(r).split(" ");
			for (int c = 0; c < 4; c++) {
				assertEquals(want[r][c], Float.parseFloat(got[c]), 1e-4);
			}
		}
	}

	// An 8-bit DICOM slice whose Image Position (Patient) is position.
	static void dicom(File file, String position) throws Exception {
		ImagePlus imp = new ImagePlus("", new ByteProcessor(4, 3));
		DicomExporter exporter = new DicomExporter();
		DicomObject header = exporter.createHeader(imp, false, true, true);
		// Tag 0020,0032 is Image Position (Patient), given as x\y\z text.
		header.add(new DicomElement(0x00200032, position, ' '));
		exporter.write(header, imp, file, false);
	}

	@Test
	public void matchDicom2Nii2DicomCopiesEachSliceUnderTheNameOfTheNearestDicom() throws Exception {
		File ref = tmp.newFolder("ref");
		File src = tmp.newFolder("src");
		for (int k = 0; k < 5; k++) {
			// File order is not slice order, positions are off by a little, and DICOM's x is NIfTI's -x.
			dicom(new File(ref, "IM" + (3 * k + 2) % 5), (8 - 4 * k + 0.4) + "\\-10\\20");
			// Source files are named by slice index, 00000000 to 00000004, in slice order.
			Files.write(new File(src, String.format("%08d", k)).toPath(), List.of("slice " + k));
		}
		Files.write(new File(ref, "notes.txt").toPath(), List.of("not DICOM"));
		// Under SAGITTAL, voxel (0, 0, k) is RAS (4k - 8, 10, 20), that is LPS (8 - 4k, -10, 20).
		// Each DICOM is therefore 0.4 mm from slice k and at least 3.6 mm from any other, while
		// notes.txt is not DICOM and is passed over.
		MatchDicom2Nii2Dicom.main(new String[] {nii("ref.nii", volume(SAGITTAL, 4, 3, 5, (x, y, z) -> 0)), ref.getPath(), src.getPath(), path("dst")});
		for (int k = 0; k < 5; k++) {
			// For k = 1 the DICOM is IM0, since (3 + 2) % 5 = 0, so dst/IM0 must hold the text of
			// source slice 1.
			assertEquals(List.of("slice " + k), Files.readAllLines(Paths.get(path("dst/IM" + (3 * k + 2) % 5))));
		}
	}

	@Test
	public void replaceDicomContentWritesThePngUnderTheReferencePlacement() throws Exception {
		String dir = "/home/user/vis_tarsier/data/samples2/";
		new File(dir + "newstudy_one").mkdirs();
		new File("/home/user/vis_tarsier/temp").mkdirs();
		ImagePlus refImage = new ImagePlus("", new ShortProcessor(6, 5));
		refImage.getCalibration().pixelWidth = 0.8;
		refImage.getCalibration().pixelHeight = 0.9375;
		DicomExporter exporter = new DicomExporter();
		DicomObject header = exporter.createHeader(refImage, false, true, true);
		header.add(new DicomElement(0x00200032, "-120\\-130\\44", ' '));
		header.add(new DicomElement(0x00200037, "1\\0\\0\\0\\1\\0", ' '));
		header.add(new DicomElement(0x00200052, "1.2.3.4", '\0'));
		exporter.write(header, refImage, new File(dir + "newstudy_one/1.3.12.2.1107.5.2.32.35208.30000014073021520946800014251.dcm"), false);
		ByteProcessor png = new ByteProcessor(6, 5);
		for (int i = 0; i < 30; i++) {
			// Pixel i = 6y + x gets 7i, at most 203, which fits in a byte.
			png.set(i, 7 * i);
		}
		IJ.saveAs(new ImagePlus("", png), "png", "/home/user/vis_tarsier/temp/test.png");

		ReplaceDicomContent.main(new String[0]);
		ImagePlus out = new Opener().openImage(dir + "test.dcm");
		assertVoxels((x, y, z) -> 7 * (6 * y + x), out);
		// Pixel Spacing lists row spacing before column spacing, so pixelHeight 0.9375 comes
		// first. Position, orientation and frame of reference UID are copied as given.
		String[][] copied = {{"0028,0030", "0.9375\\0.8"}, {"0020,0032", "-120\\-130\\44"}, {"0020,0037", "1\\0\\0\\0\\1\\0"}, {"0020,0052", "1.2.3.4"}};
		for (String[] tag : copied) {
			assertEquals(tag[1], DicomTools.getTag(out, tag[0]).trim());
		}
	}
}
