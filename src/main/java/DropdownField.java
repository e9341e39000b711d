/*
 * Form widget that shows one chosen option in a box with an arrow and reports a value for form
 * submission. Options are appended in order to parallel label and value vectors. In type 6 a third
 * vector of Booleans holds each option's checked state; other types track a single selectedIndex.
 * selectedText is the visible, width-truncated label: addOption, setValue and updateSelection
 * refresh it, but toggle does not, so call updateSelection after toggling.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 下拉框和复选框组件。
 * 支持选择框和下拉菜单两种形式，用于HTML表单中。
 */
public class DropdownField extends Widget implements ValueHolder {

    public String label;
    /**
     * labels, values and (in type 6) checked are parallel: index i in each describes the same
     * option.
     */
    public Vector labels = new Vector();
    public Vector values = new Vector();
    public Vector checked; // 只在复选模式下使用
    /**
     * Label shown in the box, cut to maxWidth pixels; null makes paint draw no text.
     */
    public String selectedText;
    /**
     * Upper bound in pixels for itemWidth and for the shown label.
     */
    public int maxWidth = 100;
    public Browser context;
    /**
     * Index into labels and values of the option shown in the box.
     */
    public int selectedIndex;

    /**
     * 构造函数。
     * @param itemId 组件在表单中的id。
     * @param lineIndex 组件所在行的序号。
     * @param type 此dropdownfield的类型，分为选择框和下拉菜单两种。
     * @param context HTML解析器实例。
     */
    public DropdownField(int itemId, int lineIndex, byte type, Browser context) {
        // Always created focusable, with the given form id as focusId.
        super(true, itemId, lineIndex, type);
        this.context = context;
        if (type == 6) {
            checked = new Vector();
        }
        // The box is one text line tall; getHeight adds 2 more pixels.
        itemHeight = context.lineHeight;
    }

    /**
     * 设置ValueHolder的标签。
     * @param label 标签名。
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * 获取ValueHolder的标签。
     * @return 标签名。
     */
    public String getLabel() {
        return label;
    }

    /**
     * 添加一个选择选项。
     * @param value 标记此选项的文本。
     * @param text 显示给用户的提示文字。
     * @param isSelected 该选项初始状态是否为选中状态。
     */
    public void addOption(String value, String text, boolean isSelected) {
        values.addElement(value);
        labels.addElement(text);
        // The box only widens when the label is wider than the current box, then gets 24 pixels of
        // padding capped at maxWidth: with maxWidth 100, a 50-pixel label gives 74 and a 90-pixel
        // label gives 100.
        int textWidth = context.textWidth(text);
        if (textWidth > itemWidth) {
            if (textWidth + 24 > maxWidth) {
                itemWidth = maxWidth;
            } else {
                itemWidth = textWidth + 24;
            }
        }

        if (type == 6) {
            checked.addElement(new Boolean(isSelected));
            // If several options start selected, the last one added becomes the shown option.
            if (isSelected) {
                selectedIndex = checked.size() - 1;
                selectedText = (String) labels.elementAt(selectedIndex);
                if (context.textWidth(selectedText) > maxWidth) {
                    selectedText = TextUtils.truncateToWidth(selectedText, maxWidth);
                }
            }
        } else {
            // The first option added is selected automatically, so a list always has a current
            // choice; a later option added as selected replaces it.
            if (values.size() == 1) {
                setValue("" + (values.size() - 1));
            }
            if (isSelected) {
                setValue("" + (values.size() - 1));
            }
        }
    }

    /**
     * 切换一个选择框的选中状态。只在复选模式下有效。
     * @param index 选择框的索引，ID为0-N-1。
     */
    public void toggle(int index) {
        // Indexes outside 0..size-1 and non-type-6 widgets are ignored silently.
        if ((type == 6) && (checked.size() > index) && (index >= 0)) {
            boolean isSelected = ((Boolean) checked.elementAt(index)).booleanValue();
            isSelected = !isSelected;
            checked.setElementAt(new Boolean(isSelected), index);
        }

    }

