/*
 * Runs an embedded browser page full screen inside the game until the player leaves through the
 * menu. The url is loaded once, then each frame lets the Browser continue loading, paints the page
 * and arrows, and handles at most one key: scroll keys, a back key passed to the Browser, or the
 * right soft key opening a three-entry menu.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 内嵌浏览器页面，处理页面显示和按键交互
 */
public class MenuScreen {

    public Browser context;
    public int x;
    public int y;
    public int width;
    public int height;

    private final String[] MENU_ITEMS = {"返回上页",
            "刷新页面",
            "返回游戏"};

    public MenuScreen() {
        x = 0;
        y = 0;
        width = GameCanvas2.screenWidth;
        height = GameCanvas2.screenHeight;
        // The Browser covers the whole screen from the origin.
        context = new Browser(x, y, width, height, GameMIDlet.display);
    }

    public void run(String url) {
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        context.load(url);

        while (true) {
            GameUtils.startFrameDelay();
            // Loading errors are printed and the loop keeps running.
            try {
                context.startLoading();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            context.paintPage(g);
            BattleUi.drawArrows(true, true, 0, GameCanvas2.screenHeight, GameCanvas2.screenWidth);
            canvas.flushBuffer();
            // The else-if chain handles only one key per frame; two key codes scroll up and two
            // scroll down.
            if (GameCanvas2.isPressed(1)) {
                context.scrollUp();
            } else if (GameCanvas2.isPressed(16)) {
                context.scrollDown();
            } else if (GameCanvas2.isPressed(64)) {
                context.scrollUp();
            } else if (GameCanvas2.isPressed(4)) {
                context.scrollDown();
            } else if (GameCanvas2.isBackPressed()) {
                context.processEvent();
            } else if (GameCanvas2.isRightSoftPressed()) {
                // The returned index follows MENU_ITEMS order: back, refresh, return to game.
                int choice = BattleUi.selectFromList(BattleUi.computeLayout(4, 3), MENU_ITEMS, null, false);
                if (choice == 0) {
                    context.goBack();
                } else if (choice == 1) {
                    // Refresh reloads the url first passed to run.
                    context.load(url);
                } else if (choice == 2) {
                    // The only way out of the loop.
                    return;
                }
            }
            // Ends the frame pacing begun by startFrameDelay at the top of the loop.
            GameUtils.waitForDelay();
        }
    }
}
