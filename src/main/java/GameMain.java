/*
 * Runs the game as a singleton. Building it creates the canvas and loads the stats table, and run
 * then plays the startup screens and loads the saved settings before looping at about 80 ms per
 * frame. In that loop state 0 enters the scene in sceneId and states 1 and 2 show the main menu.
 * restoreScene hands scene changes over through sceneId and the pending fields, and enterScene
 * applies them. Images are cached in two Hashtables chosen by setCacheMode. Progress and settings
 * are stored as records 1 and 2 of the record store "Save43", each written and read back in the
 * same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMain implements Runnable {
   private static GameMain instance;
   private static GameCanvas2 screen;
   /**
    * Sized from the count at the start of resource "/e". Save and load write and read one int per
    * entry, so a saved record only fits a build with the same table length.
    */
   public static int[] stats;
   public static int[] extraIds = new int[0];
   public static int[] extraCounts = new int[0];
   public static int[] extraValues = new int[0];
   public static boolean loaded = false;
   /**
    * 0 enters the scene in sceneId, and 1 or 2 shows the main menu. Any other value does nothing
    * but wait out each 80 ms frame.
    */
   private static int state = 1;
   private static boolean running = true;
   /**
    * Reset by setState and increased once per pass of the main loop.
    */
   private static int frameCount;
   public static int lastResult = 0;
   public static Image coverImage = null;
   public static Image coverImageB = null;
   /**
    * Offsets for drawing coverImageB. Y is added to the bottom-aligned position, so positive
    * values push the image below its resting place.
    */
   public static int coverImageX = 0;
   public static int coverImageY = 0;
   public static final String[] MAIN_MENU = new String[]
      {
         "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u66f4\u591a\u6e38\u620f", "\u79ef\u5206\u67e5\u8be2", "\u9000\u51fa\u6e38\u620f"
      };
   private static long lastFrameTime;
   public static int sceneId = 0;
   /**
    * -1 in pendingX, pendingY or pendingAnimation means "keep what the loaded scene set".
    * enterScene resets each value to -1 after applying it.
    */
   public static int pendingX = -1;
   public static int pendingY = -1;
   public static int pendingAnimation = -1;
   public static GameCanvas scene;
   /**
    * Points at imageCache in mode 1 or spriteCache in mode 2. It stays null until setCacheMode is
    * first called with one of those modes.
    */
   public static Hashtable activeCache;
   public static Hashtable imageCache = new Hashtable();
   public static Hashtable spriteCache = new Hashtable();
   public static int cacheMode;
   /**
    * Holds only one level, so restoreCacheMode undoes only the latest setCacheMode.
    */
   public static int previousCacheMode;
   public static final BitmapFont arrowSprite = new BitmapFont("arrow", 0, true);
   public static boolean debugFlag = false;

   /**
    * Creates the instance on the first call, which also builds the canvas and loads stats. Later
    * calls return the same object.
    */
   public static GameMain getInstance() {
      if (instance == null) {
         instance = new GameMain();
         return instance;
      }

      return instance;
   }

   private GameMain() {
      screen = new GameCanvas2();
      GameUtils.noOp();
      loadStats();
   }

   public static Graphics getGraphics() {
      return screen.getGraphics();
   }

   /**
    * The resource holds a short count followed by that many shorts, each widened into stats. On an
    * IOException the trace is printed, and stats may stay null or be only partly filled.
    */
   private static void loadStats() {
      try {
         DataReader reader = ResourceLoader.openReader("/e");
         short count = reader.readShort();
         stats = new int[count];

         for (int i = 0; i < count; i++) {
            stats[i] = reader.readShort();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static void setState(int state) {
      frameCount = 0;
      GameMain.state = state;
   }

   /**
    * Exceptions from the logo screens are ignored so that startup carries on to the music prompt
    * and the title.
    */
   public void run() {
      try {
         showLogo();
      } catch (Exception e) {
      }

      setState(1);
      askMusicOption();
      BattleUi.drawTitleScreen(0);
      // Reads only the settings record, because loadGame(true) skips record 1.
      loadSaveData();
      BattleManager.getInstance().loadEffects();
      BattleManager.releaseEffectImages();
      GameState.startTime = System.currentTimeMillis();
      if (GameState.paused) {
         GameUtils.playMusic(0, true);
      }

      while (running) {
         // Each pass of the loop lasts at least 80 ms. Work that takes longer simply runs over,
         // since the wait loop below exits at once.
         long deadline = System.currentTimeMillis() + 80L;
         switch (state) {
            case 0:
               // The scene is entered only when checkEnvironment and hasOptionalClasses are both
               // false. Otherwise one of two messages is shown.
               if (GameUtils.checkEnvironment()) {
                  BattleUi.showTitledMessage("\u8bf7\u4f7f\u7528\u624b\u673a\u8fdb\u884c\u6e38\u620f\u3002");
               } else if (GameUtils.hasOptionalClasses()) {
                  BattleUi.showTitledMessage("\u8bf7\u4f7f\u7528\u6b63\u7248\u8fdb\u884c\u6e38\u620f\u3002");
               } else {
                  enterScene();
               }
               break;
            case 1:
            case 2:
               GameUtils.playMusic(1, true);
               // The returned index is a position in MAIN_MENU, and it picks one of the six
               // branches below.
               int choice = showMainMenu();
               if (choice == 0) {
                  setState(0);
                  // A new game starts in scene 86 from reset state. loadGame(true) then reapplies
                  // only the stored settings.
                  sceneId = 86;
                  GameState.resetGame();
                  loadGame(true);
               } else if (choice == 1) {
                  // loadGame(false) returns true only when record 1 holds more than a one-byte
                  // placeholder. For example, a store containing only the placeholder and settings
                  // gives false, and the message is shown.
                  if (!loadGame(false)) {
                     BattleUi.showTitledMessage("\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u3002");
                  } else {
                     setState(0);
                  }
               } else if (choice == 2) {
                  BattleUi.showIntroText();
               } else if (choice == 3) {
                  GameState.openOfficialSite();
               } else if (choice == 4) {
                  BattleUi.showTitleAndLadder(true, false);
               } else if (choice == 5) {
                  // The loop ends after this frame's wait, and control falls through to the
                  // shutdown steps.
                  running = false;
               }
         }

         while (deadline > System.currentTimeMillis()) {
            Thread.yield();
         }

         frameCount++;
      }

      // Once the loop has ended, the prompt is shown before the MIDlet is destroyed and its static
      // reference cleared.
      openMoreGames();
      GameMIDlet.instance.destroyApp(true);
      GameMIDlet.instance = null;
   }

   /**
    * Builds a prompt from the "Channel-ID" application property and, if the user confirms, asks
    * the platform to open the URL given by ChannelInfo.getChannelUrl. Exceptions from the request
    * are ignored.
    */
   public static void openMoreGames() {
      String prompt = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728games.example\uff0c\u662f\u5426\u8df3\u8f6c\uff1f";

      try {
         // If the property is missing or not a number, an error is printed and channelId keeps its
         // earlier value.
         ChannelInfo.channelId = Integer.parseInt(((MIDlet) GameMIDlet.instance).getAppProperty("Channel-ID"));
      } catch (Exception e) {
         System.err.println("\u8bfb\u53d6CID\u5931\u8d25\uff01");
      }

      // Only channel ids 130 and 190 get their own prompt text. Every other id keeps the default.
      if (ChannelInfo.channelId == 130) {
         prompt = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728http://155.cn\uff0c\u662f\u5426\u8df3\u8f6c\uff1f";
      } else if (ChannelInfo.channelId == 190) {
         prompt = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728http://g.uc.cn\uff0c\u662f\u5426\u8df3\u8f6c\uff1f";
      }

      if (BattleUi.showConfirm(getGraphics(), prompt)) {
         try {
            GameMIDlet.instance.platformRequest(ChannelInfo.getChannelUrl());
         } catch (Exception e) {
         }
      }
   }

   /**
    * Loads both images on the first call only, choosing the second by GameState.paused at that
    * moment. enterScene nulls them, so the next menu reloads them. With screenHeight 320, an image
    * 80 high and coverImageY 80, the image is drawn at y 320 (just off screen), and at coverImageY
    * 0 it rests at y 240.
    */
   public static void drawCover(Graphics g) {
      if (coverImage == null) {
         coverImage = loadImage("/cover.png");
         if (GameState.paused) {
            coverImageB = loadImage("/cover1.png");
         } else {
            coverImageB = loadImage("/cover2.png");
         }
      }

      g.drawImage(coverImage, 0, 0, 0);
      g.drawImage(coverImageB, coverImageX, GameCanvas2.screenHeight - coverImageB.getHeight() + coverImageY, 0);
   }

   /**
    * In paused mode the list widget chooses the option. Otherwise the cover slides up 8 pixels per
    * frame while one menu label at a time is cycled with keys. After that it slides down again and
    * the chosen index is returned.
    */
   public static int showMainMenu() {
      String[] menu = MAIN_MENU;
      GameCanvas2 canvas = getCanvas();
      Graphics g = canvas.getGraphics();
      drawCover(getGraphics());
      if (GameState.paused) {
         return BattleUi.selectFromListOptions(BattleUi.computeLayout(4, 5), menu, null, false, true, false);
      }

      int centerX = GameCanvas2.screenWidth / 2;
      // The label sits at half the cover's height above the bottom edge and moves with coverImageY
      // so it slides together with the image.
      int baseY = GameCanvas2.screenHeight - coverImageB.getHeight() / 2;
      coverImageX = (GameCanvas2.screenWidth - coverImageB.getWidth()) / 2;
      // Starting the offset at the full image height puts the image just below the screen before
      // it slides in.
      coverImageY = coverImageB.getHeight();
      boolean animComplete = false;
      int selected = 0;

      while (!animComplete) {
         GameUtils.startFrameDelay();
         if (coverImageY > 0) {
            coverImageY -= 8;
         }

         // The clamp stops the offset at 0 even when the image height is not a multiple of 8.
         if (coverImageY < 0) {
            coverImageY = 0;
         }

         drawCover(getGraphics());
         BattleUi.drawOutlinedTextAligned(g, centerX, baseY + coverImageY, 16777215, 0, menu[selected], 1 | 2);
         // Selection ends on the frame where GameCanvas2.isBackPressed reports true. The label
         // drawn that frame is the one returned.
         animComplete = GameCanvas2.isBackPressed();
         if (!GameCanvas2.isPressed(64) && !GameCanvas2.isPressed(1)) {
            if (GameCanvas2.isPressed(4) || GameCanvas2.isPressed(16)) {
               selected = (selected + 1) % menu.length;
            }
         } else {
            // Keys 64 or 1 step back and keys 4 or 16 step forward, wrapping at both ends. From 0,
            // stepping back gives (0 + 6 - 1) % 6 = 5.
            selected = (selected + menu.length - 1) % menu.length;
         }

         canvas.flushBuffer();
         GameUtils.waitForDelay();
      }

      animComplete = false;

      while (!animComplete) {
         GameUtils.startFrameDelay();
         coverImageY += 8;
         drawCover(getGraphics());
         BattleUi.drawOutlinedTextAligned(g, centerX, baseY + coverImageY, 16777215, 0, MAIN_MENU[selected], 1 | 2);
         // Starting from 0, four steps reach 32, which ends the slide-out.
         animComplete = coverImageY > 30;
         canvas.flushBuffer();
         GameUtils.waitForDelay();
      }

      return selected;
   }

   /**
    * Flags the current scene to stop and the main loop to end. A null scene is skipped.
    */
   public static void stop() {
      if (scene != null) {
         scene.dirty = true;
         scene.running = false;
      }

      running = false;
   }

   /**
    * Sleeps for what is left of a 60 ms budget since lastFrameTime, passed through GameUtils.clamp
    * with 80 and 0. For example, 15 ms elapsed gives 45. lastFrameTime is taken after waking, and
    * it is not updated if the sleep throws.
    */
   public static void limitFrameRate() {
      try {
         Thread.sleep(
            GameUtils.clamp(
               (int) (60L - (System.currentTimeMillis() - lastFrameTime)),
               80,
               0
            )
         );

         lastFrameTime = System.currentTimeMillis();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Busy-waits with Thread.yield rather than sleeping, so the thread keeps running for the whole
    * interval.
    */
   public static void waitMillis(long time) {
      long deadline = time + System.currentTimeMillis();

      while (deadline > System.currentTimeMillis()) {
         Thread.yield();
      }
   }

   /**
    * Polls the keys about every 80 ms until any key reads as pressed. Released states are cleared
    * first so an earlier release does not count.
    */
   public static void waitForAnyKey() {
      GameCanvas2.clearReleased();
      GameCanvas2.updateKeys();

      while (!GameCanvas2.anyPressed()) {
         GameCanvas2.updateKeys();
         Thread.yield();
         GameCanvas2.clearReleased();
         waitMillis(80L);
      }
   }

   public static void showLogo() throws Exception {
      Graphics g = getGraphics();

      try {
         Image logo = Image.createImage("/logo1.png");
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         g.drawImage(logo, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
         screen.flushBuffer();
         logo = null;
         waitMillis(1500L);
      } catch (Exception e) {
      }

      Image logo = Image.createImage("/u_x6.png");
      Image copyright = Image.createImage("/u_x6_2010.png");
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      g.drawImage(logo, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
      g.drawImage(copyright, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight - copyright.getHeight() - 1, 3);
      screen.flushBuffer();
      logo = null;
      copyright = null;
      System.gc();
      waitMillis(1500L);
      GameUtils.startFrameDelay();
      GameUtils.waitMillis(1000);
   }

   /**
    * Repeats the prompt until a choice is made: isBackPressed turns music on and
    * isRightSoftPressed turns it off. The back check comes first, so it wins if both register in
    * the same frame.
    */
   public static void askMusicOption() {
      Graphics g = getGraphics();
      boolean done = false;

      while (!done) {
         GameCanvas2.updateKeys();
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         g.setColor(16777215);
         GameUtils.drawBorderedText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 16711680, 16777215, 17);
         BattleUi.drawArrows(true, true, 0, GameCanvas2.screenHeight, GameCanvas2.screenWidth);
         if (GameCanvas2.isBackPressed()) {
            GameUtils.musicEnabled = true;
            done = true;
         } else if (GameCanvas2.isRightSoftPressed()) {
            GameUtils.musicEnabled = false;
            done = true;
         }

         GameCanvas2.clearReleased();
         screen.flushBuffer();
         waitMillis(60L);
      }
   }

   /**
    * Marks quest newScene done and ends the running scene, then queues player x, y and animation
    * values for enterScene to apply. The all-zero/-1 combination means "back to the main menu" and
    * sets state 1; anything else sets state 0 to re-enter a scene. newScene must be a valid index
    * into questDone.
    */
   public static void restoreScene(int newScene, int playerX, int playerY, int animation) {
      GameState.questDone[newScene] = true;
      // Runs after the quest flag is set, so the area check already counts this quest as done.
      GameState.checkAreaClears();
      // A scene must already be loaded here, or the dereference throws a NullPointerException.
      GameMain.scene.dirty = true;
      GameMain.scene.running = false;
      sceneId = newScene;
      pendingX = playerX;
      pendingY = playerY;
      pendingAnimation = animation;
      if (newScene == 0 && playerX == -1 && playerY == -1 && animation == -1) {
         setState(1);
      } else {
         setState(0);
      }
   }

   /**
    * Replays the current sceneId and pending values. Once enterScene has consumed them they are
    * all -1, so in scene 0 this returns to the main menu.
    */
   public static void resumeScene() {
      restoreScene(sceneId, pendingX, pendingY, pendingAnimation);
   }

   public static GameCanvas2 getCanvas() {
      return screen;
   }

   /**
    * The cover images are dropped before building the scene to free memory. Each pending value
    * other than -1 is applied once and then reset to -1, so it is not applied again on the next
    * entry. If run throws, the loop waits for a key instead of exiting.
    */
   public static void enterScene() {
      coverImage = null;
      coverImageB = null;
      GameUtils.gcAndSleep(20);
      // The scene is built from sceneId at full screen size and must not be null, because its
      // playerNode is read next.
      scene = GameCanvas.loadScene(sceneId, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      if (scene.playerNode != null) {
         if (GameMain.pendingX != -1) {
            scene.playerNode.posX = GameMain.pendingX;
            GameMain.pendingX = -1;
         }

         if (pendingY != -1) {
            scene.playerNode.posY = pendingY;
            pendingY = -1;
         }

         if (pendingAnimation != -1) {
            scene.playerNode.setAnimation(pendingAnimation, true);
            pendingAnimation = -1;
         }

         // With display mode 2 the player gets fixed mode 8 and subMode 2. Otherwise terrain is
         // applied to the player instead.
         if (BitmapFont.displayMode == 2) {
            scene.playerNode.mode = 8;
            scene.playerNode.subMode = 2;
         } else {
            scene.playerNode.applyTerrain();
         }
      }

      try {
         scene.run();
      } catch (Exception e) {
         e.printStackTrace();
         waitForAnyKey();
      }
   }

   /**
    * cacheMode is recorded for any value, but only modes 1 and 2 change activeCache. For example,
    * starting in mode 2, setCacheMode(1) stores 2 as the previous mode, and restoreCacheMode then
    * switches back to 2 and stores 1.
    */
   public static void setCacheMode(int mode) {
      previousCacheMode = cacheMode;
      cacheMode = mode;
      switch (mode) {
         case 1:
            activeCache = imageCache;
            break;
         case 2:
            activeCache = spriteCache;
      }
   }

   public static void restoreCacheMode() {
      setCacheMode(previousCacheMode);
   }

   /**
    * getImage, getIndexedImage and getEncodedImage all switch to mode 1 and do not restore the
    * mode afterwards, so cacheMode stays 1 after they return.
    */
   public static Image getImage(String path) {
      setCacheMode(1);
      return getCachedImage(path);
   }

   public static Image getIndexedImage(String path, int index) {
      setCacheMode(1);
      return loadIndexedImage(path, index);
   }

   public static Image getEncodedImage(String path, int count, byte[] data) {
      setCacheMode(1);
      return loadEncodedImage(path, count, data);
   }

   /**
    * Prints the path and decodes the bytes from ResourceLoader. On failure it returns null. An
    * IOException first shows the error together with the exception, and then the finally block,
    * still finding image null, shows the message again without it.
    */
   public static Image loadImage(String path) {
      System.out.println(path);
      Image image = null;

      try {
         byte[] data = ResourceLoader.loadBytes(path);
         image = Image.createImage(data, 0, data.length);
         data = null;
      } catch (IOException e) {
         showError("CreatImage error!|path = " + path, e);
      } finally {
         if (image == null) {
            logError("CreatImage error!|path = " + path);
         }
      }

      return image;
   }

   public static void logError(String message) {
      showError(message, null);
   }

   /**
    * A '|' in the message starts a new line, and lines are wrapped to the screen width minus 10.
    * The call blocks, redrawing every 60 ms, until key code 4096 is pressed.
    */
   public static void showError(String message, Exception e) {
      System.out.println(message);
      String content = message;
      if (e != null) {
         content = content + "|" + e.toString();
      }

      String[] errorLog = GameUtils.wrapText(content, '|', GameCanvas2.screenWidth - 10);
      boolean done = false;
      Graphics g = getGraphics();

      while (!done) {
         GameCanvas2.updateKeys();
         if (GameCanvas2.isPressed(4096)) {
            done = true;
         }

         drawErrorLines(g, errorLog);
         GameCanvas2.clearReleased();
         getCanvas().flushBuffer();
         waitMillis(60L);
      }
   }

   /**
    * Draws the lines in cyan from the top-left, 20 pixels apart starting at y 10. The last string
    * is anchored bottom-left 5 pixels above the bottom edge.
    */
   private static void drawErrorLines(Graphics g, String[] errorLog) {
      g.setColor(65535);

      for (int i = 0; i < errorLog.length; i++) {
         g.drawString(errorLog[i], 5, 10 + i * 20, 20);
      }

      g.drawString("\u8fd4\u56de", 5, GameCanvas2.screenHeight - 5, 36);
   }

   /**
    * activeCache must already be set, which the public getters do by switching to mode 1. The
    * first load of a path fills the cache, and later calls return the same Image.
    */
   private static Image getCachedImage(String path) {
      if (activeCache.containsKey(path)) {
         return (Image) activeCache.get(path);
      } else {
         Image img = loadImage(path);
         activeCache.put(path, img);
         return img;
      }
   }

   private static Image loadIndexedImage(String path, int index) {
      // The index is appended to the path, so "/img" with index 3 gives "/img3".
      // removeIndexedImage builds the same key.
      String cacheKey = path + index;
      if (activeCache.containsKey(cacheKey)) {
         return (Image) activeCache.get(cacheKey);
      } else {
         Image img = null;

         try {
            img = GameUtils.loadImageByType(index, path);
         } catch (Exception e) {
            e.printStackTrace();
         }

         activeCache.put(cacheKey, img);
         return img;
      }
   }

   private static Image loadEncodedImage(String path, int count, byte[] data) {
      // The key ends with the unsigned value of the last four bytes of data, so data must hold at
      // least four bytes. removeEncodedImage builds the key the same way.
      int tailOffset = data.length;
      String cacheKey = path
         + GameUtils.readUInt32(
            data[tailOffset - 4], data[tailOffset - 3], data[tailOffset - 2], data[tailOffset - 1]
         );

      if (activeCache.containsKey(cacheKey)) {
         return (Image) activeCache.get(cacheKey);
      } else {
         Image img = null;

         try {
            img = GameUtils.loadImageWithPatch(path, count, data);
         } catch (Exception e) {
            e.printStackTrace();
         }

         activeCache.put(cacheKey, img);
         return img;
      }
   }

   /**
    * Always removes from imageCache, then returns to the mode that was active before. That also
    * leaves previousCacheMode at 1.
    */
   public static void removeCachedImage(String path) {
      if (path == null) {
         return;
      }

      setCacheMode(1);
      activeCache.remove(path);
      restoreCacheMode();
      System.gc();
   }

   public static void removeIndexedImage(String path, int id) {
      removeCachedImage(path + id);
   }

   public static void removeEncodedImage(String path, int count, byte[] data) {
      int tailOffset = data.length;
      String cacheKey = path
         + GameUtils.readUInt32(
            data[tailOffset - 4], data[tailOffset - 3], data[tailOffset - 2], data[tailOffset - 1]
         );

      removeCachedImage(cacheKey);
   }

   /**
    * Releases the resource reader, then reads only the settings record, because allowEmpty is
    * true.
    */
   private void loadSaveData() {
      ResourceLoader.releaseReader();
      loadGame(true);
   }

   /**
    * Called for one-byte records, which is the size of the placeholder record 1 written by
    * saveSlot.
    */
   public static void onEmptyRecord() {
   }

   /**
    * Writes record 1 (game state) or record 2 (settings) of "Save43". RecordStore ids start at 1
    * and are given out in order. Because of that, saving settings first adds a one-byte
    * placeholder as record 1, and readRecord treats a one-byte record as empty. Any other recordId
    * writes an empty payload to no record. Failures are printed and close the store.
    */
   public static void saveSlot(int recordId) {
      ByteArrayOutputStream bos = null;
      DataOutputStream dos = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("Save43", true);
         bos = new ByteArrayOutputStream();
         dos = new DataOutputStream(bos);
         switch (recordId) {
            case 1:
               writeGameState(dos);
               break;
            case 2:
               writeSettings(dos);
         }

         // Flushing first makes sure toByteArray includes everything the data stream has buffered.
         dos.flush();
         byte[] payload = bos.toByteArray();
         if (recordId == 1) {
            if (store.getNumRecords() < 1) {
               store.addRecord(payload, 0, payload.length);
            } else {
               store.setRecord(1, payload, 0, payload.length);
            }
         } else if (recordId == 2) {
            if (store.getNumRecords() < 1) {
               // one-byte placeholder keeps the settings in record 2
               store.addRecord(new byte[1], 0, 1);
               store.addRecord(payload, 0, payload.length);
            } else if (store.getNumRecords() < 2) {
               store.addRecord(payload, 0, payload.length);
            } else {
               store.setRecord(2, payload, 0, payload.length);
            }
         }

         store.closeRecordStore();
         store = null;
         dos.close();
         dos = null;
         bos.close();
         bos = null;
      } catch (Exception e) {
         e.printStackTrace();
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception closeError) {
            }
         }
      }
   }

   /**
    * The field order here must match readGameState exactly. A scene must be loaded. sceneId is
    * written as one byte and read back with readByte, so only values from -128 to 127 survive a
    * round trip.
    */
   public static void writeGameState(DataOutputStream dos) throws Exception {
      for (int i = 0; i < stats.length; i++) {
         dos.writeInt(stats[i]);
      }

      if (scene.playerNode != null) {
         dos.writeShort(scene.playerNode.posX);
         dos.writeShort(scene.playerNode.posY);
         dos.writeShort(scene.playerNode.animation);
      } else {
         // Three -1 shorts stand for "no player position". On load they become pending values that
         // enterScene leaves unapplied.
         dos.writeShort(-1);
         dos.writeShort(-1);
         dos.writeShort(-1);
      }

      dos.writeByte(sceneId);

      for (int i = 0; i < GameState.achievementDone.length; i++) {
         dos.writeBoolean(GameState.achievementDone[i]);
      }

      dos.writeBoolean(GameState.transferFlags[0]);
      dos.writeBoolean(GameState.transferFlags[1]);
      // itemCounts and battleSlots are written raw, without a length, so the arrays must have the
      // same length when the record is loaded.
      dos.write(GameState.itemCounts);
      dos.writeInt(GameState.phase);
      dos.write(GameState.battleSlots);

      int i;
      for (i = 0; i < GameState.party.length; i++) {
         if (GameState.party[i] != null) {
            // Each party and storage slot is written either through the actor's save or as an int
            // -1 for an empty slot, keeping the slot count fixed by the array lengths.
            GameState.party[i].save(dos);
         } else {
            dos.writeInt(-1);
         }
      }

      for (i = 0; i < GameState.storedMonsters.length; i++) {
         if (GameState.storedMonsters[i] != null) {
            GameState.storedMonsters[i].save(dos);
         } else {
            dos.writeInt(-1);
         }
      }

      // The treasure-box count goes first because readGameState allocates the array from it.
      dos.writeInt(GameState.treasureBoxIds.length);

      for (i = 0; i < GameState.treasureBoxIds.length; i++) {
         dos.writeInt(GameState.treasureBoxIds[i]);
      }

      for (i = 0; i < GameState.ownedItems.length; i++) {
         dos.writeBoolean(GameState.ownedItems[i]);
      }

      for (i = 0; i < GameState.questDone.length; i++) {
         dos.writeBoolean(GameState.questDone[i]);
      }

      dos.writeBoolean(GameState.ready);
      dos.writeUTF(GameState.label);
      dos.writeLong(GameState.counter);
      dos.writeByte(BattleManager.roundCount);
   }

   /**
    * The field order must match readSettings. Settings.getSessionKey is called before
    * Settings.sessionKey is read and written.
    */
   public static void writeSettings(DataOutputStream dos) throws Exception {
      dos.writeBoolean(GameState.masterKeyOpened);

      for (int i = 0; i < GameState.featureUnlocked.length; i++) {
         dos.writeBoolean(GameState.featureUnlocked[i]);
      }

      dos.writeByte(GameState.expMultiplier);
      dos.writeByte(GameState.rebirths);
      dos.writeUTF(GameState.recordStoreName);
      Settings.getSessionKey();
      dos.writeUTF(Settings.sessionKey);
      dos.writeByte(GameState.maxSlots);
      dos.writeBoolean(GameState.warehouseExpanded);
      dos.writeByte(GameState.activeSlot);
      dos.writeByte(BattleUi.menuState);
      dos.writeInt(GameState.getTotalMinutes());
   }

   /**
    * allowEmpty true skips record 1 entirely. Record 2 is read whenever it exists. The result is
    * true only if record 1 was read and holds more than one byte. Any exception returns false
    * after closing the store, with the fields read before the failure already applied.
    */
   public static boolean loadGame(boolean allowEmpty) {
      boolean loaded = false;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("Save43", true);
         if (store.getNumRecords() > 0 && !allowEmpty) {
            readRecord(1, store);
            loaded = store.getRecordSize(1) > 1;
         }

         if (store.getNumRecords() > 1) {
            readRecord(2, store);
         }

         store.closeRecordStore();
         store = null;
         return loaded;
      } catch (Exception e) {
         e.printStackTrace();
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception closeError) {
            }
         }
         return false;
      }
   }

   private static void readRecord(int recordId, RecordStore store) throws Exception {
      // getRecord returns null for a record with no data, which is then skipped.
      byte[] data = store.getRecord(recordId);
      if (data == null) {
         return;
      }

      if (data.length == 1) {
         onEmptyRecord();
      } else {
         ByteArrayInputStream bis = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bis);
         switch (recordId) {
            case 1:
               readGameState(dis);
               break;
            case 2:
               readSettings(dis);
         }

         dis.close();
         dis = null;
         bis.close();
         bis = null;
         data = null;
      }
   }

   /**
    * Reads the fields in the order writeGameState writes them, overwriting the static state as it
    * goes. stats must have more than 20 entries because index 20 is checked.
    */
   private static void readGameState(DataInputStream dis) throws Exception {
      for (int i = 0; i < stats.length; i++) {
         stats[i] = dis.readInt();
      }

      // A stored 0 at index 20 is raised to 1. Every other value is kept.
      if (stats[20] == 0) {
         stats[20] = 1;
      }

      pendingX = dis.readShort();
      pendingY = dis.readShort();
      pendingAnimation = dis.readShort();
      sceneId = dis.readByte();

      for (int i = 0; i < GameState.achievementDone.length; i++) {
         GameState.achievementDone[i] = dis.readBoolean();
      }

      GameState.transferFlags[0] = dis.readBoolean();
      GameState.transferFlags[1] = dis.readBoolean();
      dis.read(GameState.itemCounts);
      GameState.phase = dis.readInt();
      // Values above 5 wrap modulo 6, so 8 becomes 2. Negative values are not changed.
      if (GameState.phase > 5) {
         System.out.println("存档错误：gzEffect=>" + GameState.phase);
         GameState.phase %= 6;
      }

      dis.read(GameState.battleSlots);

      for (int i = 0; i < GameState.battleSlots.length; i++) {
         // Bytes are signed, so only values from 6 to 127 are replaced by -1 here.
         if (GameState.battleSlots[i] > 5) {
            System.out.println("存档错误：battlePetIndexs[" + i + "]=>" + GameState.battleSlots[i]);
            GameState.battleSlots[i] = -1;
         }
      }

      // One spare Actor is reused until load reports a stored entry. Only then is it placed in
      // the slot and a fresh one made, so a failed read never leaves a half-filled actor in the
      // party. load is expected to consume the -1 marker that save's caller writes for an
      // empty slot.
      Actor tempPet = new Actor(0, 0);

      int i;
      for (i = 0; i < GameState.party.length; i++) {
         if (GameState.party[i] != null) {
            // Actors already in a slot are released before the slot is refilled or left empty.
            GameState.party[i].release();
            GameState.party[i] = null;
         }

         if (tempPet.load(dis)) {
            GameState.party[i] = tempPet;
            tempPet = new Actor(0, 0);
         }
      }

      for (i = 0; i < GameState.storedMonsters.length; i++) {
         if (GameState.storedMonsters[i] != null) {
            GameState.storedMonsters[i].release();
            GameState.storedMonsters[i] = null;
         }

         if (tempPet.load(dis)) {
            GameState.storedMonsters[i] = tempPet;
            tempPet = new Actor(0, 0);
         }
      }

      // The array is reallocated from the stored count, so its length follows the save rather than
      // the earlier state.
      GameState.treasureBoxIds = new int[dis.readInt()];

      for (i = 0; i < GameState.treasureBoxIds.length; i++) {
         GameState.treasureBoxIds[i] = dis.readInt();
      }

      for (i = 0; i < GameState.ownedItems.length; i++) {
         GameState.ownedItems[i] = dis.readBoolean();
      }

      for (i = 0; i < GameState.questDone.length; i++) {
         GameState.questDone[i] = dis.readBoolean();
      }

      GameState.ready = dis.readBoolean();
      GameState.label = dis.readUTF();
      GameState.counter = dis.readLong();
      BattleManager.roundCount = dis.readByte();
   }

   /**
    * Mirrors writeSettings field by field. The session key is handed to Settings.setSessionKey
    * rather than stored here.
    */
   private static void readSettings(DataInputStream dis) throws Exception {
      GameState.masterKeyOpened = dis.readBoolean();

      for (int i = 0; i < GameState.featureUnlocked.length; i++) {
         GameState.featureUnlocked[i] = dis.readBoolean();
      }

      GameState.expMultiplier = dis.readByte();
      GameState.rebirths = dis.readByte();
      GameState.recordStoreName = dis.readUTF();
      Settings.setSessionKey(dis.readUTF());
      GameState.maxSlots = dis.readByte();
      GameState.warehouseExpanded = dis.readBoolean();
      GameState.activeSlot = dis.readByte();
      BattleUi.menuState = dis.readByte();
      GameState.setTotalMinutes(dis.readInt());
   }
}
