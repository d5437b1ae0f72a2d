/*
 * Runs a car racing MIDlet's front end. It owns one reusable menu canvas and one race canvas, and
 * switches the display between them. Each command from the menu canvas goes through commandAction,
 * which reads the menu's type code and selected row to choose the next screen or to start a race.
 * Progress, car stats and settings live in public fields shared with the canvases. They are stored
 * in two records of the NigelRMS record store, read in the constructor and written in destroyApp.
 * When a race ends, onRaceFinished stops the race canvas, updates best times and shows the result
 * screen for the current mode.
 */
package com.bradetro.j2me.nigel;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.MenuCanvas;
import unnamed.ResourceReader;

public final class NigelMidlet extends MIDlet implements CommandListener {

  /**
   * Set to null while a race runs so it can be collected; showMenu or showTutorialHint builds a
   * new one when a menu is needed again.
   */
  public MenuCanvas menu;
  /**
   * Built once by startRace or startTutorial and kept between races; raceCanvasCreated records
   * that, and Back from a tutorial hint drops it.
   */
  public GameCanvas raceCanvas;
  public Display display;

  public boolean inRace;
  public boolean raceCanvasCreated;
  /**
   * True only until the first MenuCanvas is built, so only that construction receives true.
   */
  public boolean menuFirst;

  /** Highest unlocked track level. */
  public int maxTrack = 1; 
  /**
   * Index into modeNames: 0 challenge, 1 group race, 2 solo race.
   */
  public int raceMode;
  /**
   * Track index 0 to 4, used for trackNames, challengeTexts, bestLapTimes and bestRaceTimes.
   */
  public int trackIndex;
  /**
   * One-based challenge number 1 to 4, so challengeTexts is read at challengeIndex - 1.
   */
  public int challengeIndex;
  public boolean challengePassed;
  public boolean unlockedNext;
  /**
   * Track index to announce on the reward screen; 0 means nothing to announce, since values set
   * here are trackIndex + 1 and so never 0.
   */
  public int newlyUnlocked;
  public static String[] emptyNames = {};

  /**
   * One bit per passed challenge at (challengeIndex - 1) + 4 * trackIndex; for example track 2,
   * challenge 3 sets bit 10.
   */
  public int passedBits;
  /**
   * Best times per track in milliseconds, defaulted in the constructor and replaced from record 2
   * when it holds data.
   */
  public int[] bestLapTimes;
  public int[] bestRaceTimes;
  
/*
 * Challenge briefing texts per track and challenge.
 * {n} marks an offset into the challenge limit data.
 */
  public static final String[][][] challengeTexts =
      {
          { // track 0
              {"So you want to race huh? You gotta prove yourself first dude, gotta show some class. Get round the circuit in under {5} and we talk again."}, // challenge # 1
              {"You love that paint job dude? We\u2019ll mess it up real good! Hit {13} boxes before the clock counts to {11}."}, // 2
              {"You fancy yourself behind the wheel I can see. Well, you don\u2019t impress Frankie easily you know \u2013 cross the line in under {19}."}, // 3
              {"Ok, so you think you something eh? Time to face a real man now \u2013 if you beat me over three laps on my turf\u2026maybe you got what it takes."} // 4
          },
          { // ---------------------------------------------- 1
              {"That Frankie \u2013 he\u2019s a soft touch. Me, I got backup. You beat my boys on one lap and Geezer will listen to what you got to say."}, // 1
              {"Ok, so you\u2019re fast all right. Question is \u2013 are you tough too? You put {44} dents into Sam\u2019s car before my watch reads {42}."}, // 2
              {"You want to earn Geezer\u2019s respect? You need style as well as skill man. Get round my track in less than {50}; touch {52} things and you lost it man."}, // 3
              {"Beat me? It\u2019ll never happen man. You earned the right to have a go though, over three laps. My advice \u2013 get a good start!"} // 4
          },
          { // ----------------------------------------------- 2
              {"I heard about you from Frankie and Geezer, I don\u2019t believe a word. We got a race here - finish the lap in 1st or 2nd or you are history."}, // 1
              {"My main man Savio here, he loves the shine on his car. You make me laugh big time if you can touch him {77} times in a row \u2013 you only got {75}."}, // 2
              {"You got {83} to reach the line, but get {85} scratches and it is all over for you. I reckon your ego gonna take some knocks, just like your car."}, // 3
              {"Let\u2019s just cut to the chase now. One lap. Two cars. Winner takes all. You ready or what?"} // 4
          },
          { // ------------------------------------------------ 3
              {"Welcome to the South Side! We play a bit rougher down here. My boy here gets a head start, touch him {104} times and you win. You got {102}."}, // 1
              {"Those guys up North have good taste in cars for sure. Question is \u2013 do you deserve to drive that baby? Do me a circuit; longer than {110} and you\u2019re chicken."}, // 2
              {"Now it gets nasty. The boys here are busting to take you out \u2013 you reach the end of the lap in the lead then maybe I\u2019d better cut you some slack."}, // 3
              {"So now anything is possible eh? You gonna beat me over three laps? With me driving this beast? Dream on sucker!"} // 4
          },
          {  // ----------------------------------------------- 4
              {"You\u2019re going to need those new wheels man. If you can pass my brother within a lap then maybe we should make you race seriously."}, // 1
              {"You\u2019ve got guts, we can all see that. But do you have control? Prove it if you can \u2013 finish the lap in {139}."}, // 2
              {"Winning cars off youngsters like Frankie and Geezer is nothing. My boys here will give you a better race \u2013 three laps, winner takes all."}, // 3
              {"You found the courage to take me on? I would say you were brave if you weren\u2019t so stupid! We\u2019ll do three laps, you and me. You won\u2019t even see the finish."} // 4
          }
      };

