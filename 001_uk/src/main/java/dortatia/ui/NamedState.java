/*
 * Pairs a name with a byte array, both stored exactly as passed in.
 */
package dortatia.ui;

class NamedState {
	String name;
	byte[] state;
	NamedState(String name, byte[] state) {
		this.name = name;
		this.state = state;
	}
}