    /**
     * 判断选择框index是否被选择，只在复选模式下有效。
     * @param index 选择框的索引，ID为0-N-1。
     * @return 该选择框是否被选择。
     */
    public boolean isChecked(int index) {
        // Out-of-range indexes count as unchecked.
        if ((index >= 0) && (index < checked.size())) {
            return ((Boolean) checked.elementAt(index)).booleanValue();
        }
        return false;
    }

    /**
     * 更新selectedIndex以使其指向第一个选中的值。
     */
    public void updateSelection() {
        if (type == 6) {
            for (int i = 0; i < checked.size(); i++) {
                if (((Boolean) checked.elementAt(i)).booleanValue()) {
                    selectedIndex = i;
                    selectedText = (String) labels.elementAt(selectedIndex);
                    if (context.textWidth(selectedText) > maxWidth) {
                        selectedText = TextUtils.truncateToWidth(selectedText, maxWidth);
                    }
                    return;
                }
            }
            // With nothing checked the box shows no label and the index falls back to 0.
            selectedIndex = 0;
            selectedText = null;
        }
    }

    /**
     * 设置ValueHolder的内容。
     * @param value 选中项的索引。只对下拉框有效，复选模式下不做任何事。
     */
    public void setValue(String value) {
        if (type != 6) {
            // value must be a decimal index: a non-numeric string throws NumberFormatException and
            // an index past the last option fails in elementAt.
            selectedIndex = Integer.parseInt(value);
            selectedText = (String) labels.elementAt(selectedIndex);
            if (context.textWidth(selectedText) > maxWidth) {
                selectedText = TextUtils.truncateToWidth(selectedText, maxWidth);
            }
        }
    }

    /**
     * 获取当前的组件内容。
     * @return 如果组件是选择框，则返回逗号隔开的所有选中项的值；如果是下拉框，则返回选中项的值。
     */
    public String getValue() {
        String aValue;
        // No options means no value, whatever the type.
        if (values.size() == 0) {
            return null;
        } else if (type == 6) {
            aValue = null;
            // Joins the values of checked options in option order, so with values a, b, c and
            // options 0 and 2 checked the result is "a,c"; if none is checked the result stays
            // null.
            for (int i = 0; i < checked.size(); i++) {
                if (((Boolean) checked.elementAt(i)).booleanValue()) {
                    if (aValue == null) {
                        aValue = (String) values.elementAt(i);
                    } else {
                        aValue = aValue + "," + (String) values.elementAt(i);
                    }
                }
            }
            return aValue;
        } else {
            aValue = (String) values.elementAt(selectedIndex);
            return aValue;
        }
    }

    /**
     * 获取该组件的宽度。
     * @return 该组件的宽度。
     */
    public int getMaxLength() {
        // Returns the pixel width limit, not a character count.
        return maxWidth;
    }

    /**
     * 获取该组件的高度。
     * @return 该组件的高度。
     */
    public int getHeight() {
        return itemHeight + 2;
    }

    /**
     * 渲染内容。
     * @param y 该组件的Y坐标。
     * @param focusItem 当此项是当前焦点时，该组件将会以不同风格被渲染。
     * @param g 该次渲染使用的Graphics实例。
     */
    public void paint(int y, int focusItem, Graphics g) {

        // Focused: blue fill with white text; otherwise white fill with black text.
        if (focusId == focusItem) {
            g.setColor(0xFF);
            g.fillRect(x, y, itemWidth, itemHeight);
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, itemWidth, itemHeight);
            g.setColor(0);
        }
        // The arrow is right-aligned one pixel inside the box's right edge; the label starts 7
        // pixels in from the left.
        g.drawString("▼", x + itemWidth - 1, y, Graphics.TOP | Graphics.RIGHT);
        g.drawRect(x, y, itemWidth, itemHeight);

        if (selectedText != null) {
            g.drawString(selectedText, x + 7, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
