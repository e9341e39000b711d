/*
 * Recolours indexed PNG resources in memory: it finds the palette chunk, rewrites its RGB entries
 * through applyFilter, recomputes that chunk's CRC, then hands the bytes to Image.createImage. It
 * also holds shared helpers for fixed-point sine lookups, clamping, random ranges, box overlap,
 * tag stripping and width-based text wrapping, outlined text, frame pacing and MIDI playback.
 * findDataChunk leaves the palette length in the static pixelDataLength, which applyFilter and
 * loadImageAdjusted then read, so a palette lookup must come before each filter call on the same
 * bytes. Music state lives in the static player, currentMusic and musicLoop fields shared by
 * playMusic, stopMusic and loadMusicSegment. Each frame must call startFrameDelay before
 * waitForDelay, because waitForDelay waits for the deadline that startFrameDelay sets.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameUtils
{
  // region 变量定义
  private static Random random = new Random(System.currentTimeMillis());
  /**
   * Byte length of the palette chunk found by the latest findDataChunk call; applyFilter walks
   * that many bytes, three per RGB entry, so it must be refreshed before each filter run.
   */
  public static int pixelDataLength = 0;
  
  /**
   * Ten display names, one per loadImageByType code 0 to 9, in the same order.
   */
  public static final String[] filterNames = 
    {
        "普通", "灰色", "1/3渐白", "2/3渐白", "全白", 
        "1/3渐黑", "2/3渐黑", "全黑", "反色", "做旧" 
    };
  /**
   * Null whenever no segment is loaded; stopMusic closes it and sets it back to null, which makes
   * playMusic reload from the resource.
   */
  public static Player player; // 音乐播放器 
  
  /**
   * Quarter-wave sine in 5-degree steps, scaled so that 90 degrees gives 256 (entry 6, 30 degrees,
   * is 127); sineLookup mirrors it to cover all 72 steps of a turn.
   */
  public static final int[] sineTable = 
    {
        0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256
    };
  private static final String[] versionCodes = { "531","5G0006","534" };
  /**
   * Absolute time in milliseconds, set by startFrameDelay, until which waitForDelay keeps
   * sleeping.
   */
  public static long frameDeadline = 0L;
  /**
   * When false, playMusic only records the requested segment and loop flag, so enabling music
   * later can start the remembered track.
   */
  public static boolean musicEnabled = false;
  /**
   * Index of the requested music segment, or -1 for none; stopMusic does nothing while it is -1.
   */
  public static int currentMusic = -1;
  public static boolean musicLoop = true;
   /**
    * unlockIds, unlockTypes and messages each hold 13 entries, so one index addresses all three;
    * isUnlocked reads only unlockIds.
    */
   public static final int[] unlockIds = 
    {
      11, 12, 13,  37,  10, 38, 39, 40,41, 42, 43, 18, 44
    };
  public static final int[] unlockTypes = 
    {
      2, 2, 3, 1, 5, 5, 
      5, 5, 5, 5, 4, 2, 2 
    };
  /**
   * Prompts may carry <COLOR=…> and <BASECOLOR> tags; splitMarkedText strips such tags before
   * wrapping.
   */
  public static final String[] messages = 
  {
    "购买金币5000，",
    "战斗失败！信春哥得原地复活加状态全满，需要花费金钱5000（4次封顶）。要复活吗？",
    "将<COLOR=FF0000>战斗位置<BASECOLOR>全部<COLOR=00FF00>开放<BASECOLOR>，并<COLOR=FF0000>扩充仓库到50格<BASECOLOR>，",
    "强制进化，立即满足所有进化所需要的条件",
    "提高经验倍数，",
    "购买<COLOR=FF0000>皇帝新装<BASECOLOR>，",
    "购买<COLOR=FF0000>兔女郎装<BASECOLOR>，",
    "购买<COLOR=FF0000>剑士重装<BASECOLOR>，",
    "购买<COLOR=FF0000>法师套装<BASECOLOR>，",
    "购买<COLOR=FF0000>职业套装<BASECOLOR>，",
    "“公主之怒”，拜托珍尼佛解决面前的敌人，",
    "开通<COLOR=FF0000>万能钥匙<BASECOLOR>，需要花费金钱3000，要开通吗？",
    "强制说服议员通过议题，"
  };
  public static String pendingText = null;
  public static String defaultCode = "888";
  public static String extraText = null;

  public static int maxLevel = 43;
  public static int stepSize = 15;
  public static int maxValue = 100;

  public static int counter = 0;
  public static int extraValue = 0;
  public static int extraCount = 0;
  
  // endregion
  
  
  // region 图片滤镜应用
  public static int findDataChunk(byte[] data)
  {
     // Skips the 8-byte PNG signature plus the 25-byte IHDR chunk (4 length, 4 type, 13 data, 4
     // CRC), so scanning starts at the second chunk.
     int offset = 33; // 文件头偏移
    int type;
    // Each step advances by the chunk's data length plus 12 for its length, type and CRC fields; a
    // truncated file throws ArrayIndexOutOfBoundsException from the byte reads rather than ending
    // the loop.
    for (;offset < data.length; offset = (int)(offset + GameUtils.readUInt32(
      data[offset], data[offset + 1], data[offset + 2], data[offset + 3]) + 12L))
    {
      // The four type bytes are read as one big-endian number so the chunk name can be compared as
      // an int.
      type = (int)(GameUtils.readUInt32(
        data[(offset + 4)], data[(offset + 5)], 
        data[(offset + 6)], data[(offset + 7)]) & 0xFFFFFFFF);
      // PLTE 调色板块
      if (type == 1347179589)
      {
        // Stored for applyFilter and the CRC step; the returned offset + 8 skips the length and
        // type fields and points at the first palette byte.
        pixelDataLength = (int)GameUtils.readUInt32(
          data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
        return offset + 8;
      }
    }
    // 0 signals that no palette chunk was found; pixelDataLength keeps whatever the previous call
    // set.
    return 0;
  }
  
  public static long readUInt32(byte b0, byte b1, byte b2, byte b3)
  {
     // Assembles the bytes big-endian in int arithmetic before widening, so a first byte of 0x80
     // or more yields a negative long; bytes 0xFF,0,0,0 give -16777216.
     return ((b0 & 0xFF) << 24) + ((b1 & 0xFF) << 16) + ((b2 & 0xFF) << 8) + (b3 & 0xFF);
  }
  
  public static long readUInt24(byte b0, byte b1, byte b2)
  {
     // Big-endian 24-bit value, always in 0..16777215; applyFilter uses it to compare a palette
     // entry with a packed 0xRRGGBB colour.
     return ((b0 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + (b2 & 0xFF);
  }
  
  public static byte[] readResource(String resName)
  {
     // Returns null when loading fails, after printing the stack trace, so callers must expect
     // null.
     byte[] resourceData = null;
    try {
      resourceData = ResourceLoader.loadBytes(resName);
     } catch (Exception e) {
       e.printStackTrace();
    }
     return resourceData;
  }
  
  /**
   * Order matters: find the palette, filter it in place, then recompute the CRC over the chunk
   * type and data (starting 4 bytes before the data) and write it right after the data, because
   * the PNG decoder checks that CRC. Any exception is printed and gives null. That includes a
   * missing palette, where offset 0 makes the CRC start at index -4, and a zero divisor in filter
   * 1.
   */
  public static Image loadImageAdjusted(String filename, int filterEffect, int p1, int p2, int p3)
  {
     try {
       byte[] resourceData = ResourceLoader.loadBytes(filename);
      int dataOffset = GameUtils.findDataChunk(resourceData);
      GameUtils.applyFilter(resourceData, dataOffset, filterEffect, p1, p2, p3);
      long crcValue = crc32(resourceData, dataOffset - 4, pixelDataLength + 4);
      GameUtils.writeUInt32(resourceData, dataOffset + pixelDataLength, crcValue);
       return Image.createImage(resourceData, 0, resourceData.length);
    } catch (Exception e) {
       e.printStackTrace();
       return null;
    }
     
  }
  
  /**
   * Copies patchData over the resource bytes starting at offset and decodes the result. No
   * checksum is rewritten, so the patch must keep the file valid by itself. A failed read or an
   * out-of-range offset throws to the caller, since nothing is caught here.
   */
  public static Image loadImageWithPatch(String resourcePath, int offset, byte[] patchData)
  {
     //新建一个数组，读取PNG文件所有的数据。
     byte[] imageData = GameUtils.readResource(resourcePath);
     //将patchData的数据对应地放在imageData中对应的位置。
     for (int i = 0; i < patchData.length; i++)
    {
      imageData[(i + offset)] = patchData[i];
    }
    
     return Image.createImage(imageData, 0, imageData.length);
  }
  
  /**
   * Builds the standard 256-entry table for reflected CRC-32; -306674912 is the int form of
   * 0xEDB88320, and the final mask keeps each entry an unsigned 32-bit value.
   */
  private static long[]buildCrcTable()
  {
     long[] crcTable = new long[256];
    
     for (int i = 0; i < 256; i++)
    {
      int crc = i;
      for (int j = 0; j < 8; j++)
      {
         if ((crc & 0x1) == 1) {
           crc = -306674912 ^ crc >>> 1;
        } else {
           crc >>>= 1;
        }
      }
      crcTable[i] = (crc & 0xFFFFFFFFL);
    }
     
     return crcTable;
  }
  
  public static long crc32(byte[] data, int offset, int length)
  {
     // Starts from all ones and inverts at the end, as PNG's CRC-32 requires; the table is rebuilt
     // on every call.
     long crcValue = 4294967295L;
     long[] crcTable = buildCrcTable();
     
     for (int i = offset; i < offset + length; i++)
    {
      // The & 0xFF drops the sign extension of data[i], and because crcValue stays below 2^32 the
      // signed >> acts as an unsigned shift.
      crcValue = crcTable[((int)((crcValue ^ data[i]) & 0xFF))] ^ crcValue >> 8;
    }
    
     return crcValue ^ 0xFFFFFFFFL;
  }
  
  /**
   * Maps a filterNames index to a recolouring. 0 decodes unchanged, 1 greys, 2 to 4 blend 1/3, 2/3
   * and fully toward white (0xFFFFFF), and 5 to 7 do the same toward black. 8 inverts, 9 applies
   * the aged-tone matrix of filter 12, and any other code gives null. For code 2, a red value of
   * 30 becomes (255 - 30) * 1 / 3 + 30 = 105.
   */
  public static Image loadImageByType(int typeCode, String filename)
  {
     switch (typeCode) {
     case 0: try {
        byte[] resourceData = ResourceLoader.loadBytes(filename);
         return Image.createImage(resourceData, 0, resourceData.length);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
       case 1:  return GameUtils.loadImageAdjusted(filename, 4, 0, 0, 0);
       case 2:  return GameUtils.loadImageAdjusted(filename, 1, 1, 3, 16777215);
       case 3:  return GameUtils.loadImageAdjusted(filename, 1, 2, 3, 16777215);
       case 4:  return GameUtils.loadImageAdjusted(filename, 1, 3, 3, 16777215);
       case 5:  return GameUtils.loadImageAdjusted(filename, 1, 1, 3, 0);
       case 6:  return GameUtils.loadImageAdjusted(filename, 1, 2, 3, 0);
       case 7:  return GameUtils.loadImageAdjusted(filename, 1, 3, 3, 0);
       case 8:  return GameUtils.loadImageAdjusted(filename, 3, 0, 0, 0);
       case 9:  return GameUtils.loadImageAdjusted(filename, 12, 0, 0, 0);
     }
     return null;
  }
  
  
  /**
   * Rewrites pixelDataLength bytes from offset as consecutive R,G,B triples, so it edits palette
   * entries rather than pixels; param1 to param3 mean different things per case, and an unknown
   * filter type changes nothing.
   */
  public static void applyFilter(byte[] data, int offset, int filterType, int param1, int param2, int param3)
  {
    switch (filterType) {
    case 0:
      // 灰度后按 param1 颜色着色
      for (int i = 0; i < pixelDataLength; i+=3)
      {
         // The tint maps gray 0 to the param1 colour and gray 255 to white; a channel of 0x80 with
         // gray 128 gives 127 * 128 / 255 + 128 = 191.
         int gray = ((data[(offset + i)] & 0xFF) + 
                      (data[(offset + i + 1)] & 0xFF) + 
                     (data[(offset + i + 2)] & 0xFF)) / 3;
         int r = param1 >> 16 & 0xFF;
         int g = param1 >> 8 & 0xFF;
         int b = param1 & 0xFF;
        data[(offset + i)] = ((byte)((255 - r) * gray / 255 + r));
        data[(offset + i + 1)] = ((byte)((255 - g) * gray / 255 + g));
        data[(offset + i + 2)] = ((byte)((255 - b) * gray / 255 + b));
      }
      break;
    
    case 1:
      // 按 param1/param2 的比例向 param3 颜色过渡
       int br = param3 >> 16 & 0xFF;
       int bg = param3 >> 8 & 0xFF;
       int bb = param3 & 0xFF;
      for (int i = 0; i < pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;
        // Moves each channel param1/param2 of the way toward param3's channel. Integer division
        // truncates toward zero, so target 0, value 200 and ratio 1/3 give -200 / 3 + 200 = 134.
        // param2 = 0 throws ArithmeticException.
        data[(offset + i)] = ((byte)((br - r) * param1 / param2 + r));
        data[(offset + i + 1)] = ((byte)((bg - g) * param1 / param2 + g));
        data[(offset + i + 2)] = ((byte)((bb - b) * param1 / param2 + b));
      }
      break;
    case 2:
      // 对比度调整
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;
         // The scale factor is (256 + param1)^2 / 65536 around mid-grey 128, so param1 = 0 leaves
         // values unchanged. With param1 = 64, 200 becomes 128 + (102400 * 72 >> 16) = 240,
         // clamped to 0..255 below.
         r = 128 + ((256 + param1) * (256 + param1) * (r - 128) >> 16);
         g = 128 + ((256 + param1) * (256 + param1) * (g - 128) >> 16);
         b = 128 + ((256 + param1) * (256 + param1) * (b - 128) >> 16);
        data[(offset + i)] = ((byte)clamp(r, 0, 255));
        data[(offset + i + 1)] = ((byte)clamp(g, 0, 255));
        data[(offset + i + 2)] = ((byte)clamp(b, 0, 255));
      }
      break;
    case 3:
      // 相反
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         // XOR with 0xFF flips the low eight bits; the byte cast drops the sign-extended upper
         // bits.
         int r = data[(offset + i)] ^ 0xFF;
         int g = data[(offset + i + 1)] ^ 0xFF;
         int b = data[(offset + i + 2)] ^ 0xFF;
        data[(offset + i)] = ((byte)r);
        data[(offset + i + 1)] = ((byte)g);
        data[(offset + i + 2)] = ((byte)b);
      }
      break;
    case 4:
      //黑白
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int gray = ((data[(offset + i)] & 0xFF) + 
                      (data[(offset + i + 1)] & 0xFF) + 
                     (data[(offset + i + 2)] & 0xFF)) / 3;
        data[(offset + i)] = ((byte)gray);
        data[(offset + i + 1)] = ((byte)gray);
        data[(offset + i + 2)] = ((byte)gray);
      }
      
      break;
    // 二值化
    case 5:
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;
        // The sum ranges over 0..765, so param1 is a threshold on that scale rather than on one
        // channel; writing -1 stores 0xFF.
        int totalgray = r + g + b;
        if (totalgray <= param1)
        {
          data[(offset + i)] = 0;
          data[(offset + i + 1)] = 0;
          data[(offset + i + 2)] = 0;
        }
        else
        {
          data[(offset + i)] = -1;
          data[(offset + i + 1)] = -1;
          data[(offset + i + 2)] = -1;
        }
      }
      
      break;
    case 6: // 亮于阈值的像素转为灰色
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;
        int gray = r + g + b;
        // Only entries whose channel sum exceeds param1 are greyed; darker entries keep their
        // colour.
        if (gray > param1)
        {
          gray /= 3;
          data[(offset + i)] = ((byte)gray);
          data[(offset + i + 1)] = ((byte)gray);
          data[(offset + i + 2)] = ((byte)gray);
        }
      }
      break;
    case 7:

      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;
         // param1 is a packed 0xRRGGBB offset, added per channel and capped at 255.
         int ar = param1 >> 16 & 0xFF;
         int ag = param1 >> 8 & 0xFF;
         int ab = param1 & 0xFF;
        data[(offset + i)] = ((byte)clamp(r + ar, 0, 255));
        data[(offset + i + 1)] = ((byte)clamp(g + ag, 0, 255));
        data[(offset + i + 2)] = ((byte)clamp(b + ab, 0, 255));
      }
      break;

    case 8:
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
        // Entries exactly equal to the packed colour param1 are kept and all others become param3,
        // so param2 is ignored.
        if (readUInt24(data[(offset + i)], data[(offset + i + 1)], 
                       data[(offset + i + 2)]) != param1)
        {
          data[(offset + i)] = ((byte)(param3 >> 16 & 0xFF));
          data[(offset + i + 1)] = ((byte)(param3 >> 8 & 0xFF));
          data[(offset + i + 2)] = ((byte)(param3 & 0xFF));
        }
      }
      break;
    case 9:
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
        if (readUInt24(data[(offset + i)], data[(offset + i + 1)], 
                       data[(offset + i + 2)]) != param1)
        {
           // Greys every entry except those matching param1, leaving that one colour as the only
           // tinted one.
           int gray = ((data[(offset + i)] & 0xFF) + 
                        (data[(offset + i + 1)] & 0xFF) + 
                       (data[(offset + i + 2)] & 0xFF)) / 3;
          data[(offset + i)] = ((byte)gray);
          data[(offset + i + 1)] = ((byte)gray);
          data[(offset + i + 2)] = ((byte)gray);
        }
      }
      break;
    case 10:
      
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
        if (readUInt24(data[(offset + i)], data[(offset + i + 1)], 
                       data[(offset + i + 2)]) != param1)
        {
           int r = data[(offset + i)] & 0xFF;
           int g = data[(offset + i + 1)] & 0xFF;
           int b = data[(offset + i + 2)] & 0xFF;
          //设置色阶
          data[(offset + i)] = ((byte)(r >> param1 << param1));
          data[(offset + i + 1)] = ((byte)(g >> param1 << param1));
          data[(offset + i + 2)] = ((byte)(b >> param1 << param1));
        }
      }
      break;
    case 11: //亮度
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;

         // Subtracts the packed 0xRRGGBB param1 per channel, floored at 0.
         int tr = param1 >> 16 & 0xFF;
         int tg = param1 >> 8 & 0xFF;
         int tb = param1 & 0xFF;

        data[(offset + i)] = ((byte)clamp(r - tr, 0, 255));
        data[(offset + i + 1)] = ((byte)clamp(g - tg, 0, 255));
        data[(offset + i + 2)] = ((byte)clamp(b - tb, 0, 255));
      }
      break;
    case 12: //做旧效果
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;

        // The coefficients are 16.16 fixed-point fractions (0x649C / 65536 is about 0.393), so
        // each sum is shifted right by 16. It is then clamped, because a row's weights can add up
        // to more than 1.
        data[(offset + i)] = ((byte)clamp(0x649C * r + 0xC4DD * g + 0x3062 * b >> 16, 0, 255));
        data[(offset + i + 1)] = ((byte)clamp(0x5958 * r + 0xAF9E * g + 0x2B02 * b >> 16, 0, 255));
        data[(offset + i + 2)] = ((byte)clamp(0x45A2 * r + 0x88B4 * g + 0x2189 * b >> 16, 0, 255));
      }
      break;
    case 13: //疯狂倍增
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;

        // Squaring and dividing by 256 darkens midtones: 128 becomes 64, while 255 becomes 254.
        data[(offset + i)] = ((byte)(r * r / 256));
        data[(offset + i + 1)] = ((byte)(g * g / 256));
        data[(offset + i + 2)] = ((byte)(b * b / 256));
      }
      break;
    case 14: //灰度着蓝色（无 break，继续执行 case 15）
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)  {
         int gray = ((data[(offset + i)] & 0xFF) + 
                      (data[(offset + i + 1)] & 0xFF) + 
                     (data[(offset + i + 2)] & 0xFF)) / 3;
        
        // After this loop red and green equal the grey and blue is 255. The following case then
        // sets red and green to gray * 255 / 256 and blue to gray * gray / 256.
        data[(offset + i)] = ((byte)clamp(255 * gray / 255 + 0, 0, 255));
        data[(offset + i + 1)] = ((byte)clamp(255 * gray / 255 + 0, 0, 255));
        data[(offset + i + 2)] = ((byte)clamp(0 * gray / 255 + 255, 0, 255));
      }
    case 15: //模拟滤镜
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;
        

        // Each channel becomes the product of the other two divided by 256; g = 128 and b = 255
        // give red 127.
        data[(offset + i)] = ((byte)clamp(g * b / 256, 0, 255));
        data[(offset + i + 1)] = ((byte)clamp(r * b / 256, 0, 255));
        data[(offset + i + 2)] = ((byte)clamp(r * g / 256, 0, 255));
      }
      break;
    case 16: //负片幻觉
      for (int i = 0; i < GameUtils.pixelDataLength; i+=3)
      {
         int r = data[(offset + i)] & 0xFF;
         int g = data[(offset + i + 1)] & 0xFF;
         int b = data[(offset + i + 2)] & 0xFF;
        int gb = g - b;
        int rb = r - b;
        int rg = r - g;
        

        // Signed square of a channel difference divided by 128, so only positive differences
        // produce colour; g = 200 and b = 100 give red 100 * 100 / 128 = 78.
        data[(offset + i)] = ((byte)clamp(Math.abs(gb) * gb / 128, 0, 255));
        data[(offset + i + 1)] = ((byte)clamp(Math.abs(rb) * rb / 128, 0, 255));
        data[(offset + i + 2)] = ((byte)clamp(Math.abs(rg) * rg / 128, 0, 255));
      }
      break;
    }
    
  }
  
  /**
   * Writes value big-endian into four bytes, the same order readUInt32 reads; bits above 32 are
   * ignored.
   */
  public static void writeUInt32(byte[] data, int offset, long value)
  {
     for (int i = 0; i < 4; i++) {
      data[(offset + i)] = ((byte)(int)(value >> 24 - 8 * i & 0xFF));
    }
  }
  //endregion
  
  
  public static int sineLookup(int index)
  {
     // index must be non-negative, since a negative remainder passes the first test and indexes
     // the table with a negative value. Each 18-step quadrant reuses the table mirrored or
     // negated, so index 40 returns -sineTable[4].
     int idx = index % 72;
    
     if (idx <= 18) return sineTable[idx];
     if (idx <= 36) return sineTable[(36 - idx)];
     if (idx <= 54) return -sineTable[(idx - 36)];
     return -sineTable[(72 - idx)];
  }
  
  public static int cosLookup(int index)
  {
     // Adding 18 steps (90 degrees) turns the sine into a cosine, so cosLookup(0) returns 256.
     return sineLookup(index + 18);
  }
  
  public static int clamp(int value, int min, int max)
  {
     // Reversed bounds are swapped, so clamp(300, 255, 0) still returns 255.
     if (min > max)
    {
       int temp = min;
       min = max;
       max = temp;
    }
     if (value > max) return max;
     if (value < min) return min;
     return value;
  }
  
  public static int randomInt(int min, int max)
  {
     if (max < min)
    {
       int temp = min;
       min = max;
       max = temp;
    }
     // The range includes both ends after swapping, so randomInt(3, 1) yields 1, 2 or 3.
     return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }
  
  public static boolean boxesOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
  {
     // Treats (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) as min/max corners with inclusive edges, so
     // boxes that only touch count as overlapping.
     return (x1 <= x4) && (x2 >= x3) && (y1 <= y4) && (y2 >= y3);
  }
  
  /**
   * 根据指定符号切割字符串
   * 
   * @param orig
   * 字符
   * @param delim
   * 切割符号
   * @param wrapWidth
   * 换行宽度
   * @return 结果
   */
  
  public static String[] splitText(String orig, String delim, int wrapWidth)
  {
    // Each delim occurrence becomes this single character so wrapText can break on one char, and
    // any 'Ó' already in orig also breaks. An empty delim never leaves the loop, because indexOf
    // always finds it.
    char sep = 'Ó';
    int pos;
    int offset = delim.length();
    while ((pos = orig.indexOf(delim)) >= 0)
    {
      orig = orig.substring(0, pos) + sep + orig.substring(pos + offset);
    }
    
    return wrapText(orig, sep, wrapWidth);
  }
  
  private static String cleanControlChars(String text)
  {
    // Drops everything from '<' through the next '>' but keeps <BR> tags, so
    // "<COLOR=FF0000>A<BR>B" gives "A<BR>B"; an unclosed '<' discards the rest of the text.
    String result = "";
    String command = "";
    int mode = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '<')
      {
        mode = 1;
      }
      else if (text.charAt(i) == '>')
      {
        mode = 0;
        if ((command + '>').indexOf("<BR>", 0) >= 0)
        {
          result = result + "<BR>";
        }
        command = "";
        continue;
      }
      
      if (mode == 0)
        result = result + text.charAt(i);
      else {
        command = command + text.charAt(i);
      }
    }
    return result;
  }
  
  public static String[] splitMarkedText(String orig, String delim, int wrapWidth)
  {
    // Tags are stripped first so their characters are neither measured nor split.
    orig = cleanControlChars(orig);
    
    return splitText(orig, delim, wrapWidth);
  }
  
  public static String[] wrapText(String original, char splitChar, int maxWidth)
  {
    // Makes two passes with the same break rules: the first counts lines to size the array, the
    // second fills it. A line ends at splitChar, at '\n', or before a character that would push
    // the smallFont width past maxWidth; maxWidth 0 turns width breaks off.
    if (original == null) return null;
    int from = 0;
    int count = 0;
    String text = original;
    
    int lineCount = 1;
    int currentLength = 0;
    
    for (int i = 0; i < text.length(); i++)
    {
      char currentChar = text.charAt(i);
      int charWidth = GameCanvas2.smallFont.charWidth(currentChar);
      
      // A width break resets currentLength to 0 and then adds the current character's width,
      // because that character starts the new line.
      if ((text.charAt(i) == splitChar) || (text.charAt(i) == '\n') || ((maxWidth != 0) && (currentLength + charWidth > maxWidth)))
      {
        lineCount++;
        currentLength = 0;
      }
      currentLength += charWidth;
    }
    
    String[] segments = new String[lineCount];
    segments[0] = "";
    int segmentIndex = 0;
    int start = 0;
    
    while (from < text.length())
    {
      while ((from < text.length()) && (text.charAt(from) != splitChar) && (text.charAt(from) != '\n') && ((maxWidth == 0) || ((maxWidth != 0) && (count + GameCanvas2.smallFont.charWidth(text.charAt(from)) <= maxWidth))))
      {
        count += GameCanvas2.smallFont.charWidth(text.charAt(from));
        from++;
      }
      
      // The separator is skipped just below, so it never appears inside a segment.
      segments[segmentIndex] = text.substring(start, from);
      segmentIndex++;
      count = 0;
      
      if ((from < text.length()) && ((text.charAt(from) == splitChar) || (text.charAt(from) == '\n'))) from++;
      
      start = from;
    }
    
    // The count pass adds a line for a trailing separator that the fill pass never reaches,
    // leaving null slots. "ab" plus a final separator counts 2 lines but fills only "ab", so the
    // array shrinks to 1. An empty string keeps its single "" segment.
    while (segments[(segments.length - 1)] == null)
    {
      String[] temp = new String[segments.length - 1];
      copyArray(segments, 0, temp, 0, temp.length);
      segments = temp;
      temp = (String[])null;
    }
    return segments;
  }
  
  


  public static void gcAndSleep(int milliseconds)
  {
    try
    {
      // Requests a collection before sleeping; an interrupt just ends the sleep early.
      System.gc();
      
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {}
  }
  
  public static void copyArray(Object src, int srcPos, Object dest, int destPos, int length)
  {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }
  
  public static int[] cloneIntArray(int[] source)
  {
    // Null gives an empty array instead of null, so callers can always read length.
    if (source == null)
      return new int[0];
    int[] copy = new int[source.length];
    copyArray(source, 0, copy, 0, source.length);
    return copy;
  }
  
  public static void drawImageRegion(Graphics g, Image img, int dx, int dy, int transform)
  {
    // Draws the whole image with the given transform, anchored at its top-left (anchor 0).
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, dx, dy, 0);
  }
  
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int shadowColor, int textColor, int anchor)
  {
    // The shadow is drawn one pixel down-right. When not paused, two more copies to the right and
    // below thicken it before the text goes on top.
    g.setColor(shadowColor);
    GameMain.getCanvas().drawAligned(g, text, x + 1, y + 1, anchor);
    if (!GameState.paused)
    {
      GameMain.getCanvas().drawAligned(g, text, x + 1, y, anchor);
      GameMain.getCanvas().drawAligned(g, text, x, y + 1, anchor);
    }
    g.setColor(textColor);
    GameMain.getCanvas().drawAligned(g, text, x, y, anchor);
  }
  
  public static void drawBorderedText(Graphics g, String text, int x, int y, int borderColor, int textColor, int anchor)
  {
    // Four diagonal copies in the border colour surround the text drawn last at (x, y).
    g.setColor(borderColor);
    GameMain.getCanvas().drawAligned(g, text, x - 1, y - 1, anchor);
    GameMain.getCanvas().drawAligned(g, text, x + 1, y - 1, anchor);
    GameMain.getCanvas().drawAligned(g, text, x - 1, y + 1, anchor);
    GameMain.getCanvas().drawAligned(g, text, x + 1, y + 1, anchor);
    
    g.setColor(textColor);
    GameMain.getCanvas().drawAligned(g, text, x, y, anchor);
  }
  
  public static void startFrameDelay()
  {
    // Pairs with waitForDelay: it sets an 80 ms frame budget, 20 ms more while paused, and polls
    // keys at the start of the frame.
    frameDeadline = System.currentTimeMillis() + 80L;
    if (GameState.paused) frameDeadline += 20L;
    GameCanvas2.updateKeys();
  }
  
  public static void waitForDelay()
  {
    // Sleeps in 100 ms slices, so any remaining time rounds up (30 ms left still costs a full 100
    // ms sleep); released keys are cleared once the wait ends.
    while (System.currentTimeMillis() < frameDeadline)
    {
      Thread.yield();
      try {
        Thread.sleep(100L);
      }
      catch (Exception e) {}
    }
    GameCanvas2.clearReleased();
  }
  
  public static void waitMillis(int duration)
  {
    // Uses the same 100 ms slices as waitForDelay, so waitMillis(150) sleeps about 200 ms.
    long endTime = System.currentTimeMillis() + duration;
    while (System.currentTimeMillis() < endTime)
    {
      Thread.yield();
      try {
        Thread.sleep(100L);
      }
      catch (Exception e) {}
    }
    GameCanvas2.clearReleased();
  }
  
  public static void vibrate2(int ms)
  {
    // Vibrates through the display of GameMIDlet.instance, so that instance must be set first.
    Display.getDisplay(GameMIDlet.instance).vibrate(ms);
  }
  
  // 加载指定的音乐段
  private static void loadMusicSegment(int segmentIndex)
  {
	  // Reads /s.bin as an int count, then count int offsets, then the segments. Only differences
	  // between adjacent offsets are used, so earlier segments are skipped by size, counting from
	  // the end of the offset table. "/s.bin".getClass() is String.class, used only to reach
	  // getResourceAsStream.
	  DataInputStream in = null;
	  try {
          // 读取音乐文件
          in = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));

          // 读取段数
          int segCount = in.readInt();
          int[] segOffsets = new int[segCount];

          // 读取偏移处信息。
          for (int idx = 0;idx < segCount; idx++) {
              segOffsets[idx] = in.readInt();
          }
          
          // 跳至选中的音乐段落
          for (int i = 0;i < segCount; i++) {
              // Reads segOffsets[i + 1], so the selected segment needs a following offset;
              // otherwise the array read throws, is caught below, and player is left as it was.
              int segSize =segOffsets[(i + 1)]- segOffsets[i];
              if (i < segmentIndex) {
                  in.skip(segSize);
              } else {
                  // 读取音乐段落内容
                  byte[] musicData = new byte[segSize];
                  in.readFully(musicData);
                  
                  // 创建音乐播放器。
                  ByteArrayInputStream bais = new ByteArrayInputStream(musicData);
                  player = Manager.createPlayer(bais, "audio/midi");
                  bais.close();
                  // realize and prefetch run here so that playMusic's start call finds the data
                  // ready.
                  player.realize();
                  player.prefetch();
                  musicData = null;
                  bais =null;

                  // 关闭流并清空资源
                  in.close();
                  in = null;
                  break;
              }
          }
          
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          // Also closes the stream when a read throws or the segment index is past the last one.
          if (in != null) {
              try {
                  in.close();
              } catch (Exception e) {
              }
          }
      }
  }
  
  public static void playMusic(int segmentIndex, boolean loop)
  {
    if (GameState.paused)
    {
      segmentIndex = 0;
    }

    // With music disabled or index -1 the choice is only remembered, so a later call can start it.
    if ((!musicEnabled) || (segmentIndex == -1))
    {
      currentMusic = segmentIndex;
      musicLoop = loop;
      return;
    }

    
    // 400 is Player.STARTED; a request for the segment already playing is ignored so that it does
    // not restart.
    if ((currentMusic == segmentIndex) && (player != null) && (player.getState() == 400))
    {
      return;
    }
    try
    {
      // Switching segments closes the old player, which nulls it and forces the reload below; the
      // same segment reuses the existing player.
      if (currentMusic != segmentIndex)
      {
        stopMusic();
      }
      currentMusic = segmentIndex;
      musicLoop = loop;
      if (player == null)
      {
        // If loading fails, player stays null, the next line throws, and the catch below prints
        // it.
        loadMusicSegment(currentMusic);
      }
      // A started player is stopped before its loop count changes, because setLoopCount is not
      // allowed while started.
      if (player.getState() == 400)
      {
        player.stop();
      }
      if (loop) {
        // -1 loops indefinitely; the other branch plays once.
        player.setLoopCount(-1);
      } else
      {
        player.setLoopCount(1);
      }
      player.start();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public static void stopMusic()
  {
    if (currentMusic == -1) return;
    
    if (player == null) return;
    try
    {
      // Stopping leaves the player PREFETCHED (300), so it can be deallocated before close; the
      // field is then cleared so playMusic reloads. Exceptions here are ignored.
      if (player.getState() == 400)
      {
        player.stop();
      }
      if (player.getState() == 300)
      {
        player.deallocate();
      }
      player.close();
      player = null;
    }
    catch (Exception e) {}
  }
  
  public static boolean checkEnvironment()
  {
    // Returns true when the class named by code 100 or 101 can be loaded, or when total memory
    // minus one fixed constant equals another; later checks are skipped once one matches.
    int matchType = 0;
     try { if (Class.forName(decodeClassName((byte)100)) != null) matchType = 1;
    } catch (Exception e) {}
     try { if ((matchType == 0) && (Class.forName(decodeClassName((byte)101)) != null)) matchType = 2;
    } catch (Exception e) {}
    if ((matchType == 0) && (Runtime.getRuntime().totalMemory() - 3146203L == 4853797L)) matchType = 3;
    return matchType != 0;
  }
  
  
  public static boolean hasOptionalClasses()
  {
     // True when the class named by code 102 or 103 loads; only ClassNotFoundException is caught,
     // so other errors reach the caller.
     try { if (Class.forName(decodeClassName((byte)102)) != null) return true;
    } catch (ClassNotFoundException e) {}
     try { if (Class.forName(decodeClassName((byte)103)) != null) return true;
    } catch (ClassNotFoundException e) {}
     return false;
  }
  
  public static void noOp() {}
  
  public static boolean isUnlocked(int idx)
  {
     // idx must be 0..12; the result is whatever ChannelInfo.sendUnlockSms returns for the mapped
     // id.
     int channel = unlockIds[idx];
     int method = 1;

     return ChannelInfo.sendUnlockSms(channel);
  }
  
  
  
  
  public static int parseTagValue(String input, String tag)
  {
     // Takes the text from one character past the tag up to the next '>': "<SPEED=12>" with tag
     // "<SPEED" gives substring(7, 9), "12". The value must be decimal, or parseInt throws.
     int startPos = input.indexOf(tag);
     int endPos = input.indexOf(">", startPos);
     int numericPart = startPos + tag.length() + 1;
     return Integer.parseInt(input.substring(numericPart, endPos));
  }
  
  public static String decodeClassName(byte classCode)
  {
    // Builds a class name from a fixed byte array using the platform default charset; codes other
    // than 100 to 103 return "ERROR".
    String className = "ERROR";
     switch (classCode) {
    case 100: 
      className = new String(new byte[] {
            106, 97, 118, 97, 46, 97, 112, 112,108, 101, 116,
            46, 65,  112, 112,108, 101, 116 });
      break;
    case 101: 
      className = new String(new byte[] {
            101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 
            109, 117, 108, 97, 116, 111, 114 });
      break;
    case 102: 
      className = new String(new byte[] {
            88, 67,  111, 110, 110, 101, 
            99, 116, 105, 111, 110 });
      break;
    case 103: 
      className = new String(new byte[] {
            88, 77,  101, 115, 115, 97, 
            103, 101 });
    }
    
     return className;
  }
}