  public static final String[] modeNames = { "Challenge", "Group Race", "Solo Race" };
  public static final String[] trackNames = { "The Mall", "Downtown", "Broadway", "South Side", "Brockwell Park" };
  public static final String[] driverNames = { "Frankie", "Geezer", "Big Ron", "Bez", "Augustus" };
  public static String[] optionLabels = { "Sounds On", "Vibra On", "Controls A", "Done" };
  public static final String[] helpNames = { "Game Help", "Controls" };
  public static final String[] controlsALabels = { "Controls A", "Controls B" };
  public static final String[] controlsNames = { "Method A", "Method B" };
  public static final String[][] tutorialA = { { "Your car will auto accelerate" }, { "Press '2' to step on the gas!" }, { "Press '8' to hit the brakes!" }, { "Press '4' to turn left and '6' to turn right" } };
  public static final String[][] tutorialB = { { "Your car will auto accelerate" }, { "Press '5' to step on the gas!" }, { "Press * or # to hit the brakes!" }, { "Press 2, 4, 6 or 8 to turn towards that direction" } };
  public static String[] resultLabels = { "Your time:", "New race record!", "Best lap:", "New lap record!" };
  public static String[] placeLabels = { "You came 1st", "You came 2nd", "You came 3rd", "You came 4th" };

  /**
   * One-based finishing position copied from the player's rank, so it is read as
   * placeLabels[placing - 1].
   */
  public int placing;
  /**
   * True when the tutorial was started from the second Game Help row, which selects the tutorialB
   * hints.
   */
  public boolean useAltControls;

  /**
   * Highest track whose final-challenge car has been won, stored as trackIndex + 1; it stays 0
   * until the first car is handed over.
   */
  public int carUpgradeLevel;
  public byte carType = 6;
  /**
   * Player car tuning, copied from the beaten leader in showChallengeReward and saved in record 1.
   */
  public int carSpeedLimit;
  public int carBoostPower;
  public int carBrakeForce;

  /**
   * Next tutorial hint row to show; startTutorial resets it and showTutorialHint advances it after
   * each hint.
   */
  public byte tutorialStep;

  /** Bit masks of tracks with a new lap or race record. */
  public int lapRecordBits;
  public int raceRecordBits;
  /**
   * Set by onRaceFinished for the result screens: newLapRecord adds an extra row, and
   * newRaceRecord fills a row that is otherwise left blank.
   */
  public boolean newLapRecord;
  public boolean newRaceRecord;

  public Sound[] sounds;
  /**
   * Last sound started; playSound stops it before starting another.
   */
  public Sound currentSound;

  /**
   * Committed settings, read by playSound and vibrate and saved in record 1.
   */
  public static boolean soundOn = true;
  public static boolean vibraOn = true;
  public static boolean controlsA = true;

  /**
   * Staged copies edited on the options screen; they replace the committed values only when Done
   * is chosen.
   */
  public static boolean soundOption = true;
  public static boolean vibraOption = true;
  public static boolean controlsOption = true;

  public static int counter = 0; 
  
  /**
  * Constructor.
  */
  public NigelMidlet() {
    display = Display.getDisplay(this);
    bestLapTimes = new int[5];
    bestRaceTimes = new int[5];
    menuFirst = true;
    challengePassed = false;
    unlockedNext = false;
    newlyUnlocked = 0;
    passedBits = 0x100000;
    
    for (int i = 0; i < bestLapTimes.length; i++) {
      bestLapTimes[i] = 2 * 60 * 1000; // 2 minutes for each track
    }

    for (int i = 0; i < bestRaceTimes.length; i++) {
      bestRaceTimes[i] = 6 * 60 * 1000; // 6 minutes for each track
    }

    placing = 0;
    maxTrack = 1;
    inRace = false;
    // Stored values overwrite the defaults above, so the defaults stand only for a new store or
    // for records that hold no data.
    loadRecords();
  }

