package au.com.beltevio.imagej;

/**
 * Goes from colour 0 at gray 0 to colour 1 at gray 255 along a logistic curve of gray/255, scaled
 * so that both ends are met exactly.
 */
public class FalseColorSigmoid implements FalseColor {

	// The weight of colour 1 for each gray value.
	double[] _weight = new double[256];
	int _r0, _g0, _b0, _r1, _g1, _b1;

	public FalseColorSigmoid(double slope, double centre, int r0, int g0, int b0, int r1, int g1, int b1) {
		double s0 = sigmoid(0, slope, centre);
		double s1 = sigmoid(1, slope, centre);
		for (int gray = 0; gray < 256; gray++) {
			_weight[gray] = (sigmoid(gray / 255.0, slope, centre) - s0) / (s1 - s0);
		}
		_r0 = r0;
		_g0 = g0;
		_b0 = b0;
		_r1 = r1;
		_g1 = g1;
		_b1 = b1;
	}

	static double sigmoid(double t, double slope, double centre) {
		return 1.0 / (1.0 + Math.exp(-slope * (t - centre)));
	}

	int mix(int c0, int c1, int gray) {
		return (int) Math.round(c0 + (c1 - c0) * _weight[gray]);
	}

	public int getR(int gray) {
		return mix(_r0, _r1, gray);
	}

	public int getG(int gray) {
		return mix(_g0, _g1, gray);
	}

	public int getB(int gray) {
		return mix(_b0, _b1, gray);
	}
}
