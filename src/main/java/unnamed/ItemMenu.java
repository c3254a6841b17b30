/*
 * Draws and drives the equipment screen and the shop, one frame per paint call. Each paint method
 * first consumes at most one navigation or soft-key flag on the owning canvas, then draws, then
 * handles a fire press, clearing every flag it reads so that a held key acts once. Stock counts
 * for four weapons, four armors and two potions sit in the first slot of each inner array and are
 * shared by both screens, so buying in the shop adds to what the equipment screen lists. tab picks
 * the category and cursor the item within it; both return to 0 whenever either screen is left.
 * Equipping and drinking change the owner's attack, defense, HP and MP, and a single reused buffer
 * carries the status or description text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu {
    /**
     * Weapon i keeps its stock count in element [i][0], is drawn as icon i, and when equipped sets
     * weaponIndex to i + 1.
     */
    public byte[][] weapons;
    /**
     * Armor i keeps its stock in [i][0], is drawn as icon i + 4, and when equipped sets armorIndex
     * to i + 1, which is worth 2 * (i + 1) defense.
     */
    public byte[][] armors;
    /**
     * Two potion stocks in [i][0], drawn as icons 8 and 9; slot 0 restores HP and slot 1 restores
     * MP, 20 points each.
     */
    public byte[][] potions;
    /**
     * One buffer is reused for every status and description line, and each writer empties it
     * before appending.
     */
    public StringBuffer message;
    /**
     * On the equipment screen the message is drawn and counted up only while this is below 10, so
     * the starting value of 11 keeps it hidden until an action sets it to 0.
     */
    public byte messageTimer = 11;
    /**
     * Category index: 0 weapons, 1 armors, 2 potions; in the shop 3 is the exit entry.
     */
    public byte tab;
    /**
     * Item index inside the current tab: 0 to 3, or 0 to 1 on the potion tab.
     */
    public byte cursor;
    /**
     * Canvas whose key flags are read and cleared here and whose stats, gold and state are
     * changed.
     */
    public MainCanvas owner;

    public ItemMenu(MainCanvas owner) {
        this.owner = owner;
        this.message = new StringBuffer();
        this.weapons = new byte[4][1];
        this.armors = new byte[4][1];
        this.potions = new byte[2][1];

        // Every item starts with a stock of 2; the i < 2 guard keeps the loop inside the two-entry
        // potion array.
        for(int i = 0; i < 4; ++i) {
            this.weapons[i][0] = 2;
            this.armors[i][0] = 2;
            if(i < 2) {
                this.potions[i][0] = 2;
            }
        }

    }

    // Attack bonus granted by the weapon with the given equip index.
    private static int weaponBonus(int index) {
        // These values must match the amounts added on equip: indices 1 and 2 give 2 and 4 through
        // the shift, 3 and 4 give 9 and 16, and index 0, where nothing is equipped, gives 0.
        switch(index) {
        case 3:
            return 9;
        case 4:
            return 16;
        default:
            return index << 1;
        }
    }

    /**
     * One frame of the equipment screen: it handles one navigation or back press, draws the tab
     * labels and the stocked items, applies a fire press, then draws the timed message and the
     * soft-key labels.
     */
    public final void paintEquipment(Graphics g) {
        MainCanvas.drawPanel(g, 0, 0, 176, 208);
        // x and y mark the next free grid cell; the item loops below advance them.
        int x = 50;
        int y = 40;
        g.setColor(0);
        // A black divider at x 40 separates the tab labels on the left from the item grid.
        g.drawLine(40, 30, 40, 168);
        g.setColor(-1);
        // Back leaves the screen. In state 5 it returns the battle to state 0; otherwise it sets
        // state 3. The early return skips drawing for this frame.
        if(this.owner.softKeyRightHeld) {
            this.owner.softKeyRightHeld = false;
            if(this.owner.state == 5) {
                this.owner.battle.state = 0;
                this.cursor = this.tab = 0;
                this.messageTimer = 11;
                return;
            } else {
                this.owner.state = 3;
                this.cursor = this.tab = 0;
                this.messageTimer = 11;
                return;
            }
        } else if(this.owner.leftHeld) {
            this.owner.leftHeld = false;
            --this.tab;
            this.tab = (byte)(this.tab < 0?2:this.tab);
            this.cursor = 0;
        } else if(this.owner.rightHeld) {
            this.owner.rightHeld = false;
            ++this.tab;
            this.tab = (byte)(this.tab > 2?0:this.tab);
            this.cursor = 0;
        } else {
            int i;
            // Up moves to the nearest stocked item at or above the decremented cursor, and below 0
            // it wraps to the last stocked item. With weapon stocks {2,0,0,2} and cursor 3, the
            // cursor becomes 2, the scan finds 2 and 1 empty and lands on 0; from 0 it wraps and
            // lands on 3.
            if(this.owner.upHeld) {
                this.owner.upHeld = false;
                --this.cursor;
                switch(this.tab) {
                case 0:
                    if(this.cursor < 0) {
                        for(i = this.weapons.length - 1; i >= 0; --i) {
                            if(this.weapons[i][0] > 0) {
                                this.cursor = (byte)i;
                                break;
                            }
                        }
                    } else {
                        for(i = this.cursor; i >= 0; --i) {
                            if(this.weapons[i][0] > 0) {
                                this.cursor = (byte)i;
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    if(this.cursor < 0) {
                        for(i = this.armors.length - 1; i >= 0; --i) {
                            if(this.armors[i][0] > 0) {
                                this.cursor = (byte)i;
                                break;
                            }
                        }
                    } else {
                        for(i = this.cursor; i >= 0; --i) {
                            if(this.armors[i][0] > 0) {
                                this.cursor = (byte)i;
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    // With only two slots, up moves to the other potion when that one is stocked
                    // and otherwise stays on the stocked one.
                    if(this.cursor < 0) {
                        if(this.potions[1][0] > 0) {
                            this.cursor = 1;
                        } else {
                            this.cursor = 0;
                        }
                    } else if(this.potions[0][0] > 0) {
                        this.cursor = 0;
                    } else {
                        this.cursor = 1;
                    }
                }
            } else if(this.owner.downHeld) {
                // Down moves to the next stocked item after the cursor, wrapping round through
                // index 0, and each break leaves the switch once a target is found. With stocks
                // {2,0,2,0}, cursor 0 skips 1 and goes to 2, and from 2 it skips 3 and returns to
                // 0; if no other item is stocked the cursor stays where it is.
                this.owner.downHeld = false;
                switch(this.tab) {
                case 0:
                    if(this.cursor == 0) {
                        if(this.weapons[1][0] > 0) {
                            this.cursor = 1;
                            break;
                        }

                        if(this.weapons[2][0] > 0) {
                            this.cursor = 2;
                            break;
                        }

                        if(this.weapons[3][0] > 0) {
                            this.cursor = 3;
                            break;
                        }
                    }

                    if(this.cursor == 1) {
                        if(this.weapons[2][0] > 0) {
                            this.cursor = 2;
                            break;
                        }

                        if(this.weapons[3][0] > 0) {
                            this.cursor = 3;
                            break;
                        }

                        if(this.weapons[0][0] > 0) {
                            this.cursor = 0;
                            break;
                        }
                    }

                    if(this.cursor == 2) {
                        if(this.weapons[3][0] > 0) {
                            this.cursor = 3;
                            break;
                        }

                        if(this.weapons[0][0] > 0) {
                            this.cursor = 0;
                            break;
                        }

                        if(this.weapons[1][0] > 0) {
                            // No break is needed here: the cursor is now 1, so the following
                            // cursor == 3 test fails and the switch ends at its break.
                            this.cursor = 1;
                        }
                    }

                    if(this.cursor == 3) {
                        if(this.weapons[0][0] > 0) {
                            this.cursor = 0;
                        } else if(this.weapons[1][0] > 0) {
                            this.cursor = 1;
                        } else if(this.weapons[2][0] > 0) {
                            this.cursor = 2;
                        }
                    }
                    break;
                case 1:
                    if(this.cursor == 0) {
                        if(this.armors[1][0] > 0) {
                            this.cursor = 1;
                            break;
                        }

                        if(this.armors[2][0] > 0) {
                            this.cursor = 2;
                            break;
                        }

                        if(this.armors[3][0] > 0) {
                            this.cursor = 3;
                            break;
                        }
                    }

                    if(this.cursor == 1) {
                        if(this.armors[2][0] > 0) {
                            this.cursor = 2;
                            break;
                        }

                        if(this.armors[3][0] > 0) {
                            this.cursor = 3;
                            break;
                        }

                        if(this.armors[0][0] > 0) {
                            this.cursor = 0;
                            break;
                        }
                    }

                    if(this.cursor == 2) {
                        if(this.armors[3][0] > 0) {
                            this.cursor = 3;
                            break;
                        }

                        if(this.armors[0][0] > 0) {
                            this.cursor = 0;
                            break;
                        }

                        if(this.armors[1][0] > 0) {
                            this.cursor = 1;
                        }
                    }

                    if(this.cursor == 3) {
                        if(this.armors[0][0] > 0) {
                            this.cursor = 0;
                        } else if(this.armors[1][0] > 0) {
                            this.cursor = 1;
                        } else if(this.armors[2][0] > 0) {
                            this.cursor = 2;
                        }
                    }
                    break;
                case 2:
                    // Down on potions mirrors up: it moves to the other slot when that one is
                    // stocked and otherwise stays on, or returns to, the stocked slot.
                    ++this.cursor;
                    if(this.cursor > 1) {
                        if(this.potions[0][0] > 0) {
                            this.cursor = 0;
                        } else {
                            this.cursor = 1;
                        }
                    } else if(this.potions[1][0] > 0) {
                        this.cursor = 1;
                    } else {
                        this.cursor = 0;
                    }
                }
            }
        }

        // The selected tab's label is drawn red and the others white, because setColor(-1) sets
        // every colour bit.
        if(this.tab == 0) {
            g.setColor(16711680);
        }

        g.drawString("\u6b66\u5668", 5, 30, 20);
        if(this.tab == 1) {
            g.setColor(16711680);
        } else {
            g.setColor(-1);
        }

        g.drawString("\u9632\u5177", 5, 60, 20);
        if(this.tab == 2) {
            g.setColor(16711680);
        } else {
            g.setColor(-1);
        }

        g.drawString("\u836f\u54c1", 5, 90, 20);
        g.setColor(-1);
        int i;
        switch(this.tab) {
        case 0:
            // Only stocked items are drawn, packed into two columns at x 50 and 110; once x passes
            // 120 it returns to 50 and drops one 40-pixel row, so the third stocked weapon sits at
            // (50, 80).
            for(i = 0; i < this.weapons.length; ++i) {
                if(this.weapons[i][0] > 0) {
                    // Icon 10 is drawn first, under the item whose index equals the cursor, so the
                    // highlight sits at the packed cell of that item.
                    if(this.cursor == i) {
                        MainCanvas.drawIcon(g, 10, x, y);
                    }

                    MainCanvas.drawIcon(g, i, x, y);
                    MainCanvas.drawNumber(g, this.weapons[i][0], x + 24, y);
                    x += 60;
                    if(x > 120) {
                        x = 50;
                        y += 40;
                    }
                }
            }
            break;
        case 1:
            for(i = 0; i < this.armors.length; ++i) {
                if(this.armors[i][0] > 0) {
                    if(this.cursor == i) {
                        MainCanvas.drawIcon(g, 10, x, y);
                    }

                    MainCanvas.drawIcon(g, i + 4, x, y);
                    MainCanvas.drawNumber(g, this.armors[i][0], x + 24, y);
                    x += 60;
                    if(x > 120) {
                        x = 50;
                        y += 40;
                    }

                    g.setColor(-1);
                }
            }
            break;
        case 2:
            // With both potions stocked, the frame follows the cursor's cell. With one, the frame
            // takes the first cell, which is where a lone stocked potion is drawn.
            if(this.potions[0][0] > 0 && this.potions[1][0] > 0) {
                if(this.cursor == 0) {
                    MainCanvas.drawIcon(g, 10, 50, 40);
                } else {
                    MainCanvas.drawIcon(g, 10, 110, 40);
                }
            } else if(this.potions[0][0] > 0 || this.potions[1][0] > 0) {
                MainCanvas.drawIcon(g, 10, 50, 40);
            }

            // While drawing, a lone stocked potion forces the cursor onto its own slot, so fire
            // acts on the potion that is shown.
            for(i = 0; i < this.potions.length; ++i) {
                if(this.potions[i][0] > 0) {
                    if(this.potions[0][0] == 0) {
                        this.cursor = 1;
                    }

                    if(this.potions[1][0] == 0) {
                        this.cursor = 0;
                    }

                    MainCanvas.drawIcon(g, i + 8, x, 40);
                    MainCanvas.drawNumber(g, this.potions[i][0], x + 24, 40);
                    x += 60;
                }
            }
        }

        // Fire is read after the grid is drawn, so a potion used this frame still shows its old
        // count until the next frame.
        if(this.owner.fireHeld) {
            this.owner.fireHeld = false;
            switch(this.tab) {
            case 0:
                // Equipping needs a nonzero stock but does not use it up. The old weapon's bonus
                // is taken off before the new one is added, so moving from weaponIndex 3 to the
                // fourth weapon changes attack by -9 + 16 = +7.
                if(this.cursor == 0 && this.weapons[0][0] != 0) {
                    this.messageTimer = 0;
                    this.owner.attack -= weaponBonus(this.owner.weaponIndex);
                    this.owner.attack += 2;
                    this.owner.weaponIndex = 1;
                    this.message.delete(0, this.message.length());
                    this.message.append("\u5df2\u88c5\u5907.");
                } else if(this.cursor == 1 && this.weapons[1][0] != 0) {
                    this.messageTimer = 0;
                    this.owner.attack -= weaponBonus(this.owner.weaponIndex);
                    this.owner.attack += 4;
                    this.owner.weaponIndex = 2;
                    this.message.delete(0, this.message.length());
                    this.message.append("\u5df2\u88c5\u5907.");
                } else if(this.cursor == 2 && this.weapons[2][0] != 0) {
                    this.messageTimer = 0;
                    this.owner.attack -= weaponBonus(this.owner.weaponIndex);
                    this.owner.attack += 9;
                    this.owner.weaponIndex = 3;
                    this.message.delete(0, this.message.length());
                    this.message.append("\u5df2\u88c5\u5907.");
                } else if(this.cursor == 3 && this.weapons[3][0] != 0) {
                    this.messageTimer = 0;
                    this.owner.attack -= weaponBonus(this.owner.weaponIndex);
                    this.owner.attack += 16;
                    this.owner.weaponIndex = 4;
                    this.message.delete(0, this.message.length());
                    this.message.append("\u5df2\u88c5\u5907.");
                }
                break;
            case 1:
                // Armor follows the same swap with a bonus of 2 * armorIndex, so moving from
                // armorIndex 1 to the third armor changes defense by -2 + 6 = +4.
                if(this.cursor == 0 && this.armors[0][0] != 0) {
                    this.messageTimer = 0;
                    this.owner.defense -= this.owner.armorIndex << 1;
                    this.owner.defense += 2;
                    this.owner.armorIndex = 1;
                    this.message.delete(0, this.message.length());
                    this.message.append("\u5df2\u88c5\u5907.");
                } else if(this.cursor == 1 && this.armors[1][0] != 0) {
                    this.messageTimer = 0;
                    this.owner.defense -= this.owner.armorIndex << 1;
                    this.owner.defense += 4;
                    this.owner.armorIndex = 2;
                    this.message.delete(0, this.message.length());
                    this.message.append("\u5df2\u88c5\u5907.");
                } else if(this.cursor == 2 && this.armors[2][0] != 0) {
                    this.messageTimer = 0;
                    this.owner.defense -= this.owner.armorIndex << 1;
                    this.owner.defense += 6;
                    this.owner.armorIndex = 3;
                    this.message.delete(0, this.message.length());
                    this.message.append("\u5df2\u88c5\u5907.");
                } else if(this.cursor == 3 && this.armors[3][0] != 0) {
                    this.messageTimer = 0;
                    this.owner.defense -= this.owner.armorIndex << 1;
                    this.owner.defense += 8;
                    this.owner.armorIndex = 4;
                    this.message.delete(0, this.message.length());
                    this.message.append("\u5df2\u88c5\u5907.");
                }
                break;
            case 2:
                // Potions are used up: one unit is removed and HP (slot 0) or MP (slot 1) rises by
                // 20, capped at the maximum; at 95 of 100 HP the result is 100.
                if(this.cursor == 0) {
                    if(this.potions[0][0] > 0) {
                        this.messageTimer = 0;
                        --this.potions[0][0];
                        this.owner.hpCurrent += 20;
                        if(this.owner.hpCurrent > this.owner.hpMax) {
                            this.owner.hpCurrent = this.owner.hpMax;
                        }

                        this.message.delete(0, this.message.length());
                        this.message.append("\u4f53\u529b\u63d0\u5347.");
                    }
                } else if(this.cursor == 1 && this.potions[1][0] > 0) {
                    this.messageTimer = 0;
                    --this.potions[1][0];
                    this.owner.mpCurrent += 20;
                    if(this.owner.mpCurrent > this.owner.mpMax) {
                        this.owner.mpCurrent = this.owner.mpMax;
                    }

                    this.message.delete(0, this.message.length());
                    this.message.append("\u7075\u529b\u63d0\u5347.");
                }
            }

            // In battle (state 5) the press returns the battle to state 0 only when the timer is
            // above 9, that is when no action succeeded on this press and no earlier message is
            // still showing; a successful action has just set the timer to 0, which keeps the menu
            // open.
            if(this.owner.state == 5 && this.messageTimer > 9) {
                this.owner.battle.state = 0;
            }
        }

        // The count runs after fire, so a message set this frame starts at 1 and is drawn for nine
        // frames, at values 1 to 9, before the timer stops at 10.
        if(this.messageTimer < 10) {
            ++this.messageTimer;
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(16711680);
        if(this.messageTimer < 10) {
            // The message is centred: x = (176 - textUnit * length) >> 1, because subtraction
            // binds tighter than the shift; with a unit of 12 and 5 characters, x is 58.
            g.drawString(this.message.toString(), 176 - MainCanvas.textUnit * this.message.length() >> 1, 168, 20);
        }

        g.setColor(-1);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the two soft-key labels to the
        // lower corners.
        g.drawString(MainCanvas.buttonLabels[0], 3, 204, 36);
        g.drawString(MainCanvas.buttonLabels[1], 173, 204, 40);
    }

    /**
     * One frame of the shop: each navigation press reloads the description of the highlighted
     * item, every item of a tab is listed with its price whether stocked or not, and fire buys one
     * unit or, on tab 3, exits to state 3.
     */
    public final void paintShop(Graphics g) {
        MainCanvas.drawPanel(g, 0, 0, 176, 208);
        int x = 50;
        int y = 40;
        g.setColor(0);
        g.drawLine(40, 30, 40, 168);
        g.setColor(-1);
        // Every navigation press puts the newly highlighted item's description into the message;
        // the tab wraps through 0 to 3.
        if(this.owner.leftHeld) {
            this.owner.leftHeld = false;
            --this.tab;
            this.tab = (byte)(this.tab < 0?3:this.tab);
            this.cursor = 0;
            this.showItemInfo();
        } else if(this.owner.rightHeld) {
            this.owner.rightHeld = false;
            ++this.tab;
            this.tab = (byte)(this.tab > 3?0:this.tab);
            this.cursor = 0;
            this.showItemInfo();
        } else if(this.owner.upHeld) {
            this.owner.upHeld = false;
            --this.cursor;
            // Up wraps to the last slot: 1 on the two-potion tab and 3 on the others, the exit tab
            // included.
            if(this.cursor < 0) {
                if(this.tab == 2) {
                    this.cursor = 1;
                } else {
                    this.cursor = 3;
                }
            }

            this.showItemInfo();
        } else if(this.owner.downHeld) {
            this.owner.downHeld = false;
            ++this.cursor;
            if(this.tab != 2) {
                this.cursor = this.cursor > 3?0:this.cursor;
            } else {
                this.cursor = this.cursor > 1?0:this.cursor;
            }

            this.showItemInfo();
        }

        if(this.tab == 0) {
            g.setColor(16711680);
        }

        g.drawString("\u6b66\u5668", 5, 30, 20);
        if(this.tab == 1) {
            g.setColor(16711680);
        } else {
            g.setColor(-1);
        }

        g.drawString("\u9632\u5177", 5, 55, 20);
        if(this.tab == 2) {
            g.setColor(16711680);
        } else {
            g.setColor(-1);
        }

        g.drawString("\u836f\u6c34", 5, 80, 20);
        if(this.tab == 3) {
            g.setColor(16711680);
        } else {
            g.setColor(-1);
        }

        g.drawString("\u9000\u51fa", 5, 105, 20);
        g.setColor(-1);
        // The player's gold is shown beneath the tab labels.
        g.drawString("\u94b1:", 5, 130, 20);
        MainCanvas.drawNumber(g, this.owner.gold, 10, 150);
        switch(this.tab) {
        case 0:
            for(int i = 0; i < this.weapons.length; ++i) {
                if(this.cursor == i) {
                    MainCanvas.drawIcon(g, 10, x, y);
                }

                MainCanvas.drawIcon(g, i, x, y);
                // Prices are computed, not stored: weapon i costs 20 + 20 * i, which gives 20, 40,
                // 60 and 80, and the purchase check below uses the same formula.
                MainCanvas.drawNumber(g, 20 + 20 * i, x + 24, y + 4);
                x += 60;
                if(x > 120) {
                    x = 50;
                    y += 40;
                }
            }
            break;
        case 1:
            for(int i = 0; i < this.armors.length; ++i) {
                if(this.cursor == i) {
                    MainCanvas.drawIcon(g, 10, x, y);
                }

                MainCanvas.drawIcon(g, i + 4, x, y);
                // Armor i costs 20 + 10 * i, so 20, 30, 40 and 50.
                MainCanvas.drawNumber(g, 20 + 10 * i, x + 24, y + 4);
                x += 60;
                if(x > 120) {
                    x = 50;
                    y += 40;
                }
            }
            break;
        case 2:
            if(this.cursor == 0) {
                MainCanvas.drawIcon(g, 10, 50, 40);
            } else {
                MainCanvas.drawIcon(g, 10, 110, 40);
            }

            for(int i = 0; i < this.potions.length; ++i) {
                MainCanvas.drawIcon(g, i + 8, x, 40);
                // Both potions cost a flat 10.
                MainCanvas.drawNumber(g, 10, x + 24, 44);
                x += 60;
            }
        }

        if(this.owner.fireHeld) {
            this.owner.fireHeld = false;
            switch(this.tab) {
            case 0:
                // A purchase adds one to the stock shared with the equipment screen and deducts
                // the price; when gold is short only the refusal message is set. With 50 gold the
                // second weapon (40) sells and leaves 10, while the third (60) is refused.
                if(this.cursor < 4) {
                    if(this.owner.gold >= 20 + this.cursor * 20) {
                        ++this.weapons[this.cursor][0];
                        this.owner.gold -= 20 + this.cursor * 20;
                        this.messageTimer = 0;
                        this.message.delete(0, this.message.length());
                        this.message.append("\u8d2d\u4e70\u6210\u529f");
                    } else {
                        this.messageTimer = 0;
                        this.message.delete(0, this.message.length());
                        this.message.append("\u4f59\u989d\u4e0d\u8db3");
                    }
                }
                break;
            case 1:
                if(this.cursor < 4) {
                    if(this.owner.gold >= 20 + this.cursor * 10) {
                        ++this.armors[this.cursor][0];
                        this.owner.gold -= 20 + this.cursor * 10;
                        this.messageTimer = 0;
                        this.message.delete(0, this.message.length());
                        this.message.append("\u8d2d\u4e70\u6210\u529f");
                    } else {
                        this.messageTimer = 0;
                        this.message.delete(0, this.message.length());
                        this.message.append("\u4f59\u989d\u4e0d\u8db3");
                    }
                }
                break;
            case 2:
                if(this.cursor < 2) {
                    if(this.owner.gold >= 10) {
                        ++this.potions[this.cursor][0];
                        this.owner.gold -= 10;
                        this.messageTimer = 0;
                        this.message.delete(0, this.message.length());
                        this.message.append("\u8d2d\u4e70\u6210\u529f");
                    } else {
                        this.messageTimer = 0;
                        this.message.delete(0, this.message.length());
                        this.message.append("\u4f59\u989d\u4e0d\u8db3");
                    }
                }
                break;
            case 3:
                // Fire on the exit tab returns the canvas to state 3 and resets tab, cursor and
                // timer for the next visit.
                this.owner.state = 3;
                this.cursor = this.tab = 0;
                this.messageTimer = 11;
            }
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(16711680);
        // The shop draws the message every frame without consulting messageTimer, so a description
        // or purchase result stays until another one replaces it.
        g.drawString(this.message.toString(), 176 - MainCanvas.textUnit * this.message.length() >> 1, 168, 20);
        g.setColor(-1);
        g.drawString(MainCanvas.buttonLabels[0], 3, 204, 36);
    }

    // Puts the description of the highlighted shop item into the message.
    private void showItemInfo() {
        this.messageTimer = -20;
        this.message.delete(0, this.message.length());
        // The text is chosen by tab and cursor; on tab 3, or at a potion cursor other than 0 or 1,
        // the message is left empty.
        switch(this.tab) {
        case 0:
            switch(this.cursor) {
            case 0:
                this.message.append("\u9b3c\u9e23:\u52a0\u653b\u51fb2");
                break;
            case 1:
                this.message.append("\u9f99\u541f:\u52a0\u653b\u51fb4");
                break;
            case 2:
                this.message.append("\u5e7d\u51a5\u5251:\u52a0\u653b\u51fb9");
                break;
            case 3:
                this.message.append("\u9b54\u795e\u5251:\u52a0\u653b\u51fb16");
                break;
            }
            return;
        case 1:
            switch(this.cursor) {
            case 0:
                this.message.append("\u9ebb\u5e03\u8863\uff1a\u589e\u52a0\u9632\u5fa1\u529b2");
                break;
            case 1:
                this.message.append("\u76ae\u7532\uff1a\u589e\u52a0\u9632\u5fa1\u529b4");
                break;
            case 2:
                this.message.append("\u9752\u4e1d\u7532\uff1a\u589e\u52a0\u9632\u5fa1\u529b6");
                break;
            case 3:
                this.message.append("\u7384\u6b66\u94e0\uff1a\u589e\u52a0\u9632\u5fa1\u529b8");
                break;
            }
            return;
        case 2:
            switch(this.cursor) {
            case 0:
                this.message.append("\u7ea2\u836f\u6c34\uff1a\u589e\u52a020\u751f\u547d");
                return;
            case 1:
                this.message.append("\u84dd\u836f\u6c34\uff1a\u589e\u52a020\u9b54\u6cd5");
                return;
            default:
                return;
            }
        }
    }
}
