/*
 * Builds a page layout from the node sequence of a parsed deck, where each node is a Tag or a text
 * String, and then paints it with keyboard focus and a scroll bar. parseDeck hands one shared
 * Enumeration to the parse helpers, and each helper takes nodes up to its own closing tag, so the
 * enumeration position is the state they pass along. While parsing, cursorX, cursorY, lineIndex
 * and pendingGap act as a pen that places each widget, addItem collects the widgets and
 * addNavEntry collects the focus targets. Focusable widgets get entryCount as their id at
 * creation, which is the index their NavEntry then receives, and paint highlights the one whose id
 * equals navIndex. paint also records visibleStart and visibleEnd for scrollUp and scrollDown, and
 * reset clears everything before another deck is parsed.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PageLayout distributes widgets for the current contents of a page.
 * Most of your WML-Layouting will be done in here
 * 
 */
public class PageLayout
{
  
  private Browser context;
  private int width;
  private int height;
  private String title;
  /**
   * Pen position in page pixels. After parseDeck, cursorY is the content height that the scroll
   * limits and the scroll bar use.
   */
  private int cursorX;
  private  int cursorY;
  /**
   * Pixels subtracted from every item's y when painting.
   */
  private int scrollY;
  
  private Vector items;
  /** Entries for key navigation */
  private Vector navEntries;
  /**
   * Maps field names to their TextInput or DropdownField, so a postfield value such as $(user) can
   * find its widget. A repeated name keeps only the last widget.
   */
  private Hashtable inputFields;
  /**
   * Stylesheet from the head link, keyed by tag or class name, each value a Vector of rule
   * strings. It is null when the page has no stylesheet.
   */
  private Hashtable styles;
  
  /**
   * Raised by each newLine; widgets store it, and the br handling compares it.
   */
  private int lineIndex;
  /** The line gap added at the next newLine */
  private int pendingGap;
  /**
   * Counts every node taken from the enumeration, including those the helpers consume.
   */
  private int nodeCount;
  private int entryCount;
  private int itemCount;
  /**
   * Index in navEntries of the focused entry; paint passes it to each widget as lineFocus.
   */
  private int navIndex;
  
  public int scrollBarWidth;
  public int scrollBarHeight;
  public int scrollBarX;
  public int scrollBarY;
  public int maxLineWidth;
  public int viewHeight;
  public int backgroundColor = 0xffffff;
  public int cardDepth = 0;
  /**
   * itemIndex of the focused entry, compared with the visible item range when scrolling.
   */
  private int navPosition;
  
  private int visibleEnd;
  private int visibleStart;
  /**
   * Form state set by an opening form tag; parseInput and parseSelect add fields to formFields
   * while inForm is true.
   */
  public String formAction;
  public String formMethod;
  public Vector formFields;
  public boolean inForm;
  /**
   * While true, new text and image items are enabled and get entryCount as focus id, tying them to
   * the NavEntry added when the link closes.
   */
  private boolean inLink;
  
  public PageLayout(Browser context)
  {
    this.context = context;
    
    width = context.viewWidth;
    height = context.viewHeight;
    navEntries = new Vector();
    items = new Vector();
    inputFields = new Hashtable();
    
    // The scroll bar sits at the right edge. For width 176, scrollBarX is 170 and maxLineWidth is
    // 169, and the bar is two pixels shorter than the view.
    scrollBarWidth = 5;
    scrollBarX = width - scrollBarWidth - 1;
    scrollBarY = 1;
    scrollBarHeight = height - (scrollBarY << 1);
    
    maxLineWidth = width - scrollBarWidth - 2;
    
    viewHeight = height;
  }
  
  /**
   * Must run before a new deck is parsed, because parseDeck only adds to the counters and
   * collections. Dropping styles makes computeStyle fall back to inline style attributes.
   */
  public void reset()
  {
    navEntries.removeAllElements();
    items.removeAllElements();
    if(styles != null)
    {
      styles.clear();
      styles = null;
    }
    inputFields.clear();
    
    cursorX = 0;
    cursorY = 0;
    scrollY = 0;
    lineIndex = 0;
    nodeCount = 0;
    itemCount = 0;
    entryCount = 0;
    navIndex = 0;
    visibleStart = 0;
    visibleEnd = 0;
    navPosition = 0;
    inLink = false;
    pendingGap = 0;
    backgroundColor = 0xffffff;
    cardDepth = 0;
  }
  
  public int getNodeCount()
  { return nodeCount; }
  
