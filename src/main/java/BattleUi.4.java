/*
 * Runs the battle-related modal screens on the game canvas: a two-column depot screen that moves,
 * drops or views monsters between GameState.party and GameState.storedMonsters, a three-slot
 * formation editor over GameState.battleSlots, an achievement popup, a pet picker and an evolve
 * loop. Each screen runs its own frame loop, bracketed by GameUtils.startFrameDelay and
 * waitForDelay, and polls keys through GameCanvas2 static methods. Each frame is drawn into the
 * canvas buffer and flushed once. The list screens share static state with the list helpers:
 * setOffset is called with a scroll offset and cursor before drawSelectableMenu, and counter and
 * savedCursorY are read back afterwards. The int arrays are panel rectangles plus colors, and
 * layoutOffsets and itemCounts add indexed pixel nudges.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class BattleUi implements CommandListener {

    public static int colorWhite = 0xffffff;
    /**
     * Loaded once when the class initializes, so every screen here shares the same font instance.
     */
    public static BitmapFont barrayIcons = new BitmapFont("barray", 0, true);
    public static BitmapFont[] iconSets = new BitmapFont[6];
    /**
     * Read back after drawSelectableMenu as the focused list's new scroll offset.
     */
    private static int counter = 0;
    /**
     * Read back after drawSelectableMenu as the focused list's new cursor row.
     */
    private static int savedCursorY = 0;
    /**
     * Set to true before each list draw in the depot loop, and whenever an action menu is opened.
     */
    private static boolean needsRedraw = true;
    private static MenuScreen currentMenu = null;
    /**
     * Index 0 is the formation screen title, index 1 labels a slot holding -2 and index 2 labels a
     * slot holding -1.
     */
    private static final String[] battleMenuLabels =  {"\u6218\u6597\u8bbe\u7f6e","\u9501\u5b9a\u4f4d\u7f6e","\u7a7a\u95f2\u4f4d\u7f6e"};
    private static final int[] columnWidths = {70, 75 + 100, 118};
    public static int panelY = 0;
    private static int focusIndex2 = -1;
    /**
     * Entries 5 and 6 are added to the formation highlight x and to the row pitch, so while they
     * are zero those positions use only the base numbers.
     */
    public static final int[] itemCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * In runEvolveMenu, entries 0 and 1 place the prompt, entry 4 plus 10 is its text color
     * (0xffe63a + 10 = 0xffe644), and entry 5 is its outline color.
     */
    public static final int[] commandBoxBounds = {55, 60, 140, 28, 0xffe63a, 0};
    // layoutOffsets2 is declared with the other members; the qualified name avoids a forward reference
    public static final int[] leftPanelBounds = {0, 0, 120 + BattleUi.layoutOffsets2[6], 0 + 40, 0xffe63a, 0, 0xffe63a, 0, 0x4639c6};
    /**
     * Area in which drawSelectableMenu lists the party names, starting at y 38, just under the
     * header.
     */
    public static final int[] leftDetailBounds = {0, 38, 120 + BattleUi.layoutOffsets2[6], 200, 0xffe63a, 0, 0xffe63a, 0, 0x4639c6};
    /**
     * Header of the storage column, placed to the right of the party header.
     */
    public static final int[] rightPanelBounds = {119 + BattleUi.layoutOffsets2[6], 0, 120 + BattleUi.layoutOffsets2[6], 0 + 40, 0xffe63a, 0, 0xffe63a, 0, 0x4639c6};
    /**
     * Area in which drawSelectableMenu lists the stored monster names.
     */
    public static final int[] rightDetailBounds = {119 + BattleUi.layoutOffsets2[6], 38, 120 + BattleUi.layoutOffsets2[6], 200, 0xffe63a, 0, 0xffe63a, 0, 0x4639c6};
    /**
     * Drawn as a rectangle every depot frame and also passed to showMessage as the area for the
     * selected monster's stats.
     */
    public static final int[] bottomBarBounds = {0, 236, 240 + BattleUi.layoutOffsets2[3], 320, 0xffe63a, 0, 0xffe63a, 0, 0x4639c6};
    /**
     * Not final; only entries 4 and 5 are read here, as the text and outline colors for the depot
     * column labels.
     */
    public static int[] dialogBounds = {25, 62, 130, 75, 0xffe63a, 0, 0xffe63a, 0, 0x4639c6};
    /**
     * Indexed pixel nudges; for example, the party label lands at x = 0 + 10 + layoutOffsets[4] =
     * 20 and y = 0 + 3 + layoutOffsets[5] = 8.
     */
    public static final int[] layoutOffsets = {30, 35, 15, 20, 10, 5, 60, 32, 56, 9, 23, 3, 12, 50, 130, 25, 45, 55, 33};

    /**
     * Blocks in its own frame loop until the right soft key is pressed, redrawing both columns and
     * the stats bar on every pass; all changes go straight into the GameState arrays.
     */
    public static void runBattleSetup() {
    	
        final String[] depotLocationLabels = {"\u7a7a", "\u8eab\u4e0a", "\u4ed3\u5e93"};
        // Row is chosen by side (0 party, 1 storage); the chosen index means 0 move to the other
        // side, 1 discard, 2 view.
        final String[][] depotActionLabels = {{"\u5b58\u653e", "\u4e22\u5f03", "\u67e5\u770b"}, {"\u53d6\u51fa", "\u4e22\u5f03", "\u67e5\u770b"}};
        String[] leftTabLabel = {"", ""};
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics graphics = canvas.getGraphics();
        Actor[] party = GameState.party;
        Actor[] stored = GameState.storedMonsters;
        
        // Maps each visible row to its slot in the source array, with rows packed to the front and
        // the rest set to -1; both maps are rebuilt on refresh.
        int[] partyIndex = new int[GameState.party.length];
        int[] storedIndex = new int[GameState.storedMonsters.length];
        int lineHeight = GameCanvas2.lineHeight;
        int exit = 0;
        // One-element wrappers so drawSelectableMenu receives a String[][]; the inner array is
        // replaced, sized exactly, on each refresh.
        String[][] partyNames = new String[1][];
        String[][] storedNames = new String[1][];
        // Non-null entries in the party (index 0) and in storage (index 1).
        int[] counts = new int[]{0, 0};
        
        for (int i = 0; i < party.length; ++i) {
            if (party[i] != null) {
                ++counts[0];
            }
        }
        
        for (int i = 0; i < stored.length; ++i) {
            if (stored[i] != null) {
                ++counts[1];
            }
        }

        // Starts at 1 so the first pass builds the index maps and name lists before anything is
        // drawn.
        int refresh = 1;
        int[] cursor = new int[]{0, 0};
        // Keeps the storage cursor inside a nine-row window: cursor 12 with scroll 0 gives 12 - 0
        // > 8, so scroll becomes 4.
        int storedScroll = 0;
        int side = 0;
        int[] itemHeights = new int[]{20};
        int textColor = dialogBounds[4];
        int outlineColor = dialogBounds[5];
        int partyOffset = 0;
        int storedOffset = 0;
        int unusedCounter = 0;
        Object selectedActor = null;
        Object shownActor = null;

        while (exit == 0) {
        	GameUtils.startFrameDelay();
            Actor selected = null;

            // Resolved before input is handled, so the stats bar shows the row focused at the
            // start of the frame; on the first pass partyIndex still holds Java's default zeros
            // and reads slot 0 directly.
            if (cursor[side] >= 0) {
                if (side == 0 && partyIndex[cursor[side]] >= 0) {
                    selected = party[partyIndex[cursor[side]]];
                } else if (side == 1 && storedIndex[cursor[side]] >= 0) {
                    selected = stored[storedIndex[cursor[side]]];
                }
            }

            // Keys 64 or 4 toggle the focused column; the right soft key exits only in a frame
            // where neither of them is pressed.
            if (!GameCanvas2.isPressed(64) && !GameCanvas2.isPressed(4)) {
                if (GameCanvas2.isRightSoftPressed()) {
                    exit = 1;
                }
            } else {
                side = (side + 1) % 2;

                // The storage column cannot take focus while it has no entries.
                if (side == 1 && counts[1] <= 0) {
                    side = 0;
                }
            }
            
            if (counts[0] > 0) {
                // Adding the count before the modulo keeps negative values in range: a cursor of
                // -1 with 5 entries wraps to 4. An empty column gets -1 so the row lookups above
                // are skipped.
                cursor[0] = (cursor[0] + counts[0]) % counts[0];
            } else {
                cursor[0] = -1;
            }

            if (counts[1] > 0) {
                cursor[1] = (cursor[1] + counts[1]) % counts[1];
            } else {
                cursor[1] = -1;
            }

            if (cursor[1] - storedScroll > 8) {
                storedScroll = cursor[1] - 8;
            } else if (cursor[1] - storedScroll < 0) {
                storedScroll = cursor[1];
            }

            // Opens the action menu only for a focused row that maps to a non-null monster.
            if (GameCanvas2.isBackPressed()) {
                needsRedraw = true;
                int index = cursor[side];

                if (index >= 0 && side == 0 && partyIndex[index] >= 0 && party[partyIndex[index]] != null || index >= 0 && side == 1 && storedIndex[index] >= 0 && stored[storedIndex[index]] != null) {
                    int action = selectFromList(computeLayout(2, 3), depotActionLabels[side], (int[]) null, false);

                    if (action == 0 && side == 0) {
                        // On failure, a monster that isInParty gets one message. Otherwise a
                        // storage-full message follows, and buyItem(2) is offered while maxSlots
                        // is under 50; a successful purchase retries the move.
                        if (GameState.moveMonster(partyIndex[index], true)) {
                            refresh = 1;
                        } else if (GameState.isInParty(GameState.party[partyIndex[index]])) {
                            showTitledMessage("\u51fa\u6218\u5ba0\u7269\u65e0\u6cd5\u5b58\u5165\u4ed3\u5e93\uff01");
                        } else {
                            showTitledMessage("\u4ed3\u5e93\u6ee1\u4e86\u65e0\u6cd5\u5b58\u50a8\u66f4\u591a\u7684\u5ba0\u7269\u3002");
                            
                            if (GameState.maxSlots < 50 && GameState.buyItem(2)) {
                                GameState.moveMonster(partyIndex[index], true);
                                refresh = 1;
                            }
                        }
                    } else if (action == 0 && side == 1 && GameState.moveMonster(storedIndex[index], false)) {
                        refresh = 1;
                    } else if (action == 1) {
                        // Monsters that isInParty cannot be discarded; for the others,
                        // drawTextLine acts as the yes/no prompt, and a true result nulls the
                        // slot.
                        if (side == 0 && GameState.isInParty(party[partyIndex[index]])) {
                            showTitledMessage("\u51fa\u6218\u602a\u517d\u4e0d\u53ef\u4ee5\u4e22\u5f03\u3002");
                        } else if (side == 0 && drawTextLine(graphics, new StringBuffer().append("\u771f\u7684\u8981\u4e22\u5f03[").append(party[partyIndex[index]].name).append(" Lv").append(party[partyIndex[index]].level).append("]\u5417\uff1f").toString())) {
                            party[partyIndex[index]] = null;
                            --counts[side];
                            refresh = 1;
                        } else if (side == 1 && drawTextLine(graphics, new StringBuffer().append("\u771f\u7684\u8981\u4e22\u5f03[").append(stored[storedIndex[index]].name).append(" Lv").append(stored[storedIndex[index]].level).append("]\u5417\uff1f").toString())) {
                            stored[storedIndex[index]] = null;
                            --counts[side];
                            refresh = 1;
                        }
                    } else if (action == 2) {
                        // After viewing, compactStored runs and the lists are rebuilt, whichever
                        // side was viewed.
                        if (side == 0 && party[index] != null) {
                            selectPartyMember(party, index);
                        } else if (side == 1 && stored[index] != null) {
                            selectPartyMember(stored, index);
                        }

                        GameState.compactStored();
                        refresh = 1;
                    }
                }
            }

            // Rebuild: recount both sides, allocate name arrays of exactly that size, reset the
            // maps to -1, then pack them. For example, party {A, null, B} gives partyIndex {0, 2,
            // -1} and names {A, B}.
            if (refresh != 0) {
                refresh = 0;
                int fill = 0;
                counts[0] = 0;
                counts[1] = 0;

                for (int i = 0; i < party.length; ++i) {
                    if (party[i] != null) {
                        ++counts[0];
                    }
                }

                for (int i = 0; i < stored.length; ++i) {
                    if (stored[i] != null) {
                        ++counts[1];
                    }
                }

                partyNames[0] = new String[counts[0]];
                storedNames[0] = new String[counts[1]];

                // If storage has become empty, focus returns to the party column.
                if (counts[1] == 0) {
                    side = 0;
                }

                for (int i = 0; i < party.length; ++i) {
                    partyIndex[i] = -1;
                }

                for (int i = 0; i < party.length; ++i) {
                    if (party[i] != null) {
                        partyIndex[fill] = i;
                        partyNames[0][fill++] = party[i].name;
                    }
                }

                fill = 0;

                for (int i = 0; i < stored.length; ++i) {
                    storedIndex[i] = -1;
                }

                for (int i = 0; i < stored.length; ++i) {
                    if (stored[i] != null) {
                        storedIndex[fill] = i;
                        storedNames[0][fill++] = stored[i].name;
                    }
                }
            }
            
            drawRect(leftPanelBounds);
            drawRect(rightPanelBounds);
            drawRect(bottomBarBounds);
            // Builds labels such as the party label followed by "(3/5)", meaning 3 occupied of
            // party.length 5; storage shows its count over GameState.maxSlots.
            leftTabLabel[0] = new StringBuffer().append(depotLocationLabels[1]).append("(").append(counts[0]).append("/").append(party.length).append(")").toString();
            leftTabLabel[1] = new StringBuffer().append(depotLocationLabels[2]).append("(").append(counts[1]).append("/").append(GameState.maxSlots).append(")").toString();
            graphics.setColor(0x4639c6);
            drawOutlinedText(graphics, leftPanelBounds[0] + 10 + layoutOffsets[4] , leftPanelBounds[1] + 3 + layoutOffsets[5], textColor, outlineColor, leftTabLabel[0]);
            drawOutlinedText(graphics, rightPanelBounds[0] + 10 + layoutOffsets[4], rightPanelBounds[1] + 3 + layoutOffsets[5], textColor, outlineColor, leftTabLabel[1]);
            needsRedraw = true;
            // Each list is seeded with its own offset and cursor. Only the focused list (last
            // argument true) copies counter and savedCursorY back, so the other list keeps its
            // position.
            setOffset(partyOffset, cursor[0]);
            
            drawSelectableMenu(graphics, leftDetailBounds, partyNames, itemHeights, 0, false, null, side == 0);
            if (side == 0) {
                partyOffset = counter;
                cursor[0] = savedCursorY;
            }

            setOffset(storedOffset, cursor[1]);
            	 
            needsRedraw = true;
            drawSelectableMenu(graphics, rightDetailBounds, storedNames, itemHeights, 0,false, null, side == 1);

            if (side == 1) {
                storedOffset = counter;
                cursor[1] = savedCursorY;
            }

            if (selected != null) {
                // Each line is appended to the previous string, so mpLine holds name and level, HP
                // and MP, separated by <BR>.
                String nameLine = new StringBuffer().append(selected.name).append(" ").append("\u7b49\u7ea7\uff1a").append(selected.level).append("<BR>").toString();
                String hpLine = new StringBuffer().append(nameLine).append("\u751f\u547d\uff1a").append(selected.hp).append("<BR>").toString();
                String mpLine = new StringBuffer().append(hpLine).append("\u9b54\u6cd5\uff1a").append(selected.mp).append("<BR>").toString();
                
                showMessage(bottomBarBounds, mpLine, false);
            }
            // Flushes the finished frame, then waits out the rest of the frame time started by
            // startFrameDelay.
            canvas.flushBuffer();
            GameUtils.waitForDelay();
        }

    }
    
    /**
     * Edits the three battle slots. Each slot holds a party index, -1 for empty or -2 for locked.
     * The scene is painted once first as the backdrop.
     */
    public static void runFormationMenu() {
        if (GameMain.scene != null)
            GameMain.scene.paint(GameMain.getGraphics());

        int unusedState = 0;
        byte[] savedSlots = new byte[]{GameState.battleSlots[0], GameState.battleSlots[1],GameState.battleSlots[2]};
        int unusedIndex = 0;
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics graphics = canvas.getGraphics();
        int lineHeight = GameCanvas2.lineHeight;
        int exit = 0;
        int slot = 0;
        Object shownActor = null;
        Object nextActor = null;
        int unusedCount = 0;

        // Slots that point at an empty party entry become -1, so the drawing code never reads a
        // null actor through battleSlots.
        for(int i = 0; i < GameState.battleSlots.length; ++i) {
            if (GameState.battleSlots[i] >= 0 && GameState.party[GameState.battleSlots[i]] == null) {
            	GameState.battleSlots[i] = -1;
            }
        }

        if (GameState.warehouseExpanded && GameState.battleSlots[2] < 0) {
            GameState.battleSlots[2] = -1;
        }

        Object image = null;
        Object frame = null;
        int titleColor = 0xffffff;
        int outlineColor = 0;

        while(exit == 0) {
        	GameUtils.startFrameDelay();
            // The right soft key exits first; otherwise keys 1 or 64 move up and keys 16 or 4 move
            // down, and up wins if both are pressed.
            if (GameCanvas2.isRightSoftPressed()) {
                exit = 1;
            } else if (!GameCanvas2.isPressed(1) && !GameCanvas2.isPressed(64)) {
                if (GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4)) {
                    ++slot;
                }
            } else {
                --slot;
            }

            // Adding 3 before the modulo wraps -1 to 2 and 3 to 0.
            slot = (slot + 3) % 3;
            if (GameCanvas2.isBackPressed()) {

                int available = 0;

                // Eligible pets are among the first five party entries, are not already isInParty
                // and have hp above 0.
                for(int i = 0; i < 5; ++i) {
                    if (GameState.party[i] != null && !GameState.isInParty(GameState.party[i]) && GameState.party[i].hp > 0) {
                        ++available;
                    }
                }
                
                // A locked slot shows a message and calls buyItem(2). The slot is tested again
                // below rather than with else, so a slot that is no longer -2 goes on to the
                // chooser in the same press.
                if (GameState.battleSlots[slot] == -2) {
                	 showTitledMessage("\u8fd9\u4e2a\u6218\u6597\u4f4d\u7f6e\u88ab\u9501\u5b9a\uff0c\u65e0\u6cd5\u4f7f\u7528\u3002");
                	 if (!GameState.buyItem(2)) {
                     }
                }

                if (GameState.battleSlots[slot] != -2) {
                    // Option 0 carries value -2 (clear the slot); each further option carries its
                    // party index, so two eligible pets give arrays of length 3.
                    String[] labels = new String[available + 1];
                    int[] values = new int[available + 1];
                    labels[0] = "\u7a7a\u51fa\u8fd9\u4e2a\u4f4d\u7f6e";
                    values[0] = -2;
                    int next = 1;
                    int width = countLines(labels[0]);

                    for(int i = 0; i < 5; ++i) {
                        if (GameState.party[i] != null && !GameState.isInParty(GameState.party[i]) && GameState.party[i].hp > 0) {
                            labels[next] = new StringBuffer().append(GameState.party[i].name).append("HP").append(GameState.party[i].hp).append("MP").append(GameState.party[i].mp).toString();
                            values[next] = i;
                            if (width < countLines(labels[next])) {
                                width = countLines(labels[next]);
                            }

                            ++next;
                        }
                    }
                    int choice = selectFromList(computeLayout(width, labels.length), labels, values, false);

                    // A non-negative choice is stored as the slot's party index; -2 clears the
                    // slot; any other negative result leaves the slot as it was.
                    if (choice >= 0) {
                        GameState.battleSlots[slot] = (byte)choice;
                    } else if (choice == -2) {
                        byte previous = GameState.battleSlots[slot];

                        // -99 marks that another slot still holds a pet
                        for(int i = 0; i < GameState.battleSlots.length; ++i) {
                            if (GameState.battleSlots[i] >= 0 && i != slot) {
                                previous = -99;
                                break;
                            }
                        }

                        // Clearing is refused when no other slot holds a pet: a message is shown
                        // and the slot gets its previous value back.
                        if (previous != -99) {
                        	showTitledMessage("\u81f3\u5c11\u9700\u8981\u4e00\u4e2a\u51fa\u6218\u5ba0\u7269\u3002");
                            GameState.battleSlots[slot] = (byte)previous;
                        } else {
                            GameState.battleSlots[slot] = -1;
                        }
                    }
                }

                Object released = null;
                Object cleared = null;
            }

            // Runs every frame, so only actors that isInParty keep a sprite while the screen is
            // open.
            for(int i = 0; i < 5; ++i) {
                if (GameState.party[i] != null && !GameState.isInParty(GameState.party[i])) {
                	GameState.party[i].disposeSprite();
                }
            }

            drawPanel(0, 0, GameCanvas2.screenWidth, 41);
            int rowY = 40;
            // Centers a title four characters wide: a screen width of 240 with charWidth 12 gives
            // x = 96.
            drawOutlinedText(graphics, (GameCanvas2.screenWidth - GameCanvas2.charWidth * 4) / 2, 5, titleColor, outlineColor, battleMenuLabels[0]);

            for(int row = 0; row < 3; ++row) {
                boolean plainLabel = true;
                int textX = (GameCanvas2.screenWidth - GameCanvas2.charWidth * 4) / 2;
                // Vertically centers one text line in a 50-pixel band below the row's top.
                int textY = rowY + (50 - lineHeight) / 2;

                drawPanel(0, rowY, GameCanvas2.screenWidth, 95);

                String label;
                if (GameState.battleSlots[row] == -2) {
                	  label = battleMenuLabels[1];
                } else if (GameState.battleSlots[row] == -1) {
                    label = battleMenuLabels[2];
                } else {
                    plainLabel = false;
                    Actor actor = GameState.party[GameState.battleSlots[row]];
                    label = actor.name;
                    // Draws a filled ellipse under the sprite of the focused row.
                    if (slot == row) {
                        graphics.setColor(0x4639c6);
                        graphics.fillArc(10 + layoutOffsets[9] + itemCounts[5] , rowY + 45 + layoutOffsets[3], 40 + layoutOffsets[2], lineHeight * 1, 0, 360);
                    }

                    // Sprites are created lazily, because the per-frame loop above may have
                    // disposed them.
                    if (actor.sprite == null) {
                    	actor.createSprite();
                    	actor.sprite.flipX = false;
                    }
                    
                    // Each pass draws animation 0 and then advances it by one frame, so the idle
                    // animation plays at the loop's frame rate.
                    actor.sprite.setAnimation(0, false);
                    actor.sprite.drawSprite(graphics, 30 + layoutOffsets[2], rowY + 50 + layoutOffsets[15]);
                    if(actor.sprite != null)
                    actor.sprite.advanceFrame();

                    // Name, HP and MP are drawn at x 65 + layoutOffsets[3] = 85, one lineHeight
                    // apart, with current and maximum values.
                    textX = 65;
                    int nameY = rowY + 5;
                    drawOutlinedText(graphics, textX + layoutOffsets[3], nameY + layoutOffsets[4], 16770618, outlineColor, label);
                    int hpY = nameY + lineHeight;
                	drawOutlinedText(graphics, textX + layoutOffsets[3], hpY + layoutOffsets[4], 16770618, outlineColor, new StringBuffer().append("\u751f\u547d:").append(actor.hp).append("/").append(actor.maxHp).toString());
                    textY = hpY + lineHeight;
                    drawOutlinedText(graphics, textX + layoutOffsets[3], textY + layoutOffsets[4], 16770618, outlineColor, new StringBuffer().append("\u9b54\u6cd5:").append(actor.mp).append("/").append(actor.maxMp).toString());
                }

                // Empty and locked rows draw only their label; when focused, the highlight is a
                // rectangle exactly as wide as the label in smallFont.
                if (plainLabel) {
                    if (slot == row) {
                        graphics.setColor(0x4639c6);
                        graphics.fillRect(textX, textY, GameCanvas2.smallFont.stringWidth(label), lineHeight + 1);
                    }

                    drawOutlinedText(graphics, textX, textY, 16770618, outlineColor, label);
                }

                // Row pitch is 60 + 33 + 0 = 93 pixels, while each panel is drawn 95 high, so
                // consecutive panels overlap by 2.
                rowY += 60 + layoutOffsets[18] + itemCounts[6];
            }
            canvas.flushBuffer();
            GameUtils.waitForDelay();
        }

        // On exit every party sprite is released, including those of slotted actors.
        for(int i = 0; i < 5; ++i) {
            if (GameState.party[i] != null) {
            	GameState.party[i].disposeSprite();
            }
        }

        Object finished = null;
    }

    /**
     * Builds a markup string from the item's name, description and value and passes it to
     * showMessage with true; the getItemKind result is not used.
     */
    public static void showAchievementDialog(int achievementId) {
        String name = ItemData.getItemName(achievementId);
        String description = ItemData.getItemDescription(achievementId);
        ItemData.getItemKind(achievementId);
        int points = ItemData.getItemValue(achievementId);
        showMessage(
                computeLayout(10, 10),
                new StringBuffer()
                        .append("<CENTER><FONT=3>")
                        .append(name)
                        .append("<FONT=0><LEFT><BR>")
                        .append(description)
                        .append("<BR><CENTER><FONT=3>\u8fbe\u6210\uff01\u6210\u5c31\u79ef\u5206+")
                        .append(points)
                        .toString(),
                        true
        );
    }
    
    /**
     * Returns the party index of the chosen pet, or selectFromList's non-index result. Entries
     * start with "*" when isInParty and a space otherwise, so a pet named Foo at level 7 in the
     * party reads "*FooLv7".
     */
    public static int selectPetFromList() {
        String[] names;
        if (GameMain.scene != null)
            GameMain.scene.paint(GameMain.getGraphics());
        // The list is at least 5 wide and widens to the longest entry, whose length is passed to
        // computeLayout.
        int maxWidth = 5;
        int partyCount = 0;
        for (int j = 0; j < GameState.party.length; j++) {
            if (GameState.party[j] != null)
                partyCount++;
        }
        int i = 0;
        // Packed party indexes of the non-null entries; these are the values selectFromList
        // returns.
        int[] params = new int[partyCount];
        for (int k = 0; k < GameState.party.length; k++) {
            if (GameState.party[k] != null)
                params[i++] = k;
        }
        names = new String[params.length];
        for (int m = 0; m < names.length; m++) {
            if (params[m] >= 0) {
                if (GameState.isInParty(GameState.party[params[m]])) {
                    names[m] = "*";
                } else {
                    names[m] = " ";
                }
                names[m] = new StringBuffer().append(names[m]).append(GameState.party[params[m]].name).append("Lv").append(GameState.party[params[m]].level).toString();
            }
            if (maxWidth < names[m].length())
                maxWidth = names[m].length();
        }
        return selectFromList(computeLayout(maxWidth, names.length), names, params, false);
    }

    /**
     * Repaints the scene, draws the prompt box at x = 55 + 5 + 8 = 68, y = 68, then asks for a
     * pet. A valid index runs runEvolution and asks again; only -1 ends the loop, and any other
     * negative result just asks again.
     */
    public static void runEvolveMenu() {
        boolean z = false;
        int sel = 0;
        while (!z) {
            GameMain.scene.paint(GameMain.getGraphics());
            drawRect(commandBoxBounds);
            drawOutlinedText(
                    GameMain.getGraphics(),
                    commandBoxBounds[0] + layoutOffsets[5] + 8,
                    commandBoxBounds[1] + layoutOffsets[5] + 3,
                    commandBoxBounds[4] + 10,
                    commandBoxBounds[5],
                    "\u8981\u8fdb\u5316\u54ea\u53ea\u5ba0\u7269\uff1f"
            );
            int selectedPet = selectPetFromList();
            if (selectedPet >= 0)
                runEvolution(GameState.party[selectedPet]);
            else if (selectedPet == -1)
                z = true;
            GameMain.getCanvas().flushBuffer();
        }
    }

}
