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
    public int getWidth(){
        return 0;
    }
    public int getHeight(){
        return itemHeight;
    }
    public HttpRequest2 buildRequest() {
        String submitString=null;
        // Values are joined without URL encoding. With no fields, submitString stays null and the
        // string "null" is sent.
        for(int i=0;i<fields.size();i++){
            ValueHolder field=(ValueHolder) fields.elementAt(i);
            if(submitString==null){
                submitString=field.getLabel()+"="+field.getValue();
            }else{
                submitString=submitString+"&"+field.getLabel()+"="+field.getValue();
            }
        }
        System.out.println("submitString: "+submitString);
        System.out.println("action: "+action);
        HttpRequest2 resultRequest=null;
        if(method.equals("GET")){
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
            
            // The POST action is not resolved against the base URL, and the body uses the platform
            // default encoding.
            resultRequest=new HttpRequest2(action,"POST",submitString.getBytes(),null);
        }
        return resultRequest;
    }
    public void paint(int yTop,int x,Graphics g) {
        // The focused item is the one whose focusId equals the x argument.
        if(focusId==x){
            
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