  /**
   * itemCount mirrors items.size() and is the index the next widget gets. Every NavEntry.itemIndex
   * is taken from it.
   */
  public void addItem(Widget item)
  {
    items.addElement(item);
    itemCount++;
  }
  
  public void addNavEntry(NavEntry ne)
  {
    navEntries.addElement(ne);
    entryCount++;
  }
  
  /**
   * Returns null when the page has no focus targets.
   */
  public NavEntry getCurrentNavEntry()
  {
    if(navEntries.size() > 0)
      return (NavEntry) navEntries.elementAt(navIndex);
    return null;
  }
  
  /**
   * Focus moves back one entry only while the focused item is at or after the first visible item.
   * When the newly focused item lies above the view, the page scrolls one line up, clamped at 0.
   * Without entries before the focus, it just scrolls up.
   */
  public void scrollUp()
  {
    if(navIndex > 0)
    {
      if(navPosition >= visibleStart)
      {
        NavEntry ne = (NavEntry) navEntries.elementAt(--navIndex);
        navPosition = ne.itemIndex;
      }
      
      if(navPosition < visibleStart)
      {
        scrollY -= context.lineHeight << 0;
        if(scrollY < 0)
          scrollY = 0;
      }
    }
    else if(scrollY > 0)
    {
      scrollY -= context.lineHeight << 0;
      if(scrollY < 0)
        scrollY = 0;
    }
  }
  
  /**
   * Mirrors scrollUp. Once the last entry is focused, scrolling stops at cursorY - viewHeight. For
   * example, with cursorY 300, viewHeight 200, scrollY 95 and lineHeight 12, scrollY becomes 107
   * and is clamped to 100.
   */
  public void scrollDown()
  {
    if(navIndex < entryCount - 1)
    {
      if(navPosition < visibleEnd)
      {
        NavEntry ne = (NavEntry) navEntries.elementAt(++navIndex);
        navPosition = ne.itemIndex;
      }
      
      if(navPosition >= visibleEnd)
        scrollY += context.lineHeight << 0;
      
    }
    else if(scrollY < (cursorY - viewHeight))
    {
      scrollY += context.lineHeight << 0;
      
      if(scrollY > cursorY - viewHeight)
        scrollY = cursorY - viewHeight;
    }
  }
  
  
  /**
   * Distributes all nodes to the widget collections
   * @param nodes
   * @param goCardName
   */
  public void parseDeck(Vector nodes, String goCardName)
  {
    // Only head, do, opening card and opening body tags plus top-level text are handled here;
    // other tags pass without output. Nested content is consumed by the helpers.
    try
    {
      Object node = null;
      String text = null;
      String cardName = null;
      
      Enumeration e = nodes.elements();
      while(e.hasMoreElements())
      {
        node = e.nextElement();
        nodeCount++;
        
        if( node instanceof Tag )
        {
          Tag tag = (Tag) node;
          
          if (tag.getName().equals("head"))
          {
            parseHead(e, tag);
          
          }
          else  if( tag.getName().equals( "do" ) )
          {
            parseDo(e, tag );
          }
          else if( tag.getName().equals( "card" ) && tag.getState() == 1 )
          {
            cardName = tag.getAttribute( "id" );
            
            if(cardName == null )
              cardName = "";
            
            // With no target, the first card is laid out and its id becomes the target, so later
            // cards with other ids are skipped. A card without an id sets an empty target, which
            // blocks no later card.
            if(goCardName != null && !goCardName.equals("") && 
              !cardName.equals(goCardName))
            {
              skipElement(e, tag);
            }
            else
            {
              // parsing card content
              parseContent(e, tag, null);
              goCardName = cardName;
            }
          }
          else if( tag.getName().equals("body") && tag.getState()==1 )
          {
            TextStyle bodyStyle = computeStyle(tag, null);
            if(bodyStyle != null)
              backgroundColor = bodyStyle.backgroundColor;
            
            parseContent(e, tag, bodyStyle);  
          }
        }
        else // just text?
        {
          text = (String)node;
          
          layoutText(text,null);

        }
      }
      
        // Adds the last line's height, so cursorY marks the bottom of the content.
        cursorY += pendingGap;
    }
      catch( Exception e )
    {
      // Vector enumerations throw NoSuchElementException when a closing tag never comes. Any
      // exception stops parsing, but the widgets laid out so far stay.
      e.printStackTrace();
    }
  }
  
