/*
 * Reads hand-written .hdr/.img pairs through NiftiReader, checks voxels and calibration, and saves
 * one back with NiftiWriter to see its datatype survive.
 */
package au.com.beltevio.nifti;

import static au.com.beltevio.TestVolumes.assertVoxels;
import static au.com.beltevio.TestVolumes.header;
import static au.com.beltevio.TestVolumes.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import au.com.beltevio.TestVolumes;

import ij.ImagePlus;

import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NiftiTest {

	static final float[][] IDENTITY = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsABigEndianHdrImgPairAndSavesUint16AsUint16() throws Exception {
		// header leaves vox_offset at 0, so the reader takes voxels from the start of the .img.
		NiftiHeader hdr = header(NiftiReader.DT_UINT16, 3, 2, 2);
		hdr.pixdim = new float[] {1, 0.5f, 0.7f, 3, 1, 1, 1, 1};
		// Values from 40000 up lie beyond int16, so they read back right only as the unsigned
		// 16-bit patterns they were written with.
		TestVolumes.Voxel v = (x, y, z) -> 40000 + x + 3 * y + 6 * z;
		String path = tmp.getRoot() + "/pair.hdr";
		TestVolumes.writePair(path, hdr, volume(IDENTITY, 3, 2, 2, v), ByteOrder.BIG_ENDIAN);

		// sizeof_hdr read little-endian is not 348 here, so load switches to big-endian.
		ImagePlus imp = NiftiReader.load(path);
		assertVoxels(v, imp);
		assertEquals(0.5, imp.getCalibration().pixelWidth, 1e-6);
		assertEquals(3, imp.getCalibration().pixelDepth, 1e-6);

		NiftiWriter.save(imp, tmp.getRoot() + "/out.nii");
		ImagePlus out = NiftiReader.load(tmp.getRoot() + "/out.nii");
		// The header's DT_UINT16 is not DT_INT16, so the writer keeps uint16.
		assertEquals(NiftiReader.DT_UINT16, ((NiftiHeader) out.getProperty("nifti")).datatype);
		assertVoxels(v, out);
	}

	@Test
	public void anUnreadableDatatypeIsNamed() throws Exception {
		String path = tmp.getRoot() + "/double.hdr";
		TestVolumes.writePair(path, header((short) 64, 2, 2, 1), volume(IDENTITY, 2, 2, 1, (x, y, z) -> 0), ByteOrder.LITTLE_ENDIAN);
		RuntimeException e = assertThrows(RuntimeException.class, () -> NiftiReader.load(path));
		// Datatype 64 matches no case in readSlice, and its error names the number.
		assertTrue(e.getMessage().contains("datatype 64"));
	}
}
