// Stand-in for the santec DICOM library's DicomExporter, which no registry here serves.
package lu.tudor.santec.dicom.exporter;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.UUID;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

/**
 * Writes an 8-bit, 16-bit or RGB image as a Secondary Capture DICOM Part 10 file in Implicit VR
 * Little Endian.
 */
public class DicomExporter {

	static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
	static final String SECONDARY_CAPTURE = "1.2.840.10008.5.1.4.1.1.7";

	/**
	 * A new header for plus, with new UIDs; with allFrames its slices are the frames. The other two
	 * flags have no effect here.
	 */
	public DicomObject createHeader(ImagePlus plus, boolean allFrames, boolean flag2, boolean flag3) {
		boolean rgb = plus.getBitDepth() == 24;
		int bits = rgb ? 8 : plus.getBitDepth();
		Calibration cal = plus.getCalibration();
		DicomObject o = new DicomObject();
		o.add(new DicomElement(0x00080016, SECONDARY_CAPTURE, '\0'));
		o.add(new DicomElement(0x00080018, newUid(), '\0'));
		o.add(new DicomElement(0x0020000D, newUid(), '\0'));
		o.add(new DicomElement(0x0020000E, newUid(), '\0'));
		o.add(us(0x00280002, rgb ? 3 : 1));
		o.add(new DicomElement(0x00280004, rgb ? "RGB" : "MONOCHROME2", ' '));
		if (rgb) {
			o.add(us(0x00280006, 0));
		}
		if (allFrames) {
			o.add(new DicomElement(0x00280008, "" + plus.getStackSize(), ' '));
		}
		o.add(us(0x00280010, plus.getHeight()));
		o.add(us(0x00280011, plus.getWidth()));
		o.add(new DicomElement(0x00280030, (float) cal.pixelHeight + "\\" + (float) cal.pixelWidth, ' '));
		o.add(us(0x00280100, bits));
		o.add(us(0x00280101, bits));
		o.add(us(0x00280102, bits - 1));
		o.add(us(0x00280103, 0));
		return o;
	}

	/**
	 * Writes the header's elements and the pixels of plus: all its slices as frames with allFrames,
	 * else its current image.
	 */
	public void write(DicomObject header, ImagePlus plus, File file, boolean allFrames) throws IOException {
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// File Meta Information Version, explicit VR as the whole meta group.
		meta.write(new byte[] {2, 0, 1, 0, 'O', 'B', 0, 0, 2, 0, 0, 0, 0, 1});
		for (Iterator<DicomElement> itr = header.iterator(); itr.hasNext();) {
			DicomElement e = itr.next();
			// The meta group repeats the SOP class and instance UIDs as (0002,0002) and (0002,0003).
			if (e.tag == 0x00080016 || e.tag == 0x00080018) {
				putMetaUid(meta, e.tag == 0x00080016 ? 2 : 3, e.value);
			}
			putElement(data, e.tag, e.value);
		}
		putMetaUid(meta, 0x0010, new DicomElement(0, IMPLICIT_VR_LITTLE_ENDIAN, '\0').value);

		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		ImageStack stack = plus.getStack();
		for (int i = 1; i <= (allFrames ? stack.getSize() : 1); i++) {
			Object p = allFrames ? stack.getPixels(i) : plus.getProcessor().getPixels();
			if (p instanceof byte[]) {
				pixels.write((byte[]) p);
			}
			else if (p instanceof short[]) {
				for (short s : (short[]) p) {
					put(pixels, s, 2);
				}
			}
			else {
				for (int c : (int[]) p) {
					pixels.write(c >> 16);
					pixels.write(c >> 8);
					pixels.write(c);
				}
			}
		}
		if (pixels.size() % 2 == 1) {
			pixels.write(0);
		}
		putElement(data, 0x7FE00010, pixels.toByteArray());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128]);
		out.write(new byte[] {'D', 'I', 'C', 'M', 2, 0, 0, 0, 'U', 'L', 4, 0});
		put(out, meta.size(), 4);
		meta.writeTo(out);
		data.writeTo(out);
		Files.write(file.toPath(), out.toByteArray());
	}

	static String newUid() {
		UUID u = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, b);
	}

	static DicomElement us(int tag, int value) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		put(b, value, 2);
		return new DicomElement(tag, b.toByteArray(), "" + value);
	}

	// Little-endian, the lowest byte first.
	static void put(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}

	static void putElement(ByteArrayOutputStream out, int tag, byte[] value) throws IOException {
		put(out, tag >>> 16, 2);
		put(out, tag, 2);
		put(out, value.length, 4);
		out.write(value);
	}

	static void putMetaUid(ByteArrayOutputStream out, int element, byte[] value) throws IOException {
		put(out, 2, 2);
		put(out, element, 2);
		out.write(new byte[] {'U', 'I'});
		put(out, value.length, 2);
		out.write(value);
	}
}
