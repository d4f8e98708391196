/*
 * A pair of two public, reassignable values with no further behaviour.
 */
package au.com.beltevio.patterns;

public class AbstractPair<A, B> {

	public A _first;
	public B _second;

	public AbstractPair(A first, B second) {
		_first = first;
		_second = second;
	}
}
