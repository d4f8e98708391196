package au.com.beltevio.imagej;

/**
 * A colour map: each channel 0..255 for a gray value 0..255.
 */
public interface FalseColor {

	int getR(int gray);

	int getG(int gray);

	int getB(int gray);
}