  /**
   * Consumes nodes up to the first closing tag with the same name, producing no widgets.
   */
  private void skipElement(Enumeration e, Tag node)
  {
    String tagName = node.getName();
    Object subnode = null;
    while(true)
    {
      subnode = e.nextElement();
      nodeCount++;
      if( subnode instanceof Tag )
      {
        Tag subtag = (Tag) subnode;
        
        if(subtag.getName().equals(tagName) && subtag.getState() == 2)
          break;
      }
    }
  }
  
  
  /**
   * Computes the style for a node from the given ruleset (including inheritance)
   * @param node
   * @param parentStyle
   * @return
   */
  private TextStyle computeStyle(Tag node, TextStyle parentStyle)
  {
    // Stylesheet rules are looked up by class, or by tag name when there is no class. Only when
    // none are found is the inline style attribute used, with spaces removed and split after each
    // ';'. For example, "color: red; margin-top:2" gives "color:red;" and "margin-top:2;". The
    // result is null when no rules exist, so callers must check.
    TextStyle res = null;
    Vector rules = null;
    
    if( styles != null )
    {
      String css_class = node.getAttribute("class");
      if(css_class == null || css_class.equals(""))
        rules = (Vector) styles.get( node.getName() );
      else
        rules = (Vector) styles.get( css_class );
    }
    
    if( rules == null )
    {
      String styleAttr = node.getAttribute("style");
      
      if(styleAttr != null && !styleAttr.equals(""))
      {
        styleAttr = TextUtils.replace(styleAttr, " ", "");
        rules = new Vector();
        int delimiter = -1;
        
        while( true )
        {
          delimiter = styleAttr.indexOf( ";" );
          if( delimiter == -1 )
          {
            rules.addElement(styleAttr + ";");
            break;
          }
          else
          {
            rules.addElement(styleAttr.substring( 0, delimiter + 1 ));
            styleAttr = styleAttr.substring( delimiter + 1 );
          }
        }
      }
    }
    
    if( rules != null )
    {
      res = new TextStyle(rules, parentStyle, context);
    }
    
    return res;
  }
  
  /**
   * Collects all the necessary information for the
   * content-specific widgets
   * parseContent is recurrsive.
   * @param e
   * @param node
   * @param parentStyle
   */
  private void parseContent(Enumeration e, Tag node, TextStyle parentStyle)
  {
    // Reads child nodes until the closing tag named like node, handing each child tag to its
    // handler and laying out text with parentStyle. Block elements recurse with the same
    // enumeration.
    String tagName = node.getName();
    Object subnode = null;
    
    while(true)
    {
      subnode = e.nextElement();
      nodeCount++;
      
      if(subnode instanceof Tag)
      {
        Tag subtag = (Tag)subnode;
        
       String subtagName = subtag.getName();
        
        if(subtagName.equals(tagName) && subtag.getState() == 2)
        {
          break;
        }
        else if(subtagName.equals("p"))
        {
          // Paragraphs start and end on a fresh line.
          newLine(0, 0);
          parseContent(e, subtag, parentStyle);
          newLine(0, 0);
        }
        else 
          if(subtagName.equals("div"))
        {
            newLine(0, 0);
            
            TextStyle divStyle = computeStyle(subtag, parentStyle);
            // tmp_cy is taken before marginTop, so the minimum height check below counts the top
            // margin and padding as well.
            int tmp_cy = cursorY;
            
            if(divStyle != null)
            {
              cursorY += divStyle.marginTop;
              cursorX += divStyle.marginLeft;
              if(divStyle.height != 0)
              {
                // The divider is the style's height high, spanning the line width minus both side
                // margins.
                TilePanel div = new TilePanel(lineIndex);
                div.setX(cursorX);
                div.setY(cursorY);
                div.setSize(maxLineWidth - divStyle.marginRight - divStyle.marginLeft, divStyle.height);
                div.setFillColor(divStyle.backgroundColor);
                if(divStyle.backgroundImage != null)
                  div.setTileImage(divStyle.backgroundImage);
                addItem(div);
              }
              
              cursorY += divStyle.paddingTop;
              cursorX += divStyle.paddingLeft;
            }
            
          // Children get divStyle itself, which is null when no rules apply.
          parseContent(e, subtag, divStyle);
          newLine(0, 0);
          
          if(divStyle != null)
          {
            cursorY += divStyle.paddingBottom;
            
            // A block shorter than the style height is stretched: starting at 40, with content ending
            // at 45 and height 12, cursorY moves to 52.
            if(cursorY-tmp_cy < divStyle.height)
              cursorY += divStyle.height - (cursorY-tmp_cy);
            
            cursorY += divStyle.marginBottom;
          }
        }
        else if(subtagName.equals("span"))
        {
          TextStyle spanStyle = computeStyle(subtag, parentStyle);
          spanStyle = computeStyle(subtag, spanStyle);
          parseContent(e, subtag, spanStyle);
        }
          else if(subtag.getName().equals("do"))
            parseDo(e, subtag);
        else if( subtagName.equals("table") )
        {
          // tables are not laid out
        }
        else if( subtagName.equals("a") )
          parseAnchorTag(e, subtag, parentStyle);
        else if( subtagName.equals("img") )
          parseImage(e, subtag, parentStyle);
        else if( subtagName.equals("anchor") )
          parseAnchor(e, subtag, parentStyle);
        else if( subtagName.equals("br") )
        {
          // An empty label is added only when nothing is on the current line yet, so a blank line
          // still advances by one line height. Two br after text give one line break and then one
          // blank line.
          if(itemCount > 0)
          {
            Object last = items.elementAt( itemCount - 1 );
            
            if(last == null
                  || (last != null && (((Widget)last).lineIndex != lineIndex)))
            {
              addItem(new TextLabel("", false, -1, lineIndex, context));
          
              pendingGap = context.lineHeight;
            }
          }
          else
          {
            addItem(new TextLabel("", false, -1, lineIndex, context));
              pendingGap = context.lineHeight;
          }
          
          // The parent's bottom padding is added to the gap.
          if(parentStyle != null)
            newLine(0, parentStyle.paddingBottom);
          else
          newLine(0, 0);
        }
        else if( subtagName.equals("input") )
        {
          parseInput(e, subtag, parentStyle);
        }
        else if( subtagName.equals("select") )
        {
          parseSelect(e, subtag, parentStyle);
        }
        else if( subtagName.equals( "onevent" ) )
          parseOnEvent(e, subtag );
        else if( subtagName.equals("form"))
        {
          // Only the opening tag starts a form. The nested parse consumes everything up to the
          // closing form tag.
          if( subtag.getState() == 1 )
          {
            formAction = subtag.getAttribute("action");
            formMethod = subtag.getAttribute("method");
            if(formMethod == null || formMethod.equals(""))
              formMethod = "GET";
            
            formFields = new Vector();
            inForm = true;
            
            parseContent( e, subtag, parentStyle );
            // parseContent has taken the closing form tag, so the form ends here.
            formAction = null;
            formMethod = null;
            formFields = null;
            inForm = false;
          }
          else{
            // Any other form tag state also ends the form.
            formAction = null;
            formMethod = null;
            formFields = null;
            inForm = false;
          }
        }
        else
          System.out.println("[unknow tag] "+subtag);
      }
      else
        layoutText( (String)subnode, parentStyle );
      
    }

    
  }
  
