package au.com.beltevio.vecmath;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.vecmath.Matrix4f;

public class VecmathFileIO {

	/**
	 * Writes m as four lines of four numbers, row by row.
	 */
	public static void write(Matrix4f m, String path) throws IOException {
		try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
			for (int row = 0; row < 4; row++) {
				out.println(m.getElement(row, 0) + " " + m.getElement(row, 1) + " " + m.getElement(row, 2) + " " + m.getElement(row, 3));
			}
		}
	}
}
