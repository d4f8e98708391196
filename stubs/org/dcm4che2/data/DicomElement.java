// Stand-in for dcm4che2's DicomElement, which no registry here serves.
package org.dcm4che2.data;

/**
 * One data element: its tag and its value as it is written in Implicit VR Little Endian.
 */
public class DicomElement {

	public final int tag;
	public final byte[] value;
	final String text;

	/**
	 * A value as it is written; text is what toString shows of it.
	 */
	public DicomElement(int tag, byte[] value, String text) {
		this.tag = tag;
		this.value = value;
		this.text = text;
	}

	/**
	 * A text value, padded to even length with pad: a space, or NUL for a UID.
	 */
	public DicomElement(int tag, String text, char pad) {
		this(tag, (text.length() % 2 == 0 ? text : text + pad).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), text);
	}

	public String toString() {
		return String.format("(%04X,%04X) %s", tag >>> 16, tag & 0xffff, text);
	}
}
