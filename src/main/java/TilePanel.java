import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The <code>TilePanel</code> displays a background tile image.
 */
public class TilePanel extends Widget {
   
   /**
    * The fill colour.
    */
   public int fillColor = 0xffffff;
   
   /**
    * The border colour.
    */
   public int borderColor = 0xffffff;
   
   /**
    * The tile image. Only applied if not <code>null</code>.
    */
   public Image tileImage;
   
   /**
    * a flag indicating if a border is required. A simple rectangle border is then drawn
    * on the panel.
    */
   public boolean bordered;

   public TilePanel(int lineIndex) {
      // The panel starts with no width or height until setSize is called.
      super(false, -1, lineIndex, (byte) 7); 
   }
   
   /**
    * Sets the width and height, in pixels, of the panel.
    *  
    * @param itemWidth The panel width.
    * @param itemHeight The panel height.
    */
   public void setSize(int itemWidth, int itemHeight) {
      this.itemWidth = itemWidth;
      this.itemHeight = itemHeight;
   }
   
   
   /**
    * Sets the panel fill colour.
    * 
    * @param fillColor - The fill colour.
    */
   public void setFillColor(int fillColor) {
      this.fillColor = fillColor;
   }

   /* 
    * Returns the height of the panel.
    */
   public int getHeight() {
      return itemHeight;
   }
   
   /**
    * Sets the tiling image.
    * 
    * @param tileImage <code>Image</code> instance to be tiled.
    */
   public void setTileImage(Image tileImage) {
      this.tileImage = tileImage;
   }
   
   /*
    * Paints the fill colour, the tiled image and the optional border.
    */
   public void paint(int yPos, int yheight, Graphics gC) {

      // paint the widget background to the specified background colour
      gC.setColor(fillColor);
      // The fill is painted before the tiles, so any transparent parts of the tile image show the
      // fill colour.
      gC.fillRect(x,yPos,itemWidth,itemHeight);
      
      // overlay any tile image
      if (null != tileImage) {
         int left = x;
         int tileWidth = tileImage.getWidth();
         int tileHeight = tileImage.getHeight();
         
         // Tiles are laid in columns of tileWidth and rows of tileHeight, so the last column or
         // row may extend past the panel edge. For example, a 30-pixel tile on a 100-pixel panel
         // places columns at 0, 30, 60 and 90.
         while (left < x + itemWidth) {
            int top = 0;
            while (top < itemHeight) {
               // Row positions are kept relative to the panel top and shifted by yPos only when
               // drawn.
               gC.drawImage(tileImage,left,top + yPos,Graphics.LEFT | Graphics.TOP);
               top += tileHeight;
            }
            left += tileWidth;
         }
      }

      // apply the border
      if (bordered) {
        gC.setColor(borderColor);
        // In MIDP, drawRect covers width+1 by height+1 pixels, so the border reaches one pixel
        // beyond the filled area on the right and bottom.
        gC.drawRect(x,yPos,itemWidth,itemHeight);
      }
   }   
}
