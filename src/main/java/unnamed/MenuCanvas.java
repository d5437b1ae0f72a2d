/*
 * Full-screen menu canvas that draws a title bar, soft-key labels, scroll arrows and either a list
 * of items or paged text and images, and turns key presses into Command callbacks on a listener. A
 * PeriodicTask calls run() at a fixed period. run() first counts down an optional splash sequence,
 * then calls tick(), which advances the slide-in (paused) or slide-out (fading) transition, or
 * else the blink of the selected item, and repaints. Key presses first feed a key-sequence state
 * machine, then go to handleKey or to handling chosen by interactionMode. When a fade ends, the
 * ticker stops and pendingCommand goes to the listener.
 */
package unnamed;

import com.bradetro.j2me.nigel.NigelMidlet;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Non-null only between startTicker and stopTicker, and created only when timerEnabled is set.
   */
  protected PeriodicTask ticker;
  /**
   * Period in milliseconds handed to PeriodicTask.
   */
  protected int tickInterval = 250;

  protected int pauseFrames = 0; protected int pauseFramesMax = 0;

  /**
   * fadeFramesMax above zero makes FIRE start a slide-out instead of firing at once; fadeFrames
   * counts that slide-out down in tick.
   */
  protected int fadeFrames = 0; protected int fadeFramesMax = 0;
  public String[] items;
  /**
   * Item positions cached by setItems from itemX/itemY, so they reflect baseX, baseY and menuType
   * at that moment.
   */
  protected int[] itemXs;
  protected int[] itemYs;
  protected boolean timerEnabled = false;
  public boolean paused = false;
  public boolean fading = false;
  public int selected;
  protected CommandListener commandListener;
  /**
   * Delivered to the listener by tick once the fade has run out.
   */
  public Command pendingCommand;
  public Command fireCommand;
  public Command backCommand;
  public Command optionCommand;
  public Command primaryCommand;
  public boolean modified;
  public short fadeStep;
  private NigelMidlet game;
  public byte menuType;
  /**
   * 0 sends keys to handleKey, 1 scrolls the view without moving the selection, 2 pages through
   * texts and images, and 3 moves the selection without scrolling the view.
   */
  public byte interactionMode;
  private String title;
  public boolean imageMode;
  public String leftLabel;
  public String rightLabel;
  /**
   * Pixel offsets added to item and page positions; scrollY moves by 10 per row or scroll step.
   */
  public int scrollX;
  public int scrollY;
  /**
   * Page of texts and itemImages shown in mode 2.
   */
  public int subIndex;
  public String[] texts;
  /**
   * Set by drawChrome from drawWrappedText; true when the page text did not fit, which enables
   * DOWN and the down arrow.
   */
  public boolean moreText;
  /**
   * Origin of row 0; setMenu moves baseY down by 5 per missing row below four, e.g. 2 items give
   * 12 + (20 >> 1) = 22.
   */
  private int baseX = 48;

  private int baseY = 12;

  /**
   * Horizontal slide offset; setMenu starts it at -112 and each transition tick adds 7, so 16
   * slide-in ticks bring it to exactly 0.
   */
  private int slideX;
  private int slideY;
  private Image splash;
  /**
   * Splash countdown in run ticks: above 60 the first splash image, at 60 a second one, at 0 the
   * normal menu.
   */
  private int splashTicks;
  private int lastRow;
  /**
   * Cycles 0..15 in advanceBlink and picks the selected-item colour.
   */
  private int blinkPhase;
  /**
   * First row of the four-row window; isVisible lets the window wrap past the end.
   */
  public int firstVisible;
  public boolean highlight;
  private boolean started;
  /**
   * In mode 2 drawChrome redraws only while this is set; key presses and showNotify set it.
   */
  public boolean needsRepaint = true;

  public Font font;

  /**
   * Position in the key sequence; 0 is idle and 6 is armed.
   */
  private byte cheatState;

  private Image icon;

  private Image[] itemImages;

  /**
   * Frames indexed by cornerFrame, drawn at both top corners when present.
   */
  private Image[] cornerImages;

  private int cornerFrame;

  /**
   * A period of zero or less leaves timerEnabled as it was, so startTicker creates no task; e.g.
   * the second constructor passes 0,0,0, giving no transitions, and FIRE fires at once.
   */
  protected void startTransition(int period, int pauseFrames, int fadeFrames)
  {
    if (period > 0) {
      timerEnabled = true;
      tickInterval = period;
    }

    paused = (pauseFrames > 0);
    fading = false;
    this.pauseFrames = pauseFrames;
    this.fadeFrames = fadeFrames;
    this.pauseFramesMax = this.pauseFrames;
    this.fadeFramesMax = this.fadeFrames;
    modified = false;
    fadeStep = 0;
  }

  public void setCommandListener(CommandListener l)
  {
    commandListener = l;
  }

  /**
   * While sliding in or out, only the item list is drawn (drawItem adds the slide offsets).
   * Otherwise the chrome, the overlay and every item are drawn, and the selected one goes through
   * drawSelectedItem.
   */
  protected void renderFrame(Graphics g) {
    if ((paused) || (fading)) {
      if (!paused) {
        drawItemListAt(g, fadeFrames);
        return; } else {
        drawItemList(g, pauseFrames);
        // Ends the slide-in once tick has counted pauseFrames to zero, so the next frame takes the
        // normal path.
        if (pauseFrames <= 0)
          paused = false; return;
      }
    }
    drawChrome(g);
    if (timerEnabled) drawOverlay(g);
    if (items == null) return;
    for (int i = items.length - 1; i >= 0; i--)
      if (i != selected)
        drawItem(g, i); else
        drawSelectedItem(g, selected);
  }

  /**
   * During a slide-in any key jumps to the resting view. During a fade keys are ignored.
   */
  public void handleKey(int keyCode)
  {
    if ((paused) || (fading)) {
      if (paused) {
        paused = false;
        pauseFrames = 0;
        repaint();
        serviceRepaints();
      }
      return;
    }

    int key = getGameAction(keyCode);
    // Key code -6 counts as FIRE. Key code -7 sends backCommand before the switch.
    if (keyCode == -6) key = FIRE;
    if (keyCode == -7) {
      if (backCommand != null) commandListener.commandAction(backCommand, this);

    }

    switch (key) {
    case FIRE:
      // Stores fireCommand as pending and starts the slide-out; tick delivers it when fadeFrames
      // reaches zero.
      if (fadeFramesMax > 0)
      {
        pendingCommand = fireCommand;
        fading = true;
        fadeFrames = fadeFramesMax;
        playSelectSound();
        ensureStarted();
      } else if (fireCommand != null) {
        commandListener.commandAction(fireCommand, this);
      }
      break;
    case LEFT:
    case RIGHT:
      if (primaryCommand != null) {
        commandListener.commandAction(primaryCommand, this);
        return; }
      break;
    case UP:
      if (optionCommand != null) {
        commandListener.commandAction(optionCommand, this);
      }
      // Wraps from the first row to the last; moveSelection then skips disabled rows and
      // scrollView keeps the selection inside the window.
      if (items != null) selected = (selected > 0 ? selected - 1 : items.length - 1);
      moveSelection(true);
      scrollView(true);
      repaint();
      serviceRepaints();
      return;
    case DOWN:
      if (optionCommand != null) {
        commandListener.commandAction(optionCommand, this);
      }
      if (items != null) selected = (selected < items.length - 1 ? selected + 1 : 0);
      moveSelection(false);
      scrollView(false);
      repaint();
      serviceRepaints();
      return;
    }
  }

  /**
   * Synchronized with stopTicker, and creates a task only if none exists.
   */
  public synchronized void startTicker()
  {
    if ((timerEnabled) && (ticker == null))
      ticker = new PeriodicTask(this, tickInterval);
  }

  public synchronized void stopTicker()
  {
    if (ticker != null)
      ticker.cancelTimer();
    Thread.yield();
    // Clearing the field lets a later startTicker create a fresh task.
    ticker = null;
  }

  /**
   * Runs on the timer thread through run() once the splash is over.
   */
  public void tick()
  {
    if ((paused) || (fading))
    {
      if (paused)
        slideStepIn(pauseFrames--);
      else {
        slideStepOut(fadeFrames--);
      }
    }
    else
    {
      advanceBlink();
    }
    repaint();
    serviceRepaints();
    // After the last fade frame the ticker is stopped before the command is delivered, and started
    // is reset so ensureStarted can restart it.
    if ((fadeFrames <= 0) && (fading)) {
      ensureStopped();
      if (pendingCommand != null) {
        commandListener.commandAction(pendingCommand, this);
      }
    }
  }

  /**
   * items1 must be non-null. Positions use the current baseX, baseY and menuType, so setMenu sets
   * those first; the selection resets to row 0.
   */
  public void setItems(String[] items1)
  {
    items = items1;
    itemXs = new int[items.length];
    itemYs = new int[items.length];
    for (int i = items.length - 1; i >= 0; i--) {
      itemXs[i] = itemX(i);
      itemYs[i] = itemY(i);
    }
    selected = 0;
  }
  /**
   * Stores the command by type instead of adding it to the screen. BACK and STOP share
   * backCommand, a later command of the same type replaces the earlier one, and other types are
   * ignored.
   */
  public void addCommand(Command c) {
    switch (c.getCommandType()) {
    case Command.BACK:
    case Command.STOP:
      backCommand = c; return;
    case Command.ITEM:
      optionCommand = c; return;
    case Command.SCREEN:
      primaryCommand = c; return;
    case Command.OK:
      fireCommand = c; return;
    }
  }

  public static final boolean drawWrappedText(Graphics g, String text, int x, int y, int width, int height, Font f, int rowSpace, boolean wordWrap) {
    return drawWrappedTextAligned(g, text, x, y, width, height, f, rowSpace, wordWrap, false);
  }

  /**
   * Returns true when the height ran out before the text did, and false when all of it was drawn;
   * an empty text returns true without drawing. Each row pitch is the font height plus rowSpace.
   */
  public static final boolean drawWrappedTextAligned(Graphics g, String text, int x, int y, int width, int height, Font f, int rowSpace, boolean wordWrap, boolean center) {
    int currentLineHeight = 0;
    int rowWidth = f.getHeight();
    int i = 0;

    while ((currentLineHeight < height) && (i < text.length()))
    {
      int j = 0;
      int l = 0;
      StringBuffer buffer = new StringBuffer("");

      // Collects characters until the row reaches width, the text ends or a newline comes, and
      // remembers the absolute index of the last space.
      while ((j < width) && (i < text.length()) && (text.charAt(i) != '\n'))
      {
        buffer.append(text.charAt(i));
        j += f.charWidth(text.charAt(i));
        if (text.charAt(i) == ' ') l = i;
        i++;
      }

      if ((i < text.length()) && (text.charAt(i) != '\n')) {
        // Cut at the last space: the buffer holds the characters from the row start s to i-1, and
        // dropping i - l of them leaves s..l-1, so the next row resumes after the space.
        if ((l > 0) && (wordWrap)) {
          g.drawString(buffer.toString().substring(0, buffer.toString().length() - (i - l)), x + (center ? width >> 1 : 0), y + currentLineHeight, Graphics.TOP | (center ? Graphics.HCENTER : Graphics.LEFT));

          i = l + 1;
        } else {
          // With no usable space, the last collected character is dropped and i steps back so that
          // character starts the next row.
          g.drawString(buffer.toString().substring(0, buffer.toString().length() - 1), x + (center ? width >> 1 : 0), y + currentLineHeight, Graphics.TOP | (center ? Graphics.HCENTER : Graphics.LEFT));

          i--;
        }
      } else {
        g.drawString(buffer.toString(), x + (center ? width >> 1 : 0), y + currentLineHeight, Graphics.TOP | (center ? Graphics.HCENTER : Graphics.LEFT));

        // Consumes the newline that ended the row.
        if ((i < text.length()) && (text.charAt(i) == '\n')) i++;
      }

      currentLineHeight += rowWidth + rowSpace;
      if (i >= text.length()) return false;
    }
    return true;
  }

  public MenuCanvas(NigelMidlet game, String[] items, byte menuType, String leftLabel, String rightLabel, String title, boolean withSplash, byte interactionMode)
  {
    // 50 ms period, a 16-tick slide-in and a 12-tick fade.
    startTransition(50, 16, 12);
    this.game = game;
    backCommand = new Command("Back", Command.BACK, 1);
    fireCommand = new Command("Fire", Command.OK, 1);
    // With a splash, a 100-tick splash sequence runs before the menu and a different set of
    // loadSounds arguments is used.
    if (withSplash) {
      this.game.loadSounds(5, 5);
      splash = NigelMidlet.loadImage(0);
      splashTicks = 100;
    } else {
      this.game.loadSounds(6, 8);
      splash = null;
      splashTicks = 0;
    }

    initResources();
    itemImages = null;
    started = false;

    // Must be set before setMenu, because ellipsize measures with it.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    setMenu(items, menuType, leftLabel, rightLabel, title, interactionMode);
  }

  public MenuCanvas(NigelMidlet game, String[] items, String[] images, Image[] preloadedImages, byte menuType, String leftLabel, String rightLabel, String title)
  {
    // No timer, so ensureStarted creates no ticker and no transition or blink runs.
    startTransition(0, 0, 0);
    this.game = game;
    backCommand = new Command("Back", Command.BACK, 1);
    fireCommand = new Command("Fire", Command.OK, 1);

    initResources();
    itemImages = null;
    started = false;

    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    setMenuWithImages(items, images, preloadedImages, menuType, leftLabel, rightLabel, title);
  }

  public void setMenu(String[] items, byte menuType, String leftLabel, String rightLabel, String title, byte interactionMode)
  {
    this.title = title;
    this.menuType = menuType;
    itemImages = null;
    icon = null;
    this.leftLabel = ellipsize(leftLabel);
    this.rightLabel = ellipsize(rightLabel);

    lastRow = (firstVisible = 0);

    scrollY = (scrollX = 0);
    slideY = 0;
    // -112 is the start of the slide-in: 16 steps of 7 px end at 0.
    slideX = -112;

    if (items != null) {
      // With fewer than four rows the list is moved down to centre it vertically.
      if (items.length < 4) {
        int missingRows = 4 - items.length;
        baseX = (48 + ((missingRows * 0 >> 1)));
        baseY = (12 + ((missingRows * 10 >> 1)));
      } else {
        baseX = (48);
        baseY = (12);
      }
      setItems(items);
    } else {
      this.items = null;
    }
    // Moves the selection off a disabled first row.
    moveSelection(false);

    // These menu types draw the icon beside completed entries.
    if ((menuType == 9) || ((menuType == 2) && (game.raceMode == 0)))
      icon = NigelMidlet.loadImage(2);

    imageMode = false;

    // Any non-empty menu restarts the 16-tick slide-in and the 12-tick fade.
    if (this.items == null) {
      paused = (fading = false);
    } else {
      pauseFrames = 16;
      fadeFrames = 12;
      pauseFramesMax = pauseFrames;
      fadeFramesMax = fadeFrames;
      paused = true; fading = false;
    }

    this.interactionMode = interactionMode;
    // Mode 1 scrolls without a moving selection, so the blinking highlight is turned off.
    if (this.interactionMode == 1)
      highlight = false; else
      highlight = true;
    ensureStarted();
  }

  /**
   * Page-viewer setup: texts holds each page's text, items holds the image names, and the
   * preloaded images become the page pictures; mode 2 is forced.
   */
  public void setMenuWithImages(String[] items, String[] images, Image[] preloadedImages, byte menuType, String leftLabel, String rightLabel, String title)
  {
    subIndex = 0;
    this.title = title;
    this.menuType = menuType;
    this.leftLabel = ellipsize(leftLabel);
    this.rightLabel = ellipsize(rightLabel);
    itemImages = null; this.icon = null;

    if (preloadedImages != null) itemImages = preloadedImages;

    scrollY = (scrollX = 0);
    baseX = 48;
    baseY = 12;

    texts = items;
    this.items = images;

    imageMode = true;
    paused = (fading = false);

    interactionMode = 2;
    highlight = false;
    ensureStarted();
  }

  protected void advanceBlink() {
    // cornerFrame advances on even phases through 0, 1 and 2, so one corner cycle takes 6 ticks.
    if (blinkPhase < 15) blinkPhase += 1; else blinkPhase = 0;
    if ((blinkPhase & 0x1) == 0) {
      cornerFrame += 1;
      if (cornerFrame > 2) cornerFrame = 0;
    }
  }

  protected void slideStepIn(int frame) {
    slideX += 7;
  }

  /**
   * The slide-out keeps moving right: 12 fade ticks add 84 px.
   */
  protected void slideStepOut(int frame) {
    slideX += 7;
  }

  public void playSelectSound()
  {
    game.playSound(7);
  }

  public synchronized void keyPressed(int keyCode) {
    needsRepaint = true;
    if (splashTicks > 0) {
      // Only once fewer than 40 ticks remain does a key end the splash early; any key during the
      // splash stops the current sound and is otherwise swallowed.
      if ((splashTicks <= 60) && (splashTicks < 40))
      {
        splashTicks = 0;
        splash = null;
        game.loadSounds(6, 8);
      }
      if (game.currentSound != null) {
        game.currentSound.stop();
      }
      return;
    }
    // Typing 1-3-9-7-3-7 arms the cheat keys handled in state 6
    switch (keyCode) {
    case KEY_NUM1:
      if (cheatState == 6)
      {
        // Sets the lowest clear bit among bits 0..19 of passedBits.
        for (int i = 0; i < 20; i++)
        {
          if ((game.passedBits & 1 << i) == 0) {
            game.passedBits |= 1 << i;
            break;
          }
        }
        cheatState = 0;
      } else if (cheatState == 0) {
        cheatState = 1;
      } else {
        cheatState = 0;
      }

      break;
    case KEY_NUM3:
      if ((cheatState == 1) || (cheatState == 4)) {
        cheatState = (byte)(cheatState + 1); } else {
        if (cheatState == 6) {
          game.maxTrack = 5;
        }
        cheatState = 0;
      }
      break;
    case KEY_NUM7:
      if ((cheatState == 3) || (cheatState == 5)) {
        cheatState = (byte)(cheatState + 1); } else {
        cheatState = 0;
      }
      break;
    case KEY_NUM9:
      if (cheatState == 6) {
        game.passedBits = 2097151;
        cheatState = 0;
      }
      else if (cheatState == 2) {
        cheatState = (byte)(cheatState + 1);
      } else {
        cheatState = 0;
      }

      break;
    case KEY_NUM2:
      cheatState = 0;
      break;
    case KEY_NUM4:
      cheatState = 0;
      break;
    case KEY_NUM5:
      cheatState = 0;
      break;
    case KEY_NUM0:
      if (cheatState == 6)
      {
        game.passedBits = 0;
        game.maxTrack = 1;
      }
      cheatState = 0;
      break;
    case KEY_NUM6:
      if (cheatState == 6) {
        if (game.maxTrack < 5) game.maxTrack += 1;
      }
      cheatState = 0;
      break;
    case KEY_NUM8:
      cheatState = 0;
    }

    // In mode 0 or during a transition, slide offsets are zeroed so a slide-in shows at rest, then
    // handleKey takes over.
    if ((interactionMode == 0) || (paused) || (fading)) {
      if (paused)
      {
        slideY = (slideX = 0);
      }
      handleKey(keyCode);
      return;
    }

    int key = getGameAction(keyCode);
    if (keyCode == -6) key = FIRE;
    if (keyCode == -7) {
      if (backCommand != null) commandListener.commandAction(backCommand, this);

    }

    switch (interactionMode) {
    case 2:
      switch (key) {
      case UP:
        // UP scrolls back by 10 px only while the page is scrolled; DOWN scrolls only while text
        // remains below.
        if (scrollY != 0) {
          scrollY += 10; return;
        }
        return;
      case DOWN:
        if (moreText) scrollY -= 10; return;
      case FIRE:
        if (menuType != 17) game.playSound(7);
        if (fireCommand != null) commandListener.commandAction(fireCommand, this);
        break;
      case RIGHT:
        break;
      case LEFT:
        // Goes to the previous page and wraps from the first to the last; a single page never
        // wraps.
        if (texts != null) {
          if (subIndex != 0) {
            subIndex -= 1;
            scrollY = 0;
            moreText = false; return;
          }

          if (texts.length != 1) {
            subIndex = (texts.length - 1);
            scrollY = 0;
            moreText = false;
          }
        }
        return;
      default:
        return;
      }

      // Fire and right both move on to the next page
      if (texts != null) {
        // Wraps from the last page to the first when there is more than one.
        if (subIndex < texts.length - 1) {
          subIndex += 1;
          scrollY = 0;
          moreText = false; return;
        }

        if (texts.length != 1) {
          subIndex = 0;
          scrollY = 0;
          moreText = false; return;
        }
      }
      break;
    // Moves the selection without scrolling the view and without a sound.
    case 3:
      switch (key) {
      case UP:
        if (items != null) selected = (selected > 0 ? selected - 1 : items.length - 1);
        moveSelection(true); return;
      case DOWN:
        if (items != null) selected = (selected < items.length - 1 ? selected + 1 : 0);
        moveSelection(false);
        return;
      case FIRE:
        if (fireCommand != null) commandListener.commandAction(fireCommand, this);
      }

      break;
    case 1:
      switch (key) {
      case UP:
        // Scrolls the window one row while keeping the selection. DOWN stops when the last four
        // rows are showing.
        if (firstVisible > 0) {
          firstVisible -= 1; scrollX += 0; scrollY += 10; }
        break;
      case DOWN:
        if ((items != null) && (4 + firstVisible < items.length)) {
          firstVisible += 1; scrollX -= 0; scrollY -= 10; }
        break;
      case FIRE:
        if (menuType != 17) game.playSound(7);
        if (fireCommand != null) commandListener.commandAction(fireCommand, this);
      }
      return;
    }
  }

  protected int itemX(int i) {
    // Menu type 10 uses a left column at x 5, right-aligned rows are placed in drawItem, and every
    // other type centres rows on baseX.
    if (menuType == 10)
      return 5;
    return baseX + i * 0;
  }

  protected int itemY(int i) {
    return baseY + i * 10;
  }

  protected void paint(Graphics g) {
    // Above 60 ticks the splash is centred; from 60 down it is drawn from the top.
    if (splashTicks > 0) {
      if (splashTicks > 60) {
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        g.drawImage(splash, 48, 32, Graphics.HCENTER | Graphics.VCENTER);
      } else {
        g.setColor(16777215);
        g.fillRect(0, 0, 96, 65);
        g.drawImage(splash, 48, 0, Graphics.TOP | Graphics.HCENTER);
      }
      return;
    }
    renderFrame(g);
  }

  protected void drawOverlay(Graphics g)
  {
  }

  protected void drawChrome(Graphics g)
  {
    // In mode 2 the frame is left as it is unless a redraw was requested.
    if ((interactionMode == 2) && (!needsRepaint)) {
      return;
    }
    g.setColor(0);
    g.setFont(font);
    g.fillRect(0, 0, 96, 65);
    g.setColor(16777215);
    g.fillRect(0, 0, 96, 10);

    if (cornerImages != null) {
      g.drawImage(cornerImages[cornerFrame], 2, 2, Graphics.TOP | Graphics.LEFT);

      g.drawImage(cornerImages[cornerFrame], 94, 2, Graphics.TOP | Graphics.RIGHT);
    }

    boolean upEnabled = false; boolean downEnabled = false;

    if (interactionMode == 2) {
      g.getClipY();
      // Clips page content below y 12 so scrolled text and images stay out of the title bar; the
      // clip is reset after drawing.
      g.setClip(g.getClipX(), 12, g.getClipWidth(), g.getClipHeight());
      g.setColor(16777215);
      int imageHeight;
      if (itemImages != null) {
        imageHeight = 0;
        if (itemImages[subIndex] != null) {
          g.drawImage(itemImages[subIndex], 48, 12 + scrollY, Graphics.TOP | Graphics.HCENTER);

          imageHeight = itemImages[subIndex].getHeight();
        }
      }
      else {
        imageHeight = 0;
      }

      if ((texts != null) && (texts[subIndex] != null)) {
        // Text starts under the image, and its height budget shrinks by both, e.g. scrollY -10
        // with a 20 px image gives 40 + 10 - 20 = 30 px.
        moreText = drawWrappedText(g, texts[subIndex], 1, 12 + scrollY + imageHeight, 94, 40 - scrollY - imageHeight, g.getFont(), 1, true);
      }
      else
      {
        moreText = false;
      }
      g.setClip(0, 0, 96, 65);
      downEnabled = moreText;

      upEnabled = scrollY != 0;
    } else {
      // Arrows appear only with more than four items. In mode 1 the up arrow is hidden at the top;
      // otherwise the down arrow is hidden when the last row is showing.
      if ((items != null) && (items.length > 4)) {
        downEnabled = true; upEnabled = true;
        if (interactionMode == 1) {
          if (firstVisible == 0) { upEnabled = false; }
          else if (firstVisible + 4 >= items.length) downEnabled = false; 
        }
      }
    }
    if (title != null) {
      g.setColor(0);
      g.drawString(title, 48, 0, Graphics.TOP | Graphics.HCENTER);
    }

    g.setColor(16777215); g.fillRect(0, 55, 96, 10);
    if (leftLabel != null) {
      g.setColor(0);
      g.drawString(leftLabel, 1, 56, Graphics.TOP | Graphics.LEFT);
    }

    if (rightLabel != null) {
      g.setColor(0);
      g.drawString(rightLabel, 95, 56, Graphics.TOP | Graphics.RIGHT);
    }

    g.setColor(0);
    // Up and down arrows are drawn as small filled triangles in the bottom bar.
    if (upEnabled) DirectUtils.getDirectGraphics(g).fillTriangle(54, 61, 50, 61, 52, 57, -16777216);

    if (downEnabled) DirectUtils.getDirectGraphics(g).fillTriangle(42, 57, 46, 57, 44, 61, -16777216);
  }

  protected void drawItemList(Graphics g, int frame)
  {
    g.setFont(font);
    drawChrome(g);
    g.setColor(16777215);
    for (int i = 0; i < items.length; i++) {
      drawItem(g, i);
    }
  }
  protected void drawItem(Graphics g, int index) {
    g.setFont(font);
    // Rows outside the four-row window are skipped.
    if (!isVisible(index, firstVisible, firstVisible + 4, items.length))
    {
      return; }
    // Greys out the same entries that moveSelection skips.
    if (((menuType == 0) && (index == 0) && (!game.inRace)) || (((menuType == 4) || (menuType == 2)) && (index >= game.maxTrack)) || ((menuType == 5) && (index == 0) && (game.inRace)))
    {
      g.setColor(7829367);
    }
    else if ((menuType == 10) && ((index == 1) || (index == 3))) {
      // Rows 1 and 3 of menu type 10 take their colour from the current track's bit in the lap and
      // race record masks.
      if (((index == 1) && ((game.lapRecordBits & 1 << game.trackIndex) == 0)) || ((index == 3) && ((game.raceRecordBits & 1 << game.trackIndex) == 0))) {
        g.setColor(4286945); } else {
        g.setColor(16711680);
      }
    }
    else {
      g.setColor(16777215);
    }
    // Outside transitions the offsets are cleared so rows sit at their rest positions.
    if ((!paused) && (!fading)) slideY = (slideX = 0);
    if (menuType == 10) {
      if ((index == 1) || (index == 3)) {
        g.drawString(items[index], 91 + slideX + scrollX, itemYs[index] + slideY + scrollY, Graphics.TOP | Graphics.RIGHT);
      }
      else
      {
        g.drawString(items[index], 5 + slideX + scrollX, itemYs[index] + slideY + scrollY, Graphics.TOP | Graphics.LEFT);
      }

      return;
    }
    // The icon goes 42 px left of the row. For type 9 it appears when bit index + trackIndex*4 is
    // set; for type 2 in raceMode 0 it needs all four bits of the row's group, e.g. row 2 tests
    // mask 15 << 8.
    if (((menuType == 9) && ((game.passedBits & 1 << index + (game.trackIndex << 2)) != 0)) || ((menuType == 2) && (game.raceMode == 0) && ((game.passedBits & 15 << (index << 2)) == 15 << (index << 2))))
    {
      g.drawImage(icon, itemXs[index] + slideX + scrollX - 42, itemYs[index] + slideY + scrollY + 0, Graphics.TOP | Graphics.HCENTER);
    }
    g.drawString(items[index], itemXs[index] + slideX + scrollX, itemYs[index] + slideY + scrollY, Graphics.TOP | Graphics.HCENTER);
  }

  protected void drawItemListAt(Graphics g, int frame)
  {
    drawItemList(g, frame);
  }

  protected void drawSelectedItem(Graphics g, int index) {
    g.setFont(font);
    if (highlight)
      switch (blinkPhase) {
      case 0:
      case 1:
      case 14:
      case 15:
        g.setColor(16768256); break;
      case 2:
      case 3:
      case 12:
      case 13:
        g.setColor(16755200); break;
      case 4:
      case 5:
      case 10:
      case 11:
        g.setColor(16733440); break;
      case 6:
      case 7:
      case 8:
      case 9:
        g.setColor(16711680); break;
      }
    else {
      g.setColor(16777215);
    }
    if (((menuType == 9) && ((game.passedBits & 1 << index + (game.trackIndex << 2)) != 0)) || ((menuType == 2) && (game.raceMode == 0) && ((game.passedBits & 15 << (index << 2)) == 15 << (index << 2))))
    {
      g.drawImage(icon, itemXs[index] + slideX + scrollX - 42, itemYs[index] + slideY + scrollY + 0, Graphics.TOP | Graphics.HCENTER);
    }

    // In mode 1 the selected row is drawn by drawItem, which sets its own colour, so the highlight
    // colour is not kept.
    if (interactionMode == 1) {
      drawItem(g, index);
      return;
    }
    // The selected row is drawn without slide offsets or a visibility check.
    g.drawString(items[index], itemXs[index] + scrollX, itemYs[index] + scrollY, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Starts the fade with a caller-chosen command; it does not start the ticker itself.
   */
  public void setPendingCommand(Command action)
  {
    pendingCommand = action;
    fading = true;
    fadeFrames = fadeFramesMax;
  }

  public void moveSelection(boolean prev) {
    // Steps past disabled rows recursively in the given direction. Each up step puts the window at
    // the last four rows, and each down step puts it at the top.
    if (((menuType == 0) && (selected == 0) && (!game.inRace)) || (((menuType == 4) || (menuType == 2)) && (selected >= game.maxTrack)) || ((menuType == 5) && (selected == 0) && (game.inRace))) {
      if (prev) {
        selected -= 1;
        if (selected < 0)
          selected = (items.length - 1);
        firstVisible = (items.length - 4);
        firstVisible = (firstVisible > 0 ? firstVisible : 0);
        scrollX = (-firstVisible * 0);
        scrollY = (-firstVisible * 10); } else {
        selected += 1;
        if (selected >= items.length)
          selected = 0;
        firstVisible = 0; scrollX = 0; scrollY = 0;
      }
      moveSelection(prev);
    }
  }

  /**
   * Keeps the selection inside the window. E.g. with 6 items, a window of rows 0..3 and selection
   * 4, firstVisible becomes 1 and scrollY becomes -10; a wrap to the last row or to row 0 jumps
   * the window to the end or the start.
   */
  public void scrollView(boolean prev) {
    if (isVisible(selected, firstVisible, firstVisible + 4, items.length)) {
      return;
    }
    if (prev) {
      if (selected == items.length - 1) {
        firstVisible = (items.length - 4);
        firstVisible = (firstVisible > 0 ? firstVisible : 0);
        scrollX = (-firstVisible * 0);
        scrollY = (-firstVisible * 10);
      } else {
        firstVisible -= 1; scrollX += 0; scrollY += 10;
      }
    }
    else if (selected == 0) {
      firstVisible = (scrollX = scrollY = 0);
    } else {
      firstVisible += 1;
      if (firstVisible > items.length - 4) {
        firstVisible = (items.length - 4); return;
      }
      scrollX -= 0; scrollY -= 10;
    }
  }

  private boolean isVisible(int index, int first, int last, int nItems)
  {
    // The window wraps past the end. E.g. 6 items with first 3 and last 7 gives last 1, so rows 3,
    // 4, 5 and 0 count as visible.
    if (last > nItems) {
      last -= nItems;
      if ((index < first) || (index >= nItems)) {
        if ((index < last)) return true; 
        return false; } return true;
    }
    if ((index < first) || (index >= last)) {
      return false;
    }
    return true;
  }

  public void ensureStarted() {
    if (!started) {
      startTicker();
      started = true;
    }
  }

  public void run() {
    // Counts the splash down. At 60 it swaps to the second image and plays a sound, at 0 it drops
    // the image and loads the menu sounds, and every later call goes to tick.
    if (splashTicks > 0) {
      splashTicks -= 1;
      if (splashTicks == 60) {
        splash = NigelMidlet.loadImage(1);
        game.playSound(5);
        repaint();
      }
      if (splashTicks == 0) {
        splash = null;
        game.loadSounds(6, 8);
      }
    } else {
      tick();
    }
  }

  public void ensureStopped() {
    if (started) {
      stopTicker();
      started = false;
    }
  }

  /**
   * Forces a full chrome redraw when the canvas is shown again.
   */
  public void showNotify() {
    needsRepaint = true;
    repaint();
  }

  public String ellipsize(String s) {
    if (s == null) return null;
    int maxWidth = 40;
    // Labels 40 px wide or wider are cut to the longest prefix narrower than 40 minus the width of
    // "...", then "..." is added; if no prefix fits, only "..." remains.
    if (font.stringWidth(s) >= maxWidth) {
      int e = maxWidth - font.stringWidth("...");
      int i = s.length() - 1;
      while (i > 0) {
        if (font.substringWidth(s, 0, i) < e) break;
        i--;
      }
      s = new StringBuffer().append(s.substring(0, i)).append("...").toString();
    }
    return s;
  }

  private void initResources()
  {
  }
}
