/*
 * Holds each NIfTI-1 header field as a public field and copies them between the fields and a
 * ByteBuffer in the header's layout order. read and write walk the same fields in the same order,
 * and the caller sets the buffer's byte order and starting position. read moves the position on by
 * 348 bytes, and write does the same while dim and pixdim hold 8 values and each srow holds 4.
 * Text fields go through getString and putString, which end a string at its first NUL and pad with
 * NULs.
 */
package au.com.beltevio.nifti;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The 348-byte NIfTI-1 header. Every field is kept, so a loaded header is written back as it was
 * read but for the fields that are set in between.
 */
public class NiftiHeader {

	/**
	 * The header's byte length. NiftiReader compares sizeof_hdr with it to tell the file's byte
	 * order, and NiftiWriter sets vox_offset from it.
	 */
	public static final int SIZE = 348;

	public int sizeof_hdr = SIZE;
	public String data_type = "", db_name = "";
	public int extents;
	public short session_error;
	public byte regular, dim_info;
	/**
	 * write emits as many shorts as this array holds, so a replacement needs 8 entries to keep the
	 * layout; NiftiWriter sets all 8.
	 */
	public short[] dim = new short[8];
	public float intent_p1, intent_p2, intent_p3;
	public short intent_code, datatype, bitpix, slice_start;
	// pixdim[0] is qfac: -1 flips the third axis of the qform.
	public float[] pixdim = {1, 1, 1, 1, 1, 1, 1, 1};
	public float vox_offset, scl_slope, scl_inter;
	public short slice_end;
	public byte slice_code, xyzt_units;
	public float cal_max, cal_min, slice_duration, toffset;
	public int glmax, glmin;
	public String descrip = "", aux_file = "";
	public short qform_code, sform_code;
	public float quatern_b, quatern_c, quatern_d, qoffset_x, qoffset_y, qoffset_z;
	public float[] srow_x = new float[4], srow_y = new float[4], srow_z = new float[4];
	/**
	 * putString pads this 3-character default with one NUL to fill its 4 bytes.
	 */
	public String intent_name = "", magic = "n+1";

	/**
	 * Reads the header from b's position on, in b's byte order.
	 */
	public static NiftiHeader read(ByteBuffer b) {
		NiftiHeader h = new NiftiHeader();
		h.sizeof_hdr = b.getInt();
		h.data_type = getString(b, 10);
		h.db_name = getString(b, 18);
		h.extents = b.getInt();
		h.session_error = b.getShort();
		h.regular = b.get();
		h.dim_info = b.get();
		for (int i = 0; i < 8; i++) {
			h.dim[i] = b.getShort();
		}
		h.intent_p1 = b.getFloat();
		h.intent_p2 = b.getFloat();
		h.intent_p3 = b.getFloat();
		h.intent_code = b.getShort();
		h.datatype = b.getShort();
		h.bitpix = b.getShort();
		h.slice_start = b.getShort();
		// getFloats fills pixdim's existing 8 slots, which are the 32 bytes the layout gives it.
		getFloats(b, h.pixdim);
		h.vox_offset = b.getFloat();
		h.scl_slope = b.getFloat();
		h.scl_inter = b.getFloat();
		h.slice_end = b.getShort();
		h.slice_code = b.get();
		h.xyzt_units = b.get();
		h.cal_max = b.getFloat();
		h.cal_min = b.getFloat();
		h.slice_duration = b.getFloat();
		h.toffset = b.getFloat();
		h.glmax = b.getInt();
		h.glmin = b.getInt();
		h.descrip = getString(b, 80);
		h.aux_file = getString(b, 24);
		h.qform_code = b.getShort();
		h.sform_code = b.getShort();
		h.quatern_b = b.getFloat();
		h.quatern_c = b.getFloat();
		h.quatern_d = b.getFloat();
		h.qoffset_x = b.getFloat();
		h.qoffset_y = b.getFloat();
		h.qoffset_z = b.getFloat();
		getFloats(b, h.srow_x);
		getFloats(b, h.srow_y);
		getFloats(b, h.srow_z);
		h.intent_name = getString(b, 16);
		h.magic = getString(b, 4);
		return h;
	}

	/**
	 * Writes the 348 bytes at b's position, in b's byte order. Strings longer than their field are
	 * cut.
	 */
	public void write(ByteBuffer b) {
		b.putInt(sizeof_hdr);
		putString(b, data_type, 10);
		putString(b, db_name, 18);
		b.putInt(extents);
		b.putShort(session_error);
		b.put(regular);
		b.put(dim_info);
		for (short d : dim) {
			b.putShort(d);
		}
		b.putFloat(intent_p1);
		b.putFloat(intent_p2);
		b.putFloat(intent_p3);
		b.putShort(intent_code);
		b.putShort(datatype);
		b.putShort(bitpix);
		b.putShort(slice_start);
		putFloats(b, pixdim);
		b.putFloat(vox_offset);
		b.putFloat(scl_slope);
		b.putFloat(scl_inter);
		b.putShort(slice_end);
		b.put(slice_code);
		b.put(xyzt_units);
		b.putFloat(cal_max);
		b.putFloat(cal_min);
		b.putFloat(slice_duration);
		b.putFloat(toffset);
		b.putInt(glmax);
		b.putInt(glmin);
		putString(b, descrip, 80);
		putString(b, aux_file, 24);
		b.putShort(qform_code);
		b.putShort(sform_code);
		b.putFloat(quatern_b);
		b.putFloat(quatern_c);
		b.putFloat(quatern_d);
		b.putFloat(qoffset_x);
		b.putFloat(qoffset_y);
		b.putFloat(qoffset_z);
		putFloats(b, srow_x);
		putFloats(b, srow_y);
		putFloats(b, srow_z);
		putString(b, intent_name, 16);
		putString(b, magic, 4);
	}

	/**
	 * Reads one float per element of dst, so the length of dst alone sets how many bytes are
	 * taken.
	 */
	static void getFloats(ByteBuffer b, float[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = b.getFloat();
		}
	}

	static void putFloats(ByteBuffer b, float[] src) {
		for (float f : src) {
			b.putFloat(f);
		}
	}

	// A string field ends at its first NUL byte.
	static String getString(ByteBuffer b, int length) {
		// All length bytes are taken even when the text ends early, which keeps the next field at
		// its offset; ISO-8859-1 turns each byte into one char.
		byte[] bytes = new byte[length];
		b.get(bytes);
		String s = new String(bytes, StandardCharsets.ISO_8859_1);
		int end = s.indexOf('\0');
		// For example, a 4-byte magic holding n, +, 1, NUL gives "n+1"; a field with no NUL is
		// returned whole.
		return end < 0 ? s : s.substring(0, end);
	}

	static void putString(ByteBuffer b, String s, int length) {
		byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		b.put(bytes, 0, Math.min(bytes.length, length));
		// Pads from the string's end to the field's end. A cut string gets no padding, so an
		// 81-character descrip fills its 80 bytes with no NUL.
		for (int i = bytes.length; i < length; i++) {
			b.put((byte) 0);
		}
	}
}
