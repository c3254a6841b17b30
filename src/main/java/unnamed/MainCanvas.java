/*
 * Runs a small tile-based role-playing game on a full-screen 176x208 canvas. A thread started by
 * the constructor loops about every 40 ms: it moves the hero while the world screen is up and then
 * requests a repaint. paint draws the screen chosen by the byte field state, and for some screens
 * it also advances the splash timer, the three-step loading sequence, dialog pages and the ending
 * animation. Key events set held-direction flags, move menu cursors and switch states. Walking
 * into a non-zero collision cell passes its value to onEvent, which plays story dialogs, changes
 * maps, opens the ItemMenu shop screen or starts a Battle; story progress lives in storyStep and
 * is saved to a record store.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import src.GameMidlet;

public final class MainCanvas extends FullCanvas
  implements Runnable
{
  /**
   * All text uses this small proportional font. textUnit is half the pixel width of
   * buttonLabels[0], and centering code computes x as (176 - n * textUnit) >> 1 for a string n
   * units wide.
   */
  public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static byte textUnit;
  /**
   * fontHeight is the font's line height in pixels; the help page spaces its lines fontHeight + 2
   * apart.
   */
  public static byte fontHeight;
  /**
   * direction is 1 to 4 and picks the movement vector in movePlayer. walkFrame is the column in
   * the hero strip, each 20 pixels wide: direction 1 uses frames 0-2, 2 uses 3-5, 3 uses 6-8 and 4
   * uses 9-11.
   */
  public byte direction;
  public byte walkFrame;
  /**
   * Entries 0 and 1 are drawn in the bottom-left and bottom-right corners as soft-key labels. The
   * second-to-last entry is the loading text shown while transitioning, and the last is the
   * blinking prompt on the splash screen.
   */
  public static String[] buttonLabels = { "确定", "返回", ".........", "任意键继续" };

  /**
   * drawStatus draws the first eight entries as rows and uses entry 8 as the separator between
   * current and maximum values. The last two entries sit beside the equipped weapon and armor
   * icons.
   */
  public String[] statusLabels = { "主角：江雁", "等级：", "血量：", "魔法：", "经验：", "金钱：", "攻击力：", "防御力：", "/", "武器：", "防具：" };

  /**
   * Seeded from the clock in the constructor; onEvent draws from it to pick the enemy of a random
   * encounter.
   */
  public Random random;
  public byte choice;
  /**
   * Screen selector: 0 splash, 1 title menu, 2 help or about page, 3 world, 4 pause menu, 5
   * battle, 6 status, 7 equipment, 8 shop, 9 ending, 10 loading, 11 talk screen. paint, run,
   * keyPressed and hideNotify all branch on it.
   */
  public byte state;

  /**
   * The screen the pause menu goes back to. The pause menu restores it and then resets it to 3,
   * and a save always records 3 as the state to resume in.
   */
  public byte savedState;
  /**
   * mapId matches the resource names mapN.png and mapN.map. lastMapId is set to mapId after each
   * map change, so during a change it still holds the previous map, and onEvent uses that to pick
   * the arrival position.
   */
  public byte mapId;
  public byte lastMapId;
  /**
   * Map size in 16-pixel tiles, read as single signed bytes from the map resource; the prerendered
   * ground image is mapWidth * 16 by mapHeight * 16 pixels.
   */
  public byte mapWidth;
  public byte mapHeight;
  /**
   * Counts movement ticks so that walkFrame advances on every second tick.
   */
  public byte frameTick;
  /**
   * Horizontal position of the bird on the ending screen. It moves 3 pixels per paint and wraps
   * from 176 back to -85.
   */
  public short birdX;
  /**
   * Paint counter shared by the splash screen (0 to 85) and the loading state (1 to 3); each
   * resets it to 0 when its screen ends.
   */
  public byte timer;
  /**
   * Number of lines scrolled on the help page, kept between 0 and 8 by the up and down keys.
   */
  public byte helpScroll;
  /**
   * Story progress. onEvent and drawDialog test and advance it to gate dialogs, scripted fights
   * and the ending, and it is saved and restored with the game.
   */
  public byte storyStep;
  /**
   * Hero position in map pixels. Walking changes it by 4 pixels horizontally and 2 vertically per
   * tick, and a save stores it divided by 16, so a loaded game snaps the hero to the tile grid.
   */
  public int playerX;
  public int playerY;
  /**
   * Map-pixel position of the top-left screen corner. drawWorld recomputes it on each world paint,
   * and drawNpcs and drawHero use it.
   */
  public int cameraX;
  public int cameraY;
  /**
   * Collision cell that movePlayer probes ahead of the hero.
   */
  public int tileX = 0;

  public int tileY = 0;

  /**
   * Scratch tile value while drawing: 0 means empty, and any other value v draws tileImages[v -
   * 1].
   */
  public byte currentTile;

  /**
   * drawWorld stores the first visible tile column and row here, and stores the exclusive end
   * column and row in lastTileX and lastTileY.
   */
  public int firstTileX = 0;

  public int firstTileY = 0;

  public int lastTileX = 0;

  public int lastTileY = 0;

  /**
   * How far the camera sits inside its first visible tile, 0 to 15 pixels. drawWorld translates by
   * this amount so object tiles can be drawn on a tile-aligned grid.
   */
  public int offsetX = 0;

  public int offsetY = 0;

  /**
   * Ground layer in row-major order: tile (x, y) is at x + y * mapWidth. It is only read to
   * prerender mapImage.
   */
  public byte[] groundTiles;

  /**
   * Object layer in the same layout. It is drawn on every world paint after the hero, so these
   * tiles cover the hero.
   */
  public byte[] objectTiles;

  /**
   * Indexed [x][y], unlike the flat layers. 0 is walkable; any other value blocks the hero and
   * goes to onEvent, which treats 30-35 as map exits, 40-43 as fights and the other values as
   * story, dialog or shop events.
   */
  public byte[][] collisionMap;

  /**
   * NPCs of the current map, rebuilt by setupTriggers on each map load and null on maps with no
   * NPC case, such as map 1.
   */
  public byte[][] triggers;

  /**
   * While true the hero does not move, the world ignores the pause and status keys, and paint
   * overlays the dialog box.
   */
  public boolean dialogActive;

  /**
   * Set on key press and cleared on release; run reads them on each tick. The mapping from game
   * actions to these flags is described at keyPressed.
   */
  public boolean upHeld;

  public boolean downHeld;

  public boolean leftHeld;

  public boolean rightHeld;

  /**
   * Set by the select key or the left soft key; drawDialog consumes it to turn one page per press.
   */
  public boolean fireHeld;

  public boolean softKeyRightHeld;

  /**
   * While true, paint shows only the loading text and keyPressed drops every key. State 10 is the
   * exception for paint, because its loading steps must keep running.
   */
  public boolean transitioning;

  /**
   * True from any key press until any key release. The splash and ending screens poll and clear it
   * to detect a key press.
   */
  public boolean keyDownFlag;

  /**
   * Chosen on the title menu. At the last loading step it selects loadGameOrStart instead of
   * startNewGame.
   */
  public boolean continueGame;

  /**
   * Marks that the help page was opened from the pause menu, so closing the page returns to state
   * 4 instead of the title.
   */
  public boolean returnToMenu;

  /**
   * dialogTildeCount is the number of '~' separators in dialogText. dialogPage is the separator
   * after which the current page starts: 1, 3, 5 and so on.
   */
  public String dialogText;

  public byte dialogTildeCount;

  public byte dialogPage;

  /**
   * Shared cursor: 0-4 on the title and pause menus. While state is 2 it holds 2 for the help page
   * or 3 for the about page, so closeSubScreen knows which page is open.
   */
  public byte menuCursor;

  /**
   * These and the other short stats are saved as a low byte and a separate high byte.
   */
  public short expCurrent;

  public short expMax;

  public short gold;

  /**
   * level, attack and defense are saved as one byte each.
   */
  public byte level;

  public byte attack;

  public byte defense;

  public short hpCurrent;

  public short hpMax;

  public short mpCurrent;

  public short mpMax;

  /**
   * Equipped items, 1-based, with 0 meaning none. drawStatus shows weapon icon weaponIndex - 1 and
   * armor icon armorIndex + 3.
   */
  public byte weaponIndex;

  public byte armorIndex;

  /**
   * Ground layer prerendered once per map by loadMap, so drawWorld draws the whole ground with one
   * drawImage.
   */
  public Graphics mapGraphics;

  public Image mapImage;

  /**
   * Strip of square icons whose side equals the image height. The loading state checks this field
   * for null to decide whether the shared screen images must be reloaded.
   */
  public static Image iconImage;

  /**
   * Digit strip divided into 12 cells, used by drawNumber. numberWidth takes its height as the
   * width of one digit.
   */
  public static Image numberImage;

  /**
   * Strip of 16x16 tiles for the map being loaded; it is only held during loadMapTiles.
   */
  public Image mapTileSheet;

  /**
   * One image per tile of the strip: map data value v draws tileImages[v - 1].
   */
  public Image[] tileImages;

  public Image heroImage;

  /**
   * Strip of 20-pixel NPC frames; the third byte of each trigger picks one.
   */
  public Image npcImage;

  public Image splashImage;

  public Image menuImage;

  public Image gameOverImage;

  public Image birdImage;

  /**
   * Pause menu graphic with five rows of equal height. The hand pointer moves down one fifth of
   * its height per cursor step.
   */
  public Image systemImage;

  /**
   * Title menu labels stacked in five rows of equal height; row menuCursor is the one shown.
   */
  public Image menuLetterImage;

  public Image talkImage;

  /**
   * Box drawn at y 157 behind the dialog text.
   */
  public Image dialogImage;

  /**
   * Runs run(), whose loop has no exit condition.
   */
  public Thread gameThread;

  /**
   * Both menus call destroyApp(true) on this object for their exit entry.
   */
  public GameMidlet midlet;

  /**
   * Both helpers receive this canvas and work on its public fields. They are created by the field
   * initializers, before the constructor body runs.
   */
  public Battle battle = new Battle(this);
  public ItemMenu itemMenu = new ItemMenu(this);
  /**
   * Pointer image for the title and pause menus, loaded when the splash screen is left.
   */
  private Image handImage;
  /**
   * Holds the start time of a tick, then the elapsed milliseconds of that tick.
   */
  private long frameStartTime;

  /**
   * Sets the shared font metrics and starts the loop thread. tileImages gets one slot so that the
   * first loadMapTiles has an array to clear, and state 0 makes the first repaints run the splash
   * screen.
   */
  public MainCanvas(GameMidlet midlet)
  {
    this.random = new Random(System.currentTimeMillis());
    textUnit = (byte)(font.stringWidth(buttonLabels[0]) >> 1);
    fontHeight = (byte)font.getHeight();
    this.tileImages = new Image[1];
    this.midlet = midlet;

    this.state = 0;

    repaint();
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  /**
   * Splits the strip "map" + mapNumber into one slot per 16 pixels of width, so a 1024-pixel strip
   * gives 64 slots. Each map first loads some fixed slots from their own files, and any slot still
   * null afterwards is cropped from the strip, including one whose file failed to load. Every
   * fixed slot index must be below the slot count: map 2 writes slot 70, so its strip must be at
   * least 71 * 16 = 1136 pixels wide.
   */
  private void loadMapTiles(int mapNumber)
  {
    // Drops the previous map's tile images before the new ones load.
    for (int i = 0; i < this.tileImages.length; i++) {
      this.tileImages[i] = null;
    }

    this.mapTileSheet = loadImage("map" + mapNumber);

    this.tileImages = new Image[this.mapTileSheet.getWidth() >> 4];

    switch (mapNumber)
    {
    case 1:
    case 3:
    case 4:
      this.tileImages[4] = loadImage("4");
      this.tileImages[5] = loadImage("5");
      for (int i = 17; i < 33; i++)
        this.tileImages[i] = loadImage(String.valueOf(i));
      break;
    case 2:
      for (int i = 11; i < 37; i++)
        this.tileImages[i] = loadImage("2_" + i);
      this.tileImages[61] = loadImage("2_61");
      this.tileImages[62] = loadImage("2_62");
      this.tileImages[63] = loadImage("2_63");
      this.tileImages[70] = loadImage("2_70");
      break;
    case 5:
    case 6:
      for (int i = 27; i < 34; i++)
        this.tileImages[i] = loadImage("5_" + (i + 1));
      this.tileImages[50] = loadImage("5_51");
      this.tileImages[51] = loadImage("5_52");
      this.tileImages[38] = loadImage("5_39");
      for (int i = 56; i < 63; i++)
        this.tileImages[i] = loadImage("5_" + (i + 1));
      break;
    case 7:
      for (int i = 2; i < 13; i++)
        this.tileImages[i] = loadImage("7_" + i);
      for (int i = 15; i < 21; i++)
        this.tileImages[i] = loadImage("7_" + i);
      for (int i = 27; i < 34; i++)
        this.tileImages[i] = loadImage("7_" + i);
      this.tileImages[38] = loadImage("7_38");
    }

    // Fills every slot left null from the strip at x = i * 16; for example, slot 3 comes from
    // pixels 48-63.
    for (int i = 0; i < this.mapTileSheet.getWidth() >> 4; i++) {
      if (this.tileImages[i] == null) {
        this.tileImages[i] = cropTile(this.mapTileSheet, i << 4);
      }
    }

    // The strip is only needed for cropping; the tiles themselves stay in tileImages.
    this.mapTileSheet = null;
  }

  /**
   * Creates a 16x16 image filled with ARGB 0 and draws the strip into it at -offset with anchor 20
   * (TOP | LEFT), so the tile at that offset lands at the origin. Pixels that are transparent in
   * the strip stay transparent.
   */
  private static Image cropTile(Image sheet, int offset)
  {
    Image tile = DirectUtils.createImage(16, 16, 0);
    tile.getGraphics().drawImage(sheet, -offset, 0, 20);
    return tile;
  }

  /**
   * Resets stats and inventory, loads map 1 and enters the world. The opening dialog is set up
   * first but is only drawn once state is 3. This runs from the last loading step, or from
   * loadGameOrStart when no save can be read.
   */
  private void startNewGame()
  {
    showDialog("~这次偷跑出去玩得~真痛快，~不过老狐狸肯定生气了，~唉，回去等着挨骂吧。~");
    // Start at tile (14, 14) of map 1, facing direction 2 with walkFrame 3, that direction's
    // standing frame.
    this.playerX = 224;
    this.playerY = 224;
    this.expMax = 5;
    this.expCurrent = 0;
    this.direction = 2;
    this.walkFrame = 3;
    this.weaponIndex = 1;
    this.armorIndex = 1;
    this.level = 1;
    this.mpCurrent = 100;
    this.mpMax = 100;
    this.hpCurrent = 100;
    this.hpMax = 100;
    this.defense = 2;
    this.attack = 5;
    this.gold = 0;

    // Clears the four weapon counts and four armor counts and gives three of each of the two
    // potions; the first weapon and armor are then marked owned, matching weaponIndex and
    // armorIndex of 1.
    for (int i = 0; i < 4; i++) {
      this.itemMenu.weapons[i][0] = 0;
      this.itemMenu.armors[i][0] = 0;
      if (i < 2) {
        this.itemMenu.potions[i][0] = 3;
      }
    }

    this.itemMenu.weapons[0][0] = 1;
    this.itemMenu.armors[0][0] = 1;
    try {
      // A failed load is only logged.
      loadMap(1);
    }
    catch (Exception e) {
      System.out.println("load map is Error.");
    }
    // Setting lastMapId to the current map makes the next exit treat the hero as coming from map
    // 1.
    this.lastMapId = this.mapId;
    this.state = 3;
    this.savedState = 3;
    repaint();
    // storyStep 0 makes the first story event play the opening scene.
    this.storyStep = 0;
  }

  /**
   * Resumes the save, or starts a new game when the store has no record or reading it throws.
   */
  private void loadGameOrStart()
  {
    if (!loadGame())
      startNewGame();
  }

  // Each trigger holds tile x, tile y, the NPC sprite frame and the event id written into the collision map.
  private void setupTriggers()
  {
    // Maps without a case below keep triggers null, and drawNpcs then draws nothing.
    if (this.triggers != null) {
      this.triggers = null;
    }

    // This runs after loadMap places its encounter cells, so NPC cells replace them where both
    // meet: on map 3, cell (12, 6) is first set to 40 and then to 11. Each NPC blocks its own tile
    // and the tile below it.
    switch (this.mapId) {
    case 2:
      this.triggers = new byte[1][4];
      this.triggers[0][0] = 21;
      this.triggers[0][1] = 14;
      this.triggers[0][2] = 0;
      this.triggers[0][3] = 10;
      this.collisionMap[21][14] = 10;
      this.collisionMap[21][15] = 10;
      break;
    case 3:
      this.triggers = new byte[1][4];
      this.triggers[0][0] = 12;
      this.triggers[0][1] = 5;
      this.triggers[0][2] = 1;
      this.triggers[0][3] = 11;
      this.collisionMap[12][5] = 11;
      this.collisionMap[12][6] = 11;
      break;
    case 4:
      // On map 4 a second NPC, with event 6, exists only while storyStep is 10. Entry 0 is the
      // same NPC in both branches and is filled in after the branch.
      if (this.storyStep == 10) {
        this.triggers = new byte[2][4];
        this.triggers[0][0] = 5;
        this.triggers[0][1] = 19;
        this.triggers[0][2] = 1;
        this.triggers[0][3] = 11;
        this.collisionMap[5][19] = 11;
        this.collisionMap[5][20] = 11;
        this.triggers[1][0] = 21;
        this.triggers[1][1] = 7;
        this.triggers[1][2] = 2;
        this.triggers[1][3] = 6;
        this.collisionMap[21][7] = 6;
        this.collisionMap[21][8] = 6;
      }
      else {
        this.triggers = new byte[1][4];
      }
      this.triggers[0][0] = 5;
      this.triggers[0][1] = 19;
      this.triggers[0][2] = 1;
      this.triggers[0][3] = 11;
      this.collisionMap[5][19] = 11;
      this.collisionMap[5][20] = 11;
      break;
    case 5:
      this.triggers = new byte[1][4];
      this.triggers[0][0] = 9;
      this.triggers[0][1] = 22;
      this.triggers[0][2] = 1;
      this.triggers[0][3] = 11;
      this.collisionMap[9][22] = 11;
      this.collisionMap[9][23] = 11;
      break;
    case 6:
      this.triggers = new byte[1][4];
      this.triggers[0][0] = 6;
      this.triggers[0][1] = 10;
      this.triggers[0][2] = 1;
      this.triggers[0][3] = 11;
      this.collisionMap[6][10] = 11;
      this.collisionMap[6][11] = 11;
      break;
    case 7:
      this.triggers = new byte[1][4];
      this.triggers[0][0] = 7;
      this.triggers[0][1] = 5;
      this.triggers[0][2] = 1;
      this.triggers[0][3] = 11;
      this.collisionMap[7][5] = 11;
      this.collisionMap[7][6] = 11;
    }
  }

  /**
   * Besides drawing, the splash, loading and ending screens advance their counters and change
   * state here, and drawDialog turns pages and runs follow-up events. Each repaint is therefore
   * also a game step for those screens.
   */
  public final void paint(Graphics g)
  {
    g.setFont(font);

    // Only the loading text is shown during a transition. Java reads 176 - w >> 1 as (176 - w) >>
    // 1 because minus binds tighter than a shift, so a 60-pixel string starts at x 58.
    if (this.transitioning) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777215);
      g.drawString(buttonLabels[(buttonLabels.length - 2)], 176 - font.stringWidth(buttonLabels[(buttonLabels.length - 2)]) >> 1, 104, 0);

      // State 10 falls through to its own case because the loading steps run there; other states
      // draw nothing more until transitioning is cleared.
      if (this.state != 10)
        return;
    }
    switch (this.state) {
    case 0:
      // The splash screen counts paints in timer and swaps its image at counts 0, 20, 50 and 70.
      if (this.timer < 80) {
        if (this.timer == 0) {
          this.splashImage = loadImage("sp");
        }
        if (this.timer == 20) {
          this.splashImage = null; this.splashImage = loadImage("sp");
        }
        if (this.timer == 50) {
          this.splashImage = null; this.splashImage = loadImage("cp");
        }
        if (this.timer == 70) {
          this.splashImage = null; this.splashImage = loadImage("menu");
        }
        this.timer = (byte)(this.timer + 1);
        g.drawImage(this.splashImage, 88, 104, 3);
      } else if (this.timer >= 80) {
        // From 80 the timer cycles 80, 81, ... 85 and back to 80. The prompt is drawn when timer %
        // 6 < 3, which holds at 80, 84 and 85, so it blinks.
        this.timer = (byte)(this.timer > 84 ? 80 : this.timer + 1);
        g.drawImage(this.splashImage, 88, 104, 3);
        if (this.timer % 6 < 3)
          g.drawString(buttonLabels[(buttonLabels.length - 1)], 176 - font.stringWidth(buttonLabels[(buttonLabels.length - 1)]) >> 1, 104, 20);

        // Any key press leaves the splash screen: the menu graphics load and the splash image is
        // dropped before state 1.
        if (this.keyDownFlag) {
          this.keyDownFlag = false;
          this.menuImage = loadImage("menu");
          this.handImage = loadImage("hand1");
          this.menuLetterImage = loadImage("menu_letter");
          this.splashImage = null;
          this.timer = 0;
          this.state = 1;
          repaint(); 
        }
      }
      break;
    case 1:
      g.drawImage(this.menuImage, 0, 0, 0);
      // One hand sits to the right of the labels, and a mirrored copy on the left is drawn column
      // by column with drawFlipped mode 2.
      g.drawImage(this.handImage, 131 - this.handImage.getWidth(), 178, 20);
      drawFlipped(g, this.handImage, 45, 178, 2);
      // The label image holds five rows of equal height, and srcY = height / 5 * menuCursor picks
      // the current entry: with a 100-pixel image, cursor 3 shows rows 60-79.
      drawImageClipped(g, this.menuLetterImage, 176 - this.menuLetterImage.getWidth() >> 1, 178, 0, this.menuLetterImage.getHeight() / 5 * this.menuCursor, this.menuLetterImage.getWidth(), this.menuLetterImage.getHeight() / 5);

      break;
    case 2:
      // menuCursor picks the page: 2 is the help text and 3 the about page.
      switch (this.menuCursor) {
      case 2:
        drawMenuBackground(g);
        g.setColor(16777215);
        // Text is clipped above y 187 so scrolled lines stay clear of the soft-key bar. Line k is
        // drawn at y = 7 + (k - helpScroll) * (fontHeight + 2), so each scroll step lifts every
        // line by one line height.
        g.setClip(0, 0, 176, 187);
        g.drawString("游戏简介：", 176 - 5 * textUnit >> 1, 7 - this.helpScroll * (fontHeight + 2), 0);
        g.drawString("偷跑出游的小狐妖归家", 176 - 10 * textUnit >> 1, 7 + (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        g.drawString("的时候发现母亲已经奄", 176 - 10 * textUnit >> 1, 7 + 2 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        g.drawString("奄一息，在逃跑的过程", 176 - 10 * textUnit >> 1, 7 + 3 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        g.drawString("被凶手发现，并强收为", 176 - 10 * textUnit >> 1, 7 + 4 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        g.drawString("徒。不想凶手就是其生", 176 - 10 * textUnit >> 1, 7 + 5 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        g.drawString("父，而这一切恰恰都是", 176 - 10 * textUnit >> 1, 7 + 6 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        g.drawString("其父母为了他脱离妖道", 176 - 10 * textUnit >> 1, 7 + 7 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        g.drawString("而安排的...", 176 - 5 * textUnit >> 1, 7 + 8 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        // Lines after the first nine appear one per scroll step, up to helpScroll 8.
        if (this.helpScroll > 0)
          g.drawString("游戏类型：", 176 - 5 * textUnit >> 1, 7 + 9 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        if (this.helpScroll > 1)
          g.drawString("角色类游戏。", 176 - 6 * textUnit >> 1, 7 + 10 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        if (this.helpScroll > 2)
          g.drawString("按键帮助：", 176 - 5 * textUnit >> 1, 7 + 11 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        if (this.helpScroll > 3)
          g.drawString("2键与上：向左上移动", 176 - 9 * textUnit >> 1, 7 + 12 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        if (this.helpScroll > 4)
          g.drawString("4键与左：向左下移动", 176 - 9 * textUnit >> 1, 7 + 13 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        if (this.helpScroll > 5)
          g.drawString("6键与右：向右上移动", 176 - 9 * textUnit >> 1, 7 + 14 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        if (this.helpScroll > 6)
          g.drawString("8键与下：向右下移动", 176 - 9 * textUnit >> 1, 7 + 15 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        if (this.helpScroll > 7)
          g.drawString("5键与中键：确定选择", 176 - 9 * textUnit >> 1, 7 + 16 * (fontHeight + 2) - this.helpScroll * (fontHeight + 2), 0);

        g.setClip(0, 187, 176, 20);
        g.setColor(2682347);
        // A down arrow shows while more lines remain (helpScroll below 8), and an up arrow shows
        // once the page has scrolled.
        if (this.helpScroll < 8) {
          g.drawLine(82, 188, 84, 200);
          g.drawLine(86, 188, 84, 200);

          g.drawLine(82, 188, 86, 188);
        }

        if (this.helpScroll > 0) {
          g.drawLine(89, 200, 93, 200);
          g.drawLine(89, 200, 91, 188);
          g.drawLine(91, 188, 93, 200);
        }

        g.setColor(16777215);
        // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which puts the labels in the two
        // lower corners at y 207.
        g.drawString(buttonLabels[0], 1, 207, 36);
        g.drawString(buttonLabels[1], 175, 207, 40);
        break;
      case 3:
        drawMenuBackground(g);
        g.drawString("关于", 176 - 2 * textUnit >> 1, 5, 0);
        g.drawString("示例游戏开发工作室", 176 - 10 * textUnit >> 1, 30, 0);
        g.drawString("Example Games Inc.", 176 - 10 * textUnit >> 1, 50, 0);
        g.drawString("客服电话:000-00000000", 176 - 10 * textUnit >> 1, 70, 0);
        g.drawString("客服邮箱", 176 - 4 * textUnit >> 1, 90, 0);
        g.drawString("support@games.example", 176 - 8 * textUnit >> 1, 110, 0);
        g.drawString("公司主页", 176 - 4 * textUnit >> 1, 130, 0);
        g.drawString("www.games.example", 176 - 8 * textUnit >> 1, 150, 0);
        g.setColor(16777215);
        g.drawString(buttonLabels[0], 1, 207, 36);
        g.drawString(buttonLabels[1], 175, 207, 40);
      }
      break;
    case 3:
      drawWorld(g);

      if (this.dialogActive)
        drawDialog(g);
      break;
    case 4:
      // The pause menu picks its backdrop from the paused screen: the talk image for state 11, the
      // battle for state 5, otherwise the world.
      if (this.savedState == 11) {
        g.drawImage(this.talkImage, 88, 104, 3);
      }
      else if (this.savedState == 5)
        this.battle.paint(g);
      else {
        drawWorld(g);
      }
      drawPanel(g, 0, 0, 176, 208);
      // The hand sits to the left of the centered system image and moves down one fifth of that
      // image's height per cursor step, matching its five rows.
      g.drawImage(this.handImage, (176 - this.systemImage.getWidth() >> 1) - this.handImage.getWidth(), (208 - this.systemImage.getHeight() >> 1) + this.systemImage.getHeight() / 5 * this.menuCursor, 20);

      g.drawImage(this.systemImage, 176 - this.systemImage.getWidth() >> 1, 208 - this.systemImage.getHeight() >> 1, 20);

      break;
    case 5:
      this.battle.paint(g);
      break;
    case 6:
      drawWorld(g);
      drawStatus(g);
      break;
    case 7:
      drawWorld(g);
      this.itemMenu.paintEquipment(g);
      break;
    case 8:
      drawWorld(g);
      this.itemMenu.paintShop(g);
      break;
    case 9:
      g.drawImage(this.gameOverImage, 0, 0, 0);
      if (this.storyStep == 19) {
        // The bird appears only after the final dialog (storyStep 19). Once past the right edge at
        // 176 it restarts at -85, its frame width.
        if (this.birdX < 176) {
          this.birdX = (short)(this.birdX + 3);
        }
        else {
          this.birdX = -85;
        }
        // Left of x 57, the two 85x60 frames alternate on birdX % 8, and the first frame is drawn
        // 35 pixels lower; from 57 on only the second frame is shown.
        if (this.birdX < 57)
        {
          if (this.birdX % 8 > 3)
            drawImageClipped(g, this.birdImage, this.birdX, 50, 0, 0, 85, 60);
          else
            drawImageClipped(g, this.birdImage, this.birdX, 15, 85, 0, 85, 60);
        }
        else {
          drawImageClipped(g, this.birdImage, this.birdX, 15, 85, 0, 85, 60);
        }
      }

      // A key press returns to the title: game images are dropped, the story and cursor are reset
      // and the menu images reload. Clearing iconImage makes the next load reload the shared
      // images.
      if (this.keyDownFlag) {
        this.keyDownFlag = false;
        this.heroImage = null;
        this.npcImage = null;
        this.systemImage = null;
        iconImage = null; numberImage = null; this.dialogImage = null;
        this.menuCursor = 0;
        this.storyStep = 0;
        this.birdX = 0;
        this.menuImage = loadImage("menu");
        this.menuLetterImage = loadImage("menu_letter");
        this.state = 1;
        repaint();
      }
      break;
    case 10:
      // Loading spreads its work over three paints, one step each, so the loading text stays on
      // screen in between. The timer stops at 3 and is reset there.
      if (this.timer < 3) {
        this.timer = (byte)(this.timer + 1);
      }
      switch (this.timer) {
      case 1:
        this.menuLetterImage = null;
        this.menuImage = null;

        // Shared screen images load only when iconImage is null, which happens at the first start
        // or after a return to the title cleared them.
        if (iconImage == null) {
          this.talkImage = loadImage("talk");
          iconImage = loadImage("icon");
          this.systemImage = loadImage("system");
          numberImage = loadImage("num");
          this.dialogImage = loadImage("dialog");
        }
        break;
      case 2:
        this.heroImage = loadImage("heroway");
        this.npcImage = loadImage("npc");
        break;
      // The last step starts a new game or resumes the save, then clears transitioning so input
      // and normal drawing resume.
      case 3:
        if (!this.continueGame)
          startNewGame();
        else {
          loadGameOrStart();
        }
        this.timer = 0;
        this.transitioning = false;
      }
      break;
    case 11:
      // Draws talkImage centered on black with the dialog on top; drawDialog handles leaving this
      // screen when the dialog closes.
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(this.talkImage, 88, 104, 3);

      if (this.dialogActive)
        drawDialog(g);
      break;
    }
  }

  /**
   * Only the world screen with no open dialog moves the hero, one step per tick. The held flags
   * are checked in the order up, down, left, right, so only one direction applies per tick. With
   * no key held, walkFrame is set to the standing frame of the current direction.
   */
  public final void run()
  {
    while (true)
    {
      this.frameStartTime = System.currentTimeMillis();

      if ((this.state == 3) && (!this.dialogActive))
        if (this.upHeld) {
          this.direction = 3;
          movePlayer();
          updateWalkAnimation();
        }
        else if (this.downHeld) {
          this.direction = 4;
          movePlayer();
          updateWalkAnimation();
        }
        else if (this.leftHeld) {
          this.direction = 1;
          movePlayer();
          updateWalkAnimation();
        }
        else if (this.rightHeld) {
          this.direction = 2;
          movePlayer();
          updateWalkAnimation();
        }
        else
          switch (this.direction) {
          case 1:
            this.walkFrame = 0;
            break;
          case 2:
            this.walkFrame = 3;
            break;
          case 3:
            this.walkFrame = 6;
            break;
          case 4:
            this.walkFrame = 9;
          }
      // Repainting on every tick is what drives the counters that live in paint.
      repaint();

      // The tick's own duration is subtracted from 40 ms: a tick that took 15 ms sleeps 25 ms, and
      // one that took 40 ms or more does not sleep.
      this.frameStartTime = (System.currentTimeMillis() - this.frameStartTime);

      if (this.frameStartTime < 40L)
        sleep(40 - (int)this.frameStartTime);
    }
  }

  /**
   * Interruptions and other errors are only logged, and the loop goes on.
   */
  private static void sleep(int millis)
  {
    try {
      Thread.sleep(millis);
    } catch (Exception e) {
      System.out.println("sleep Thread is Error.");
    }
  }

  /**
   * Loads tile images, then reads "/res/map" + n + ".map": a width byte, a height byte, then three
   * width * height byte layers (ground, objects, collision) in row-major order. It then places
   * fixed encounter cells and NPCs and prerenders the ground. Read errors propagate as
   * IOException, and each caller catches and logs them.
   */
  public final void loadMap(int mapNumber)
    throws IOException
  {
    // Setting transitioning and repainting shows the loading text and blocks keys while the load
    // runs.
    this.transitioning = true;

    repaint();

    loadMapTiles(mapNumber);

    // mapId is set after the tiles load and before the encounter switch and setupTriggers, which
    // both switch on it.
    this.mapId = (byte)mapNumber;

    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/map" + mapNumber + ".map"));

    this.mapWidth = stream.readByte();

    this.mapHeight = stream.readByte();

    if (this.groundTiles != null) {
      this.groundTiles = null;
    }
    if (this.objectTiles != null) {
      this.objectTiles = null;
    }
    if (this.collisionMap != null) {
      this.collisionMap = null;
    }

    this.groundTiles = new byte[this.mapWidth * this.mapHeight];

    this.objectTiles = new byte[this.mapWidth * this.mapHeight];

    this.collisionMap = new byte[this.mapWidth][this.mapHeight];

    byte[] collisionData = new byte[this.mapWidth * this.mapHeight];

    stream.readFully(this.groundTiles, 0, this.groundTiles.length);

    stream.readFully(this.objectTiles, 0, this.objectTiles.length);

    stream.readFully(collisionData, 0, collisionData.length);

    // The flat collision layer is transposed into [x][y]: with mapWidth 30, cell (3, 2) comes from
    // index 3 + 2 * 30 = 63.
    for (int i = 0; i < this.mapWidth; i++) {
      for (int j = 0; j < this.mapHeight; j++) {
        this.collisionMap[i][j] = collisionData[(i + j * this.mapWidth)];
      }
    }

    stream.close();
    // Fixed encounter cells replace whatever the file had there. Walking into a 40 cell starts a
    // random fight among enemies 0-2, and a 42 cell a fight among enemies 3-4.
    switch (this.mapId) {
    case 1:
      this.collisionMap[3][27] = 40;
      this.collisionMap[9][25] = 40;
      this.collisionMap[9][19] = 40;
      this.collisionMap[16][24] = 40;
      this.collisionMap[16][16] = 40;
      this.collisionMap[11][13] = 40;
      this.collisionMap[19][9] = 40;
      this.collisionMap[6][11] = 40;
      this.collisionMap[19][5] = 40;
      break;
    case 3:
      this.collisionMap[4][8] = 40;
      this.collisionMap[4][9] = 40;
      this.collisionMap[4][10] = 40;
      this.collisionMap[4][11] = 40;
      this.collisionMap[4][12] = 40;
      this.collisionMap[12][6] = 40;
      this.collisionMap[12][7] = 40;
      this.collisionMap[12][8] = 40;
      this.collisionMap[12][9] = 40;
      this.collisionMap[12][10] = 40;
      this.collisionMap[25][6] = 40;
      this.collisionMap[25][7] = 40;
      this.collisionMap[25][8] = 40;
      break;
    case 4:
      this.collisionMap[4][9] = 40;
      this.collisionMap[5][13] = 40;
      this.collisionMap[9][15] = 40;
      this.collisionMap[21][8] = 40;
      this.collisionMap[5][20] = 40;
      this.collisionMap[16][19] = 40;
      this.collisionMap[12][14] = 40;
      this.collisionMap[21][14] = 40;
      this.collisionMap[11][13] = 40;
      this.collisionMap[18][8] = 40;
      this.collisionMap[19][9] = 40;
      this.collisionMap[3][9] = 40;

      this.collisionMap[6][11] = 40;
      this.collisionMap[22][8] = 40;
      this.collisionMap[19][5] = 40;
      this.collisionMap[13][13] = 40;
      this.collisionMap[14][17] = 40;
      break;
    case 5:
      this.collisionMap[11][24] = 42;
      this.collisionMap[11][23] = 42;
      this.collisionMap[11][25] = 42;
      this.collisionMap[14][26] = 42;
      this.collisionMap[22][24] = 42;
      this.collisionMap[22][25] = 42;
      this.collisionMap[24][19] = 42;
      this.collisionMap[24][20] = 42;
      this.collisionMap[14][14] = 42;
      this.collisionMap[14][15] = 42;
      this.collisionMap[13][6] = 42;
      this.collisionMap[13][7] = 42;
      this.collisionMap[23][11] = 42;
      this.collisionMap[23][12] = 42;
      break;
    case 6:
      this.collisionMap[10][13] = 42;
      this.collisionMap[10][14] = 42;
      this.collisionMap[20][10] = 42;
      this.collisionMap[28][12] = 42;
      this.collisionMap[28][13] = 42;
      this.collisionMap[22][19] = 42;
      this.collisionMap[22][18] = 42;
      this.collisionMap[8][22] = 42;
      this.collisionMap[8][23] = 42;
      this.collisionMap[11][24] = 42;
      this.collisionMap[11][25] = 42;
      this.collisionMap[20][28] = 42;
      this.collisionMap[20][29] = 42;
      break;
    case 7:
      this.collisionMap[17][4] = 42;
      this.collisionMap[17][5] = 42;
      this.collisionMap[14][11] = 42;
      this.collisionMap[14][13] = 42;
      this.collisionMap[28][17] = 42;
      this.collisionMap[29][18] = 42;
      this.collisionMap[14][26] = 42;
      this.collisionMap[14][25] = 42;
      this.collisionMap[27][26] = 42;
      this.collisionMap[20][30] = 42;
    }

    // Runs last so that NPC cells take precedence over encounter cells.
    setupTriggers();

    if (this.mapImage != null) {
      this.mapImage = null;
    }
    if (this.mapGraphics != null) {
      this.mapGraphics = null;
    }

    // The ground is drawn once on black: value 0 leaves a cell black, and any other value v draws
    // tileImages[v - 1] at (x * 16, y * 16).
    this.mapImage = Image.createImage(this.mapWidth << 4, this.mapHeight << 4);
    this.mapGraphics = this.mapImage.getGraphics();
    this.mapGraphics.setColor(0);

    this.mapGraphics.fillRect(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());

    for (int k = 0; k < this.mapWidth; k++) {
      for (int l = 0; l < this.mapHeight; l++) {
        this.currentTile = this.groundTiles[(k + l * this.mapWidth)];
        if (this.currentTile != 0) {
          this.mapGraphics.setClip(k << 4, l << 4, 16, 16);
          this.mapGraphics.drawImage(this.tileImages[(this.currentTile - 1)], k << 4, l << 4, 20);
        }
      }
    }

    this.transitioning = false;
    repaint();
  }

  /**
   * Centers the camera on the hero at screen point (88, 104) and clamps it to the map. On a
   * 30-tile (480-pixel) map, playerX 40 gives -48 and then 0, and playerX 460 gives 372 and then
   * 480 - 176 = 304.
   */
  private void drawWorld(Graphics g)
  {
    this.cameraX = (this.playerX - 88);
    this.cameraX = (this.cameraX < 0 ? 0 : this.cameraX);
    this.cameraY = (this.playerY - 104);
    this.cameraY = (this.cameraY < 0 ? 0 : this.cameraY);
    if (this.cameraX > (this.mapWidth << 4) - 176)
      this.cameraX = ((this.mapWidth << 4) - 176);
    if (this.cameraY > (this.mapHeight << 4) - 208) {
      this.cameraY = ((this.mapHeight << 4) - 208);
    }
    // 11 columns and 13 rows fill the screen, and one more of each covers the partly shown tile.
    // The end values are exclusive and clamped to the map size.
    this.firstTileX = (this.cameraX >> 4);
    this.firstTileY = (this.cameraY >> 4);
    this.lastTileX = (this.firstTileX + 11 + 1);
    this.lastTileY = (this.firstTileY + 13 + 1);
    this.firstTileX = (this.firstTileX < 0 ? 0 : this.firstTileX);
    this.firstTileY = (this.firstTileY < 0 ? 0 : this.firstTileY);
    this.lastTileX = (this.lastTileX > this.mapWidth ? this.mapWidth : this.lastTileX);
    this.lastTileY = (this.lastTileY > this.mapHeight ? this.mapHeight : this.lastTileY);
    // Camera position within its first tile: cameraX 100 gives firstTileX 6 and offsetX 4.
    this.offsetX = (this.cameraX - (this.firstTileX << 4));
    this.offsetY = (this.cameraY - (this.firstTileY << 4));
    g.setClip(0, 0, 176, 208);

    // The whole prerendered ground is drawn shifted by the camera, and the clip limits it to the
    // screen.
    g.drawImage(this.mapImage, -this.cameraX, -this.cameraY, 20);
    // After translating by -offset, object tile (j, l) is drawn at screen cell (i, k), counted
    // from the first visible tile. NPCs and the hero receive the offsets to add back, which
    // cancels the translation for their pixel positions.
    g.translate(-this.offsetX, -this.offsetY);
    drawNpcs(g, this.offsetX, this.offsetY);
    drawHero(g, this.offsetX, this.offsetY);
    int i = 0;
    for (int j = this.firstTileX; j < this.lastTileX; j++) {
      int k = 0;
      for (int l = this.firstTileY; l < this.lastTileY; l++) {
        this.currentTile = this.objectTiles[(j + l * this.mapWidth)];
        if (this.currentTile != 0) {
          g.setClip(i << 4, k << 4, 16, 16);
          g.drawImage(this.tileImages[(this.currentTile - 1)], i << 4, k << 4, 20);
        }
        k++;
      }
      i++;
    }
    // Undoes the translation so later drawing such as the dialog box uses screen coordinates.
    g.translate(this.offsetX, this.offsetY);
  }

  /**
   * Draws each trigger whose sprite box, 20 pixels wide and 32 high from its tile's top-left
   * corner, overlaps the screen. The clip is one 20-pixel cell and the strip is shifted left by
   * frame * 20, which selects the frame given by the trigger's third byte.
   */
  private void drawNpcs(Graphics g, int dx, int dy)
  {
    if (this.triggers == null) return;
    for (int i = 0; i < this.triggers.length; i++)
      if ((this.triggers[i][0] << 4) + 20 > this.cameraX && (this.triggers[i][0] << 4 < this.cameraX + 176) && (
         (this.triggers[i][1] << 4) + 32 > this.cameraY) && (this.triggers[i][1] << 4 < this.cameraY + 208))
        {
          g.setClip((this.triggers[i][0] << 4) - this.cameraX + dx, (this.triggers[i][1] << 4) - this.cameraY + dy, 20, this.npcImage.getHeight());

          g.drawImage(this.npcImage, (this.triggers[i][0] << 4) - this.triggers[i][2] * 20 - this.cameraX + dx, (this.triggers[i][1] << 4) - this.cameraY + dy, 20);
        }
  }

  /**
   * Uses the same clip-and-shift technique to show frame walkFrame, drawn 4 pixels below playerY.
   */
  private void drawHero(Graphics g, int dx, int dy)
  {
    g.setClip(this.playerX - this.cameraX + dx, this.playerY - this.cameraY + dy + 4, 20, this.heroImage.getHeight());

    g.drawImage(this.heroImage, this.playerX - this.cameraX - this.walkFrame * 20 + dx, this.playerY - this.cameraY + dy + 4, 20);
  }

  /**
   * Loads "/res/" + name + ".png". On failure it logs and returns null, and loadMapTiles relies on
   * that null to fall back to cropping from the strip.
   */
  public static final Image loadImage(String name) {
    Image image = null;
    try {
      image = Image.createImage("/res/" + name + ".png");
    }
    catch (Exception e) {
      System.out.println("load Image Error. names:" + name);
      System.out.println(e);
    }
    return image;
  }

  /**
   * Cursor entries: 0 new game, 1 continue, 2 help, 3 about, 4 exit. Both game entries set
   * transitioning before entering state 10, so keys stay blocked while loading runs over the next
   * three paints.
   */
  private void activateMainMenu()
  {
    switch (this.menuCursor) {
    case 0:
      this.transitioning = true;
      repaint();
      this.continueGame = false;
      this.menuImage = null;
      this.state = 10;
      break;
    case 1:
      this.menuCursor = 0;
      this.transitioning = true;
      repaint();
      this.continueGame = true;
      this.menuImage = null;
      this.state = 10;
      break;
    // Help and about reuse menuCursor as the page selector; closeSubScreen resets it.
    case 2:
    case 3:
      this.state = 2; 
      repaint(); break;
    case 4:
      this.midlet.destroyApp(true);
    }
  }

  /**
   * The left soft key, the right soft key and select all close the page. Help opened from the
   * pause menu goes back there with cursor 0; otherwise, and always for the about page, the title
   * menu returns.
   */
  private void closeSubScreen() {
    switch (this.menuCursor) {
    case 2:
      this.helpScroll = 0;
      this.menuCursor = 0;
      if (this.returnToMenu) {
        this.state = 4;
        this.returnToMenu = false;
        repaint();
        return;
      }
      this.state = 1;
      repaint();
      break;
    case 3:
      this.menuCursor = 0;
      this.state = 1;
      repaint();
    }
  }

  /**
   * Entries: 0 resumes, 1 saves then resumes, 2 opens help marked to return here, 3 quits to the
   * title, 4 exits. Resuming restores savedState and then resets it to 3.
   */
  private void activatePauseMenu() {
    switch (this.menuCursor) {
    case 0:
      this.state = this.savedState;
      repaint();
      this.savedState = 3;
      break;
    case 1:
      this.menuCursor = 0;
      saveGame();
      this.state = this.savedState;
      repaint();
      this.savedState = 3;
      break;
    case 2:
      this.returnToMenu = true;
      this.helpScroll = 0;
      this.menuCursor = 2;
      this.state = 2;
      repaint();
      break;
    // Quitting does not save. Clearing iconImage makes the next start reload the shared images.
    case 3:
      this.heroImage = null;
      this.npcImage = null;
      this.systemImage = null;
      iconImage = null; numberImage = null; this.dialogImage = null;
      this.menuCursor = 0;
      this.menuImage = loadImage("menu");
      this.menuLetterImage = loadImage("menu_letter");
      this.state = 1;
      repaint();
      break;
    case 4:
      this.midlet.destroyApp(true);
    }
  }

  /**
   * Fills the screen, draws a border and outlines the two soft-key boxes in the bottom corners,
   * each sized for a two-unit label: 2 * textUnit + 2 wide and fontHeight + 1 high.
   */
  private static void drawMenuBackground(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    g.setColor(1662606);
    g.fillRect(0, 0, 176, 208);
    g.setColor(16446247);
    g.drawRect(0, 0, 175, 207);
    g.setColor(16777215);
    g.drawRect(0, 208 - fontHeight - 2, 2 * textUnit + 2, fontHeight + 1);
    g.drawRect(176 - (2 * textUnit + 3), 208 - fontHeight - 2, 2 * textUnit + 2, fontHeight + 1);
  }

  /**
   * Shows the width x height region at (srcX, srcY) of the image at (x, y) by clipping to the
   * target rectangle and drawing the whole image shifted by the source offset. Afterwards the clip
   * becomes the saved width and height placed at the origin.
   */
  public static final void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height)
  {
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(x, y, width, height);
    g.drawImage(image, x - srcX, y - srcY, 20);
    g.setClip(0, 0, clipWidth, clipHeight);
  }

  // Mode 0 draws the image as is; mode 2 mirrors it horizontally and mode 1 vertically, one pixel line at a time.
  private static void drawFlipped(Graphics g, Image image, int x, int y, int mode)
  {
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int width = image.getWidth();
    int height = image.getHeight();
    if (mode == 0)
      g.drawImage(image, x, y, 0);
    int n;
    // For column n the whole image is drawn at x - width + 2n + 1, which puts source column width
    // - 1 - n at x + n; with width 10, screen column x shows source column 9. Mode 1 does the same
    // with rows.
    if (mode == 2) {
      for (n = 0; n < width; n++) {
        g.setClip(x + n, y, 1, height);
        g.drawImage(image, x - width + n * 2 + 1, y, 0);
      }
    }
    else if (mode == 1) {
      for (n = 0; n < height; n++) {
        g.setClip(x, y + n, width, 1);
        g.drawImage(image, x, y - height + n * 2 + 1, 0);
      }
    }
    g.setClip(0, 0, clipWidth, clipHeight);
  }

  /**
   * Pixel width of a number drawn by drawNumber, taking the strip height as one digit's width: one
   * digit below 10, two below 100, otherwise three. For example, hpCurrent 100 gives three
   * heights.
   */
  private static int numberWidth(short value)
  {
    if (value < 10)
      return numberImage.getHeight();
    if (value < 100)
      return numberImage.getHeight() << 1;
    return numberImage.getHeight() * 3;
  }

  /**
   * Labels are 18 pixels apart from y 5, and each value is drawn 5 pixels below its label row; the
   * level row at 23 draws its number at 28. Current/max pairs put "/" after the current value's
   * digits and the maximum 6 pixels past that.
   */
  private void drawStatus(Graphics g)
  {
    drawPanel(g, 0, 0, 176, 208);
    g.setColor(16777215);
    for (int i = 0; i < this.statusLabels.length - 3; i++) {
      g.drawString(this.statusLabels[i], 40, 5 + 18 * i, 20);
    }
    g.drawString(this.statusLabels[8], 40 + 3 * textUnit + numberWidth(this.hpCurrent), 41, 20);

    g.drawString(this.statusLabels[8], 40 + 3 * textUnit + numberWidth(this.mpCurrent), 59, 20);

    g.drawString(this.statusLabels[8], 40 + 3 * textUnit + numberWidth(this.expCurrent), 77, 20);

    for (int i = 0; i < 2; i++)
      g.drawString(this.statusLabels[(i + this.statusLabels.length - 2)], 40, 155 + 24 * i, 20);

    g.drawString(buttonLabels[1], 175, 207, 40);
    drawNumber(g, this.level, 40 + 3 * textUnit, 28);
    drawNumber(g, this.hpCurrent, 40 + 3 * textUnit, 46);
    drawNumber(g, this.mpCurrent, 40 + 3 * textUnit, 64);
    drawNumber(g, this.expCurrent, 40 + 3 * textUnit, 82);
    drawNumber(g, this.hpMax, 40 + 3 * textUnit + numberWidth(this.hpCurrent) + 6, 46);

    drawNumber(g, this.mpMax, 40 + 3 * textUnit + numberWidth(this.mpCurrent) + 6, 64);

    drawNumber(g, this.expMax, 40 + 3 * textUnit + numberWidth(this.expCurrent) + 6, 82);

    drawNumber(g, this.gold, 40 + 3 * textUnit, 100);
    drawNumber(g, this.attack, 40 + 4 * textUnit, 118);
    drawNumber(g, this.defense, 40 + 4 * textUnit, 136);
    // Weapon icons come first in the strip and armor icons start at index 4, so armor 1 uses icon
    // 4.
    if (this.weaponIndex != 0)
      drawIcon(g, this.weaponIndex - 1, 40 + 3 * textUnit, 155);

    if (this.armorIndex != 0)
      drawIcon(g, this.armorIndex + 3, 40 + 3 * textUnit, 179);
  }

  /**
   * Keys are ignored while transitioning. -6 and -7 are the FullCanvas KEY_SOFTKEY1 and
   * KEY_SOFTKEY2 codes, the left and right soft keys.
   */
  public final void keyPressed(int keyCode)
  {
    if (this.transitioning) return;
    this.keyDownFlag = true;

    // The left soft key acts like select on the title, help and pause screens, and in the world it
    // opens the pause menu.
    if (keyCode == -6) {
      this.fireHeld = true;
      switch (this.state) {
      case 1:
        activateMainMenu();
        break;
      case 2:
        closeSubScreen();
        break;
      case 3:
        if (!this.dialogActive) {
          // Records the world as the screen to resume when the pause menu closes.
          this.savedState = this.state;
          this.state = 4;
          this.menuCursor = 0;
          repaint();
        }
        break;
      case 4:
        activatePauseMenu();
      }
    }
    // The right soft key closes a help or about page, opens the status page from the world, closes
    // the pause menu, or closes the status page.
    if (keyCode == -7) {
      this.softKeyRightHeld = true;
      switch (this.state) {
      case 2:
        closeSubScreen();
        break;
      case 3:
        if (!this.dialogActive) {
          this.state = 6;
          repaint();
        }
        break;
      case 4:
        this.menuCursor = 0;
        this.state = this.savedState;
        repaint();
        this.savedState = 3;
        break;
      case 6:
        this.state = 3;
        repaint();
      }
    }
    // The held flags name walk directions, not keys. Game action UP sets leftHeld, LEFT sets
    // upHeld, DOWN sets rightHeld and RIGHT sets downHeld. The help text lists these key pairs as
    // the four diagonal moves.
    switch (getGameAction(keyCode))
    {
    case UP:
      this.leftHeld = true;
      switch (this.state) {
      case 2:
        // The help scroll stays within 0-8, and the pause cursor wraps from 0 to 4 and from 4 to
        // 0.
        this.helpScroll = (byte)(this.helpScroll == 0 ? 0 : this.helpScroll - 1);
        break;
      case 4:
        this.menuCursor = (byte)(this.menuCursor < 1 ? 4 : this.menuCursor - 1);
      }
      break;
    case LEFT:
      this.upHeld = true;
      switch (this.state) {
      case 1:
        // The title menu moves its cursor with left and right, wrapping the same way.
        this.menuCursor = (byte)(this.menuCursor < 1 ? 4 : this.menuCursor - 1);
      }
      break;
    case DOWN:
      this.rightHeld = true;
      switch (this.state) {
      case 2:
        this.helpScroll = (byte)(this.helpScroll == 8 ? 8 : this.helpScroll + 1);
        break;
      case 4:
        this.menuCursor = (byte)(this.menuCursor > 3 ? 0 : this.menuCursor + 1);
      }
      break;
    case RIGHT:
      this.downHeld = true;
      switch (this.state) {
      case 1:
        this.menuCursor = (byte)(this.menuCursor > 3 ? 0 : this.menuCursor + 1);
      }
      break;
    case FIRE:
      this.fireHeld = true;
      switch (this.state) {
      case 1:
        activateMainMenu();
        break;
      case 2:
        closeSubScreen();
        break;
      case 3:
        // Select in the world opens the equipment screen. The press is consumed here so that
        // paintEquipment does not take it as equip or use.
        if (!this.dialogActive) {
          this.fireHeld = false;
          this.state = 7;
          repaint();
        }
        break;
      case 4:
        activatePauseMenu();
      }
    }
  }

  /**
   * Any release clears keyDownFlag, even if another key is still down. The soft keys clear only
   * their own flags.
   */
  public final void keyReleased(int keyCode)
  {
    this.keyDownFlag = false;

    if (keyCode == -6) {
      this.fireHeld = false;
      return;
    }
    if (keyCode == -7) {
      this.softKeyRightHeld = false;
      return;
    }

    switch (getGameAction(keyCode)) {
    case UP:
      this.leftHeld = false;
      break;
    case LEFT:
      this.upHeld = false;
      break;
    case DOWN:
      this.rightHeld = false;
      break;
    case RIGHT:
      this.downHeld = false;
      break;
    case FIRE:
      this.fireHeld = false;
    }
  }

  /**
   * Called after each movement tick: walkFrame advances every second tick and is then kept within
   * the current direction's three frames. Direction 2 at frame 5 steps to 6 and wraps to 3; coming
   * from frame 9, it is pulled to 3.
   */
  private void updateWalkAnimation() {
    this.frameTick = (byte)(this.frameTick + 1);
    if (this.frameTick > 1) {
      this.walkFrame = (byte)(this.walkFrame + 1);
      this.frameTick = 0;
    }
    switch (this.direction) {
    case 1:
      if ((this.leftHeld) && (this.walkFrame > 2))
        this.walkFrame = 0;
      break;
    case 2:
      if (this.rightHeld)
      {
        if (this.walkFrame > 5) {
          this.walkFrame = 3;
        }
        if (this.walkFrame < 3)
          this.walkFrame = 3; 
      }
      break;
    case 3:
      if (this.upHeld)
      {
        if (this.walkFrame > 8) {
          this.walkFrame = 6;
        }
        if (this.walkFrame < 6)
          this.walkFrame = 6; 
      }
      break;
    case 4:
      if (this.downHeld)
      {
        if (this.walkFrame > 11) {
          this.walkFrame = 9;
        }
        if (this.walkFrame < 9)
          this.walkFrame = 9;
      }
      break;
    }
  }

  /**
   * Probes the collision cell ahead for the current direction. It moves the hero 4 pixels
   * horizontally and 2 vertically when the cell is 0, or stays put and passes the value to
   * onEvent. Direction 3 at (100, 200) probes tile (100 >> 4, 228 >> 4) = (6, 14). Because the
   * hero does not move onto the cell, holding the key calls onEvent again on every tick until the
   * event stops run from moving the hero.
   */
  private void movePlayer() {
    switch (this.direction) {
    case 1:
      // playerX + 16 >> 4 reads as (playerX + 16) >> 4; direction 1 at (100, 200) probes tile (7,
      // 13).
      this.tileX = (this.playerX + 16 >> 4);
      this.tileY = (this.playerY + 16 >> 4);
      if (getTile(this.tileX, this.tileY, 3) == 0) {
        this.playerY -= 2;
        this.playerX += 4;
      }
      else {
        onEvent(getTile(this.tileX, this.tileY, 3)); } break;
    case 2:
      this.tileX = (this.playerX + 12 >> 4);
      this.tileY = (this.playerY + 36 >> 4);
      if (getTile(this.tileX, this.tileY, 3) == 0) {
        this.playerY += 2;
        this.playerX -= 4;
      }
      else {
        onEvent(getTile(this.tileX, this.tileY, 3)); } break;
    case 3:
      this.tileX = (this.playerX >> 4);
      this.tileY = (this.playerY + 28 >> 4);
      if (getTile(this.tileX, this.tileY, 3) == 0) {
        this.playerX -= 4;
        this.playerY -= 2;
      }
      else {
        onEvent(getTile(this.tileX, this.tileY, 3)); } break;
    case 4:
      this.tileX = ((this.playerX + 4 >> 4) + 1);
      this.tileY = (this.playerY + 32 >> 4);
      if (getTile(this.tileX, this.tileY, 3) == 0) {
        this.playerX += 4;
        this.playerY += 2;
      }
      else {
        onEvent(getTile(this.tileX, this.tileY, 3));
      }
    }
  }

  // Layer 1 is the ground, 2 the objects, 3 the collision and event map; indices past the end are clamped.
  private byte getTile(int x, int y, int layer)
  {
    // For layers 1 and 2, x is a flat index into the row-major array and y is unused; an unknown
    // layer returns -1.
    switch (layer)
    {
    case 1:
      {
        int index = x > this.groundTiles.length - 1 ? this.groundTiles.length - 1 : x;
        return this.groundTiles[index];
      }
    case 2:
      {
        int index = x > this.objectTiles.length - 1 ? this.objectTiles.length - 1 : x;
        return this.objectTiles[index];
      }
    case 3:
      {
        int column = x > this.collisionMap.length - 1 ? this.collisionMap.length - 1 : x;
        int row = y > this.collisionMap[column].length - 1 ? this.collisionMap[column].length - 1 : y;
        return this.collisionMap[column][row];
      }
    }
    return -1;
  }

  /**
   * Fills the rectangle black and draws a dark grey one-pixel border. The clip is left set to the
   * rectangle for whatever draws next.
   */
  public static final void drawPanel(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
    g.setColor(0);
    g.fillRect(x, y, w, h);
    g.setColor(2236962);
    g.drawLine(x, y, x + w, y);
    g.drawLine(x, y, x, y + h);
    g.drawLine(x + w - 1, y, x + w - 1, y + h);
    g.drawLine(x, y + h - 1, x + w, y + h - 1);
  }

  /**
   * Story events 2, 3, 5 and 6 show a dialog only at matching storyStep values and advance it. 4
   * opens the talk screen, 10 shows a fixed dialog, 11 opens the shop, 30-35 load maps 2-7 and
   * 40-43 start fights. Many follow-ups run in drawDialog when the dialog shown here is closed.
   */
  public final void onEvent(int event)
  {
    switch (event) {
    // Step 0 plays the first scene; step 1 plays the next and moves to 2, so closing that dialog
    // starts a fight. Step 3 repeats a short line. Step 18 plays the ending and sets 19, whose
    // dialog close leads to the ending screen.
    case 2:
      if (this.storyStep == 0) {
        showDialog("~江雁：~老狐狸，醒醒。~不要睡着，快醒醒，~小狐狸来了，~快起来。老狐狸，~醒醒啊，我不偷跑了，~快起来啊。~老狐狸：~小狐狸......~咳......~赶快走，~那个道士很厉害，~咳......~妈妈为了生下你吃了~太多的人，~该有这一劫，~可你......咳咳咳，~走！~咳，贼老天，~你让天狐一族覆灭，~我偏要逆天，哈哈，~呃......~江雁：~老狐狸，~回来啊......~......~");
        this.storyStep = 1;
      } else if (this.storyStep == 1) {
        showDialog("~江雁：~不要......~不要吃老狐狸的尸体，~你们走开!!~");
        this.storyStep = 2;
      }
      else if (this.storyStep == 3) {
        showDialog("~江雁：~老狐狸你放心吧，~我会为你报仇的!!~");
      }
      else if (this.storyStep == 18) {
        this.storyStep = 19;
        showDialog("~江雁：~老狐狸，我回来了！~老狐狸，~你...你怎么没死？~怎么老道士也在这里。~老道士，怎么不动，~他怎么了？？~老狐狸：~孩子，~你不是一直问我，~你的父亲是谁么，~他就是你的父亲。~止水俗家名叫江明，~你记住了。~他劈开了镇妖塔，~受天谴已魂飞魄散，~我替他受最后一劫，~才能保住他的肉身，~希望你能让我们葬在~没人知道的地方，~我们能永远在一起了...~结束语:~此后，~江艳把狐母和止水~葬在了绝谷中，~他自己继承了~止水的衣钵，~成为蜀山掌门。~若干年后，~蜀山上再没有人妖~之分，~只有善恶之别，~以天妖之身统领正教。~直到有一天，~绝谷禁制被破，~狐母和止水的肉身~被盗......~");
      }
      break;
    case 3:
      if (this.storyStep == 3) {
        showDialog("~江雁：~可恶的道士，~你杀了老狐狸，~我会回来报仇的！~止水：~哦，是么？~你拿什么来报仇？~江雁：~你，你，~我跟你拼了...~......~你杀了我吧。~止水：~我为什么要杀你？~江雁：~因为我要杀你。~止水：~你为什么要杀我？~江雁：~因为你杀了老狐狸。~止水：~我为什么杀老狐狸？~江雁：~因为...因为...~止水：~老狐狸为了给你~输送生命精华，~让你活下来，~杀了很多凡人。~江雁：~凡人本来就是~我们的食物，~杀了有什么？~止水：~食物就可以滥杀么？~这附近的凡人已经~被老狐狸杀光了。~虽然情有可原，~但罪不可恕。~江雁：~我...我...~止水：~你现在还要杀我么？~江雁：~杀，你杀了老狐狸，~无论如何我都要杀你。~止水：~哦？你怎么杀我？~江雁：~我……我会修炼，~有了本事就能杀你了。~止水：~你虽然是万年难遇~的灵天狐，~但也不是百年时间~就能修炼有成的。~可是百年后就是我~飞升之日。~到时你还如何杀我...~江雁：~我...唔唔唔唔唔~止水：~哈哈，不要哭小狐狸。~我给你个机会如何？~江雁：~机会？？什么？？~止水：~现在我收你为徒，~百年内尽力造就你，~你也在我身边随时~可以杀我，如何？~江雁：~这...好我答应你。~止水：~哈哈，乖徒儿。~我来告诉你，~一些师门的事情。~为师道号止水，~为蜀山剑派~第一百三十七代掌门，~你将来不会入道门，~但也要遵守道门的~规矩你可愿意？~江雁：~这没问题，快教我吧！~止水：~哈哈，急不得。~先随为师回蜀山去吧。~");
        this.storyStep = 4;
      }
      break;
    // Steps 4, 8 and 12 each advance by one with their own text, and any other step shows a
    // default line. transitioning is set and cleared within this call.
    case 4:
      this.transitioning = true;
      repaint();

      this.state = 11;

      if (this.storyStep == 4) {
        this.storyStep = 5;
        showDialog("~止水：~徒儿，~这就是为师平时~参悟之所，~你有事情可以来找我。~修炼之法，~已经印入你脑海，~好自为之去吧。~");
      }
      else if (this.storyStep == 8) {
        this.storyStep = 9;
        showDialog("~江雁：~老道士，~怎么我修炼了这么久~还不能飞行？~止水：~你虽属特例，~但也是妖身，~修习仙法浊气不净~怎么飞的起来。~江雁：~老道士，你忽悠我呢！~止水：~乖徒儿，不要激动。~去后山回春谷取枚朱果~吃掉就能除浊气了。~江雁：~哼，再信你一次。~再忽悠我，~看我不拔光你的胡子。~");
      }
      else if (this.storyStep == 12) {
        this.storyStep = 13;
        showDialog("~江雁：~老道士快说怎么吃！~止水：~朱果么，~当然新摘的现吃最好，~隔了这么半天，~效果可就不好了。~嘿嘿...~小狐狸又被我耍了吧！~江雁：~你……你为老不尊。~止水：~不过还有补救的方法，~你知道蜀山最著名的~是什么吗？~就是镇妖塔，~塔顶封着妖祖的妖魂，~只要你吃下妖魂~再配合朱果，~不光能排除浊气，~更能直接塑成仙体。~江雁：~怎么觉得不对劲？~止水：~什么不对劲，~你去不去。~没有妖祖魂魄，~你别想飞起来啦。~江雁：~去就去有什么大不了。~止水：~那就走吧。~");
      }
      else {
        showDialog("~江雁：~怎么这里静悄悄的，~一个人都没有啊！~还是出去吧！~");
      }
      this.transitioning = false;
      break;
    case 5:
      if (this.storyStep == 15) {
        this.storyStep = 16;
        showDialog("~江雁：~这里有个金人，~好可爱。~等找到妖魂一定要~拿回去玩。~啊，怎么会动，~先打散了你再说。~");
      }
      break;
    case 6:
      if (this.storyStep == 10) {
        showDialog("~江雁：~嗯！~看来这条蛇盘住的~就是朱果了。~哎呀，死蛇敢偷袭，~当我病猫啊，看招。~");
        this.storyStep = 11;
      }
      break;
    // This dialog plays on every contact with the NPC.
    case 10:
      showDialog("~止情：~小家伙，~掌门带你来是为了~让你修身养性，~你现在身无戾气，~我不会动你。~一旦你做出伤天害理~的事情，~就算掌门阻拦，~我也一定收了你。~");
      break;
    case 11:
      this.state = 8;
      repaint();
      break;
    // lastMapId is only updated after loadMap returns, so a failed load leaves it unchanged.
    case 30:
      this.playerX = 80;
      this.playerY = 224;
      try {
        loadMap(2);
        this.lastMapId = this.mapId;
      } catch (Exception e) {
        System.out.println(e);
      }
      break;
    // Arrival depends on the map left: from map 2 the hero appears at (16, 192), tile (1, 12), and
    // from anywhere else at (448, 96).
    case 31:
      if (this.lastMapId == 2) {
        this.playerX = 16;
        this.playerY = 192;
      } else {
        this.playerX = 448;
        this.playerY = 96;
      }
      try {
        loadMap(3);
        this.lastMapId = this.mapId;
      }
      catch (Exception e) {
        System.out.println(e);
      }
      break;
    case 32:
      try {
        // Only arrivals from map 3 set a position; from any other map the current coordinates are
        // kept. At storyStep 6 entering map 4 also shows a dialog and advances to 7.
        if (this.lastMapId == 3) {
          this.playerX = 48;
          this.playerY = 416;
        }
        loadMap(4);
        if (this.storyStep == 6) {
          this.storyStep = 7;
          showDialog("~江雁：~怎么是死谷，该死！~看来要修到御剑飞行~才能出去了，~拿这些怪物练手不错。~");
        }
        this.lastMapId = this.mapId;
      }
      catch (Exception e) {
        System.out.println(e);
      }
      break;
    case 33:
      if (this.lastMapId == 6) {
        this.playerX = 464;
        this.playerY = 176;
      } else {
        this.playerX = 128;
        this.playerY = 368;
      }
      try {
        // The dialog is set up before the map loads and is drawn once the world paints again.
        if (this.storyStep == 14) {
          this.storyStep = 15;
          showDialog("~江雁：~感觉好难受，~不愧是镇妖塔，~赶快找到东西出去。~");
        }
        loadMap(5);
        this.lastMapId = this.mapId;
      }
      catch (Exception e) {
        System.out.println(e);
      }
      break;
    case 34:
      if (this.lastMapId == 5) {
        this.playerX = 64;
        this.playerY = 160;
      } else {
        this.playerX = 320;
        this.playerY = 416;
      }
      try {
        loadMap(6);
        this.lastMapId = this.mapId;
      }
      catch (Exception e) {
        System.out.println(e);
      }
      break;
    case 35:
      try {
        this.playerX = 80;
        this.playerY = 96;
        loadMap(7);
        this.lastMapId = this.mapId;
      }
      catch (Exception e) {
        System.out.println(e);
      }
      break;
    case 40:
      this.state = 5;
      this.battle.step = 0;
      // nextInt() >>> 1 clears the sign bit, so the remainder is 0, 1 or 2 even when nextInt is
      // negative. Setting battle.step to 0 comes before startBattle picks the enemy.
      this.choice = (byte)((this.random.nextInt() >>> 1) % 3);
      if (this.choice == 0)
        this.battle.startBattle(0);

      if (this.choice == 1)
        this.battle.startBattle(1);

      if (this.choice == 2)
        this.battle.startBattle(2);

      break;
    case 41:
      // Events 41 and 43 are scripted fights against fixed enemies 5 and 6.
      this.state = 5;
      this.battle.step = 0;
      this.battle.startBattle(5); break;
    case 42:
      this.state = 5;
      this.battle.step = 0;
      this.choice = (byte)((this.random.nextInt() >>> 1) % 2);
      if (this.choice == 0)
        this.battle.startBattle(3);

      if (this.choice == 1)
        this.battle.startBattle(4);

      break;
    case 43:
      this.state = 5;
      this.battle.step = 0;
      this.battle.startBattle(6);
    }
  }

  // Draws up to five digits from the number strip, 8 pixels per digit in the source image.
  public static final void drawNumber(Graphics g, int value, int x, int y)
  {
    int height = numberImage.getHeight();
    // On screen, digits are one cell (image width / 12) apart, while each digit's source x is
    // digit * 8. For 347 the source x values 24, 32 and 56 are drawn at x, x + w and x + 2w.
    int digitWidth = numberImage.getWidth() / 12;
    if (value < 10) {
      drawImageClipped(g, numberImage, x, y, value << 3, 0, digitWidth, height);
      return;
    }
    if (value < 100) {
      drawImageClipped(g, numberImage, x, y, value / 10 << 3, 0, digitWidth, height);
      drawImageClipped(g, numberImage, x + digitWidth, y, value % 10 << 3, 0, digitWidth, height);
      return;
    }
    if (value < 1000) {
      drawImageClipped(g, numberImage, x, y, value / 100 << 3, 0, digitWidth, height);
      drawImageClipped(g, numberImage, x + digitWidth, y, value / 10 % 10 << 3, 0, digitWidth, height);
      drawImageClipped(g, numberImage, x + 2 * digitWidth, y, value % 10 << 3, 0, digitWidth, height);
      return;
    }
    if (value < 10000) {
      drawImageClipped(g, numberImage, x, y, value / 1000 << 3, 0, digitWidth, height);
      drawImageClipped(g, numberImage, x + digitWidth, y, value / 100 % 10 << 3, 0, digitWidth, height);
      drawImageClipped(g, numberImage, x + 2 * digitWidth, y, value / 10 % 10 << 3, 0, digitWidth, height);
      drawImageClipped(g, numberImage, x + 3 * digitWidth, y, value % 10 << 3, 0, digitWidth, height);
      return;
    }
    drawImageClipped(g, numberImage, x, y, value / 10000 << 3, 0, digitWidth, height);
    drawImageClipped(g, numberImage, x + digitWidth, y, value / 1000 % 10 << 3, 0, digitWidth, height);
    drawImageClipped(g, numberImage, x + 2 * digitWidth, y, value / 100 % 10 << 3, 0, digitWidth, height);
    drawImageClipped(g, numberImage, x + 3 * digitWidth, y, value / 10 % 10 << 3, 0, digitWidth, height);
    drawImageClipped(g, numberImage, x + 4 * digitWidth, y, value % 10 << 3, 0, digitWidth, height);
  }
  /**
   * Icons are square, with a side equal to the strip height, and icon n starts at x = n * height.
   */
  public static final void drawIcon(Graphics g, int index, int x, int y) {
    drawImageClipped(g, iconImage, x, y, index * iconImage.getHeight(), 0, iconImage.getHeight(), iconImage.getHeight());
  }

  // Dialog lines are separated by '~'; each page shows two lines.
  public final void showDialog(String text)
  {
    // The texts start and end with '~', so n lines have n + 1 tildes: "~a~b~c~" counts 4. Calling
    // this replaces any dialog in progress and restarts at page 1.
    this.dialogText = text;
    this.dialogTildeCount = 0;
    this.dialogPage = 1;
    for (int i = 0; i < this.dialogText.length(); i++) {
      if (this.dialogText.charAt(i) == '~') {
        this.dialogTildeCount = ((byte)(this.dialogTildeCount + 1));
      }
    }
    this.dialogActive = true;
  }

  /**
   * Draws the box and the two lines after tilde number dialogPage. A pending select press is
   * consumed first and turns the page by two lines. For "~a~b~c~", the pages are 1 and then 3, and
   * the next press gives 5 ≥ 4, which closes the dialog. On close, storyStep decides what follows:
   * a fight, the talk screen, the ending screen, or a return from the talk screen to the world.
   */
  private void drawDialog(Graphics g) {
    g.setColor(16777215);
    StringBuffer line = new StringBuffer();
    byte count = 0;
    g.setClip(0, 157, 176, 50);
    g.drawImage(this.dialogImage, 0, 157, 20);
    if (this.fireHeld) {
      this.fireHeld = false;
      this.dialogPage = (byte)(this.dialogPage + 2);
      if (this.dialogPage >= this.dialogTildeCount) {
        this.dialogActive = false;
        this.dialogPage = 1;
        if (this.storyStep == 2) {
          onEvent(40);
        } else if (this.storyStep == 4) {
          onEvent(4);
        } else if (this.storyStep == 11) {
          onEvent(41);
        } else if (this.storyStep == 16) {
          this.storyStep = 17;
          onEvent(43);
        } else if (this.storyStep == 19) {
          numberImage = null;
          this.systemImage = null;
          iconImage = null; this.heroImage = null; this.dialogImage = null;
          this.birdImage = loadImage("bird");
          this.gameOverImage = loadImage("over");
          // The key that closed the dialog may still be down: only a new press leaves the ending.
          this.keyDownFlag = false;
          this.state = 9;
          repaint();
        }
        else if (this.state == 11) {
          // Leaving the talk screen: serviceRepaints forces the loading text to paint now, before
          // onEvent loads the next map within this call. Every branch loads map 2 through event 30
          // except step 13, which enters map 5 through event 33.
          this.transitioning = true;
          repaint();
          serviceRepaints();
          repaint();
          this.state = 3;
          if (this.storyStep == 5) {
            // This dialog is set up before the map change and stays open in the world afterwards.
            showDialog("~江雁：~老道士打什么主意？~还是离开安全点。~四处看看有什么地方~可以下山。~");
            this.storyStep = 6;
            onEvent(30);
          } else if (this.storyStep == 9) {
            this.storyStep = 10;
            onEvent(30);
          } else if (this.storyStep == 13) {
            this.storyStep = 14;
            onEvent(33);
          } else {
            onEvent(30); } 
        } return;
      }
    }
    g.setColor(16777215);
    // Walks to tilde number dialogPage, then collects the characters up to each following tilde
    // and draws that line at y 168 and then 184. After two lines it sets i to the end of the text
    // to stop.
    for (int i = 0; i < this.dialogText.length(); i++) {
      if (this.dialogText.charAt(i) == '~') {
        count = (byte)(count + 1);
      }
      if (count == this.dialogPage) {
        count = 0;
        for (int j = i + 1; j < this.dialogText.length(); j++)
        {
          char next = this.dialogText.charAt(j);
          if (next == '~') {
            g.drawString(line.toString(), 8, count * 16 + 208 - 40, 20);
            count = (byte)(count + 1);
            line.delete(0, line.length());

            if (count >= 2) {
              line = null;
              i = this.dialogText.length();
              break;
            }
          } else {
            line.append(next);
          }
        }
      }
    }
  }

  /**
   * Save record layout: 35 bytes in record 1 of store "xjGame", one per field but for the short
   * stats, whose low bytes are 3-5 and 8-11 and whose high bytes are 28-34. Bytes 16-19 are
   * weapon counts, 20-23 armor counts, 24-25 potion counts, 26 is the state to resume in, and 27
   * is storyStep.
   */
  private void saveGame()
  {
    byte[] data = new byte[35];
    try
    {
      RecordStore store = RecordStore.openRecordStore("xjGame", true);
      data[0] = this.level;
      // Position is stored in tiles, so playerX 228 saves as 14 and loads back as 224.
      data[1] = (byte)(this.playerX / 16);
      data[2] = (byte)(this.playerY / 16);
      // Short stats keep only their low byte here; their high bytes go into 28-34 below.
      data[3] = (byte)this.expCurrent;
      data[4] = (byte)this.expMax;
      data[5] = (byte)this.gold;
      data[6] = this.attack;
      data[7] = this.defense;
      data[8] = (byte)this.hpCurrent;
      data[9] = (byte)this.hpMax;
      data[10] = (byte)this.mpCurrent;
      data[11] = (byte)this.mpMax;
      data[28] = (byte)(this.expCurrent >> 8);
      data[29] = (byte)(this.expMax >> 8);
      data[30] = (byte)(this.gold >> 8);
      data[31] = (byte)(this.hpCurrent >> 8);
      data[32] = (byte)(this.hpMax >> 8);
      data[33] = (byte)(this.mpCurrent >> 8);
      data[34] = (byte)(this.mpMax >> 8);
      data[12] = this.weaponIndex;
      data[13] = this.armorIndex;
      data[14] = this.mapId;
      data[15] = this.lastMapId;
      for (int i = 0; i < 4; i++) {
        data[(16 + i)] = this.itemMenu.weapons[i][0];
        data[(20 + i)] = this.itemMenu.armors[i][0];
        if (i < 2) {
          data[(24 + i)] = this.itemMenu.potions[i][0];
        }
      }
      data[27] = this.storyStep;
      // The state to resume in is always the world.
      data[26] = 3;

      // The first save adds the record, which becomes record 1 in the new store; later saves
      // overwrite record 1.
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println("write save is Error:");
      e.printStackTrace();
    }
  }

  private boolean loadGame()
  {
    try {
      // Opening with create set to true makes a missing store an empty one, which is reported as
      // no save.
      RecordStore store = RecordStore.openRecordStore("xjGame", true);
      if (store.getNumRecords() == 0) {
        store.closeRecordStore();
        return false;
      }
      byte[] record = store.getRecord(1);
      this.level = record[0];
      this.playerX = (record[1] * 16);
      this.playerY = (record[2] * 16);
      // Masking the low byte with 0xFF stops sign extension. Gold 200 is saved as 0xC8, which
      // would otherwise read as -56 and flood the high bits; with the mask, 0 << 8 | 200 gives
      // 200, and 300 gives 1 << 8 | 44.
      this.expCurrent = (short)(record[28] << 8 | record[3] & 0xFF);
      this.expMax = (short)(record[29] << 8 | record[4] & 0xFF);
      this.gold = (short)(record[30] << 8 | record[5] & 0xFF);
      this.attack = record[6];
      this.defense = record[7];
      this.hpCurrent = (short)(record[31] << 8 | record[8] & 0xFF);
      this.hpMax = (short)(record[32] << 8 | record[9] & 0xFF);
      this.mpCurrent = (short)(record[33] << 8 | record[10] & 0xFF);
      this.mpMax = (short)(record[34] << 8 | record[11] & 0xFF);
      this.weaponIndex = record[12];
      this.armorIndex = record[13];
      this.mapId = record[14];
      this.lastMapId = record[15];

      for (int i = 0; i < 4; i++) {
        this.itemMenu.weapons[i][0] = record[(16 + i)];
        this.itemMenu.armors[i][0] = record[(20 + i)];
        if (i < 2) {
          this.itemMenu.potions[i][0] = record[(24 + i)];
        }

      }

      this.storyStep = record[27];
      // state and savedState both take the stored resume state, which is 3 for saves made by
      // saveGame.
      this.savedState = (this.state = record[26]);
      try
      {
        // A failed map load is only logged, and the game still counts as loaded.
        loadMap(this.mapId);
      } catch (Exception e) {
        System.out.println("load map is Error.");
      }
      store.closeRecordStore();
      return true;
    }
    catch (Exception e) {
      System.out.println("load save is Error:");
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Nothing resumes by itself: the pause menu that hideNotify opened stays up until the player
   * chooses an entry.
   */
  public final void showNotify()
  {
  }

  /**
   * When the canvas is hidden during play (world, battle, status, equipment, shop or talk screen),
   * the game switches to the pause menu and remembers the screen to resume.
   */
  public final void hideNotify()
  {
    if ((this.state == 3) || (this.state == 7) || (this.state == 8) || (this.state == 6) || (this.state == 11) || (this.state == 5)) {
      this.savedState = this.state;
      this.state = 4;
      this.menuCursor = 0;
    }
  }
}
