/**
 * 表单条目封装类。
 */
public class FormEntry {
    public String name; // 名称。
    public String fileName; // 文件名。
    public byte[] content; // 内容，其中也包括了非文件。

    public FormEntry(String name, String fileName, byte[] content) {
        this.name = name;
        this.fileName = fileName;
        this.content = content;
    }
}
