/*
 * Loads game data tables once from the /pack.bin resource into a lazily created singleton and
 * exposes them through static accessors indexed by row. The reads happen in a fixed order that
 * must match the binary layout, and the title-screen progress is advanced between them. Most
 * lookup methods make two passes over a table: the first counts the matches to size the result and
 * the second fills it, so results keep ascending table order and are empty when nothing matches.
 * Some results also depend on shared state in GameState and GameMain, such as the phase, the scene
 * id, a stats entry and achievement flags.
 */
import java.io.DataInputStream;

public class ItemData {
    public static final int[][] groupTable = {
        {1, 2, 8, 7, 11, 13},
        {3, 4, 6, 9, 12, 14},
        {11, 7, 20, 5, 10, 24},
        {17, 18, 21, 22, 23, 25},
        {7, 20, 31, 32, 36, 38},
        {28, 29, 33, 34, 37, 39},
        {41, 42, 45, 47, 51, 53},
        {43, 48, 46, 49, 52, 54},
        {57, 7, 60, 61, 10, 65},
        {58, 20, 62, 63, 64, 66}
    };
    /**
     * Each event row has a variable length. getEventArg0 to getEventArg3 assume that a row holds
     * at least four values.
     */
    private String[] eventNames = null;
    private short[][] eventData = null;
    private String[] eventTexts = null;
    private short[][] rareData = null;
    private String[] kindNames = null;
    private short[][] kindData = null;
    private String[] kindDescriptions = null;
    private String[] itemNames = null;
    private String[] itemDescriptions = null;
    private short[][] itemData = null;
    private short[][] setKeys = null;
    private String[] setDescriptions = null;
    private String[] setNames = null;
    private String[] monsterNames = null;
    /**
     * Columns as read by the accessors: 0 is rank plus one, 1 is type, 2 to 8 are the unflagged
     * stats, 9 to 15 are the flagged counterparts, and 16 is gold.
     */
    private short[][] monsterStats = null;
    private short[][] monsterLinks = null;
    /**
     * Recipe rows compare columns 0 to 5 against the materials and give their result in column 6,
     * so the width read from the stream must be at least 7.
     */
    private short[][] fusionRecipes = null;
    private short[][] stageDataA = null;
    private short[][] stageDataB = null;
    private short[][] stageDataC = null;
    private short[][] dropEntries = null;
    private short[][] guaranteedDrops = null;
    private int[] chanceTable = null;
    private String[][] descriptions = null;
    private short[][] costData = null;
    
    /**
     * Created on the first getInstance call. Every static accessor goes through getInstance, so
     * the first accessor call anywhere triggers the whole load.
     */
    private static ItemData instance = null;
    
    /**
     * These strings are built once, when the class is initialized, so the value of
     * GameState.expMultiplier is captured at that moment. Later changes to it do not show up here.
     */
    public static final String[] effectDescriptions = {
        "没有任何的效果。",
        "只有心地纯洁的人才能看到的衣服(不遇敌)",
        "遇敌几率增加，并且战斗胜利后恢复50%的生命和魔法。",
        "提高获得高级符文的几率。",
        "提高200生命上限，50%物理攻防，并提高50速度。",
        "提高200生命上限，50%魔法攻防，并提高50速度。",
        "花一样的首饰，吸引魔力蝴蝶，提高" + (GameState.expMultiplier + 1) + "倍你所获得经验,最高累计4倍",
        "花一样的首饰，吸引魔力蝴蝶，提高" + (GameState.expMultiplier + 1) + "倍你所获得经验,最高累计4倍",
        "花一样的首饰，吸引魔力蝴蝶，提高" + (GameState.expMultiplier + 1) + "倍你所获得经验,最高累计4倍"
    };
    public static final String[] outfitNames = {"普通衣服", "皇帝新装", "兔女郎装", "职业套装", "剑士重装", "法师套装", "百合项链", "龙胆宝戒", "蔷薇坠饰"};
    public static final String[] categoryNames = {"全部", "道具", "材料", "符文", "任务"};
    public static final String[] levelNames = {"1阶", "2阶", "3阶", "4阶", "5阶", "6阶"};
    public static final String[] elementNames = {"风", "雷", "地", "水", "火", "光", "暗"};