  /**
   * load previously stored records or config from the phone.
   */
  public void loadRecords() {
    try {
      RecordStore rec;
      // The second argument makes openRecordStore create the store on first run.
      rec = RecordStore.openRecordStore("NigelRMS", true);

      // saveRecords writes record IDs 1 and 2 with setRecord, so both must exist; a store that
      // does not hold exactly two records gets two empty ones added and keeps the defaults.
      if (rec.getNumRecords() != 2) {
        // create storage
        rec.addRecord(null, 0, 0);
        rec.addRecord(null, 0, 0);
      } else {
        ByteArrayInputStream bais;
        DataInputStream dais;
        // getRecord returns null for an empty record, and the null checks below depend on that.
        byte[] cfg = rec.getRecord(1);
        byte[] rec1 = rec.getRecord(2);

        // configuration
        if (cfg != null) {
          bais = new ByteArrayInputStream(cfg);
          dais = new DataInputStream(bais);

          // Field order must match saveRecords case 1 exactly; a short record throws part way,
          // leaving earlier fields read and later ones at their defaults, and the exception is
          // swallowed.
          maxTrack = dais.readInt();
          soundOn = dais.readBoolean();
          vibraOn = dais.readBoolean();
          controlsA = dais.readBoolean();

          carType = dais.readByte();
          carUpgradeLevel = dais.readByte();
          carSpeedLimit = dais.readInt();
          carBoostPower = dais.readInt();
          carBrakeForce = dais.readInt();

          passedBits = dais.readInt();

          bais.close();
        }

        // records
        if (rec1 != null) {
          bais = new ByteArrayInputStream(rec1);
          dais = new DataInputStream(bais);

          // Layout matches saveRecords case 2: two bit masks, then five lap times and five race
          // times, all ints.
          lapRecordBits = dais.readInt();
          raceRecordBits = dais.readInt();

          for (int i = 0; i < bestLapTimes.length; i++) {
            bestLapTimes[i] = dais.readInt();
          }

          for (int i = 0; i < bestRaceTimes.length; i++) {
            bestRaceTimes[i] = dais.readInt();
          }

          bais.close();
        }
      }
      rec.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Save the configuration (record 1) or the race records (record 2).
   */
  public void saveRecords(int recSet) {
    // The chosen set is serialised into memory first, then written over the whole record; recSet
    // doubles as the record ID.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(bytes);
    RecordStore record;
    int i;

    try {
      switch (recSet) {
        case 1: // configuration
          ds.writeInt(maxTrack);
          ds.writeBoolean(soundOn);
          ds.writeBoolean(vibraOn);
          ds.writeBoolean(controlsA);
          ds.writeByte(carType);
          ds.writeByte(carUpgradeLevel);
          ds.writeInt(carSpeedLimit);
          ds.writeInt(carBoostPower);
          ds.writeInt(carBrakeForce);
          ds.writeInt(passedBits);
          break;
        case 2: // records
          ds.writeInt(lapRecordBits);
          ds.writeInt(raceRecordBits);

          for (i = 0; i < bestLapTimes.length; i++) {
            ds.writeInt(bestLapTimes[i]);
          }

          for (i = 0; i < bestRaceTimes.length; i++) {
            ds.writeInt(bestRaceTimes[i]);
          }
          break;
      }
      record = RecordStore.openRecordStore("NigelRMS", true);
      // Replaces the record that loadRecords created; any failure here is swallowed, so the store
      // keeps its previous contents.
      record.setRecord(recSet, bytes.toByteArray(), 0, bytes.size());
      record.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
  * @see javax.microedition.midlet.MIDlet#startApp()
  */
  public void startApp() {
    // Passing true skips the sound reload in showMainMenu, since no sounds are loaded yet; light 0
    // is then set to level 100 of the Nokia UI range.
    showMainMenu(true);
    menu.ensureStarted();
    DeviceControl.setLights(0, 100);
  }

  /**
  * @see javax.microedition.midlet.MIDlet#pauseApp()
  */
  public void pauseApp() {
    // empty function
  }

  /**
  * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
  */
  public void destroyApp(boolean uncondition) {
    // Saves settings, then records, before telling the platform to end; both Exit and Back on the
    // main menu arrive here.
    saveRecords(1);
    saveRecords(2);
    notifyDestroyed();
  }

  /**
   * Display menu interface.
   * 
   * @param items - items in this menu
   * @param menuType - type of the menu
   * @param leftLabel - left commnad visibible name
   * @param rightLabel - right command visibible name
   * @param header - menu's title
   * @param index - selected item index
   */
  public void showMenu(String[] items, byte menuType, String leftLabel, String rightLabel, String header, byte index) {
    // The canvas is built lazily, on startup or after startRace discarded it, and reused
    // otherwise; clearing menuFirst after construction means only the first canvas ever sees true.
    if (menu == null) {
      menu = new MenuCanvas(this, items, menuType, leftLabel, rightLabel, header, menuFirst, index);
      menu.setCommandListener(this);
      menuFirst = false;
    } else {
      menu.setMenu(items, menuType, leftLabel, rightLabel, header, index);
    }
  }

  /**
   * Show the main game menu: On startup or after returning from a race.
   * 
   * @param startup - boolean value of if it is initailze the game menu
   */
  public void showMainMenu(boolean startup) {
    String[] opts = new String[6];
    opts[0] = "Continue";
    opts[1] = "Race";
    opts[2] = "Options";
    opts[3] = "Records";
    opts[4] = "Help";
    opts[5] = "Exit";
    // The row order here must match the selected-row switch in commandAction case 0.
    showMenu(opts, (byte) 0, "Select", "Exit", "Petrolheads", (byte) 0);
    display.setCurrent(menu);
    DeviceControl.setLights(0, 100);

    // After a race, loadSounds(0, 3) has replaced the sound array and left slot 7 null, so menu
    // sounds 6 to 8 are reloaded; on startup the array is still null, which is why startup skips
    // this check.
    if (!startup) {
      if (sounds[7] == null)
        loadSounds(6, 8);
    }
  }

  /**
   * Show race menu e.g. race modes.
   */
  public void showRaceMenu() {
    showMenu(modeNames, (byte) 1, "Select", "Back", "Race", (byte) 0);
    display.setCurrent(menu);
  }

  /**
   * Show race track list.
   */
  public void showTrackMenu() {
    // The header is the mode name, so raceMode must be set before this is called.
    showMenu(trackNames, (byte) 2, "Select", "Back", modeNames[raceMode], (byte) 0);
    display.setCurrent(menu);
  }

  /**
   * Show challenge list as a new menu.
   */
  public void showChallengeMenu() {
    String[] items = new String[4];
    StringBuffer buf;
    int i;

    // Labels are one-based while the selected row is zero-based; commandAction adds one to get
    // challengeIndex.
    for (i = 0; i < 4; ++i) {
      buf = new StringBuffer();
      buf.append("Challenge ").append(i + 1);
      items[i] = buf.toString();
    }

    showMenu(items, (byte) 9, "Select", "Back", trackNames[trackIndex], (byte) 0);
    display.setCurrent(menu);
  }

  /**
   * Show options for sounds, vibration and control keys.
   */
  public void showOptions() {
    // The staged values start from the committed ones, so leaving with Back drops any toggles
    // made.
    soundOption = soundOn;
    vibraOption = vibraOn;
    controlsOption = controlsA;
    optionLabels[0] = soundOn ? "Sounds On" : "Sounds Off";
    optionLabels[1] = vibraOn ? "Vibra On" : "Vibra Off";
    optionLabels[2] = controlsA ? "Controls A" : "Controls B";

    // Calls setMenu directly, so the menu must already exist; the initial selection 3 is the Done
    // row.
    menu.setMenu(optionLabels, (byte) 3, "Select", "Back", "Options", (byte) 3);
    display.setCurrent(menu);
  }

  /**
   * Show time records for each track including fastest lap and race.
   */
  public void showRecords() {
    showMenu(trackNames, (byte) 4, "Select", "Back", "Records", (byte) 0);
    display.setCurrent(menu);
  }

  /**
   * Show detailed best race record for one track.
   * 
   * @param index - track index
   */
  public void showTrackRecords(int index) {
    String[] items;
    String header;
    header = trackNames[index];
    items = new String[4];
    items[0] = "Fastest lap:";
    items[1] = formatTime(bestLapTimes[index]);
    items[2] = "Fastest race:";
    items[3] = formatTime(bestRaceTimes[index]);
    trackIndex = index;
    // There is no left command, so the screen offers only Back, which commandAction maps from type
    // 10 to the records list.
    menu.setMenu(items, (byte) 10, null, "Back", header, (byte) 1);
    display.setCurrent(menu);
  }

  /**
   * Show help list.
   */
  public void showHelp() {
    showMenu(helpNames, (byte) 5, "Select", "Back", "Help", (byte) 0);
    display.setCurrent(menu);
  }

  /**
   * Show Controls A or B game guide method.
   */
  public void showGameHelp() {
    showMenu(controlsALabels, (byte) 6, "Select", "Back", "Game Help", (byte) 0);
    display.setCurrent(menu);
  }

  /**
   * Show the list of controls/keys. 
   */
  public void showControlsMenu() {
    showMenu(controlsNames, (byte) 7, "Select", "Back", "Controls", (byte) 0);
    display.setCurrent(menu);
  }

  /**
   * Show controls/keys details guide diagram.
   * 
   * @param index - guide index
   */
  public void showControlsDetail(int index) {
    String header;
    header = controlsNames[index];
    Image image;

    // Method A shows image 4 alone; Method B puts image 5 in the first slot with a null first
    // item, puts the key list in the second slot with no image, and adds a More.. command.
    if (index == 0) {
      image = loadImage(4);
      menu.setMenuWithImages(null, null, new Image[] { image }, (byte) 8, null, "Back", header);
    } else {
      image = loadImage(5);
      String[] items = { null, "Turn North: 2 \nTurn East: 6 \nTurn South: 8 \nTurn West: 4 \nAccelerate: 5 \nBrake: * or #" };
      menu.setMenuWithImages(items, null, new Image[] { image, null }, (byte) 8, "More..", "Back", header);
    }

    display.setCurrent(menu);
  }

  /**
   * Show challenge task briefing menu, with an image on the final challenge of each track.
   */
  public void showChallengeBriefing() {
    ResourceReader cfg;
    String header;
    String s;
    StringBuffer sb;
    int i;
    int end;
    int type;

    header = "Challenge " + challengeIndex;

    Image img = null;

    // Only the final challenge shows a track image, built with the challenge overlay.
    if (challengeIndex == 4) {
      img = buildTrackImage(true);
    }

    // The first entry of /res/c is the limit table for every briefing; the reader is released
    // before the table is used.
    cfg = new ResourceReader("/res/c");
    byte[] conf = cfg.readEntry();
    cfg.release();

    // insert the challenge limit data
    s = challengeTexts[trackIndex][challengeIndex - 1][0];
    sb = new StringBuffer(s);

    // Each pass parses the number between the braces, deletes the marker and inserts the formatted
    // limit. The update step refreshes s before searching again from i + 1, so after the loop s
    // holds the fully substituted text. The first closing brace is always the current marker's,
    // because earlier markers are already replaced by digits or colons.
    for (i = s.indexOf('{'); i >= 0; i = (s = sb.toString()).indexOf('{', i + 1)) {
      end = s.indexOf('}');
      type = Integer.parseInt(s.substring(i + 1, end));

      sb.delete(i, end + 1);
      // conf holds signed Java bytes, so each type and value arrives as a number from -128 to 127.
      sb.insert(i, formatLimit(conf[type], conf[type + 1]));
    }

    menu.setMenuWithImages(new String[] { s }, null, new Image[] { img }, (byte) 12, "OK", "Back", header);
    display.setCurrent(menu);
  }

  /**
   * Format a challenge limit value according to its type.
   */
  private String formatLimit(int type, int value) {
    String s;

    // Type 1 counts units of 5000 ms: a value of 12 becomes 60000, which formats as 01:00 and is
    // shown as 1:00 after the leading zero is dropped.
    if (type == 1) { // time: strip leading zero in mins
      s = formatTime(5000 * value);
      s = s.substring(s.charAt(0) == '0' ? 1 : 0, s.length());
    } else if (type == 4) {
      // Type 4 shifts the value left by 18 bits in total before passing it to
      // GameCanvas.scaledSqrt; every other type prints the value as it is.
      s = "" + GameCanvas.scaledSqrt(value << 5 << 13);
    } else {
      s = "" + value;
    }

    return s;
  }

  /**
   * Replace sub-string {*} in first string with second string in argument.
   * 
   * @param original the original string to be processed
   * @param replacement the replacement string
   * @return replaced string if found else original string
   */
  public static String replaceMarker(String original, String replacement) {
    String mark = "{*}";
    StringBuffer sb = new StringBuffer(original);
    // Only the first {*} is replaced: ("{*} unlocked!", "Downtown") gives "Downtown unlocked!",
    // and text without the marker comes back unchanged.
    int i = original.indexOf(mark);
    
    if (i >= 0) {
      sb.delete(i, i + mark.length());
      sb.insert(i, replacement);
    }
    
    return sb.toString();
  }

  /**
   * Show the group race result, displays the player's current placing,
   * race time and best lap time. 
   */
  public void showRaceResult() {
    // Four rows, or five with a new lap record: placing, race time, a race-record row (blank when
    // there is no record, so the layout stays fixed), best lap, then the optional lap-record row.
    String[] items = new String[resultLabels.length + (newLapRecord ? 1 : 0)];

    // placing is one-based, so rank 2 shows "You came 2nd".
    items[0] = placeLabels[placing - 1];
    items[1] = resultLabels[0] + " " + formatTime((int) raceCanvas.elapsedMillis);
    items[2] = newRaceRecord ? resultLabels[1] : "";
    items[3] = resultLabels[2] + " " + formatTime((int) raceCanvas.bestLapMillis);

    if (newLapRecord) {
      items[4] = resultLabels[3];
    }

    showMenu(items, (byte) 16, "OK", null, "Race Complete", (byte) 1);
    display.setCurrent(menu);
  }

  /**
   * Show result screen without the placing.
   * Used for solo races. 
   */
  public void showSoloResult() {
    // Same rows as the group result without the placing: with no lap record, 4 - 1 gives 3 items.
    String[] items = new String[resultLabels.length - (newLapRecord ? 0 : 1)];

    items[0] = resultLabels[0] + " " + formatTime((int) raceCanvas.elapsedMillis);
    items[1] = newRaceRecord ? resultLabels[1] : "";
    items[2] = resultLabels[2] + " " + formatTime((int) raceCanvas.bestLapMillis);

    if (newLapRecord) {
      items[3] = resultLabels[3];
    }

    showMenu(items, (byte) 15, "OK", null, "Race Complete", (byte) 1);
    display.setCurrent(menu);
  }
  
  /**
   * Shows the challenge result screen with the result of the player's
   * previous challenge mode play. 
   */
  public void showChallengeResult() {
    String title = "Challenge " + challengeIndex;
    String[] items;

    // Only challenge 4 raced over three laps shows timing rows; every other challenge shows just
    // the pass or fail line.
    if (challengeIndex != 4 || raceCanvas.raceLaps != 3) {
      items = new String[1];
    } else {
      items = new String[resultLabels.length + (newLapRecord ? 1 : 0)];
    }

    if (challengePassed) {
      items[0] = "You Passed!";

      // For example, track 1, challenge 2 sets bit 1 + 4 = 5.
      passedBits |= 1 << ((challengeIndex - 1) + (trackIndex << 2));
    } else {
      items[0] = "You Failed!";
    }

    // The unlock check runs only while this track is the newest unlocked one and a later track
    // exists: maxTrack 1 on track 0 qualifies, maxTrack 3 on track 0 does not.
    if ((maxTrack <= trackIndex + 1) && (maxTrack < 5)) {
      int i;
      int done;

      // Counts the passed bits among this track's four; three or more marks the next track for
      // unlocking, even when this attempt failed.
      for (i = 0, done = 0; i < 4; ++i) {
        if ((passedBits & (1 << (i + (trackIndex << 2))))
            != 0) {
          ++done;
        }
      }

      if (done >= 3) {
        unlockedNext = true;
        newlyUnlocked = trackIndex + 1;
      }
    }

    // Passing challenge 4 always leads to the reward screen, even with no track to unlock, because
    // that is where the car is handed over.
    if (challengeIndex == 4 && challengePassed) {
      unlockedNext = true;
    }

    if ((challengeIndex == 4) && (raceCanvas.raceLaps == 3)) {
      items[1] = resultLabels[0] + " " + formatTime((int) raceCanvas.elapsedMillis);
      items[2] = newRaceRecord ? resultLabels[1] : "";
      items[3] = resultLabels[2] + " " + formatTime((int) raceCanvas.bestLapMillis);

      if (newLapRecord) {
        items[4] = resultLabels[3];
      }
    }

    // OK on type 13 goes to the reward screen when unlockedNext is set, and otherwise back to the
    // challenge list.
    showMenu(items, (byte) 13, "OK", null, title, (byte) 1);
    display.setCurrent(menu);
  }

  /**
   * Displays the reward for passing a challeng, either a new track or car.
   */
  public void showChallengeReward() {
    String title = "Challenge " + challengeIndex;
    String[] items;

    // Cleared first so each unlock leads to this screen only once.
    unlockedNext = false;

    items = new String[1];
    items[0] = "";

    Image img = null;
    boolean text = false;

    // newlyUnlocked is consumed here; maxTrack was already raised in commandAction before this
    // call.
    if (newlyUnlocked != 0) {
      items[0] = replaceMarker("{*} unlocked!", trackNames[newlyUnlocked]);
      newlyUnlocked = 0;
      text = true;
    }

    if (challengeIndex == 4) {
      // Cars only upgrade: replaying an earlier track's final challenge, for example track 0 with
      // carUpgradeLevel 2, keeps the better car and stats.
      if (carUpgradeLevel < trackIndex + 1) {
        carUpgradeLevel = trackIndex + 1;
        // The stats come from the race canvas's leader car, with fixed adjustments to speed limit
        // and brake force.
        carSpeedLimit = raceCanvas.leader.speedLimit + 1310720;
        carBoostPower = raceCanvas.leader.boostPower;
        carBrakeForce = raceCanvas.leader.brakeForce - 6;

        // Each track hands over one fixed car type.
        switch (trackIndex) {
          case 0:
            carType = 2;
            break;
          case 1:
            carType = 1;
            break;
          case 2:
            carType = 3;
            break;
          case 3:
            carType = 7;
            break;
          case 4:
            carType = 5;
            break;
        }
      }

      // The handover line is added after a newline below any unlock text; with no unlock text, the
      // item starts with that newline.
      items[0] += ("\n" + replaceMarker("{*} has handed over his car!", driverNames[trackIndex]));
      // Loads sound slot 4 alone, which empties the other slots; OK on the next screen reloads
      // slots 6 to 8.
      loadSounds(4, 4);
      playSound(4);

      img = buildTrackImage(false);
      text = false;
    }

    // Text-only rewards pick a layout by pixel width: text wider than 92 goes through
    // setMenuWithImages with no images, and shorter text through setMenu.
    if (text) {
      if (menu.font.stringWidth(items[0]) > 92) {
        menu.setMenuWithImages(items, null, null, (byte) 14, "OK", null, title);
      } else {
        menu.setMenu(items, (byte) 14, "OK", null, title, (byte) 1);
      }
    } else {
      menu.setMenuWithImages(items, null, new Image[] { img }, (byte) 14, "OK", null, title);
    }

    display.setCurrent(menu);
  }

  /**
   * Launch the game menu on race finished status.
   */
  public void onRaceFinished() {
    raceCanvas.stopGame();

    // A finished tutorial returns to Game Help with no results and no record updates.
    if (GameCanvas.tutorial) {
      GameCanvas.tutorial = false;
      inRace = false;
      showGameHelp();
    } else {
      // Best times are updated only for group and solo races and for the three-lap final
      // challenge; levelIndex is one-based, so levelIndex 3 updates track 2.
      if ((raceMode != 0) || (challengeIndex == 4 && raceCanvas.raceLaps == 3)) {
        newLapRecord = updateBestLap((int) raceCanvas.bestLapMillis, raceCanvas.levelIndex - 1);
        newRaceRecord = updateBestRace((int) raceCanvas.elapsedMillis, raceCanvas.levelIndex - 1);
      }

      if (raceMode == 2) {
        showSoloResult();
      } else if (raceMode == 1) {
        // rank is copied into placing before showRaceResult reads it.
        placing = raceCanvas.player.rank;
        showRaceResult();
      } else if (raceMode == 0) {
        // checkGoal decides the outcome, which showChallengeResult turns into passed bits and
        // unlocks.
        challengePassed = raceCanvas.checkGoal();
        showChallengeResult();
      }
    }

    inRace = false;
  }

  /**
   * Start a race on the game canvas, creating the canvas if needed.
   * 
   * @param clean - true to start a fresh race
   */
  public synchronized void startRace(boolean clean) {
    // Calls run one at a time. The menu is stopped through ensureStopped and its reference
    // dropped, so its memory can be collected before the race canvas is used.
    if (menu != null) {
      menu.ensureStopped();
      Thread.yield();
      menu = null;
      System.gc();
    }

    // The race canvas is built once and kept between races.
    if (!raceCanvasCreated || (raceCanvas == null)) {
      raceCanvas = new GameCanvas(this);
      raceCanvasCreated = true;
      System.gc();
    }
    
    // While the canvas is already loading, nothing happens after the menu teardown above.
    if (!raceCanvas.loading) {
      // A fresh race sets loading; Continue, which passes false, sets pendingLoad outside the
      // tutorial, and a tutorial resume sets neither.
      if (clean) {
        raceCanvas.loading = true;
        raceCanvas.dirty = false;
      } else if (!GameCanvas.tutorial) {
        raceCanvas.pendingLoad = true;
      }

      inRace = true;
      // Race sounds 0 to 3 replace the menu sounds, which showMainMenu reloads after the race.
      loadSounds(0, 3);
      
      display.setCurrent(raceCanvas);
      
      raceCanvas.initRun();
    }
  }

  /**
   * Start the tutorial race from the game help menu.
   */
  public void startTutorial() {
    useAltControls = false;

    // Row 1 of Game Help, Controls B, selects the alternate hint set.
    if (menu.selected == 1) {
      useAltControls = true;
    }

    menu.ensureStopped();
    Thread.yield();
    menu = null;

    if (!raceCanvasCreated || (raceCanvas == null)) {
      raceCanvas = new GameCanvas(this);
      raceCanvasCreated = true;
    }

    // onRaceFinished and startRace read this static flag; loading is forced true so each tutorial
    // starts fresh.
    GameCanvas.tutorial = true;
    raceCanvas.loading = true;
    raceCanvas.dirty = false;
    tutorialStep = 0;

    display.setCurrent(raceCanvas);
    raceCanvas.initRun();
  }

  /**
   * Show the next tutorial hint.
   */
  public void showTutorialHint() {
    raceCanvas.stopGame();
    String[][] tuts = (useAltControls) ? tutorialB : tutorialA;

    // The menu is usually null here, because startTutorial dropped it.
    if (menu == null) {
      menu = new MenuCanvas(this, tuts[tutorialStep], null, null, (byte) 17, "OK", "Back", null);
      menu.setCommandListener(this);
    } else {
      menu.setMenuWithImages(tuts[tutorialStep], null, null, (byte) 17, "OK", "Back", null);
    }

    display.setCurrent(menu);
    // Advanced after the hint is shown, so the next call shows the following hint; OK then calls
    // startRace(false), which resumes the tutorial without a reload.
    tutorialStep++;
  }

  /**
   * Javax MIDlet Command Listener used to handle menu events.
   * 
   * @param c the specified command
   * @param d the specified displayable
   */
  public void commandAction(Command c, Displayable d) {
    // Only commands from the menu canvas are handled. menuType codes: 0 main, 1 modes, 2 tracks, 3
    // options, 4 records, 5 help, 6 game help, 7 controls, 8 controls detail, 9 challenges, 10
    // track record, 12 briefing, 13 challenge result, 14 reward, 15 solo result, 16 group result,
    // 17 tutorial hint.
    if ((d == menu)) {
      try {
        if (c.getCommandType() == Command.BACK) {
          // Tutorial hints go back silently; every other Back plays sound 8.
          if (menu.menuType != 17) {
            playSound(8); // back
          }

          switch (menu.menuType) {
            case 0: // main menu
              destroyApp(true);
              break;
            case 1: // race, options, records and help to main menu
            case 3:
            case 4:
            case 5:
              showMainMenu(false);
              break;
            case 2: // tracks to race modes
              showRaceMenu();
              break;
            case 6:
            case 7:
              showHelp(); // controls to help
              break;
            case 8:
              showControlsMenu(); // controls detail to controls
              break;
            case 9:
              showTrackMenu(); // challenges to tracks
              break;
            case 10:
              showRecords(); // records details
              break;
            case 12:
              showChallengeMenu();
              break;
            // Back from a hint abandons the tutorial, dropping both canvases before showGameHelp
            // builds a new menu.
            case 17: // tutorial no return
              raceCanvas = null;
              menu = null;
              inRace = false;
              GameCanvas.tutorial = false;
              showGameHelp();
              break;
            default:
              break;
          }
        } else if (c.getCommandType() == Command.OK) {
          switch (menu.menuType) {
            case 0:
              switch (menu.selected) {
                case 0:
                  startRace(false);
                  break;
                case 1:
                  showRaceMenu();
                  break;
                case 2:
                  showOptions();
                  break;
                case 3:
                  showRecords();
                  break;
                case 4:
                  showHelp();
                  break;
                case 5:
                  destroyApp(true);
                  break;
              }
              break;
            case 1:
              // The row order of modeNames is the raceMode code.
              raceMode = menu.selected;
              showTrackMenu();
              break;
            case 2:
              trackIndex = menu.selected;

              switch (raceMode) {
                case 0: // to challenge selection
                  showChallengeMenu();
                  break;
                case 1: // group race
                  startRace(true);
                  break;
                case 2: // solo race
                  startRace(true);
                  break;
              }
              break;
            case 3:
              switch (menu.selected) {
                case 0:
                  // Toggles change only the staged value and its label, and switch the right
                  // command to Cancel so that Back drops them.
                  soundOption = !soundOption;
                  menu.items[0] = soundOption ? "Sounds On" : "Sounds Off";
                  if (soundOption) {
                    playSound(6);
                  }

                  menu.rightLabel = "Cancel";
                  break;
                case 1:
                  vibraOption = !vibraOption;
                  menu.items[1] = vibraOption ? "Vibra On" : "Vibra Off";

                  if (vibraOption) {
                    // vibraOn is raised briefly so the preview vibration runs even while vibration
                    // is committed off.
                    boolean wasOn = vibraOn;
                    vibraOn = true;
                    vibrate(100, 100);
                    vibraOn = wasOn;
                  }
                  menu.rightLabel = "Cancel";
                  break;
                case 2:
                  controlsOption = !controlsOption;
                  menu.items[2] = controlsOption ? "Controls A" : "Controls B";
                  menu.rightLabel = "Cancel";
                  break;
                // Done commits the staged values, refreshes the shared labels and queues
                // menu.backCommand; when that arrives as Back, type 3 returns to the main menu.
                case 3:
                  soundOn = soundOption;
                  vibraOn = vibraOption;
                  controlsA = controlsOption;

                  optionLabels[0] = soundOn ? "Sounds On" : "Sounds Off";
                  optionLabels[1] = vibraOn ? "Vibra On" : "Vibra Off";
                  optionLabels[2] = controlsA ? "Controls A" : "Controls B";

                  menu.setPendingCommand(menu.backCommand);
                  break;
              }
              break;
            case 4:
              showTrackRecords(menu.selected);
              break;
            case 5:
              switch (menu.selected) {
                case 0:
                  showGameHelp();
                  break;
                case 1:
                  showControlsMenu();
                  break;
              }
              break;
            case 6:
              startTutorial();
              break;
            case 7:
              showControlsDetail(menu.selected);
              break;
            case 9:
              // Rows are zero-based, challenges one-based.
              challengeIndex = menu.selected + 1;
              showChallengeBriefing();
              break;
            case 12: // ok to race after briefing
              startRace(true);
              break;
            case 13:
              if (!unlockedNext) {
                showChallengeMenu();
              } else {
                // Raises maxTrack once per unlock: newlyUnlocked 1 with maxTrack 1 gives maxTrack
                // 2, and a repeat with maxTrack already 2 leaves it unchanged.
                if (newlyUnlocked >= maxTrack) {
                  ++maxTrack; // unlock next!
                }
                showChallengeReward();
              }
              break;
            case 14:
              // Restores the menu sounds that the reward's loadSounds(4, 4) dropped.
              loadSounds(6, 8);
              playSound(6);
              showTrackMenu();
              break;
            case 15:
            case 16:
              showRaceMenu();
              break;
            case 17:
              startRace(false);
              break;
            case 18:
              showMainMenu(false);
              break;
            default:
              break;
          }
        }
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Update best lap time, if passed indicate new record time.
   * 
   * @param value - last lap time for player
   * @param track index
   * @return boolean value, true if there is a new track lap record
   */
  public boolean updateBestLap(int value, int track) {
    // Only a strictly faster time counts, so a tie is not a record; 95000 against the default
    // 120000 stores 95000 and sets the track's bit in lapRecordBits.
    if (value < bestLapTimes[track]) {
      lapRecordBits |= 1 << track;
      bestLapTimes[track] = value;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Update best race time, if passed indicate new race record time.
   * 
   * @param value - game time for player
   * @param track index
   * @return boolean value, true if there is a new game race record
   */
  public boolean updateBestRace(int value, int track) {
    // Same rule as updateBestLap, here against the 6-minute default.
    if (value < bestRaceTimes[track]) {
      raceRecordBits |= 1 << track;
      bestRaceTimes[track] = value;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Format text type time elapsed to minutes:seconds
   * 
   * @param time
   * @return String of elapsed time
   */
  public static String formatTime(int time) {
    int mins;
    int secs;
    int millis;
    StringBuffer sb;

    // Minutes and seconds, each padded to at least two digits: 83000 gives 01:23, and the 120000
    // default gives 02:00.
    mins = time / 60000;
    secs = (time % 60000) / 1000;
    millis = ((time % 60000) % 1000) / 10;

    sb = new StringBuffer();

    if (mins < 10) sb.append('0');
    sb.append(mins);
    sb.append(':');
    if (secs < 10) sb.append('0');
    sb.append(secs);

    return sb.toString();
  }

  /**
   * Composes a 64 by 24 image: image 6 at the origin, the track's tile 6 pixels down, and image 11
   * at (43, 8) for a challenge briefing. Tracks 0 and 2 share tile 8.
   */
  public Image buildTrackImage(boolean challenge) {
    Image img = Image.createImage(16 * 4, 24);
    Graphics r = img.getGraphics();
    Image mg = loadImage(6);
    r.drawImage(mg, 0, 0, Graphics.LEFT | Graphics.TOP);
    int tileID = 0;

    switch (trackIndex) {
      case 0:
        tileID = 8;
        break;
      case 1:
        tileID = 7;
        break;
      case 2:
        tileID = 8;
        break;
      case 3:
        tileID = 10;
        break;
      case 4:
        tileID = 9;
        break;
      default:
    }

    mg = loadImage(tileID);
    r.drawImage(mg, 0, 6, Graphics.LEFT | Graphics.TOP);

    if (challenge) {
      mg = loadImage(11);
      r.drawImage(mg, 43, 8, Graphics.LEFT | Graphics.TOP);
    }

    return img;
  }

  /**
   * Load image from resource file: indices 0 and 1 come from /res/m,
   * higher indices from /res/u.
   * 
   * @param index of image to be loaded.
   * @return Image object
   */
  public static Image loadImage(int index) {
    String res;

    // Indices from 2 up map to /res/u entries shifted down by two, so loadImage(6) reads entry 4
    // of /res/u.
    if (index <= 1) {
      res = "/res/m";
    } else {
      index -= 2;
      res = "/res/u";
    }

    ResourceReader rr = new ResourceReader(res);
    final byte[] data = rr.readEntryAt(index);
    rr.release();
    System.gc();

    return Image.createImage(data, 0, data.length);
  }

  /**
   * Load sounds from /res/sd.
   * 
   * @param first sound index
   * @param last sound index
   */
  public void loadSounds(int first, int last) {
    ResourceReader rr = new ResourceReader("/res/sd");
    // The old array is dropped and collected first, so only the range loaded now remains:
    // loadSounds(6, 8) leaves slots 0 to 5 null.
    sounds = null;
    System.gc();
    sounds = new Sound[9];

    // Entries are read in order from the start, so those before first are read and skipped to
    // reach the wanted ones.
    for (int i = 0; i <= last; i++) {
      try {
        byte[] data = rr.readEntry();
        if (i < first || i > last) continue;
        // A tone that the Sound class rejects with IllegalArgumentException leaves its slot null,
        // and playSound skips null slots.
        sounds[i] = new Sound(data, Sound.FORMAT_TONE);
        sounds[i].init(data, Sound.FORMAT_TONE);
        sounds[i].setGain(255); // full volume
      } catch (IllegalArgumentException ignore) {
      }
    }
    rr.release();
    rr = null;
  }

  /**
   * Play specified sound index.
   * 
   * @param index of sound in the resource
   */
  public synchronized void playSound(int index) {
    boolean sound = soundOn;

    // On the options screen, sound 7 on the Sounds row plays even while sound is committed off.
    if (menu != null && menu.menuType == 3 && menu.selected == 0 && index == 7) {
      sound = true; // for sounds on/off menu, play on select regardless
    }

    // On the Vibra row, every sound is muted.
    if ((menu != null && menu.menuType == 3 && menu.selected == 1)) {
      return; // no sound for vibra
    }

    // Sounds that are off or not loaded are ignored without error.
    if (!sound || sounds == null || sounds[index] == null) return;

    try {
      if (currentSound != null) {
        currentSound.stop();
      }
      sounds[index].play(1);
      currentSound = sounds[index];
    } catch (Exception e) {
      // Any playback failure turns sound off for the rest of the session, and destroyApp would
      // save that off state.
      soundOn = false;
    }
  }

  /**
   * Start vibration if enabled.
   * 
   * @param duration vibration time in milliseconds.
   * @param frequency vibration frequency.
   */
  public static void vibrate(int duration, int frequency) {
    try {
      // Throwable is caught so a device without vibration support simply skips it;
      // DeviceControl.startVibra takes frequency first, then duration.
      if (vibraOn) {
        DeviceControl.startVibra(frequency, duration);
      }
    } catch (Throwable t) {
    }
  }
}
