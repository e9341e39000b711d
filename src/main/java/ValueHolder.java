/**
 * 值持有者接口。
 * 用于表单元素等可以存储值的组件。
 */
public interface ValueHolder {

    /**
     * 获取富文本组件的标签。
     * 如果此富文本组件默认有一个标签，可以通过此函数获得。
     * @return 标签名。
     */
    String getLabel();

    /**
     * 获取富文本组件的值。
     * 该值可能跟随本组件被提交给服务器。
     * @return 该富文本组件的值。
     */
    String getValue();

    /**
     * 设置初始值。
     * @param value 该组件的初始值。
     */
    void setValue(String value);

    /**
     * 获取该组件最多可输入的字符数。
     * @return 该组件最多可输入的字符数。
     */
    int getMaxLength();
}
