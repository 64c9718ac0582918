/*
 * Six constants naming control kinds, with undefined first at ordinal zero.
 */
package uk.co.zentebex.util;

public enum EControlType {
	undefined, spacer, menuItem, checkBox, button, specialItem
}
