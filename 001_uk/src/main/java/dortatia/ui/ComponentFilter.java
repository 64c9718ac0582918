package dortatia.ui;

import java.awt.Component;

/**
 * Interface for defining Boolean functions over Components
 */
public interface ComponentFilter
{
    /**
     * Accept predicate determining which components are accepted
     * 
     * @param c is the component to be tested by the filter
     * @return true if accepted by the filter, false otherwise
     */
    boolean accept(Component c);
}