  /**
   * Advances by the tallest item on the line plus extraGap: pendingGap 12 with extraGap 1 moves
   * cursorY down 13. The next line starts at startX.
   */
  private void newLine( int startX, int extraGap )
  {
    cursorX = startX;
    cursorY += pendingGap + extraGap;
    pendingGap = 0;
    lineIndex++;
  }
  
  /**
   * Places text at the pen position, wrapping it when it does not fit. Without a style, lines are
   * 1 pixel apart and 1 pixel of space follows each label. For example, with maxLineWidth 169 and
   * cursorX 100, a 50-pixel text fits in the 69 free pixels and leaves cursorX at 151.
   */
  private void layoutText(String text, TextStyle style)
  {
    int topPad = 0;
    int lineGap = 1;
    int padLeft = 0;
    int padRight = 1;
    int txtColor = 0;
    
    if( style != null )
    {
      topPad = style.paddingTop;
      lineGap = style.paddingBottom;
      padLeft = style.paddingLeft;
      padRight = style.paddingRight;
      txtColor = style.textColor;
    }
    
    
    int linew = maxLineWidth - cursorX - padLeft;
    int w = context.textWidth(text);
    if( w <= linew ) // passt die Zeile vollständig
    {
      // Only link text is enabled; its focus id is the index of the NavEntry that is added when
      // the link closes.
      TextLabel t = new TextLabel(text, inLink, inLink ? entryCount : -1, lineIndex, context );
      addItem(t);
      
      t.setColor(txtColor);
      
      cursorX += padLeft;
      t.setX(cursorX);
      t.setY( cursorY);
      cursorX += w + padRight;
      
      // pendingGap keeps the tallest height seen on this line.
      if(pendingGap < context.lineHeight)
        pendingGap = context.lineHeight;
    }
    else  // die zeile passt nicht vollständig
    {
      // hier nun brechen wir die Zeile um... das kann durchaus in mehreren Etappen gehen.
      String t1 = TextUtils.truncateToWidth( text, linew );
      
      // Wenn eine Teilzeile gefunden wurde, setze sie.
      if( t1 != null)
      {
        TextLabel t = new TextLabel(t1, inLink, inLink ? entryCount : -1, lineIndex, context );
        addItem(t);
        
        t.setColor(txtColor);
        
        cursorX += padLeft;
        
        t.setX(cursorX);
        t.setY(cursorY);
        if(pendingGap < context.lineHeight)
          pendingGap = context.lineHeight;
        
        newLine( 0, lineGap );
      }
      
      // The remainder after the first part is wrapped to full lines below.
      if(!t1.equals(""))
        text = text.substring(t1.length());
      
      
      if( !text.equals( "" ) )
      {
        // Eine Zeile komplett mit Umbruch übernehmen.
        Vector tv = TextUtils.wrapText( text, maxLineWidth);
        
        for( int tvi = 0; tvi < tv.size(); tvi++ )
        {
          // Each wrapped part gets its own line unless the pen is already at a line start.
          if(cursorX != 0)
            newLine(0, lineGap);
          
          String s = (String)tv.elementAt( tvi );
          TextLabel t = new TextLabel(s, inLink, inLink ? entryCount : -1, lineIndex, context );
          t.setColor(txtColor);
          addItem(t);
          
          cursorX += padLeft;
          // topPad moves each wrapped line down and stays in cursorY.
          cursorY += topPad;
          
          t.setX(cursorX);
          t.setY( cursorY );
          cursorX += context.textWidth(s) + padRight;
          pendingGap = context.lineHeight;
        }
      }
    }
  }
  
