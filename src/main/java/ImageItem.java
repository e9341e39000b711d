/*
 * Shows one image on a page line, or its alt text until an image is set. setImage replaces the
 * text and takes the image's size, and getHeight and paint then use that size. Before that they
 * use the text at one line height. When the item is enabled and focused, paint frames the image in
 * blue.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends Widget {
    
    public Image image;
    public String text;
    public Browser context;
    public String source;
    
    public ImageItem(boolean enabled, int itemId, int lineIndex, Browser context)
    {
        super(enabled, itemId, lineIndex, (byte) 1);
        this.context = context;
    }
    
    /**
     * Text mode reports the browser's line height, because itemHeight is only set by setImage.
     */
    public int getHeight()
    {
        if(text != null)
            return context.lineHeight;
        else
            return super.itemHeight;
    }
    
    public void setImage(Image image)
    {
        this.image = image;
        this.text = null;
        
        super.itemWidth = image.getWidth();
        super.itemHeight = image.getHeight();
    }
    
    public void setText(String text)
    {
        this.text = text;
    }
    
    public void setSource(String source)
    {
        this.source = source;
    }
    
    public void paint( int y, int lineFocus, Graphics g )
    {
        if(text != null)
        {
            g.drawString(text, super.x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // PageLayout passes its focused navigation index as lineFocus. The blue frame reaches
            // one pixel past the image on every side.
            if(super.enabled && this.focusId == lineFocus)
            {
                g.setColor(0x0000ff);
                g.fillRect(super.x-1, y-1, itemWidth+2, itemHeight+2);
            }
            g.drawImage(image, super.x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
}
