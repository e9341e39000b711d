/*
 * A one-line text or password field that keeps a name, the full value and a display string.
 * setSize fixes how many characters fit and sets the width from that count. setValue then cuts the
 * value to that many characters, masking it for passwords. paint draws the frame, filled blue with
 * white text when focused and white with black text otherwise.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A TextInput implements the input-field in regular
 * textual input from the user.
 */
public class TextInput extends Widget implements ValueHolder{
    public String name;
    public String value;
    public String displayText;
    
    public int size;
    public int maxLength;
    
    public Browser context;
    
    public TextInput( int itemId, int lineIndex, byte widgetType, Browser context )
    {
        super(true, itemId, lineIndex, widgetType);
        this.context = context;
        // One line of text high; getHeight adds 2 pixels for the frame.
        this.itemHeight = context.lineHeight;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getLabel()
    {
        return name;
    }
    
    public void setValue(String value)
    {
        // displayText is cut to size characters, so setSize must run first; with the
        // default 0 every value shows as empty.
        this.value = value;
        
        // With size 8, "helloworld" shows as "hellowor".
        if( value.length() > size )
            displayText = value.substring(0, size);
        else
            displayText = value;
        
        // password fields show one '*' per character
        if(this.type == 3)
        {
            int l = displayText.length();
            displayText = "";
            for(int i=0; i < l; i++)
                displayText += "*";
        }
    }
    
    public String getValue()
    {
        return value;
    }
    
    
    public void setSize( int size )
    {
        // The width of "W" serves as the per-character width. With viewWidth 176 and a 10-pixel
        // "W", size is capped at 15, giving itemWidth 150.
        int w = context.textWidth( "W" );
        
        if( size > (context.viewWidth - 20) / w )
        {
            size = (context.viewWidth - 20) / w;
        }
        
        this.size = size;
        itemWidth = w * size;
    }
    
    public void setMaxLength( int maxLength )
    {
        this.maxLength = maxLength;
    }
    
    public int getMaxLength()
    { return maxLength; }
    
    public int getHeight()
    { return itemHeight + 2; }
    
    public void paint( int y, int lineFocus, Graphics g )
    {
        int font_h = itemHeight;
        
        g.setColor(0);
        g.drawRect(super.x, y, itemWidth, font_h);
        
        // Focused when the id given at construction equals the navigation index PageLayout passes
        // in.
        if(this.focusId == lineFocus)
        {
            g.setColor(0x0000ff);
            g.fillRect(super.x+2, y+2, itemWidth-3, font_h-3);
            g.setColor(0xffffff);
        }
        else
        {
            g.setColor(0xffffff);
            g.fillRect(super.x+2, y+2, itemWidth-3, font_h-3);
            g.setColor(0);
        }
        
        
        if(displayText != null)
            g.drawString(displayText, super.x+2, y, Graphics.TOP | Graphics.LEFT);
    }
    
}
