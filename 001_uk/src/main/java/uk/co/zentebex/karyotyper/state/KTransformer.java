package uk.co.zentebex.karyotyper.state;

import java.util.logging.Logger;

import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.kelib.JKEState;

/**
 * 	The KTransformer class plays an important role in state transitions. The
 * KaryState object is immutable - so to change its state it is necessary to
 * create a complete new KaryState object. The transform() method below facilitates
 * this. It accepts an old state and returns a new one. Various methods
 * are provided for default processing on the various components of the KaryState object.
 * 
 */
public class KTransformer
{
	private static final String CLASS_NAME = KTransformer.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Construct a new transform object
	 */
	public KTransformer() { /* empty */ }
	
	/**
	 *  Create a new state by passing each component of the given state through
	 *  the corresponding doTrans...() method.
	 *  Calling this method if there are no changes will return the unchanged state.
	 *  If some things have changed then the new state will have them too.
	 */
	public KaryState transform(KaryState s) {
			
			// transform the KaryState itself
			KaryState news= doTransState(s);
			
			// transform the JKE state. KaryState holds another immutable structure.
			JKEState newKES= doTransKEState(news.getKEState());
			news= news.repKEState(newKES);

			// transform the KS dependent render image desc structure
			RenderImageDesc newDesc= doTransRenderImageDesc(news.getRenderDesc());
			news= news.repRenderDesc(newDesc);

			// transform the KS dependent view options structure
			KaryState.ViewOptions newOpts= doTransViewOptions(news.getViewOptions());
			news= news.repViewOptions(newOpts);

			return news;
		}
	
	//  for subclasses to override - default returns the unchanged data
	public KaryState doTransState(KaryState s) { return s; }
	public JKEState doTransKEState(JKEState kes) { return kes; }
	public RenderImageDesc doTransRenderImageDesc(RenderImageDesc desc) { return desc; }
	public KaryState.ViewOptions doTransViewOptions(KaryState.ViewOptions opts) { return opts; }
}
