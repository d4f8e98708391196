// Stand-in for dcm4che2's DicomObject, which no registry here serves.
package org.dcm4che2.data;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * The elements of a data set in tag order.
 */
public class DicomObject {

	final TreeMap<Integer, DicomElement> _elements = new TreeMap<Integer, DicomElement>();

	/**
	 * Replaces any element with the same tag.
	 */
	public void add(DicomElement element) {
		_elements.put(element.tag, element);
	}

	public Iterator<DicomElement> iterator() {
		return _elements.values().iterator();
	}
}
