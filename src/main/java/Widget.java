import javax.microedition.lcdui.Graphics;

/**
 * HTML组件基类。
 * 定义所有HTML UI组件的基本接口和属性。
 */
public abstract class Widget {
    public boolean enabled;
    public int lineIndex;
    public byte type;
    public int x;
    public int y;
    public int itemWidth;
    public int itemHeight;
    public int focusId = -1;

    /**
     * 组件基类构造函数。
     * @param focusable 组件是否可焦点
     * @param itemId 组件在表单中的id
     * @param lineIndex 组件所在行的序号
     * @param type 组件的类型
     */
    public Widget(boolean focusable, int itemId, int lineIndex, byte type) {
        this.enabled = focusable;
        this.focusId = itemId;
        this.lineIndex = lineIndex;
        this.type = type;
    }

    /**
     * 设置组件左上角的X坐标。
     * @param x X坐标
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * 设置组件左上角的Y坐标。
     * @param y Y坐标
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * 获取组件的高度。该高度只是逻辑高度，可能跟渲染高度不同。
     * @return 组件的高度
     */
    public abstract int getHeight();

    /**
     * 渲染组件。
     * @param y 组件的Y坐标。
     * @param focusItem 当此值与focusId相同时，该组件处于焦点状态。
     * @param g 本次渲染的Graphics实例。
     */
    public abstract void paint(int y, int focusItem, Graphics g);
}
