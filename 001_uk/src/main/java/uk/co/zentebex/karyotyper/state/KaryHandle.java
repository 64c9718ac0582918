package uk.co.zentebex.karyotyper.state;

import java.util.Comparator;
import java.util.Observable;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import uk.co.zentebex.karyotyper.KError;
import uk.co.zentebex.kelib.JKEState;

/**
 *  The KaryHandle class describes an admin handle to a KaryState. 
 *  For a karyotype document it keeps the undo buffer of states.
 *    
 *  Since the undo buffer uses a fixed size circular queue the object states 
 *  can be freed as they are overwritten.
 *  
 *  An undo operation winds back the currentIX until the backIX is reached.
 *  A redo operation advances the currentIX until the frontIX is reached.
 *  The current element is always a KaryState.
 */

public class KaryHandle
	extends Observable
{
	private static final String CLASS_NAME = KaryHandle.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * UndoRec is a class to keep administration for undo/redo
	 *
	 */
	final static class UndoRec {
		public KaryState mState= null;
		public String mDescription= null;
	public UndoRec() {
		mState= null;
		mDescription= "empty";	
	}
	public UndoRec( KaryState s, String description )
	{
		mState= s;
		mDescription= description; 
	}
}
								
	/** Circular queue of states for undos and redos */
	private UndoRec[] mStateQueue;
	/**
	 * Holds at most mMaxUndoStates-1 undo steps, because a push that reaches mBackIX moves it
	 * forward.
	 */
	private int		mMaxUndoStates;			//!< The max number of states saved
	private int		mCurrentIX;				//!< The index of the current element
	private int		mBackIX;				//!< The index of the last state we can undo to
	private int		mFrontIX;				//!< The index of the last state we can redo to
	/**
	 * Starts at -1, so a fresh handle reports a save as required unless its state's ID is -1.
	 */
	private int		mSavedUID;				//!< Save the ID of the last state on successful save
				
	/**
	 * Create a KaryHandle
	 */
	public KaryHandle( int undoSize ) {
		// undoSize must be at least 1, because getState reads slot 0 and mod divides by the size.
		init(undoSize);
		// Counts handles constructed and not yet finalized.
		synchronized (KaryHandle.class) { sNumAllocated++; }
	}
	
	@Override
	public void finalize() {synchronized (KaryHandle.class) { sNumAllocated--; }}
	public static int NumAllocated() {synchronized (KaryHandle.class) { return sNumAllocated; }}
	private static int sNumAllocated= 0;


	/**
	 * Utility construction
	 */
	private void init(int undoSize) { 
		
		mMaxUndoStates= undoSize;
		mStateQueue= new UndoRec[undoSize]; 
		for ( int i= 0; i < undoSize; i++)
			mStateQueue[i]= new UndoRec();	
		mCurrentIX= 0; 
		mBackIX= 0; 
		mFrontIX= 0;
		mSavedUID = -1;
	}
	
	/*
     *	apply(KTransformer, description)
	 * 
	 *	This combines getState() / setState() to create a new KaryState
     *	and sets it as the current state. If the result has changed the 
	 *	new state is set. This will notify Observers and permits undo.
	 * 	Scope: public
     * 	Parameters: trans An object that will perform a transform of
	 * 		some kind on the current state
	 * 		description Describes the operation to be placed in the undo
	 * 		stack. If the string is not blank the new state will be pushed
	 * 	otherwise the current state is replaced.
     */
	public void apply(KTransformer trans, String description) {
		try {
			if (haveState())
			{
				logger.fine("haveState");
				KaryState currentState = getState();
				logger.fine("Got current state");
				KaryState newState = trans.transform( currentState );
				logger.fine("Transformed state");

				// Identity check: an unchanged transform records nothing and notifies no one.
				if ( newState != getState() )
					setState( newState, description );	
			}
		} catch (OutOfMemoryError ex) {
			logger.info("out of memory while performing " + description);
			KError.report( "outOfMemory" );
		} catch (Exception ex) {
			logger.info("exception while performing " + description + "command: " + ex.getMessage());
			KError.reportUnexpected( "changeStateError", ex );
		}
	}

	public void apply(KTransformer trans) { apply(trans, ""); }
	
	/**
	 *  Answer true if we have a non-nil state
	 */
	public boolean haveState() {
		return getState() != null;
	}

	/**
	 * Requires a current state; getState() is dereferenced without a null check.
	 */
	public void markSaved()
	{
		// no observer notify unless it changes the undo and save flags
		if ( mSavedUID != getState().getID() ) {
			mSavedUID = getState().getID();
			this.setChanged(); notifyObservers_ED();
		}
	}
	
	/**
	 *  Answer true if a save is required
	 */
	public boolean isSaveRequired() {
		return	getState() != null &&
				mSavedUID != getState().getID(); 
	}
	
	/**
	 *  If in the last undoable state then do nothing.
	 *  Otherwise set the current state to that pointed to by the currentIX,
	 *  which is decremented cyclically.
	 */
	public boolean canUndo() {
		return numUndoStates() > 0;
	}

	public void undo() {
		if ( !canUndo() )
			return;
		mCurrentIX= retreat(mCurrentIX);
		this.setChanged(); notifyObservers_ED();
	}

	/**
	 *  Collapse the undo stack to a single state (so canUndo() answers false)
	 */
	public void clearUndoStates() {
		mBackIX = mCurrentIX;
	}

	public void clearRedoStates() {
		mFrontIX = mCurrentIX;
	}

	/**
	 *  If in the last redoable state then do nothing.
	 *  Otherwise set the current state to the next one,
	 *  which is incremented cyclically.
	 */
	public boolean canRedo() {
		return numRedoStates() > 0;
	}

	public void redo() {
		if ( !canRedo() )
			return;
		mCurrentIX= advance(mCurrentIX);
		this.setChanged(); notifyObservers_ED();
	}

	/**
	 * Get a description for the undo operation at the current index
	 */
	public String undoText() {
		if ( !canUndo() )
			return "";
		// The current slot's description names the operation that produced the current state,
		// which is what undo reverses.
		return mStateQueue[mCurrentIX].mDescription;		
	}

	/**
	 * Get a description for the redo operation at the next redo after the current index
	 */
	public String redoText() {
		if ( !canRedo() )
			return "";	
		return mStateQueue[advance(mCurrentIX)].mDescription;		
	}
 
	/**
	 *  Frees all resources associated with the stored states and restarts the stack
	 */
	public void clearAllStates() {
		// Reallocates every slot, so all states are dropped and the saved ID returns to -1.
		init(mMaxUndoStates);
	}
	
	/**
	 *  The number of undo states available
	 */
	public int numUndoStates() {
		// Example: size 5, back 4, current 1 gives mod(-3,5) = 2 undo steps.
		return mod(mCurrentIX - mBackIX, mMaxUndoStates);
	}
	
	/**
	 *  The number of redo states available
	 */
	public int numRedoStates() {
		return mod(mFrontIX - mCurrentIX, mMaxUndoStates);
	}

	/**
	 *  Helper methods for undo/redo state index
	 */
	static int mod(int a, int b) {
		// Java % keeps the sign of a, so a negative result is shifted up. mod(-1,5) is 4.
		int result = a % b;
		return result < 0 ? result + b : result;
	}
	
	/**
	 *  Next index in advance
	 */
	private int advance(int ix) {
		ix++; 
		return ix >= mMaxUndoStates ? 0 : ix;
	}

	/**
	 *  Next index in retreat
	 */
	private int retreat(int ix) {
		return --ix < 0 ? mMaxUndoStates-1 : ix;
	}
											
	/**
	 *  If on the Event Dispatch Thread then notify Observers directly
	 *  otherwise invoke later on the EDT
	 */
	public void notifyObservers_ED() {
		notifyObservers_ED(null);
	}
	
	private void notifyObservers_ED(Object o) {
		// Observable sends nothing unless setChanged was called first; every caller here does so.
		Runnable doNotifyObservers = new Runnable() { public void run() {notifyObservers(o);} };
		// Off the EDT the notification is only queued, so failures in observers reach setState's
		// catch blocks only when it runs on the EDT.
		if ( SwingUtilities.isEventDispatchThread() )
			doNotifyObservers.run();
		else SwingUtilities.invokeLater( doNotifyObservers );
	}
								
	/**
	 * Push the given state as the current state if it is different from the current one.
	 */
	public void setState( KaryState s, String description ) {
		
		if ( s == null || s == getState() )
			return;
			
		int initialStateIndex = mCurrentIX;

		// Replacing keeps the slot's old description, so the undo text still names the earlier
		// operation.
		if (description == null || description.isEmpty()) {
			// just replace the current state
			mStateQueue[mCurrentIX].mState= s;
		} else { // push to stack
			mCurrentIX = advance(mCurrentIX);
			// Once the queue is full, the oldest undo state is overwritten.
			if ( mBackIX == mCurrentIX ) // overflowing cyclic queue
				mBackIX = advance(mBackIX);
			mStateQueue[mCurrentIX] = new UndoRec(s, description);
		}

		// Also runs after a plain replace, so any redo history is discarded.
		clearRedoStates(); // must start again when new undo states available

		this.setChanged();
		try { 
			notifyObservers_ED();
		} catch ( OutOfMemoryError ex ) {
				KError.report( "outOfMemory" );
				// Winds back only to a slot that held a state. mBackIX and the cleared redo range
				// stay as they were.
				if ( mStateQueue[initialStateIndex].mState != null) {
					mCurrentIX = initialStateIndex;
					try { 
						notifyObservers_ED();
					} catch (Throwable thr) {
						KError.reportUnexpected("windbackError", thr);
					}
				}
		} catch (Throwable ex) {
			KError.reportUnexpected("changeStateError", ex);
			if ( mStateQueue[initialStateIndex].mState != null) {
				mCurrentIX = initialStateIndex;
				try { 
					notifyObservers_ED();
				} catch (Throwable thr) {
					KError.reportUnexpected("windbackError", thr);
				}
			}
		}
	}
										
	/**
	 * Replace the current state with the given one if it is different from the current one.
	 */
	public void setState(KaryState s) { setState(s, null); }
	
	/**
	 * Return the current state
	 */
	public KaryState getState() { return mStateQueue[mCurrentIX].mState; }

	/**
	 * Return the current JKE state
	 */
	public JKEState getKEState() { return getState().getKEState(); }

	/*
	 * Compare two KaryHandle by their state's file name.
	 */
	public static final FileNameComparator fileNameComparator = new FileNameComparator();

	static class FileNameComparator implements Comparator<KaryHandle> {
		
		public int compare(KaryHandle kh1, KaryHandle kh2) {
			
			String n1 = "";
			String n2 = "";
			// Any failure, such as a missing state or path, sorts that handle as an empty name,
			// ahead of the others.
			try { n1 = kh1.getState().getPath().getFileName().toString(); } catch ( Throwable ignore) {  }
			try { n2 = kh2.getState().getPath().getFileName().toString(); } catch ( Throwable ignore) {  }
			return n1.compareTo(n2);
		}
	};
	
}
