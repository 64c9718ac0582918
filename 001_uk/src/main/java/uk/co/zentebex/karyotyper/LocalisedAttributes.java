/*
 * Insertion-ordered map of localised attributes keyed by string.
 */
package uk.co.zentebex.karyotyper;

import java.util.LinkedHashMap;

public class LocalisedAttributes extends LinkedHashMap<String,LocalisedAttribute> {

	public LocalisedAttributes(){
		super();
	}
	
}
