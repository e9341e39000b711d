/*
 * Drives a small WML-style page browser. load, goBack and the form and go actions only record a
 * request and set the load state; startLoading then runs the fetch on a new thread. run fetches
 * bytes through HttpClient with a per-directory cookie, decodes them in the page charset, splits
 * them into tags, parses them and hands the result to PageLayout, then runs any pending
 * onenterforward event. processEvent acts on the focused navigation entry, opening a TextBox or
 * List for inputs, and commandAction writes the results back. paintPage draws the deck plus a
 * connecting or progress bar chosen from loadState, while loadImage and loadLookup share the byte
 * cache.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class Browser implements Runnable, CommandListener {
    /**
     * Pixel height of one text line in font, used by the status bars and by items such as Form.
     */
    public int lineHeight;
    public Image errorImage;
    public Font font;
    public String baseUrl,rootUrl;
    /**
     * Shared by loadImage, which stores entries with their content type, and loadLookup; image
     * URLs with a query string are never stored.
     */
    public ByteCache cache;
    /**
     * offsetX and offsetY translate deck painting; viewWidth and viewHeight bound the clip and
     * place the status bar.
     */
    public int offsetX,offsetY,viewWidth,viewHeight;
    public HttpRequest2 currentRequest; 
    // 0 = idle, 1 = request queued, 2 = connecting, 3 = rendering the page
    private byte loadState;
    /**
     * Session cookies keyed by the directory URL from setBaseUrl, so pages in one directory share
     * one cookie string and a newer one replaces it.
     */
    private Hashtable cookies=new Hashtable();
    private String charset="UTF-8"; 
    private Display display;
    
    
    /**
     * Holds requests replaced by load, and goBack pops them. setRequest does not push, so form
     * submits and POSTs replace the current entry without recording it.
     */
    private Stack history;
    private PageLayout deck;
    private Command okCommand=new Command("确定",Command.OK,0),
    backCommand=new Command("返回",Command.BACK,1);
    private TextBox textBox;
    private List choiceList;
    /**
     * Event set through setPendingVars; run handles it only after the page has loaded, then clears
     * it.
     */
    private boolean hasPendingVars; 
    private Hashtable pendingVars; 
    /**
     * Card name after '#' saved by resolveUrl and attached to the next request that load builds.
     */
    private String fragment;
    public Displayable previousScreen;
    /**
     * Input whose editor screen is open; commandAction writes the result into it and then clears
     * it.
     */
    private ValueHolder currentInput;
    public Browser(int offsetX,int offsetY,int viewWidth,int viewHeight,Display display){
        this.offsetX=offsetX;
        this.offsetY=offsetY;
        this.viewWidth=viewWidth;
        this.viewHeight=viewHeight;
        this.display=display;
        font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight=font.getHeight();
        TextUtils.font=font; 
        try{
            errorImage=Image.createImage("/error.png");
        }catch(Exception ex){
            ex.printStackTrace(); }history=new Stack();
        deck=new PageLayout(this);
        cache=new ByteCache(1048576/16); }public void load(String url){
            if(url==null||url.equals("")){
                // Ignores null or empty URLs. The request being replaced goes onto history first
                // so goBack can return to it; the new request then waits in state 1 until
                // startLoading runs.
                return; } if(currentRequest!=null){ history.push(currentRequest); }
        currentRequest=new HttpRequest2(url,"GET",null,null);
        loadState=1;
        // A fragment captured by resolveUrl is moved onto this request once, so a later load does
        // not reuse it.
        if(fragment!=null&&!fragment.equals("")){
            currentRequest.setFragment(fragment);
            fragment=null; }
        }
    /**
     * Replaces the current request without recording it in history.
     */
    private void setRequest(HttpRequest2 request){
        currentRequest=request;
        loadState=1;
    }
    public void goBack(){
        // With an empty history nothing happens.
        if(history.size()>0){
            HttpRequest2 lastRequest=(HttpRequest2)history.pop();
            setRequest(lastRequest); }
        }
    public void startLoading(){
        // State 2 also falls through with nothing done, so only a queued request starts a thread.
        if(loadState==0||loadState==3){
            return;
        } if(loadState==1) {
            // Connecting from here on, so a second call before the thread runs starts no other.
            loadState=2;
            new Thread(this).start(); }
        }
    public void run() {
        
        loadState=2;
        byte[] contentData=null;
        try{
            // Any failure during the fetch leaves contentData null, which is then shown as an
            // error card instead of a page.
            contentData=fetchBytes();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // State 3 is set before rendering, so processEvent ignores input and paintPage shows the
        // progress bar while the deck is built.
        loadState=3;
        if(contentData==null){
            Vector errorVars=new Vector(32);
            errorVars.addElement("无法连接服务器。");
            renderCards(errorVars);
        }else{
            parseDocument(contentData,charset); }
            // The pending event is handled only once the page is idle. An onenterforward load
            // queues state 1 again, so a later startLoading call is needed to fetch it.
            loadState=0;
            if(hasPendingVars){
                handleEvent();
                pendingVars.clear();
                pendingVars=null;
                hasPendingVars=false; }
            }
    public void setPendingVars(Hashtable vars){
        hasPendingVars=true;
        pendingVars=vars;
    }
    public void handleEvent(){
        // Needs pendingVars set by setPendingVars. Only onenterforward acts: its href is resolved
        // against the current page and loaded. The other event types are accepted and ignored.
        String eventType=(String) pendingVars.get("type");
        if(eventType==null||eventType.equals("")){
            return;
        } if(eventType.equals("onenterforward")){
            String nextUrl=(String) pendingVars.get("href");
            load(resolveUrl(nextUrl)); }else if(eventType.equals("onenterbackward")||eventType.equals("ontimer")||eventType.equals("onpick")){
                
                
            }
        }
    public byte[] fetchBytes() throws Exception{
        byte[] responseData=null;
        // setBaseUrl runs first so that both the cookie lookup and later relative links use this
        // request's directory.
        setBaseUrl(currentRequest.getUrl());
        String cookie=null;
        if(baseUrl!=null){
            
            cookie=(String) cookies.get(baseUrl);
            if(cookie!=null ){
                
                currentRequest.putParam("Cookie",cookie); }
                
            }
            // The response's session cookie, if there is one, replaces the cookie stored for this
            // directory.
            responseData=HttpClient.sendHttpRequest(currentRequest,"",this);
            String newCookies=HttpClient.getSessionCookie();
            if(newCookies!=null&&!newCookies.equals("")){
                cookies.put(baseUrl,newCookies); 
            }
            return responseData;
        }
    /**
     * An empty charset name uses the platform default reader. An unsupported name throws and also
     * falls back to that default.
     */
    public void parseDocument(byte[] contentData,String charsetName) {
        InputStreamReader reader=null;
        ByteArrayInputStream byteStream=new ByteArrayInputStream(contentData,0,contentData.length);
        try{
            if(charsetName!=null&&!charsetName.equals("")){
                reader=new InputStreamReader(byteStream,charsetName);
            }else{
                reader=new InputStreamReader(byteStream);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
            reader=new InputStreamReader(byteStream); }
            Vector tagVector=TextUtils.splitTags(reader);
            renderCards(tagVector);
        }
    private int totalItems=0;
    /**
     * totalItems is the parsed count and the denominator of the bar in drawProgress. The current
     * request's fragment goes to parseDeck with the parsed vector; with no request, null is
     * passed.
     */
    public void renderCards(Vector tagVector){
        Vector cardVector=null;
        try{
            cardVector=Tag.parseAll(tagVector);
            totalItems=cardVector.size(); 
        }catch(Exception ex){
            ex.printStackTrace();
        }
        deck.reset(); 
        if(currentRequest!=null){ deck.parseDeck(cardVector,currentRequest.getFragment());
        }else{
            deck.parseDeck(cardVector,null); }
        }
    public void setBaseUrl(String fullUrl){
        rootUrl=TextUtils.getHostUrl(fullUrl);
        String path=""; 
        int queryIdx=fullUrl.indexOf('?');
        if(queryIdx!=-1){
            path=fullUrl.substring(0,queryIdx);
        }else{
            path=fullUrl; }
        baseUrl=TextUtils.getDirectoryUrl(path);
    }
    public String resolveUrl(String relativeUrl){
        // Absolute URLs are returned unchanged, fragment included, and set no fragment.
        if(relativeUrl.startsWith("http://")||relativeUrl.startsWith("https://")){
            return relativeUrl;
        }else{
            
            // Example: "p.wml#c2" stores "c2" and continues with "p.wml". "#c2" stores "c2" and
            // returns the current URL, which load then requests again with that fragment.
            int fragIdx=relativeUrl.indexOf('#');
            if(fragIdx!=-1){
                fragment=relativeUrl.substring(fragIdx+1);
                // Only a bare "#card" stays on the current page; a page before the mark is loaded.
                if(fragIdx==0){
                    return currentRequest.getUrl();
                }
                relativeUrl=relativeUrl.substring(0,fragIdx);
            }
        }
        // A leading "/" or "\" is dropped and the rest is appended to rootUrl; any other relative
        // path is appended to the baseUrl from the last fetch.
        if(relativeUrl.startsWith("/")||relativeUrl.startsWith("\\")){
            
            String pathPart=relativeUrl.substring(1);
            return rootUrl+pathPart;
        }
        return baseUrl+relativeUrl;
    }
    
    /**
     * Returns the decoded image, errorImage when the data or type cannot be shown, or null when
     * any exception is thrown. A "res:" prefix loads a bundled resource by the path after it.
     */
    public Image loadImage(String imgUrl){
        try{
            Image img=null;
            if(imgUrl.startsWith("res:")){
                return Image.createImage(TextUtils.replace(imgUrl,"res:",""));
            }
            String resolvedUrl=null;
            // The "&amp;" entity left in image src attributes is unescaped before resolving.
            String normalizedUrl=TextUtils.replace(imgUrl,"&amp;","&");
            resolvedUrl=resolveUrl(normalizedUrl); 
            byte[] imgData=null;
            String fileType=null;
            // A cache hit supplies both the bytes and the content type. On a miss, lastContentType
            // is read right after the request it belongs to.
            FormEntry cachedImage=cache.getEntry(resolvedUrl);
            
            if(cachedImage==null){
                
                HttpRequest2 imgRequest=new HttpRequest2(resolvedUrl,"GET",null,null);
                imgData=HttpClient.sendHttpRequest(imgRequest,null,this);
                // URLs with a query string are not cached
                if(resolvedUrl.indexOf('?')==-1){ cache.put(resolvedUrl,HttpClient.lastContentType,imgData);
                }
                            fileType=HttpClient.lastContentType;
            }else{
                
                imgData=cachedImage.content;
                fileType=cachedImage.contentType;
            }
                    // The decoder is chosen by a substring of the lower-cased content type. PNG
                    // and JPEG go to Image.createImage, and GIF goes through ImageList, keeping
                    // its current frame; any other type leaves img null.
                    if(fileType!=null&&imgData!=null){
                        if(fileType.toLowerCase().indexOf("image/png")!=-1){
                            img=Image.createImage(imgData,0,imgData.length);
                        }else if(fileType.toLowerCase().indexOf("image/gif")!=-1){
                            ImageList gifPlayer=ImageList.load(imgData);
                            if (gifPlayer!=null &&gifPlayer.size()>0){
                                img=gifPlayer.getCurrent();
                            }
                        }else if(fileType.toLowerCase().indexOf("image/jpeg")!=-1){
                            img=Image.createImage(imgData,0,imgData.length); }
                        }
                    if(img!=null){
                        return img;
                    }else{
                        return errorImage;
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    return null;
                }
            }
            
        // Reads a "name { entry ... }" style table, keyed by name without a leading dot
        public Hashtable loadLookup(String lookupUrl){
            Hashtable resultTable=null;
            try{
                byte[] tableData=null;
                
                // Unlike images, tables are cached whatever their URL holds.
                tableData=cache.get(lookupUrl);
                
                if(tableData==null){
                    HttpRequest2 tableRequest=new HttpRequest2(lookupUrl,"GET",null,null);
                    
                    tableData=HttpClient.sendHttpRequest(tableRequest,null,this);
                    
                    cache.put(lookupUrl,HttpClient.lastContentType,tableData); }
                ByteArrayInputStream byteStream=new ByteArrayInputStream(tableData);
                InputStreamReader reader=new InputStreamReader(byteStream);
                resultTable=new Hashtable();
                String currentKey="";
                Vector currentList=null;
                String lineBuffer="";
                // Every space is removed from each line before use. A line starting with '}'
                // stores the open list and keeps the rest of the line, which the next pass handles
                // without reading a new line. A line ending with '{' opens a new key, and other
                // non-empty lines are entries.
                do{
                    String rawLine;
                    if(lineBuffer.length()==0){rawLine=TextUtils.readLine(reader);
                    if(rawLine==null){ break;
                    } lineBuffer=TextUtils.replace(rawLine," ","").trim();
                    }
                    if(lineBuffer.length()>0){
                        if(lineBuffer.charAt(0)=='}'){
                            if(currentList!=null){
                                resultTable.put(currentKey,currentList);
                                currentKey="";
                                currentList=null;
                                }
                            lineBuffer=lineBuffer.substring(1);
                        }else if(lineBuffer.charAt(lineBuffer.length()-1)
                            =='{') {
                                
                                // Example: the lines ".menu{", "a b" and "}.x{" give key "menu"
                                // with entry "ab", then open key "x" from the text left after the
                                // '}'.
                                String keyStr=lineBuffer.substring(0,
                                lineBuffer.length()-1);
                            if(keyStr.length()>0){
                                if(keyStr.charAt(0)=='.'){
                                    keyStr=keyStr.substring(1);
                                    }
                                currentKey=keyStr;
                                currentList=new Vector();
                                }
                            lineBuffer="";
                        }else{
                            // An entry outside any block finds currentList null, and the resulting
                            // exception makes the whole method return null.
                            currentList.addElement(lineBuffer);
                            lineBuffer="";
                            }
                        }
                }while(true);
            }catch(Exception ex){
                ex.printStackTrace();
                return null;
            }
            return resultTable;
        }
    public void scrollUp(){
        deck.scrollUp();
    } 
    public void scrollDown(){
        deck.scrollDown(); 
    }
    public void processEvent(){
        // Input is ignored while a page is rendering.
        if(loadState==3){
            return; 
        }
        NavEntry userEvent=deck.getCurrentNavEntry();
        if(userEvent==null){
            return; 
        }
    // Type 0 or 1 follows a link, 2 or 3 edits text, 5 or 6 picks from options, 8 submits a form
    // and 10 runs a go task; other types do nothing.
    switch(userEvent.type){
        case 0:
        case 1:
            String targetUrl=userEvent.target;
            if(targetUrl!=null){
                // The target "prev" goes back in history instead of loading.
                if(targetUrl.equals("prev")){
                    goBack();
                }else {
                    
                    String fullUrl=resolveUrl(userEvent.target);
                    load(fullUrl); 
                }
            }
            break;
        case 2:
        case 3:
            {
                // Type 3 is a password field. A null value starts the editor empty, and the
                // current screen is kept in previousScreen so commandAction can return to it.
                currentInput=(ValueHolder) userEvent.item; 
                String formTitle=currentInput.getLabel();
                String inputHint=currentInput.getValue();
                
                if(inputHint==null){
                    
                    inputHint=""; }
                int maxLength=currentInput.getMaxLength();
                boolean isPassword=(userEvent.type==3);
                if(isPassword){
                    
                    textBox=new TextBox(formTitle,inputHint,maxLength,TextField.PASSWORD ) ;
                }else {
                    
                    textBox=new TextBox(formTitle,inputHint,maxLength,TextField.ANY ) ;
                }
                ((Displayable) textBox).addCommand(okCommand);
                ((Displayable) textBox).addCommand(backCommand);
                
                ((Displayable) textBox).setCommandListener(this);
                previousScreen=display.getCurrent(); 
                display.setCurrent(textBox);
            }
            break;
        case 5:
        case 6:
            {
                DropdownField selectField=(DropdownField) userEvent.item; 
                Vector options=selectField.labels;
                // Type 5 opens a single-choice list. Type 6 opens a multiple-choice list whose
                // items start checked as they are in the field.
                choiceList=new List(selectField.getLabel(), 
                    (userEvent.type==5) ?
                List.EXCLUSIVE: 
                List.MULTIPLE);
                
                for(int idx=0;idx<options.size();idx++){
                    choiceList.append((String) options.elementAt(idx), null); 
                    if(userEvent.type==6){
                        choiceList.setSelectedIndex(idx,selectField.isChecked(idx));
                    }
                }
                ((Displayable) choiceList).addCommand(okCommand);
                ((Displayable) choiceList).addCommand(backCommand);
                
                ((Displayable) choiceList).setCommandListener(this);
                previousScreen=display.getCurrent(); 
                display.setCurrent(choiceList);
                currentInput=selectField; 
            }
            break;
        case 8:
            Form formEvent=(Form) userEvent.item;
            // The form's request replaces the current one without a history entry and, as with
            // load, waits for startLoading.
            setRequest(formEvent.buildRequest());
            break;
        case 10:
            HttpRequest goCmd=(HttpRequest) userEvent.item; 
            if(goCmd!=null){
                String params=goCmd.buildQuery();
                // A go without postfields has no query; it is sent as empty, not as "null".
                if(params==null){
                    params="";
                }
                String method=goCmd.getMethod();
                String targetAddress=goCmd.getUrl();
                
                // A go with no address targets the current page again.
                if(targetAddress==null||targetAddress.equals("")){
                    targetAddress=currentRequest.getUrl();
                }
                String resolvedAddress=resolveUrl(targetAddress);
                if(method.equals("GET")){
                    
                    // For GET the params follow a '?', or a '&' when the URL already has a query.
                    resolvedAddress=resolvedAddress+(resolvedAddress.indexOf('?')==-1?"?":"&");
                    // Example: address "s.wml?a=1" with params "b=2" is resolved, then becomes
                    // "...s.wml?a=1&b=2".
                    resolvedAddress=resolvedAddress+params;
                    load(resolvedAddress);
                }else{
                    try{
                        // POST bodies are encoded in the page charset. An encoding failure leaves
                        // the current request unchanged.
                        setRequest(new HttpRequest2(resolvedAddress,"POST",params.getBytes(charset),null));
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            break;
        }
    }
    public void commandAction(Command cmd,Displayable screen) {
        if(cmd==okCommand){
            
            // Text inputs take the TextBox string. A single select stores its chosen index as a
            // string, for example "2". A multiple select toggles only the options whose list flag
            // differs from the field, then updateSelection runs.
            if(currentInput instanceof TextInput){ currentInput.setValue(textBox.getString());
            textBox=null; }else if(currentInput instanceof DropdownField){ DropdownField selectField=(DropdownField) currentInput;
            if(selectField.type==5){
                
                currentInput.setValue(choiceList.getSelectedIndex()+"");
            }else{
                
                int totalOpts=choiceList.size();
                boolean[] selectedFlags=new boolean[totalOpts];
                choiceList.getSelectedFlags(selectedFlags);
                for(int optIdx=0;optIdx<totalOpts;optIdx++){
                    if(selectedFlags[optIdx] !=selectField.isChecked(optIdx)){
                        selectField.toggle(optIdx); }
                    }
                selectField.updateSelection(); 
                }choiceList=null;
            }
            // OK and Back both return to the saved screen and drop the input; Back leaves the
            // value unchanged.
            display.setCurrent(previousScreen); 
            currentInput=null;
            previousScreen=null;
        }else if(cmd==backCommand){
            
            display.setCurrent(previousScreen); 
            currentInput=null;
            previousScreen=null;
        }
    }
    
    public int textWidth(String strToCalc){
        return font.stringWidth(strToCalc);
    }
    /**
     * Drawing the text twice, one pixel apart, imitates a bold face with the plain font.
     */
    public void drawBoldString(Graphics g,String strToDraw,int xPos,int yPos,int anchorPt){
        g.drawString(strToDraw,xPos,yPos,anchorPt); 
        g.drawString(strToDraw,xPos+1,yPos,anchorPt); 
    }
    public void paintPage(Graphics g) {
        g.setFont(font);
        // Translating first lets the deck paint at view coordinates. The clip set afterwards keeps
        // the status bar inside the view, and the final translate restores the caller's origin.
        g.translate(offsetX,offsetY); 
        deck.paint(g);
        g.setClip(0,0,viewWidth,viewHeight);
        if(loadState==2){
            drawLoading(g);
        }else if(loadState==3){
            drawProgress(g); }
        g.translate(-offsetX,-offsetY); 
    }
    private void drawLoading(Graphics g){
        int rectWidth=viewWidth;
        // The bar is one line plus two pixels tall and runs along the bottom of the view.
        int rectHeight=lineHeight+2;
        int posX=0;
        int posY=viewHeight-rectHeight;
        g.setColor(0x808080);
        
        g.fillRect(posX,posY,rectWidth,rectHeight);
        g.setColor(0x000000);
        drawBoldString(g," 连接中...",posX+2,posY+1,Graphics.LEFT | Graphics.TOP);
        }
    private void drawProgress(Graphics g){
        int rectWidth=viewWidth;
        int rectHeight=lineHeight+2;
        int posX=0;
        int posY=viewHeight-rectHeight;
        int progressPct=0;
        int progressWidth=0;
        // With no parsed items both values stay 0, so nothing is divided by zero.
        if(totalItems==0){
            
        }else {
            int currentProgress=deck.getNodeCount();
            // Example: 30 of 120 nodes in a 240-pixel view give 25% and a fill of 30*238/120=59
            // pixels, drawn two pixels narrower inside the border.
            progressPct=(currentProgress*100/totalItems);
            progressWidth=(currentProgress*(rectWidth-2)/totalItems);
        }
        g.setColor(0x808080);
        
        g.fillRect(posX,posY,rectWidth,rectHeight);
        g.setColor(0x0000FF);
        g.fillRect(posX+1,posY+1,progressWidth-2,rectHeight-1);
        g.setColor(0xFFFFFF);
        g.drawString("加载中..."+progressPct+"%",viewWidth>>1,posY+1,Graphics.HCENTER | Graphics.TOP);
    }
}
