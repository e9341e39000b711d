import javax.microedition.lcdui.Graphics;

/**
 * 文本标签组件。
 * 显示静态文本或可焦点文本。
 */
public class TextLabel extends Widget {

    public String text;
    public Browser context;
    public int color = 0;

    /**
     * 构造函数，用于创建文本标签。
     * @param text 文本。
     * @param focusable 此标签是否可以被焦点连接。
     * @param itemId 标签在表单中的id。
     * @param lineIndex 组件所在行的序号
     * @param context HTML解析器实例。
     */
    public TextLabel(String text, boolean focusable, int itemId, int lineIndex, Browser context) {
        super(focusable, itemId, lineIndex, (byte) 0);
        this.text = text;
        this.context = context;
        itemWidth = context.textWidth(text);
        itemHeight = context.lineHeight;
    }

    /**
     * 设置显示颜色。对于可焦点的标签，非焦点状态下的颜色还是默认的蓝颜色。
     * @param color RGB颜色值。
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * 获取组件的高度。
     * @return 本组件高度。
     */
    public int getHeight() {
        return itemHeight;
    }

    /**
     * 渲染组件。
     * @param y 组件的Y坐标。
     * @param focusItem 当此值与focusId相同时，该组件处于焦点状态。
     * @param g 本次渲染的Graphics实例。
     */
    public void paint(int y, int focusItem, Graphics g) {
        if (enabled) {
            int w = itemWidth;
            int h = itemHeight;
            if (focusId == focusItem) {
                g.setColor(0xFF);
                g.fillRect(x, y, w, h);
                g.setColor(0xFFFFFF);
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0xFF);
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(color);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
