/*
 * Holds the box and text properties of one styled element: margins, size, colours, padding,
 * alignment, font size and an optional background image. A style is built in three steps: reset to
 * defaults, copy only text colour and font size from a parent style, then apply a list of CSS-like
 * declarations in order, so later declarations win. Background images are loaded through the
 * Browser passed in, which is kept for that purpose.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 文本样式
 */
public class TextStyle {
    public int marginTop;
    public int marginBottom;
    public int marginLeft;
    public int marginRight;
    public int width;
    public int height;
    public int backgroundColor;
    public int textColor;
    public int paddingTop;
    public int paddingBottom;
    public int paddingLeft;
    public int paddingRight;
    /**
     * 0 is left, 1 is centre and 2 is right, as set by parseStyles; any other text-align value
     * falls back to 0.
     */
    public int textAlign;
    public int fontSize;
    public Image backgroundImage;
    /**
     * Used only to load background-image files named in declarations, so it must be non-null
     * whenever such a declaration is parsed.
     */
    public Browser resourceLoader;

    /**
     * 解析样式并创建文本样式
     * @param styleVector 样式定义向量
     * @param inheritFrom 从此继承样式
     * @param resLoader 资源加载器
     */
    public TextStyle(Vector styleVector, TextStyle inheritFrom, Browser resLoader) {
        // Stored before parsing because a background-image declaration calls it.
        resourceLoader = resLoader;
        // Reset runs before inheritance, so inherited text colour and font size overwrite the
        // defaults, and declarations then overwrite both.
        reset();
        if (inheritFrom != null) {
            inheritFrom(inheritFrom);
        }
        if (styleVector != null) {
            parseStyles(styleVector);
        }
    }

    /**
     * 从另一个样式继承属性
     */
    public void inheritFrom(TextStyle src) {
        // Only text colour and font size pass to children; margins, padding, size, alignment and
        // background stay at their defaults.
        textColor = src.textColor;
        fontSize = src.fontSize;
    }

    /**
     * 重置为默认值
     */
    public void reset() {
        marginTop = 0;
        marginBottom = 0;
        marginLeft = 0;
        marginRight = 0;
        width = 0;
        height = 0;
        backgroundColor = 0xFFFFFF;
        textColor = 0x000000;
        paddingTop = 0;
        // Bottom and right padding default to 1 rather than 0.
        paddingBottom = 1;
        paddingLeft = 0;
        paddingRight = 1;
        textAlign = 0;
        fontSize = 12;
        backgroundImage = null;
    }

    /**
     * 解析CSS样式字符串
     */
    public void parseStyles(Vector styleVector) {
        // Each element is one declaration such as "margin-top:4px;", with a one-character
        // terminator at the end.
        int size = styleVector.size();
        for (int i = 0; i < size; i++) {
            String styleDeclaration = (String)styleVector.elementAt(i);

            // 找到冒号位置
            int colonPos = styleDeclaration.indexOf(':');
            // Entries without a colon are skipped silently.
            if (colonPos != -1) {
                // 属性名
                String propName = styleDeclaration.substring(0, colonPos).toLowerCase();
                // 属性值（去除末尾分号，替换部分单位）
                String propValue = TextUtils.replace(styleDeclaration.substring(colonPos + 1, styleDeclaration.length() - 1), "#", "");
                propValue = TextUtils.replace(propValue, "px", "");

                // The shorthands take one to four numbers (see boxSides). Any non-numeric value
                // for the numeric properties throws NumberFormatException, which is not caught
                // here and leaves the constructor.
                if (propName.equals("margin")) {
                    int[] margin = boxSides(styleDeclaration.substring(colonPos + 1, styleDeclaration.length() - 1));
                    marginTop = margin[0];
                    marginBottom = margin[2];
                    marginLeft = margin[3];
                    marginRight = margin[1];
                }
                else if (propName.equals("margin-top")) {
                    marginTop = Integer.parseInt(propValue);
                }
                else if (propName.equals("margin-bottom")) {
                    marginBottom = Integer.parseInt(propValue);
                }
                else if (propName.equals("margin-left")) {
                    marginLeft = Integer.parseInt(propValue);
                }
                else if (propName.equals("margin-right")) {
                    marginRight = Integer.parseInt(propValue);
                }
                else if (propName.equals("width")) {
                    width = Integer.parseInt(propValue);
                }
                else if (propName.equals("height")) {
                    height = Integer.parseInt(propValue);
                }
                else if (propName.equals("background-color")) {
                    // Parsed as hex only, so "background-color:#ffcc00;" gives 0xFFCC00; unlike
                    // color there is no named-colour fallback.
                    backgroundColor = Integer.parseInt(propValue, 16);
                }
                else if (propName.equals("color")) {
                    // Hex is tried first; if that fails, for example for a colour name,
                    // TextUtils.parseColor supplies the value.
                    try {
                        textColor = Integer.parseInt(propValue, 16);
                    } catch (Exception e) {
                        textColor = TextUtils.parseColor(propValue);
                    }
                }
                else if (propName.equals("padding")) {
                    int[] padding = boxSides(styleDeclaration.substring(colonPos + 1, styleDeclaration.length() - 1));
                    paddingTop = padding[0];
                    paddingBottom = padding[2];
                    paddingLeft = padding[3];
                    paddingRight = padding[1];
                }
                else if (propName.equals("padding-top")) {
                    paddingTop = Integer.parseInt(propValue);
                }
                else if (propName.equals("padding-bottom")) {
                    paddingBottom = Integer.parseInt(propValue);
                }
                else if (propName.equals("padding-left")) {
                    paddingLeft = Integer.parseInt(propValue);
                }
                else if (propName.equals("padding-right")) {
                    paddingRight = Integer.parseInt(propValue);
                }
                else if (propName.equals("text-align")) {
                    // The value is compared untrimmed and case-sensitively, so "text-align:
                    // center;" yields " center" and falls back to left.
                    if (propValue.equals("right")) {
                        textAlign = 2;
                    } else if (propValue.equals("center")) {
                        textAlign = 1;
                    } else {
                        textAlign = 0;
                    }
                }
                else if (propName.equals("float")) {
                    // 未处理
                }
                else if (propName.equals("background-image")) {
                    if (!propValue.equals("")) {
                        // 去除 url() 和 ../ 前缀
                        String imageName = TextUtils.replace(propValue, "url", "");
                        imageName = TextUtils.replace(imageName, "(", "");
                        imageName = TextUtils.replace(imageName, ")", "");
                        imageName = TextUtils.replace(imageName, "../", "");

                        if (!imageName.equals("")) {
                            // A later background-image declaration replaces the image loaded by an
                            // earlier one.
                            backgroundImage = resourceLoader.loadImage(imageName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a margin or padding shorthand as top, right, bottom and left, as CSS does: "4 8" gives
     * 4, 8, 4 and 8. The callers drop spaces, so the values are also split at their units: "4px8px".
     */
    private static int[] boxSides(String value) {
        value = TextUtils.replace(value, "px", " ").trim();
        Vector values = new Vector();
        int space;
        while ((space = value.indexOf(' ')) > -1) {
            values.addElement(value.substring(0, space));
            value = value.substring(space + 1).trim();
        }
        values.addElement(value);
        int[] sides = new int[4];
        for (int i = 0; i < 4; i++) {
            // A missing right repeats the top, a missing bottom the top, a missing left the right.
            int j = i < values.size() ? i : (i == 3 && values.size() > 1 ? 1 : 0);
            sides[i] = Integer.parseInt((String) values.elementAt(j));
        }
        return sides;
    }
}
