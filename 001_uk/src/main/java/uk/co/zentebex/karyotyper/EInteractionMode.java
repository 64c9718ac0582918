package uk.co.zentebex.karyotyper;

/**
 * Interactive editing modes.
 */
public enum EInteractionMode {
	/**
	 * The constants are lower case; name() and valueOf() use exactly these spellings.
	 */
	cut,
	join,
	overlap
}