    private ItemData() {
        loadAll();
    }
    
    public static ItemData getInstance() {
        if (instance == null) {
            instance = new ItemData();
        }
        return instance;
    }

    /**
     * Any exception is printed and swallowed, so tables that were not yet read stay null.
     * Accessors that touch them then throw NullPointerException.
     */
    private void loadAll() {
        String path = "/pack.bin";
        try {
            // path.getClass() is String.class, and the leading slash makes the lookup start at the
            // classpath root.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            readRareTable(stream);
            BattleUi.drawTitleScreen(40);
            readItemTable(stream);
            BattleUi.drawTitleScreen(45);
            readKindTable(stream);
            BattleUi.drawTitleScreen(50);
            readStageTables(stream);
            BattleUi.drawTitleScreen(55);
            readMonsterTable(stream);
            BattleUi.drawTitleScreen(60);
            readEventTable(stream);
            BattleUi.drawTitleScreen(70);
            readSetTable(stream);
            BattleUi.drawTitleScreen(80);
            readCostTable(stream);
            BattleUi.drawTitleScreen(95);
            stream.close();
            stream = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void readCostTable(DataInputStream stream) throws Exception {
        // Each record holds three shorts followed by a title string and a body string, preceded by
        // an int record count.
        int count = stream.readInt();
        this.costData = new short[count][3];
        this.descriptions = new String[count][2];
        for (int i = 0; i < this.costData.length; i++) {
            this.costData[i][0] = stream.readShort();
            this.costData[i][1] = stream.readShort();
            this.costData[i][2] = stream.readShort();
            this.descriptions[i][0] = stream.readUTF();
            this.descriptions[i][1] = stream.readUTF();
        }
    }

    private void readSetTable(DataInputStream stream) throws Exception {
        // Each record holds a name, a description and then two key shorts. findSetIndex matches
        // against those keys.
        int count = stream.readInt();
        this.setNames = new String[count];
        this.setDescriptions = new String[count];
        this.setKeys = new short[count][2];
        for (int i = 0; i < this.setNames.length; i++) {
            this.setNames[i] = stream.readUTF();
            this.setDescriptions[i] = stream.readUTF();
            this.setKeys[i][0] = stream.readShort();
            this.setKeys[i][1] = stream.readShort();
        }
    }

    private void readEventTable(DataInputStream stream) throws Exception {
        int count = stream.readInt();
        this.eventNames = new String[count];
        this.eventTexts = new String[count];
        this.eventData = new short[count][];
        for (int i = 0; i < this.eventNames.length; i++) {
            this.eventNames[i] = stream.readUTF();
            this.eventTexts[i] = stream.readUTF();
            // Each event carries its own int-prefixed count of shorts, so rows can differ in
            // length.
            int length = stream.readInt();
            this.eventData[i] = new short[length];
            for (int j = 0; j < length; j++) {
                this.eventData[i][j] = stream.readShort();
            }
        }
    }

    private void readMonsterTable(DataInputStream stream) throws Exception {
        int count = stream.readInt();
        this.monsterNames = new String[count];
        this.monsterStats = new short[count][17];
        for (int i = 0; i < this.monsterNames.length; i++) {
            this.monsterNames[i] = stream.readUTF();
            for (int j = 0; j < this.monsterStats[i].length; j++) {
                this.monsterStats[i][j] = stream.readShort();
            }
        }
        
        // The link table follows the monster records directly in the stream, with a fixed 9 shorts
        // per row.
        int linkCount = stream.readInt();
        this.monsterLinks = new short[linkCount][9];
        for (int k = 0; k < linkCount; k++) {
            for (int idx = 0; idx < this.monsterLinks[k].length; idx++) {
                this.monsterLinks[k][idx] = stream.readShort();
            }
        }
        
        int recipeCount = stream.readInt();
        // Unlike the link table, the recipe width is stored in the stream.
        int recipeWidth = stream.readInt();
        this.fusionRecipes = new short[recipeCount][recipeWidth];
        for (int i = 0; i < recipeCount; i++) {
            for (int j = 0; j < recipeWidth; j++) {
                this.fusionRecipes[i][j] = stream.readShort();
            }
        }
    }

    private void readStageTables(DataInputStream stream) throws Exception {
        // Five matrices are read in turn, each preceded by its own row count and width, followed
        // by an int-counted table of ints.
        int count = stream.readInt();
        int width = stream.readInt();
        this.guaranteedDrops = new short[count][width];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < width; j++) {
                this.guaranteedDrops[i][j] = stream.readShort();
            }
        }
        
        int count2 = stream.readInt();
        int width2 = stream.readInt();
        this.dropEntries = new short[count2][width2];
        for (int i = 0; i < count2; i++) {
            for (int j = 0; j < width2; j++) {
                this.dropEntries[i][j] = stream.readShort();
            }
        }

        int count3 = stream.readInt();
        int width3 = stream.readInt();
        this.stageDataA = new short[count3][width3];
        for (int i = 0; i < count3; i++) {
            for (int j = 0; j < width3; j++) {
                this.stageDataA[i][j] = stream.readShort();
            }
        }

        int count4 = stream.readInt();
        int width4 = stream.readInt();
        this.stageDataB = new short[count4][width4];
        for (int i = 0; i < count4; i++) {
            for (int j = 0; j < width4; j++) {
                this.stageDataB[i][j] = stream.readShort();
            }
        }

        int count5 = stream.readInt();
        int width5 = stream.readInt();
        this.stageDataC = new short[count5][width5];
        for (int i = 0; i < count5; i++) {
            for (int j = 0; j < width5; j++) {
                this.stageDataC[i][j] = stream.readShort();
            }
        }
        
        // getChance reads indices up to 100, so this table needs at least 101 entries for its full
        // range.
        this.chanceTable = new int[stream.readInt()];
        for (int i = 0; i < this.chanceTable.length; i++) {
            this.chanceTable[i] = stream.readInt();
        }
    }

