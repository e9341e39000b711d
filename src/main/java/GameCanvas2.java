/*
 * Full-screen canvas that double-buffers game drawing and keeps the keyboard state for each tick.
 * The game draws into the offscreen image from getGraphics and calls flushBuffer, which paints it
 * synchronously, shaken or shifted, unless the exit prompt or the landscape lock screen is
 * showing. Key and pointer events are folded into one bit per key. updateKeys, called once per
 * tick, derives the newly pressed bits, and clearReleased applies releases that arrived before a
 * press was seen. hideNotify raises the exit prompt, which then takes over two keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas {
    public static GameCanvas2 instance;
    public static int paintOffsetX=0;
    public static int paintOffsetY=0;
    public static int screenWidth=240;
    public static int screenHeight=320;
    public static int lineHeight;
    /**
     * Face 0 is FACE_SYSTEM and style 0 is STYLE_PLAIN; sizes 8 and 16 are SIZE_SMALL and
     * SIZE_LARGE.
     */
    public static final Font smallFont=Font.getFont(0, 0, 8);
    public static final Font largeFont=Font.getFont(0, 0, 16);
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Frames of shaking left. Each paint uses one and moves the image 3 or -3 pixels sideways,
     * alternating.
     */
    public static int shakeTimer=0;
    public static int shakeOffset=0;
    private static int shiftX=0;
    private static int shiftY=0;
    private static String statusText="";
    private static long startTime=0l;
    private static Runtime runtime=Runtime.getRuntime();
    private static boolean keysLocked=false;
    public static boolean exitPrompt=false;
    private static int tickCount=0;
    /**
     * keyState holds the bits of keys now down. pressedKeys holds the bits newly down at the last
     * updateKeys, and releasedKeys holds releases put off until clearReleased.
     */
    public static int keyState=0;
    private static int pressedKeys=0;
    private static int lastKeyState=0;
    private static int releasedKeys=0;
    
    public final int marginX;
    public final int marginY;
    public static int holdCounter=0;
    /**
     * Indexed by the bitIndex of a key bit, with 14 slots for the 14 mapped bits; only the four
     * keys in keyPressed's repeat check are recorded.
     */
    public static int[] keyHoldTimes=new int[14];
    public static boolean[] keyHeld=new boolean[14];
    public static int[] keyIntervals=new int[14];
    public static boolean repeatEnabled=false;
    private int contentWidth;
    public static final int fontHeight=smallFont.getHeight();
    public static final int sampleCharWidth=smallFont.charWidth('哈');
    public GameCanvas2(){
        marginX=30;
        marginY=30;
        contentWidth=0;
        setFullScreenMode(true);
        paintOffsetY=screenHeight;
        lineHeight=smallFont.getHeight();
        // The buffer is fixed at the default 240x320 size set above.
        buffer=Image.createImage(screenWidth,screenHeight);
        bufferGraphics=buffer.getGraphics();
        bufferGraphics.setFont(smallFont);
        instance=this;
    }
    public Graphics getGraphics(){
        return bufferGraphics;
    }
    public void paint(Graphics g){
        if(exitPrompt){
            g.setFont(smallFont);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawString("是否返回游戏?", screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.TOP);
            g.drawString("返回游戏", 0, screenHeight-26, Graphics.LEFT|Graphics.TOP);
            g.drawString("退出游戏", screenWidth, screenHeight-26, Graphics.RIGHT|Graphics.TOP);
        }else{
            if(keysLocked){
                g.setColor(0);
                g.fillRect(0, 0, 580, 360);
                g.setColor(0xffffff);
                g.drawString("请关闭键盘", contentWidth/2, 180, Graphics.HCENTER|Graphics.TOP);
                g.drawString("将屏幕竖置", contentWidth/2, 210, Graphics.HCENTER|Graphics.TOP);
                return;
            }else if(shakeTimer>0){
                shakeTimer--;
                // Example: with shakeTimer at 4, the next paints use offsets -3, 3, -3, 3 as the
                // timer counts 3, 2, 1, 0.
                shakeOffset=(shakeTimer&1)==0?3:-3;
                g.drawImage(buffer, 0+shakeOffset, 0, Graphics.LEFT|Graphics.TOP);
            }else{
                g.drawImage(buffer, shiftX, shiftY, Graphics.LEFT|Graphics.TOP);
            }
        }
    }
    public void flushBuffer(){
        // serviceRepaints blocks until the paint has run, so the buffer is on screen when this
        // returns.
        repaint();
        serviceRepaints();
    }
    public void setPaintOffset(int offsetX,int offsetY){
        shiftX=offsetX;
        shiftY=offsetY;
        // The shift lasts only for this one synchronous paint and is reset at once.
        flushBuffer();
        shiftX=0;
        shiftY=0;
    }
    
    public static boolean rectsOverlap(int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4){
        // Edges are inclusive, so boxes (0,0)-(10,10) and (10,5)-(20,20) overlap just by touching.
        return x1<=x4&&x2>=x3&&y1<=y4&&y2>=y3;
    }
    /**
     * Packs two flags into two bits: a alone gives 2, b alone gives 1, and both give 3.
     */
    public static int buttonBits(boolean a,boolean b){
        if(a){
            return b?3:2;
        }
        return b?1:0;
    }
    public void hideNotify(){
        // Hidden by the system (the canvas stays current), not by the game's own input screens.
        if(GameMIDlet.display.getCurrent()==this){
            exitPrompt=true;
            GameUtils.stopMusic();
        }
    }
    public void showNotify(){
        ((Canvas) this).repaint();
    }
    public static void clearKeys(){
        tickCount=0;
        keyState=0;
        pressedKeys=0;
        lastKeyState=0;
        releasedKeys=0;
        holdCounter=0;
    }
    public static void updateKeys(){
        // Example: keyState 0b101 after lastKeyState 0b001 gives pressedKeys 0b100, so a key
        // counts as pressed on exactly one tick.
        pressedKeys=(keyState&~lastKeyState);
        lastKeyState=keyState;
        tickCount++;
    }
    public static void clearReleased(){
        // Releases queued in keyReleased take effect here, after the game has had a tick to see
        // the press.
        keyState&=~releasedKeys;
        releasedKeys=0;
    }
    public void keyPressed(int keyCode){
        int mappedKey=mapKeyToBit(keyCode);
        // While the prompt shows, bit 8192 (code 7) ends the app and bit 4096 (code 6) resumes the
        // music, matching the labels drawn at bottom right and bottom left. Other keys are dropped
        // and not recorded.
        if(exitPrompt){
            if(mappedKey==8192){
                exitPrompt=false;
                GameMIDlet.instance.destroyApp(true);
            }else if(mappedKey==4096){
                exitPrompt=false;
                GameUtils.playMusic(GameUtils.currentMusic, true);
            }
            return;
        }
        keyState|=(mappedKey);
        if(repeatEnabled&&(mappedKey==64||mappedKey==1||mappedKey==16||mappedKey==4)){
            mappedKey=bitIndex(mappedKey);
            
            // tickCount-5 is stored as the press time, and the interval is the gap since the
            // previous press of the same key. Example: bit 64 uses slot 6.
            keyIntervals[mappedKey]=tickCount-5-keyHoldTimes[mappedKey];
            keyHoldTimes[mappedKey]=tickCount-5;
            keyHeld[mappedKey]=true;
        }
    }
    public void keyReleased(int keyCode){
        int mappedKey=mapKeyToBit(keyCode);
        // A key already seen by updateKeys is cleared now. Otherwise the release waits in
        // releasedKeys, so a quick tap still shows for one tick.
        if((lastKeyState&mappedKey)!=0){
            keyState&=~mappedKey;
            holdCounter=0;
        }else{
            releasedKeys|=mappedKey;
        }
    }
    public void pointerPressed(int x, int y){
        // 30-pixel screen corners act as keys: bottom-left and bottom-right give codes 6 and 7,
        // and top-left and top-right give codes 55 and 57.
        if(x<30 && y>screenHeight-30)keyPressed(6);
        if(x>screenWidth-30 && y>screenHeight-30)keyPressed(7);
        if(x<30 && y<30)keyPressed(55);
        if(x>screenWidth-30 && y<30)keyPressed(57);
    }
    public void pointerReleased(int x, int y){
        if(x<30 && y>screenHeight-30)keyReleased(6);
        if(x>screenWidth-30 && y>screenHeight-30)keyReleased(7);
        if(x<30 && y<30)keyReleased(55);
        if(x>screenWidth-30 && y<30)keyReleased(57);
    }
    
    public static boolean isHeld(int mask){
        return (keyState&mask)!=0;
    }
    
    public static boolean isPressed(int mask){
        return (pressedKeys&mask)!=0;
    }
    
    public static int bitIndex(int mask){
        // Returns the position of the highest set bit, so 4096 gives 12; 0 and 1 both give 0.
        int index=0;
        while((mask>>1)!=0){
            mask>>=1;
            index++;
        }
        return index;
    }
    
    public static boolean anyKeyHeld(){
        return (keyState!=0);
    }
    
    public static boolean anyPressed(){
        // 0x3FFF covers bits 0 to 13, which includes every bit mapKeyToBit returns.
        return isPressed(0x3FFF);
    }
    
    private static int mapKeyToBit(int keyCode){
        // Negative codes are folded to positive so they reach the same cases. Codes 48 to 57 are
        // the digit keys '0' to '9', 35 is '#' and 42 is '*'; some digits share a bit with a low
        // code, as 50 does with 1.
        if(keyCode<0){
            keyCode=-keyCode;
        }
        switch (keyCode){
            case 1:
            case 50:
                return 1;
            case 2:
            case 56:
                return 16;
            case 3:
            case 52:
                return 64;
            case 4:
            case 54:
                return 4;
            case 5:
            case 53:
                return 256;
            case 7:
                return 8192;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 51:
                return 2;
            case 55:
                return 32;
            case 57:
                return 8;
            case 6:
                return 4096;
            default:
                return 0;
            }
        }
    public static boolean isRightSoftPressed(){
        return isPressed(8192);
    }
    
    public static boolean isBackPressed(){
        return isPressed(256)||isPressed(4096);
    }
    
    public static boolean isMenuPressed(){
        // Same test as back: bit 256 or bit 4096.
        return isBackPressed();
    }
    
    public void drawAligned(Graphics g,String text,int xPos,int yPos,int alignment){
        int drawX=xPos;
        int drawY=yPos;
        if((alignment&Graphics.RIGHT)!=0){
            // Anchors are resolved by hand and the text is drawn from its top-left. Example: a
            // 40-pixel string centred at x 100 starts at 80. Vertical shifts use the small font's
            // height whatever font g holds.
            drawX-=g.getFont().stringWidth(text);
        }else if((alignment&Graphics.HCENTER)!=0){
            drawX-=(g.getFont().stringWidth(text)>>1);
        }
        if((alignment&Graphics.BOTTOM)!=0){
            drawY-=fontHeight;
        }else if((alignment&Graphics.VCENTER)!=0){
            drawY-=(fontHeight>>1);
        }
        g.drawString(text, drawX, drawY, Graphics.LEFT|Graphics.TOP);
    }
    public void sizeChanged(int width,int height){
        // Landscape shows the lock screen, centred on the new width; upright hides it again.
        contentWidth=width;
        keysLocked=width>height;
    }
}