  /**
   * Reads the title and the stylesheet link of the head element.
   * @param e
   * @param node
   */
  private void parseHead(Enumeration e, Tag node)
  {
    // Reads up to the closing head tag. It takes the node after an opening title tag as the title
    // and loads the stylesheet named by a link tag in state 3.
    Object subnode = null;
    
    while(true)
    {
      subnode = e.nextElement();
      nodeCount++;
      if(subnode instanceof Tag)
      {
        Tag subtag = (Tag)subnode;
        String subtagName = subtag.getName();
        
        // Abschluss
        if( subtagName.equals("head") && subtag.getState()==2)
          break;
        else if( subtagName.equals("title")&& subtag.getState()==1 )
        {
          // The title node is taken directly, so it is neither counted in nodeCount nor laid out.
          title = (String)e.nextElement();
          System.out.println("Title: "+title);
        }
        else if( subtagName.equals("link") && subtag.getState()==3 )
        {
          String href = subtag.getAttribute("href");
          
          if( href != null && !href.equals(""))
            styles = context.loadLookup(context.resolveUrl(href));
          
        }
        
      }
      
    }
    
  }
  
  
  /**
   * Collects information for a "do"-element
   * @param e
   * @param node
   */
  private void parseDo( Enumeration e, Tag node )
  {
    // Only a prev child with a non-empty label produces output: the label is laid out as link text
    // and a NavEntry of type 0 targeting "prev" is added.
    Object subnode = null;
    String type = node.getAttribute( "type" );
    String label = node.getAttribute( "label" );
    String name = node.getAttribute( "name" );
    
    while( true )
    {
      subnode = e.nextElement();
      nodeCount++;
      if(subnode instanceof Tag)
      {
        Tag subtag = (Tag) subnode;
        if(subtag.getName().equals("do") && subtag.getState()==2)
          break;
        else
          if(subtag.getName().equals("prev"))
          if( subtag.getState() == 3 || subtag.getState() == 2 )
          {
            NavEntry ne = new NavEntry();
            // itemIndex is taken before the label is laid out, so it points at the label's first
            // item.
            ne.itemIndex = itemCount;
            ne.target = "prev";
            ne.type = 0;
            
            if(label != null && !label.equals("") )
            {
              inLink = true;
              layoutText( label, null );
              inLink = false;
              addNavEntry(ne);
            }
          }
        
      }
    }
  }
  
