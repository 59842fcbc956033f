public class SelectionState
{
  /**
   * reset() uses -1 for "no index". dirty is not touched by reset().
   */
  public int tile;
  public int previousTile;
  public int x;
  public int y;
  public int drawState;
  public int piece;
  public boolean marked;
  public boolean dirty;
  
  public SelectionState()
  {
    reset();
  }

  public void reset()
  {
    piece = 0;
    drawState = -1;
    previousTile = -1;
    tile = -1;
    y = 0;
    x = 0;
    marked = false;
  }
}
