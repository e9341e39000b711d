public class NavEntry
{
  
  /**
   * PageLayout sets 0 for a text link, 1 for an image link, 2 and 3 for inputs, 5 and 6 for
   * selects, 8 for submit and 10 for an anchor.
   */
  public byte type;
  /**
   * The index in items of the entry's first widget.
   */
  public int itemIndex;
  public String target;
  
  /** Falls der Link auf ein spezielles Item verweist. */
  public Object item;
  
}