  /**
   * Collects the type and the go-target of an onevent element
   * and hands them to the browser.
   * @param e
   * @param node
   */
  private void parseOnEvent(Enumeration e, Tag node )
  {
    // Collects the event type and the href of a go child (the last one wins), then gives them to
    // the browser after the closing onevent tag.
    Object subnode = null;
    Hashtable vars = new Hashtable();
    vars.put("type", node.getAttribute("type"));
    
    while(true)
    {
      subnode = e.nextElement();
      nodeCount++;
      if( subnode instanceof Tag )
      {
        Tag subtag = (Tag) subnode;
        if( subtag.getName().equals("onevent") && subtag.getState() == 2 )
        {
          break;
        }
        else if( subtag.getName().equals("go"))
        {
          if(subtag.getState() == 3 || subtag.getState()==1)
          {
            vars.put("href",subtag.getAttribute("href"));
          }
        }
        
      }
    }
    
    context.setPendingVars( vars );
  }
  
  
  /**
   * Collects all information for an image-component
   * @param e
   * @param node
   * @param style
   */
  private void parseImage( Enumeration e, Tag node , TextStyle style)
  {
    // The image item shows the alt text until loadImage returns an image. Quotes are removed from
    // src.
    String alt = node.getAttribute( "alt" );
    String source = node.getAttribute( "src" );
    
    if(source == null)
      source = "";
    
    source = TextUtils.replace(source, "'", "");
    
    ImageItem image = new ImageItem( inLink, inLink ? entryCount : -1, lineIndex, context );
    
    if(alt == null)
      image.setText("");
    else
      image.setText(alt);
    
    image.setSource(source);
    addItem(image);
    
    image.setX(cursorX);
    image.setY(cursorY);
    
    // When no image loads, the item keeps the alt text and cursorX does not move.
    Image im = context.loadImage(source);
    if(im != null)
    {
      image.setImage(im);
      // A taller image raises the line gap to its height plus 1: with gap 12, a 20-pixel image
      // gives 21.
      if(im.getHeight() > pendingGap)
        pendingGap = im.getHeight() + 1;
      
      cursorX += im.getWidth();
    }
    
  }
  
  /**
   * Collects all necessary information for one input-component
   * @param e
   * @param node
   * @param style
   */
  private void parseInput( Enumeration e, Tag node,TextStyle style  )
  {
    // Missing attributes default to type "text", size 8 and maxlength 100. A non-numeric size or
    // maxlength throws from Integer.parseInt, which parseDeck catches, ending the layout of the
    // rest of the deck.
    String iType = node.getAttribute( "type" );
    String iName = node.getAttribute( "name" );
    String iSize = node.getAttribute( "size" );
    String iMaxlength = node.getAttribute( "maxlength" );
    String value = node.getAttribute("value");
    
    NavEntry ne = new NavEntry();
    
    // inputs sind grundlegend linebreaks
    Widget widget = null;
    
    if( iType == null || iType.equals( "" ) )
      iType = "text";
    
    if(iSize == null || iSize.equals(""))
      iSize = "8";
    
    if(iMaxlength == null || iMaxlength.equals(""))
      iMaxlength = "100";
    
    if(iName == null || iName.equals(""))
      iName = "";
    
    if(value == null || value.equals(""))
      value = "";

    if( iType.equals("text") || iType.equals("password"))
    {
      TextInput input = new TextInput(entryCount, lineIndex, iType.equals("text") ? (byte) 2 : (byte) 3, context );
      
      input.setName( iName );
      input.setSize( Integer.parseInt( iSize ) );
      input.setMaxLength( Integer.parseInt( iMaxlength ) );
      input.setValue( value );
      inputFields.put(iName, input);
      widget = input;
      
      // The NavEntry type matches the widget type: 2 for text, 3 for password.
      ne.type = iType.equals("text") ? (byte) 2 : (byte) 3;
      ne.item = input;
      ne.itemIndex = itemCount;
      
      if(inForm)
        formFields.addElement(widget);
    }
    else if(iType.equals("submit"))
    {
      // A submit button takes the current form's action, method and field list, and its NavEntry
      // has type 8.
      Form form = new Form(entryCount, lineIndex, context);
      form.setValue(value);
      form.setAction(formAction);
      form.setMethod(formMethod);
      form.setFields(formFields);
      widget = form;
      
      ne.type = 8;
      ne.item = form;
      ne.itemIndex = itemCount;
    }
    else if(iType.equals("hidden"))
    {
      // Hidden fields are neither laid out nor focusable; they only join the form's field list.
      TextInput tmp = new TextInput(entryCount, lineIndex, (byte) 2, context );
      tmp.setName( iName );
      tmp.setValue(value);
      if(inForm)
        formFields.addElement(tmp);
      
      return;
    }
    
    if(widget != null)
    {
      
      // Each field takes a line of its own, starting at x 2. Setting pendingGap to the field
      // height makes the following newLine advance past it.
      newLine(2, 0);
      pendingGap = widget.getHeight();
      
      widget.setX(cursorX);
      widget.setY(cursorY);
      
      newLine(0, 0);
      
      // ne.itemIndex was read before addItem, so it equals this widget's index.
      addItem(widget);
      addNavEntry(ne);
    }

  }
  
