/*
 * An empty Observable subclass that adds no state or methods of its own.
 */
package uk.co.zentebex.karyotyper;

import java.util.Observable;

public class KaryDocumentList extends Observable
{
}
