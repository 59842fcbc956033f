public class SelectionState
{
  /**
   * reset() uses -1 for "no index". active is not touched by reset().
   */
  public int pendingIndex;
  public int previousIndex;
  public int firstIndex;
  public int pageCount;
  public int cursor;
  public int scrollOffset;
  public boolean changed;
  public boolean active;
  
  public SelectionState()
  {
    reset();
  }

  public void reset()
  {
    scrollOffset = 0;
    cursor = -1;
    previousIndex = -1;
    pendingIndex = -1;
    pageCount = 0;
    firstIndex = 0;
    changed = false;
  }
}
