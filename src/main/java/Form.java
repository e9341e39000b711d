import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A submit button drawn on the page; buildRequest joins the fields' label=value pairs.
 */
public class Form extends Widget implements ValueHolder{
    public String name;
    public String value;
    public Browser browser;
    public String action;
    public String method; 
    public Vector fields;
    public Form(int x,int y,Browser browser){
        super(true,x,y, (byte) 8); 
        this.browser=browser;
        itemHeight=browser.lineHeight;
        itemWidth=48; 
        }
    public String getLabel(){
        return name;
    }
    public void setValue(String value){
        this.value=value;
        // The button only grows to fit its text, never shrinks.
        if(itemWidth<browser.textWidth(value)){
            itemWidth=browser.textWidth(value);
        }
    }
    public void setFields(Vector fields){
        this.fields=fields;
    }
    public void setAction(String action){
        this.action=action;
    }
    public void setMethod(String method){
        this.method=method;
    }
    public String getValue(){
        return value;
    }
    public int getMaxLength(){
        return 0;
    }
    public int getHeight(){
        return itemHeight;
    }
    public HttpRequest2 buildRequest() {
        String submitString=null;
        // Labels and values are URL-encoded (UTF-8, the page charset). With no fields the string
        // is empty.
        for(int i=0;i<fields.size();i++){
            ValueHolder field=(ValueHolder) fields.elementAt(i);
            if(submitString==null){
                submitString=encode(field.getLabel())+"="+encode(field.getValue());
            }else{
                submitString=submitString+"&"+encode(field.getLabel())+"="+encode(field.getValue());
            }
        }
        if(submitString==null){
            submitString="";
        }
        System.out.println("submitString: "+submitString);
        System.out.println("action: "+action);
        HttpRequest2 resultRequest=null;
        if(method.equalsIgnoreCase("GET")){
            String resolvedUrl=browser.resolveUrl(action);
            String fullUrl=null;
            int queryIdx=resolvedUrl.indexOf('?');
            // For GET the pairs are added with '?' or '&' depending on whether the action already
            // has a query.
            if(queryIdx==-1){
                
                fullUrl=resolvedUrl+"?";
            }else{
                
                fullUrl=resolvedUrl+"&";
            }
            fullUrl=fullUrl+submitString;
            resultRequest=new HttpRequest2(fullUrl,"GET",null,null);
        }else{
            
            // The POST action is resolved against the base URL like the GET one; the encoded body
            // is plain ASCII.
            resultRequest=new HttpRequest2(browser.resolveUrl(action),"POST",submitString.getBytes(),null);
        }
        return resultRequest;
    }
    /**
     * Encodes text as application/x-www-form-urlencoded from its UTF-8 bytes: letters, digits and
     * "-_.*" stay, every other byte becomes %XX (a space too). A null value (a multiple select with
     * nothing chosen) is sent empty, not as the text "null".
     */
    private static String encode(String text){
        if(text==null){
            return "";
        }
        byte[] bytes=null;
        try{
            bytes=text.getBytes("UTF-8");
        }catch(Exception ex){
            bytes=text.getBytes();
        }
        StringBuffer encoded=new StringBuffer();
        for(int i=0;i<bytes.length;i++){
            int c=bytes[i]&0xFF;
            if((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c=='-'||c=='_'||c=='.'||c=='*'){
                encoded.append((char) c);
            }else{
                encoded.append('%').append("0123456789ABCDEF".charAt(c>>4)).append("0123456789ABCDEF".charAt(c&15));
            }
        }
        return encoded.toString();
    }
    public void paint(int yTop,int focusItem,Graphics g) {
        // The focused item is the one whose focusId equals the focusItem argument.
        if(focusId==focusItem){
            
            g.setColor(0x0000FF);
        }else{
            
            g.setColor(0xAAAAAA);
        }
        g.fillRect(this.x,yTop,itemWidth,itemHeight);
        g.setColor(0x444444);
        g.drawRect(this.x,yTop,itemWidth,itemHeight);
        if(value!=null){
            g.setColor(0xFFFFFF);
            g.drawString(value,this.x+(itemWidth>>1),yTop+1, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