    private void readKindTable(DataInputStream stream) throws Exception {
        int count = stream.readInt();
        this.kindNames = new String[count];
        this.kindDescriptions = new String[count];
        this.kindData = new short[count][3];
        for (int i = 0; i < this.kindNames.length; i++) {
            this.kindNames[i] = stream.readUTF();
            this.kindDescriptions[i] = stream.readUTF();
            this.kindData[i][0] = stream.readShort();
            this.kindData[i][1] = stream.readShort();
            this.kindData[i][2] = stream.readShort();
        }
    }

    private void readItemTable(DataInputStream stream) throws Exception {
        int count = stream.readInt();
        this.itemNames = new String[count];
        this.itemDescriptions = new String[count];
        this.itemData = new short[count][2];
        for (int i = 0; i < this.itemNames.length; i++) {
            this.itemNames[i] = stream.readUTF();
            this.itemDescriptions[i] = stream.readUTF();
            this.itemData[i][0] = stream.readShort();
            this.itemData[i][1] = stream.readShort();
        }
    }

    private void readRareTable(DataInputStream stream) throws Exception {
        // A failure here is caught locally rather than passed to loadAll. Loading therefore goes
        // on to the item table from wherever the stream stopped.
        try {
            int count = stream.readInt();
            this.rareData = new short[count][3];
            for (int i = 0; i < count; i++) {
                this.rareData[i][0] = stream.readShort();
                this.rareData[i][1] = stream.readShort();
                this.rareData[i][2] = stream.readShort();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns monster indices whose type column (column 1) equals typeId.
     */
    public static int[] findMonstersByType(int typeId) {
        int matchCount = 0;
        for (int i = 0; i < getInstance().monsterNames.length; i++) {
            if (getInstance().getMonsterType(i) == typeId) {
                matchCount++;
            }
        }
        int[] results = new int[matchCount];
        int index = 0;
        for (int i = 0; i < getInstance().monsterNames.length; i++) {
            if (getInstance().getMonsterType(i) == typeId) {
                results[index++] = i;
            }
        }
        return results;
    }

    public static String getTitle(int index) {
        return getInstance().descriptions[index][0];
    }

    public static String getBody(int index) {
        return getInstance().descriptions[index][1];
    }

    public static int getCostA(int index) {
        return getInstance().costData[index][0];
    }

    public static int getCostB(int index) {
        return getInstance().costData[index][1];
    }

    public static int getCostC(int index) {
        return getInstance().costData[index][2];
    }

    public static int countCosts() {
        return getInstance().costData.length;
    }

    /**
     * A row matches either on both keys exactly, or when keyA is -1 and the row's first key is
     * nonzero with the second key equal to keyB. The first match wins. For example, with rows
     * (0,5) and (3,5), findSetIndex(-1,5) skips row 0 because its first key is 0, and returns 1.
     */
    private static int findSetIndex(int keyA, int keyB) {
        for (int i = 0; i < getInstance().setNames.length; i++) {
            if ((getInstance().setKeys[i][0] == keyA && getInstance().setKeys[i][1] == keyB) 
                || (getInstance().setKeys[i][0] != 0 && getInstance().setKeys[i][1] == keyB && keyA == -1)) {
                return i;
            }
        }
        return -1;
    }

    public static String getSetName(int keyA, int keyB) {
        int index = findSetIndex(keyA, keyB);
        if (index >= 0) {
            return getInstance().setNames[index];
        }
        return null;
    }

    public static String getSetDescription(int keyA, int keyB) {
        int index = findSetIndex(keyA, keyB);
        if (index >= 0) {
            return getInstance().setDescriptions[index];
        }
        return null;
    }

    public static String getItemName(int index) {
        return getInstance().itemNames[index];
    }

    public static String getItemDescription(int index) {
        return getInstance().itemDescriptions[index];
    }

    public static int getItemKind(int index) {
        return getInstance().itemData[index][0];
    }

    public static int getItemValue(int index) {
        return getInstance().itemData[index][1];
    }

    public static int countItems() {
        // This uses the description array length. It equals the item count because readItemTable
        // sizes both arrays from the same count.
        return getInstance().itemDescriptions.length;
    }

    public static int[] findItemsByKind(int kind) {
        int matchCount = 0;
        for (int i = 0; i < getInstance().itemData.length; i++) {
            if (getInstance().itemData[i][0] == kind) {
                matchCount++;
            }
        }
        
        int[] results = new int[matchCount];
        int index = 0;
        for (int i = 0; i < getInstance().itemData.length; i++) {
            if (getInstance().itemData[i][0] == kind) {
                results[index] = i;
                index++;
            }
        }
        return results;
    }
    
    
    /**
     * Returns three parallel columns for the items of one kind: an icon tag, the name and the
     * value as text.
     */
    public static String[][] buildItemMenu(int kind) {
        String[][] menuData = new String[3][];
        int matchCount;
        matchCount = 0;
        
                for (int i = 0; i < getInstance().itemData.length; i++) {
                    if (getInstance().itemData[i][0] == kind) {
                        matchCount++;
                    }
                }
                
                menuData[0] = new String[matchCount];
                menuData[1] = new String[matchCount];
                menuData[2] = new String[matchCount];
                
                int idx2 = 0;
                for (int i = 0; i < getInstance().itemData.length; i++) {
                    if (getInstance().itemData[i][0] == kind) {
                        int offset = 5;
                        // GameState.achievementDone is indexed by item index, so it must cover
                        // every item of this kind.
                        if (GameState.achievementDone[i]) {
                            offset = 10;
                        }
                        // The icon number is the item kind plus 5, or plus 10 when the flag is
                        // set. For kind 2 this gives "<ICON=7>" or "<ICON=12>".
                        menuData[0][idx2] = "<ICON=" + ((getItemKind(i) + offset)) + ">";
                        menuData[1][idx2] = getItemName(i);
                        menuData[2][idx2] = getItemValue(i) + "";
                        idx2++;
                    }
                }
                return menuData;
    }

    public static String getKindDescription(int index) {
        return getInstance().kindDescriptions[index];
    }

    public static String getKindName(int index) {
        return getInstance().kindNames[index];
    }

    public static int getKindLevel(int index) {
        return getInstance().kindData[index][0];
    }

    public static int getKindSlot(int index) {
        return getInstance().kindData[index][1];
    }

    public static int getKindValue(int index) {
        return getInstance().kindData[index][2];
    }

    public static String getEventName(int index) {
        return getInstance().eventNames[index];
    }

    public static int getEventArg0(int index) {
        return getInstance().eventData[index][0];
    }

    public static int getEventArg1(int index) {
        return getInstance().eventData[index][1];
    }

    public static int getEventArg2(int index) {
        return getInstance().eventData[index][2];
    }

    public static int getEventArg3(int index) {
        return getInstance().eventData[index][3];
    }

    public static String getEventText(int index) {
        return getInstance().eventTexts[index];
    }

    public static String getMonsterName(int index) {
        return getInstance().monsterNames[index];
    }

    public static int getEffectKind(int index) {
        return getInstance().rareData[index][0];
    }

    public static int getEffectIcon(int index) {
        return getInstance().rareData[index][1];
    }

    public static int getEffectTurns(int index) {
        return getInstance().rareData[index][2];
    }

    public static int getMonsterRank(int index) {
        // The stored value is one-based. A stored 1 returns rank 0, and findMonstersByRank
        // compares against this shifted value.
        return getInstance().monsterStats[index][0] - 1;
    }

    public static int getMonsterType(int index) {
        return getInstance().monsterStats[index][1];
    }

    public static int[] findMonstersByRank(int rank) {
        int matchCount = 0;
        for (int i = 0; i < getInstance().monsterStats.length; i++) {
            if (getInstance().getMonsterRank(i) == rank) {
                matchCount++;
            }
        }
        int[] results = new int[matchCount];
        int index = 0;
        for (int i = 0; i < getInstance().monsterStats.length; i++) {
            if (getInstance().getMonsterRank(i) == rank) {
                results[index++] = i;
            }
        }
        return results;
    }

    /**
     * The flag chooses between the unflagged column (2 to 8) and the flagged one (9 to 15). The
     * other stat getters below follow the same pairing.
     */
    public static int getMonsterAttack(int index, boolean flag) {
        if (!flag) {
            return getInstance().monsterStats[index][2];
        }
        return getInstance().monsterStats[index][9];
    }

    public static int getMonsterDefense(int index, boolean flag) {
        if (!flag) {
            return getInstance().monsterStats[index][3];
        }
        return getInstance().monsterStats[index][10];
    }

    public static int getMonsterMagicAttack(int index, boolean flag) {
        if (!flag) {
            return getInstance().monsterStats[index][4];
        }
        return getInstance().monsterStats[index][11];
    }

    public static int getMonsterMagicDefense(int index, boolean flag) {
        if (!flag) {
            return getInstance().monsterStats[index][5];
        }
        return getInstance().monsterStats[index][12];
    }

    public static int getMonsterSpeed(int index, boolean flag) {
        if (!flag) {
            return getInstance().monsterStats[index][6];
        }
        return getInstance().monsterStats[index][13];
    }

    public static int getMonsterHp(int index, boolean flag) {
        if (!flag) {
            return getInstance().monsterStats[index][7];
        }
        // Only the flagged hp value is doubled. For example, a stored 15 returns 30.
        return getInstance().monsterStats[index][14] * 2;
    }

    public static int getMonsterMp(int index, boolean flag) {
        if (!flag) {
            return getInstance().monsterStats[index][8];
        }
        return getInstance().monsterStats[index][15];
    }

    public static int getMonsterGold(int index) {
        return getInstance().monsterStats[index][16];
    }

    /**
     * Returns column 0 of every link row whose column 2 equals classType. Values can repeat when
     * several rows share one.
     */
    public static int[] findLinkedMonsters(int classType) {
        int matchCount = 0;
        for (int i = 0; i < getInstance().monsterLinks.length; i++) {
            if (getInstance().monsterLinks[i][2] == classType) {
                matchCount++;
            }
        }
        
        int[] results = new int[matchCount];
        int index = 0;
        for (int i = 0; i < getInstance().monsterLinks.length; i++) {
            if (getInstance().monsterLinks[i][2] == classType) {
                results[index++] = getInstance().monsterLinks[i][0];
            }
        }
        return results;
    }

    /**
     * Returns link row indices rather than values. These indices are meant for getLinkValue1 to
     * getLinkValue8.
     */
    public static int[] findMonsterRowsByGroup(int group) {
        int matchCount = 0;
        for (int i = 0; i < getInstance().monsterLinks.length; i++) {
            if (getInstance().monsterLinks[i][0] == group) {
                matchCount++;
            }
        }
        
        int[] results = new int[matchCount];
        int index = 0;
        for (int i = 0; i < getInstance().monsterLinks.length; i++) {
            if (getInstance().monsterLinks[i][0] == group) {
                results[index++] = i;
            }
        }
        return results;
    }

    public static int getLinkValue1(int index) {
        return getInstance().monsterLinks[index][1];
    }

    public static int getLinkValue2(int index) {
        return getInstance().monsterLinks[index][2];
    }

    public static int getLinkValue3(int index) {
        return getInstance().monsterLinks[index][3];
    }

    public static int getLinkValue4(int index) {
        return getInstance().monsterLinks[index][4];
    }

    public static int getLinkValue5(int index) {
        return getInstance().monsterLinks[index][5];
    }

    public static int getLinkValue6(int index) {
        return getInstance().monsterLinks[index][6];
    }

    public static int getLinkValue7(int index) {
        return getInstance().monsterLinks[index][7];
    }

    public static int getLinkValue8(int index) {
        return getInstance().monsterLinks[index][8];
    }

    /**
     * Only the first six materials are read, so the array needs at least six entries. A material
     * value of 1 is compared as 0. For example, {1,3,0,0,0,0} is matched as {0,3,0,0,0,0}.
     */
    public static int findFusionResult(short[] materials) {
        int[] item = new int[6];
        for (int i = 0; i < 6; i++) {
            item[i] = materials[i];
            if (item[i] == 1) {
                item[i] = 0;
            }
        }
        int foundIndex = -1;
        // Linear search: the first recipe whose columns 0 to 5 all equal the materials gives its
        // column 6, and -1 means no match.
        for (int r = 0; r < getInstance().fusionRecipes.length; r++) {
            foundIndex = r;
            for (int j = 0; j < item.length; j++) {
                if (item[j] != getInstance().fusionRecipes[r][j]) {
                    foundIndex = -1;
                    break;
                }
            }
            if (foundIndex != -1) {
                break;
            }
        }
        if (foundIndex == -1) {
            return -1;
        }
        return getInstance().fusionRecipes[foundIndex][6];
    }

    private static short[][] selectStageTable() {
        // A stats[20] of 1 selects table A and 2 selects B; any other value falls through to C.
        if (GameMain.stats[20] == 1) {
            return getInstance().stageDataA;
        } else if (GameMain.stats[20] == 2) {
            return getInstance().stageDataB;
        } else {
            return getInstance().stageDataC;
        }
    }

    /**
     * Replaces GameMain.extraIds, extraCounts and extraValues with parallel arrays taken from
     * columns 1 to 3 of every row whose column 0 equals id. They are empty when nothing matches.
     */
    public static void loadStage(int id) {
        int matchCount = 0;
        short[][] table = selectStageTable();
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id) {
                matchCount++;
            }
        }
        GameMain.extraIds = new int[matchCount];
        GameMain.extraCounts = new int[matchCount];
        GameMain.extraValues = new int[matchCount];
        int idx = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id) {
                GameMain.extraIds[idx] = (int) table[i][1];
                GameMain.extraCounts[idx] = (int) table[i][2];
                GameMain.extraValues[idx] = (int) table[i][3];
                idx++;
            }
        }
    }

    public static int[] rollDrops(int classTypeA, int classTypeB, int classTypeC) {
        int[] results = {-1, -1, -1};
        // Starts at three rounds, or four in phase 3, and loses one round for each negative class
        // argument. With all three negative this leaves 0 rounds, or 1 in phase 3.
        int rounds = 3;
        if (GameState.phase == 3) {
            rounds = 4;
        }
        if (classTypeA < 0) {
            rounds--;
        }
        if (classTypeB < 0) {
            rounds--;
        }
        if (classTypeC < 0) {
            rounds--;
        }
        int entryCount = 0;
        // Candidates are the drop rows whose column 0 matches any of the three arguments, followed
        // by the guaranteed rows for the current GameMain.sceneId.
        for (int i = 0; i < getInstance().dropEntries.length; i++) {
            if (getInstance().dropEntries[i][0] == classTypeA 
                || getInstance().dropEntries[i][0] == classTypeB 
                || getInstance().dropEntries[i][0] == classTypeC) {
                entryCount++;
            }
        }
        for (int i = 0; i < getInstance().guaranteedDrops.length; i++) {
            if (getInstance().guaranteedDrops[i][0] == GameMain.sceneId) {
                entryCount++;
            }
        }
        // Returns null when there are no candidates at all, as distinct from an array of -1 values
        // when rolls miss.
        if (entryCount <= 0) {
            return null;
        }
        int[] weights = new int[entryCount];
        int[] rates = new int[entryCount];
        int arrayIdx = 0;
        for (int i = 0; i < getInstance().dropEntries.length; i++) {
            if (getInstance().dropEntries[i][0] == classTypeA 
                || getInstance().dropEntries[i][0] == classTypeB 
                || getInstance().dropEntries[i][0] == classTypeC) {
                weights[arrayIdx] = getInstance().dropEntries[i][1];
                rates[arrayIdx] = getInstance().dropEntries[i][2];
                arrayIdx++;
            }
        }
        for (int i = 0; i < getInstance().guaranteedDrops.length; i++) {
            if (getInstance().guaranteedDrops[i][0] == GameMain.sceneId) {
                weights[arrayIdx] = getInstance().guaranteedDrops[i][1];
                rates[arrayIdx] = getInstance().guaranteedDrops[i][2];
                arrayIdx++;
            }
        }
        // Converts the rates into cumulative band edges. For example, rates 200 and 300 become 200
        // and 500.
        for (int i = 1; i < rates.length; i++) {
            rates[i] += rates[i - 1];
        }
        int j = 0;
        int k = 0;
        if (rates.length > 0) {
            int maxRate = rates[rates.length - 1];
            // Outside phase 3 the roll range is raised to at least 1000, so values above the last
            // edge yield nothing. With edges 200 and 500 and maxRate 1000, a roll of 350 picks
            // entry 1, while 700 picks none.
            if (maxRate < 1000 && GameState.phase != 3) {
                maxRate = 1000;
            }
            for (int step = 0; step < rounds; step++) {
                int randomVal = GameUtils.randomInt(0, 99999) % maxRate;
                for (int i = 0; i < rates.length; i++) {
                    int lower = 0;
                    if (i > 0) {
                        lower = rates[i - 1];
                    }
                    int upper = rates[i];
                    // Each band is the half-open range (lower, upper], so a roll equal to a lower
                    // edge falls into the band below it.
                    if (randomVal > lower && randomVal <= upper) {
                        // A hit fills the first empty result slot. There are only three slots, so
                        // once all three are filled, a fourth round in phase 3 adds nothing.
                        for (int resIdx = 0; resIdx < results.length; resIdx++) {
                            if (results[resIdx] < 0) {
                                results[resIdx] = weights[i];
                                break;
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    public static int getChance(int index) {
        // Indices outside 0 to 100 return -1 instead of reading the table.
        if (index >= 0 && index <= 100) {
            return getInstance().chanceTable[index];
        }
        return -1;
    }
}
