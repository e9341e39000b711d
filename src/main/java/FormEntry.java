/**
 * 表单条目封装类。
 */
public class FormEntry {
    public String name; // 名称。
    public String contentType; // 内容类型。
    public byte[] content; // 内容，其中也包括了非文件。

    /**
     * Stores the three references as given; the content array is not copied.
     */
    public FormEntry(String name, String contentType, byte[] content) {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }
}