  /**
   * Parses the contents of a "select" to create an
   * instance of DropdownField.
   * @param e
   * @param node
   * @param style
   */
  private void parseSelect(Enumeration e, Tag node, TextStyle style)
  {
    // Builds a dropdown (type 5) or, when multiple is set to anything but "false", a multi-select
    // list (type 6). Nameless selects get "form" plus the current field count. The widget is laid
    // out only when the closing select tag arrives.
    Object subnode = null;
    
    NavEntry ne = new NavEntry();
    
    String name = node.getAttribute( "name" );
    String multiple = node.getAttribute( "multiple" );
    
    if(name == null || name.equals(""))
      name = "form"+inputFields.size();

    DropdownField tmp = null;
    
    if(multiple == null || multiple.equals("") || multiple.equals("false"))
    {
      tmp = new DropdownField(entryCount, lineIndex, (byte) 5, context );
      ne.type = 5;
    }
    else
    {
      tmp = new DropdownField(entryCount, lineIndex, (byte) 6, context );
      ne.type = 6;
    }
      
    tmp.setLabel(name);
    String value = node.getAttribute("value");
    if(value == null)
      value = "";
    
    ne.itemIndex = itemCount;
    ne.item = tmp;
    
    String opt_value = "";
    String opt_label = "";
    boolean opt_selected = false;
    
    while(true)
    {
      subnode = e.nextElement();
      nodeCount++;
      
      if( subnode instanceof Tag )
      {
        Tag subtag = (Tag) subnode;
        if( subtag.getName().equals("select") && subtag.getState() == 2 )
        {
          if(tmp != null)
          {
            newLine(2, 0);
            pendingGap = tmp.getHeight();
            
            tmp.setX(cursorX);
            tmp.setY(cursorY);
            
            newLine(0, 0);
            inputFields.put(tmp.getLabel(), tmp);
            
            addItem(tmp);
            addNavEntry(ne);
            
            if(inForm)
              formFields.addElement(tmp);
          }
          
          break;
        }
        else if( subtag.getName().equals("option") )
        {
          // The opening option tag holds the value and the selected flag; the text node after it
          // holds the label. Any other option state adds the option, so <option value="a"
          // selected="true">Apple</option> calls addOption("a", "Apple", true).
          if(subtag.getState() == 1)
          {
            opt_value = subtag.getAttribute("value");
            
            String selAttribute = subtag.getAttribute("selected");
            if(selAttribute != null && selAttribute.equals("true"))
              opt_selected = true;
            else
              opt_selected = false;
          }
          else
          {
            tmp.addOption(opt_value, opt_label, opt_selected);
          }
            
        }
      }
      else
      {
        // Text between option tags becomes the label of the next option added.
        opt_label = (String) subnode;
      }
    }
    
  }

  /**
   * Collects all technical information for an Anchor-item
   * @param e
   * @param node
   * @param style
   */
  private void parseAnchorTag( Enumeration e, Tag node, TextStyle style )
  {
    // Everything up to the closing a tag belongs to the link. Text gets NavEntry type 0, and any
    // nested tag is laid out as an image and gets type 1; the last child seen decides the type.
    String url = node.getAttribute("href");
    
    url = TextUtils.replace(url, "'", "");
    NavEntry ne = new NavEntry();
    
    ne.itemIndex = itemCount;
    ne.target = url;
    
    inLink = true;
    
    while(true)
    {
      Object subtag = e.nextElement();
      nodeCount++;
      
      if(subtag instanceof Tag)
      {
        if(((Tag)subtag).getName().equals("a") && ((Tag)subtag).getState() == 2)
        {
          inLink = false;
          addNavEntry(ne);
          return;
        }
        
        // an image inside the link
        ne.type = 1;
        parseImage(e, (Tag)subtag, style);
      }
      else
      {
        ne.type = 0;
        layoutText((String)subtag, style);
      }
    }
  }
  
