/*
 * Predicate deciding which Drawables DrawableGroup.filterGroup keeps in its result.
 */
package dortatia.ui.tool;

public interface DrawableFilter {
    boolean filter(Drawable drawable);
}
