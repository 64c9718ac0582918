/*
 * Keeps a bounded history of editor states as serialized byte arrays so that earlier states can be
 * restored. doNamedAction records a state under a label and empties the redo side. Undo and redo
 * each pop one stored state, push the caller's current state onto the opposite deque and hand back
 * a deserialized copy. Sizes are counted from the stored bytes plus label lengths, and the oldest
 * entries are dropped to stay within maxMemorySize. A separate revert snapshot is not touched by
 * clear() and is restored by revert().
 */
package dortatia.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UndoStack<T extends Serializable> {

  private static final String CLASS_NAME = UndoStack.class.getName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);

  /**
   * Budget compared against byteSize(); zero turns recording off in doNamedAction.
   */
  private long maxMemorySize = Long.MAX_VALUE;

  /**
   * Serialized snapshot from setRevertState; while it is null, revert() returns null.
   */
  byte[] initialState = null;

  /**
   * Both deques keep their newest entry at the head, where push adds and peek reads, while
   * pollLast removes the oldest.
   */
  Deque<NamedState> undoStack = new ArrayDeque<>();
  Deque<NamedState> redoStack = new ArrayDeque<>();

  public UndoStack(long maxSize) {
    this();
    this.maxMemorySize = maxSize;
  }

  public UndoStack() {}

  public void clear() {
    this.undoStack.clear();
    this.redoStack.clear();
  }

  public boolean canUndo() {
    return !undoStack.isEmpty();
  }

  public boolean canRedo() {
    return !redoStack.isEmpty();
  }

  public String getUndoName() {
    return (undoStack.isEmpty()) ? null : undoStack.peek().name;
  }

  public String getRedoName() {
    return (redoStack.isEmpty()) ? null : redoStack.peek().name;
  }

  /**
   * Each entry counts its serialized bytes plus its label's character count, so a 100-byte state
   * named "Move" adds 104.
   */
  public long byteSize() {
    long byteSize = 0;
    for (NamedState namedState : undoStack) {
      byteSize += namedState.state.length;
      byteSize += namedState.name.length();
    }
    for (NamedState namedState : redoStack) {
      byteSize += namedState.state.length;
      byteSize += namedState.name.length();
    }
    return byteSize;
  }

  /**
   * Negative sizes become 0, which disables recording, and existing history is discarded whatever
   * the new budget.
   */
  public void setMaxStackSize(long size) {
    maxMemorySize = Math.max(0, size);
    clear();
  }

  public void setRevertState(T initialState) {
    this.clear();
    this.initialState = serializeObjectToByteArray(initialState);
  }

  public T revert() {
    clear();
    if (this.initialState == null) {
      return null;
    }
    return deserializeFromByteArray(this.initialState);
  }

  /**
   * Returns false without recording when the budget is zero, when the state cannot be serialized,
   * or when this one entry alone exceeds the budget; the last two cases also wipe all history.
   * Otherwise the oldest entries are evicted until the new one fits. Example: budget 100, entries
   * of 40 (oldest) and 30, new entry 50: the total of 120 is too big, dropping the 40 leaves 80,
   * and the new entry is pushed.
   */
  public boolean doNamedAction(String name, T state) {
    // Cleared before the size check, so byteSize() below counts only undo entries, and any new
    // action ends the redo branch even when it is not recorded.
    redoStack.clear();
    if (maxMemorySize <= 0) {
      /// undo is currently disabled
      return false;
    }
    byte[] byteArray = serializeObjectToByteArray(state);
    if (byteArray == null || byteArray.length + name.length() > maxMemorySize) {
      // serialization failed or there is not enough memory allocated.
      clear();
      return false;
    }
    long totalSize = byteSize() + byteArray.length + name.length();
    if (totalSize > maxMemorySize) {
      // discard the oldest undo action.
      while (totalSize > maxMemorySize && !undoStack.isEmpty()) {
        NamedState ns = undoStack.pollLast();
        totalSize -= ns.state.length + ns.name.length();
      }
    }
    undoStack.push(new NamedState(name, byteArray));
    return true;
  }

  /**
   * Returns null rather than throwing when writing fails or memory runs out; callers treat null as
   * failure.
   */
  private byte[] serializeObjectToByteArray(Serializable state) {
    byte[] byteArray = null;
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos)) {

      oos.writeObject(state);
      byteArray = bos.toByteArray();

    } catch (OutOfMemoryError e) {
      logger.log(Level.WARNING, "Failed to serialize object insuffiecient memory", e);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Failed to serialize object to byte array", e);
    }
    return byteArray;
  }

  /**
   * Any read failure is logged and yields null, so undo, redo and revert can return null.
   */
  private T deserializeFromByteArray(byte[] byteArray) {
    T object = null;
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(byteArray))) {
      object = (T) ois.readObject();
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Failed to deseialize object", e);
    }
    return object;
  }

  public T undo(T currentState) {
    return undoRedo(currentState, undoStack, redoStack);
  }

  /**
   * Swapping the deque arguments lets one routine serve both directions.
   */
  public T redo(T currentState) {
    return undoRedo(currentState, redoStack, undoStack);
  }

  /**
   * Note that the undo/redo stacks contain the previous state, not current. The current state is
   * kept in the editor and passed to the undo stack when it is about to transition to another
   * state.
   */
  private T undoRedo(
      T currentState, Deque<NamedState> undoStack, Deque<NamedState> redoStack)
  {
    assert undoStack != null;
    assert redoStack != null;
    if (undoStack.isEmpty()) {
     /// the stack is empty. Retain the current state.
     return currentState;
    }
    NamedState namedState = undoStack.pop();
    // If the current state cannot be serialized, nothing is pushed to the other side, but the
    // popped state is still returned.
    byte[] byteArray = serializeObjectToByteArray(currentState);
    if (byteArray != null) {
      redoStack.push(new NamedState(namedState.name, byteArray));
    }
    return deserializeFromByteArray(namedState.state);
  }
}