  /**
   * Collects all necessary information for building an Anchor-component.
   * @param e
   * @param node
   * @param style
   */
  private void parseAnchor( Enumeration e, Tag node, TextStyle style )
  {
    // Builds an HttpRequest from the go and postfield children and stores it in a NavEntry of type
    // 10, added after the closing anchor tag. Text inside becomes focusable link text.
    Object subnode = null;
    
    HttpRequest httpReq = new HttpRequest(context);
    
    NavEntry ne = new NavEntry();
    ne.type = 10;
    ne.itemIndex = itemCount;
    ne.item = httpReq;
    
    while(true)
    {
      subnode = e.nextElement();
      nodeCount++;
      
      if( subnode instanceof Tag )
      {
        Tag subtag = (Tag) subnode;
        if(subtag.getName().equals( "anchor" ) && subtag.getState() == 2 )
        {
          break;
        }
        else
          if(subtag.getName().equals("go")
          && subtag.getState() == 1)
        {
            // Method
            String method = subtag.getAttribute("method");
            String url = subtag.getAttribute("href");
          
          httpReq.setMethod(method);
          httpReq.setUrl(url);
        }
        else if(subtag.getName().equals("postfield"))
        {
          // Informationen für diesen post...
          String name = subtag.getAttribute("name");
          String value = subtag.getAttribute("value");
          Object obj = null;
          
          // a value like $(field) refers to an input field
          if(value != null && !value.equals(""))
          {
            // "$(user)" loses '$', '(' and ')' and is looked up as "user", so the widget object
            // itself is passed, not its value. An unknown name passes null.
            if(value.charAt(0) == '$')
            {
              value = TextUtils.replace(value, "$", "");
              value = TextUtils.replace(value, "(", "");
              value = TextUtils.replace(value, ")", "");
              obj = inputFields.get(value);
            }
            else
              obj = value;
          }
          else
            obj = "";
          
          httpReq.addParam(name, obj);
              
        }
        
      }
      else
      {
        inLink = true;
        layoutText((String) subnode, style);
        inLink = false;
      }
    }
    
    addNavEntry(ne);
  }
  
  
  /**
   * Zeichnet eine Seite
   *
   */
  public void paint( Graphics g )
  {
    // Items starting up to one screen above the view are still painted, so tall items reaching
    // into the view are drawn.
    int minY = this.scrollY - this.height;
    
    g.setColor(backgroundColor);
    g.fillRect(0, 0, width, height);
    
    
    int i = 0;
    visibleStart = -1;
    
    
    // The clip keeps items off the scroll bar.
    g.setClip(0,0, scrollBarX-2, viewHeight);
    
    
    for(i = 0; i < itemCount; i++)
    {
      Widget item = (Widget) items.elementAt( i );
      
      if(item.y >= minY)
      
      {
        // visibleStart and visibleEnd are item indices that scrollUp and scrollDown compare with
        // the focused entry's itemIndex, so scrolling relies on the last paint. visibleEnd is
        // itemCount when every item was reached.
        if(visibleStart == -1 && item.y >= scrollY)
          visibleStart = i;
        
        item.paint( item.y - this.scrollY, navIndex, g );
        
        // Painting stops after the first item whose bottom lies more than 10 pixels below the
        // view.
        if(item.y + item.getHeight() - this.scrollY > viewHeight + 10)
          break;
      }
      
    }
    
    // The index of the item that ended the loop, or itemCount when the loop ran to the end.
    visibleEnd = i;
    
    if(cursorY > viewHeight)
    {
      drawScrollBar(g);
    }
  }
  
  private void drawScrollBar( Graphics g )
  {
    g.setClip(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
    
    int thumbWidth = scrollBarWidth-2;
    int scrollBarBarSize = 0;
    // The thumb is sized in fixed point scaled by 10000 to viewHeight/cursorY of the track. For
    // example, viewHeight 200, cursorY 400 and scrollBarHeight 198 give 5000 × 196 / 10000 = 98
    // pixels, at least one line high.
    scrollBarBarSize = (( (viewHeight*10000) / cursorY) * (scrollBarHeight-2))/10000;
    
    if(scrollBarBarSize < context.lineHeight)
      scrollBarBarSize = context.lineHeight;
    
    // Subtraktion, damit der Knopf nicht aus dem Bildschirm wandert...
    int thumbOffset = 0;
    
    // The offset spreads scrollY over the free track. With scrollY 100 of 200, 5000 × (196 - 98) /
    // 10000 = 49. paint calls this only when cursorY exceeds viewHeight, so the divisor is
    // positive.
    thumbOffset = ((( ((scrollY)*10000) / (cursorY-viewHeight)) * (scrollBarHeight - (2) - scrollBarBarSize)))/10000;
    
    g.setColor(0x444444);
    g.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
    
    g.setColor(0xa3b2cc);
    g.fillRect(scrollBarX+1, scrollBarY+1+thumbOffset, thumbWidth, scrollBarBarSize);
  }
}
