/*
 * Shows a full-screen intro: a menu screen with a game logo and an optional five-star rating, then
 * a sound prompt answered by soft keys or corner taps, then a logo animation, and finally hands
 * the display to the Displayable passed in. The constructor loads the images and the audio player,
 * makes the canvas current and starts a thread running run(). That thread steps a static state
 * value through 1 (menu), 2 (sound prompt), 3 (animation) and 4 (teardown), calling repaintScreen
 * so that paint draws each step before the thread sleeps. keyPressed moves state 2 to state 3.
 * Screens taller than 207 pixels animate by walking the rows of script; smaller screens show the
 * plain logo images one after another. While the canvas is wider than it is tall, paint shows a
 * fixed splash image and hideNotify stops the thread; showNotify starts a new one when portrait
 * returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas is its own Runnable, so the animation thread can repaint and serviceRepaints on the
 * very object it paces.
 */
public final class SplashCanvas extends Canvas implements Runnable
{
    private int screenWidth;
    private int screenHeight;
    /**
     * Playback starts in run only when this and largeScreen are both true, and only at animation
     * frame 0.
     */
    private static boolean musicOn;
    /**
     * Chooses the audio resource: 0 is MIDI, 1 is WAV and 2 is MP3; the "sound" application
     * property overrides the default of 2.
     */
    private int soundType;
    private Player player;
    private MIDlet midlet;
    /**
     * Made current when the animation ends; if it is null, teardown leaves this canvas current and
     * keeps the images and player.
     */
    private Displayable returnDisplayable;
    /**
     * In state 3, paint draws the animation only while this is true and otherwise fills black.
     */
    private static boolean redraw;
    /**
     * Set by the constructor; it gates player creation, corner taps and the move from the menu to
     * the sound prompt, and keyPressed clears it once the prompt is answered.
     */
    private static boolean menuActive;
    /**
     * True when the height is over 207, so a 208-pixel-high screen already counts as large.
     */
    private boolean largeScreen;
    /**
     * Number of filled stars out of five; drawMenu hides the stars when the value is outside 1 to
     * 5.
     */
    private int starCount;
    private Image background;
    /**
     * Six images on large screens, indexed by the sprite codes in script; three on small screens,
     * shown one per frame.
     */
    private Image[] logos;
    private static Image moreGame;
    private Image star;
    private Image gameLogo;
    private Image logoLeft;
    private Image logoRight;
    private Image soundAsk;
    private Image smallLogo;
    /**
     * Horizontal centres of the three animation columns; loadImages replaces them for heights 320,
     * 240 and 640 and for a 208 by 208 screen.
     */
    private int[] anchorX;
    /**
     * Vertical nudges in pixels added to a sprite's y; 0xFFFFFFFD and 0xFFFFFFFE are the ints -3
     * and -2.
     */
    private int[] offsets;
    /**
     * Selectors read by paint for cells with sprite code 5: 18 draws logoLeft, 15 draws logos[5],
     * -2 draws logoRight, and 0 draws nothing.
     */
    private int[] typeCodes;
    /**
     * One row per animation frame: three pairs of (sprite code, value) for the three columns, then
     * the frame's sleep in milliseconds at index 6.
     */
    private int[][] script;
    /**
     * Time the previous frame advanced; 0 means no frame has advanced yet, so the first advance
     * skips the minimum-gap check.
     */
    private long lastFrameTime;
    /**
     * Row of script (large screens) or index into logos (small screens) that paint draws next; it
     * is static, so it survives between instances.
     */
    private static int frameIndex;
    /**
     * Set to 40 by the static initializer before any constructor runs, so every script row built
     * with it sleeps 40 ms.
     */
    private static int frameDelay;
    /**
     * run keeps looping only while this still refers to the running thread, so clearing or
     * replacing it ends the old loop at its next check.
     */
    private volatile Thread thread;
    /**
     * Set by hideNotify and cleared by showNotify; while true, run exits its loop.
     */
    private static boolean paused;
    /**
     * Drives both run and paint: 1 menu, 2 sound prompt, 3 animation, 4 teardown; it starts at 1
     * and is shared by all instances.
     */
    private static int state;
    /**
     * Stays null if the resource fails to load.
     */
    private Image splashImage;
    private boolean isLandscape;
    /**
     * Left edge of the logo when stars follow it, chosen so that the logo and the five stars are
     * centred together.
     */
    private int starsStartX;
    private int logoY;
    private int starGap;
    private int spriteOffset;
    private int offsetY;

    public SplashCanvas(final MIDlet midlet, final Displayable returnDisplayable, final int screenWidth, final int screenHeight)
    {
        // Default MP3 choice, kept unless the "sound" property is present.
        this.soundType = 2;
        this.lastFrameTime = 0L;
        this.anchorX = new int[] { 35, 88, 140, };
        this.offsets = new int[] { 16, 14, 5, 1, 0xFFFFFFFD, 0xFFFFFFFE, 2 };
        this.typeCodes = new int[] { 18, 15, 0xFFFFFFFE, 0 };
        // Example row {2, 2, 0, 2, 1, 2, 500}: the columns draw logos[2], logos[0] and logos[1],
        // each 2 pixels below the base line, and the frame is held for 500 ms.
        this.script = new int[][] { { 2, this.offsets[6], 0, this.offsets[6], 1, this.offsets[6], 500 }, { 2, this.offsets[2], 0, this.offsets[2], 1, this.offsets[2], SplashCanvas.frameDelay }, { 2, this.offsets[1], 0, this.offsets[1], 1, this.offsets[1], SplashCanvas.frameDelay }, { 2, this.offsets[0], 0, this.offsets[0], 1, this.offsets[0], SplashCanvas.frameDelay, 2 }, { -1, this.typeCodes[0], -1, this.typeCodes[0], -1, this.typeCodes[0], SplashCanvas.frameDelay }, { -1, this.typeCodes[0], 5, this.typeCodes[0], -1, this.typeCodes[0], SplashCanvas.frameDelay }, { -1, this.typeCodes[0], 5, this.typeCodes[1], -1, this.typeCodes[0], SplashCanvas.frameDelay }, { -1, this.typeCodes[0], 5, this.typeCodes[2], -1, this.typeCodes[0], SplashCanvas.frameDelay }, { -1, this.typeCodes[0], 5, this.typeCodes[3], -1, this.typeCodes[0], SplashCanvas.frameDelay }, { -1, this.typeCodes[0], 5, this.typeCodes[0], -1, this.typeCodes[0], SplashCanvas.frameDelay }, { -1, this.typeCodes[0], 5, this.typeCodes[1], 5, this.typeCodes[0], SplashCanvas.frameDelay, 1 }, { -1, this.typeCodes[0], 5, this.typeCodes[2], 5, this.typeCodes[1], SplashCanvas.frameDelay }, { 5, this.typeCodes[0], 5, this.typeCodes[3], 5, this.typeCodes[2], SplashCanvas.frameDelay }, { 5, this.typeCodes[1], 5, this.typeCodes[0], 5, this.typeCodes[3], SplashCanvas.frameDelay }, { 5, this.typeCodes[2], 5, this.typeCodes[1], 5, this.typeCodes[0], SplashCanvas.frameDelay }, { 5, this.typeCodes[3], 5, this.typeCodes[2], 5, this.typeCodes[1], SplashCanvas.frameDelay }, { 5, this.typeCodes[0], 5, this.typeCodes[3], 5, this.typeCodes[2], SplashCanvas.frameDelay }, { 5, this.typeCodes[1], 5, this.typeCodes[0], 5, this.typeCodes[3], SplashCanvas.frameDelay }, { 5, this.typeCodes[2], 2, this.offsets[0], 5, this.typeCodes[0], SplashCanvas.frameDelay }, { 5, this.typeCodes[3], 2, this.offsets[1], 5, this.typeCodes[1], SplashCanvas.frameDelay }, { 5, this.typeCodes[0], 2, this.offsets[2], 5, this.typeCodes[2], SplashCanvas.frameDelay }, { 5, this.typeCodes[1], 2, this.offsets[3], 5, this.typeCodes[3], SplashCanvas.frameDelay }, { 5, this.typeCodes[2], 2, this.offsets[4], 5, this.typeCodes[0], SplashCanvas.frameDelay }, { 5, this.typeCodes[3], 2, this.offsets[5], 5, this.typeCodes[1], SplashCanvas.frameDelay }, { 3, this.offsets[0], 2, this.offsets[6], 5, this.typeCodes[2], SplashCanvas.frameDelay }, { 3, this.offsets[1], 2, this.offsets[6], 5, this.typeCodes[3], SplashCanvas.frameDelay }, { 3, this.offsets[2], 2, this.offsets[6], 5, this.typeCodes[0], SplashCanvas.frameDelay }, { 3, this.offsets[3], 2, this.offsets[6], 5, this.typeCodes[1], SplashCanvas.frameDelay }, { 3, this.offsets[4], 2, this.offsets[6], 5, this.typeCodes[2], SplashCanvas.frameDelay }, { 3, this.offsets[5], 2, this.offsets[6], 5, this.typeCodes[3], SplashCanvas.frameDelay }, { 4, this.offsets[0], 2, this.offsets[6], 3, this.offsets[6], SplashCanvas.frameDelay }, { 4, this.offsets[1], 2, this.offsets[6], 3, this.offsets[6], SplashCanvas.frameDelay }, { 4, this.offsets[2], 2, this.offsets[6], 3, this.offsets[6], SplashCanvas.frameDelay }, { 4, this.offsets[6], 2, this.offsets[6], 3, this.offsets[6], 1000 } };
        this.isLandscape = false;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.returnDisplayable = returnDisplayable;
        SplashCanvas.menuActive = true;
        final String property = midlet.getAppProperty("star");
        // A non-numeric property value makes parseInt throw NumberFormatException out of the
        // constructor.
        this.starCount = ((property != null) ? Integer.parseInt(property.trim()) : 0);
        final String property2 = midlet.getAppProperty("sound");
        this.soundType = ((property2 == null) ? this.soundType : Integer.parseInt(property2.trim()));
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.largeScreen = (this.screenHeight > 207);
        try {
            this.splashImage = Image.createImage("/n95.png");
        }
        catch (Exception ex) {}
        // Starting wide marks the canvas paused, so the thread started below exits at once; a
        // later portrait paint calls showNotify, which starts a new thread.
        if (this.getWidth() > this.getHeight()) {
            this.isLandscape = true;
            this.hideNotify();
        }
        this.loadImages();
        // Only large screens get a player, and only while menuActive is still set.
        if (SplashCanvas.menuActive && this.largeScreen) {
            try {
                switch (this.soundType) {
                    case 0: {
                        this.player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
                        break;
                    }
                    case 1: {
                        this.player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/sound1.wav"), "audio/x-wav");
                        break;
                    }
                    case 2: {
                        this.player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/sound1.mp3"), "audio/mpeg");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Realizing and prefetching here leaves less work for start() in run. A soundType
                // outside 0 to 2 leaves player null, so realize throws and the empty catch leaves
                // the canvas with no player.
                this.player.realize();
                this.player.prefetch();
            }
            catch (Exception ex2) {}
        }
        // The canvas must be current before the thread starts painting it.
        Display.getDisplay(this.midlet).setCurrent(this);
        (this.thread = new Thread(this)).start();
    }

    protected final void pointerReleased(final int n, final int n2) {
        // A tap within 23 pixels of the left edge and 33 pixels of the bottom acts as the left
        // soft key; the mirrored area on the right acts as the right soft key.
        if (SplashCanvas.menuActive && n < 23 && n2 > this.screenHeight - 33) {
            this.keyPressed(-6);
        }
        else if (SplashCanvas.menuActive && n > this.screenWidth - 23 && n2 > this.screenHeight - 33) {
            this.keyPressed(-7);
        }
    }

    public final void keyPressed(final int n) {
        // Key input is ignored while only the landscape splash image is shown.
        if (this.isLandscape) {
            return;
        }
        // Only the sound prompt reacts to keys; both answers leave the prompt and start the
        // animation.
        if (SplashCanvas.state == 2) {
            // Left soft key codes: the answer that turns music on.
            if (n == -6 || n == -21 || n == 21) {
                // Music is on only for large screens, the only ones with a player.
                SplashCanvas.musicOn = this.largeScreen;
                SplashCanvas.redraw = true;
                SplashCanvas.menuActive = false;
                Utils.musicChosen = true;
                SplashCanvas.state = 3;
            }
            else if (n == -7 || n == -22 || n == 22) {
                // musicOn becomes !largeScreen, but run starts playback only when musicOn and
                // largeScreen are both true, so this answer never leads to playback.
                SplashCanvas.musicOn = !this.largeScreen;
                SplashCanvas.redraw = true;
                SplashCanvas.menuActive = false;
                Utils.musicChosen = false;
                SplashCanvas.state = 3;
            }
        }
    }

    public final void paint(final Graphics graphics) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        // Orientation is checked on every paint, so rotating the device pauses or resumes the
        // animation thread.
        if (width > height) {
            this.isLandscape = true;
            this.hideNotify();
        }
        else {
            this.isLandscape = false;
            this.showNotify();
        }
        // The landscape splash is drawn for a fixed 320 by 240 area, centred at (160, 120).
        if (this.isLandscape) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 240);
            graphics.drawImage(this.splashImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        switch (SplashCanvas.state) {
            case 1: {
                this.drawMenu(graphics);
                return;
            }
            case 2: {
                this.drawMenu(graphics);
                // The prompt image is aligned to the bottom edge over the menu.
                graphics.drawImage(this.soundAsk, 0, this.screenHeight - this.soundAsk.getHeight(), Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 3: {
                if (SplashCanvas.redraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    if (this.largeScreen) {
                        graphics.drawImage(this.background, 0, 0, 0);
                        // Each column reads its pair from the current row at indexes 2i and 2i+1.
                        for (int i = 0; i < 3; ++i) {
                            // Code -1 leaves the column empty.
                            if (this.script[SplashCanvas.frameIndex][i << 1] != -1) {
                                int x = this.anchorX[i];
                                // Codes 3 and 4 draw logos[3] and logos[4] at the first and third
                                // columns whatever column they appear in, so rows with 4 in column
                                // 0 and 3 in column 2 swap the two sprites' positions.
                                if (this.script[SplashCanvas.frameIndex][i << 1] == 3) {
                                    x = this.anchorX[0];
                                }
                                else if (this.script[SplashCanvas.frameIndex][i << 1] == 4) {
                                    x = this.anchorX[2];
                                }
                                // For code 5 the second value is a selector, not an offset;
                                // selector 0 matches no branch, so nothing is drawn.
                                if (this.script[SplashCanvas.frameIndex][i << 1] == 5) {
                                    // Shifts the left and right logo halves one pixel left in the
                                    // second and third columns.
                                    final int[] shiftX = { 0, -1, -1 };
                                    if (this.script[SplashCanvas.frameIndex][(i << 1) + 1] == this.typeCodes[0]) {
                                        graphics.drawImage(this.logoLeft, x + shiftX[i], 73 + this.offsetY, Graphics.HCENTER | Graphics.TOP);
                                    }
                                    else if (this.script[SplashCanvas.frameIndex][(i << 1) + 1] == this.typeCodes[1]) {
                                        // The code here is always 5, so this draws logos[5].
                                        graphics.drawImage(this.logos[this.script[SplashCanvas.frameIndex][i << 1]], x, 100 + this.spriteOffset, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                    else if (this.script[SplashCanvas.frameIndex][(i << 1) + 1] == this.typeCodes[2]) {
                                        graphics.drawImage(this.logoRight, x + shiftX[i], 72 + this.offsetY, Graphics.HCENTER | Graphics.TOP);
                                    }
                                }
                                else {
                                    // The sprite is centred at y = value + 100 + spriteOffset; on
                                    // a 240-high screen, row 0's column 0 lands at (86, 2 + 100 +
                                    // 8 = 110).
                                    graphics.drawImage(this.logos[this.script[SplashCanvas.frameIndex][i << 1]], x, this.script[SplashCanvas.frameIndex][(i << 1) + 1] + 100 + this.spriteOffset, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        }
                    }
                    else {
                        // Centres logos[frameIndex]; the shift binds after the subtraction, so
                        // (240 - 100) >> 1 gives 70 for a 100-wide image on a 240-wide screen.
                        graphics.drawImage(this.logos[SplashCanvas.frameIndex], this.screenWidth - this.logos[SplashCanvas.frameIndex].getWidth() >> 1, this.screenHeight - this.logos[SplashCanvas.frameIndex].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    }
                    return;
                }
                // With redraw off, the whole clip area is filled black.
                graphics.setColor(0);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                return;
            }
            // State 4 and any other value paint only black.
            default: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            }
        }
    }

    /**
     * Clearing the field makes the run loop condition fail on its next check; it does not
     * interrupt a sleep.
     */
    private synchronized void stopThread() {
        if (this.thread != null) {
            this.thread = null;
        }
    }

    public final void run() {
        try {
            // The loop ends when paused is set or when this thread is no longer the one in the
            // thread field.
            while (!SplashCanvas.paused && this.thread == Thread.currentThread()) {
                if (this.isLandscape) {
                    // A short sleep while wide; paint's hideNotify call sets paused, which ends
                    // this loop.
                    this.repaintScreen(-1);
                    Thread.sleep(20L);
                }
                else {
                    switch (SplashCanvas.state) {
                        case 1: {
                            this.repaintScreen(-1);
                            Thread.sleep(500L);
                            // The menu shows for one 500 ms step before moving to the prompt, or
                            // straight to the animation if the prompt was already answered.
                            if (SplashCanvas.menuActive) {
                                SplashCanvas.state = 2;
                                continue;
                            }
                            SplashCanvas.state = 3;
                            continue;
                        }
                        case 2: {
                            this.repaintScreen(-1);
                            Thread.sleep(200L);
                            continue;
                        }
                        case 3: {
                            if (this.largeScreen) {
                                // Music starts with the first animation frame, at full volume when
                                // the player offers a VolumeControl.
                                if (SplashCanvas.frameIndex == 0) {
                                    if (SplashCanvas.musicOn && this.largeScreen) {
                                        try {
                                            if (this.player != null) {
                                                final VolumeControl volumeControl;
                                                if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
                                                    volumeControl.setLevel(100);
                                                }
                                                this.player.start();
                                                Thread.yield();
                                            }
                                        }
                                        catch (Exception ex) {}
                                    }
                                }
                                this.repaintScreen(-1);
                                // Holds the frame for its row's delay, which is 500, 40 or 1000
                                // ms.
                                Thread.sleep(this.script[SplashCanvas.frameIndex][6]);
                                ++SplashCanvas.frameIndex;
                                // Keeps at least frameDelay ms between frame advances; the row
                                // sleep above already counts toward that gap.
                                if (this.lastFrameTime != 0L) {
                                    final long n;
                                    if ((n = System.currentTimeMillis() - this.lastFrameTime) < SplashCanvas.frameDelay) {
                                        Thread.sleep(SplashCanvas.frameDelay - n);
                                    }
                                }
                                this.lastFrameTime = System.currentTimeMillis();
                                // After the last row the animation ends and teardown runs on the
                                // next pass.
                                if (SplashCanvas.frameIndex >= this.script.length) {
                                    SplashCanvas.state = 4;
                                }
                            }
                            else {
                                this.repaintScreen(-1);
                                // Small screens show each of the three logos for 500 ms.
                                Thread.sleep(500L);
                                if (++SplashCanvas.frameIndex >= this.logos.length) {
                                    SplashCanvas.state = 4;
                                }
                            }
                            continue;
                        }
                        case 4: {
                            // After teardown control falls into the default case and continues,
                            // and the loop then exits because stopThread cleared the thread field.
                            this.stopThread();
                            Utils.running = false;
                            // Hands the screen back, then drops the image references and stops and
                            // closes the player.
                            if (this.returnDisplayable != null) {
                                Utils.display.setCurrent(this.returnDisplayable);
                                this.gameLogo = null;
                                this.soundAsk = null;
                                this.star = null;
                                this.background = null;
                                for (int i = 0; i < this.logos.length; ++i) {
                                    this.logos[i] = null;
                                }
                                this.logoLeft = null;
                                this.logoRight = null;
                                this.smallLogo = null;
                                if (this.player != null) {
                                    try {
                                        this.player.stop();
                                        this.player.close();
                                        this.player = null;
                                    }
                                    catch (Exception ex2) {}
                                }
                            }
                        }
                        default: {
                            continue;
                        }
                    }
                }
            }
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
        }
    }

    /**
     * Any load failure is swallowed, leaving that image and every field set after it in this block
     * at its old value, including starsStartX and logoY.
     */
    private void loadImages() {
        try {
            this.star = Image.createImage("/star.png");
            this.gameLogo = Image.createImage("/gameLogo.png");
            this.soundAsk = Image.createImage("/soundAsk.png");
            // Loads /logo0.png to /logo5.png on large screens and /logo0.png to /logo2.png on
            // small ones.
            this.logos = new Image[this.largeScreen ? 6 : 3];
            for (int i = 0; i < this.logos.length; ++i) {
                this.logos[i] = Image.createImage(new StringBuffer().append("/logo").append(i).append(".png").toString());
            }
            if (this.largeScreen) {
                this.background = Image.createImage("/bg.png");
                this.logoLeft = Image.createImage("/logo51.png");
                this.logoRight = Image.createImage("/logo52.png");
                // Tunes the base y and column centres for specific heights; other heights keep the
                // defaults from the constructor.
                switch (this.screenHeight) {
                    case 320: {
                        this.spriteOffset = 58;
                        this.offsetY = 38;
                        this.anchorX[0] = 49;
                        this.anchorX[1] = 120;
                        this.anchorX[2] = 190;
                        break;
                    }
                    case 240: {
                        this.spriteOffset = 8;
                        this.offsetY = 8;
                        this.anchorX[0] = 86;
                        this.anchorX[1] = 160;
                        this.anchorX[2] = 230;
                        break;
                    }
                    case 640: {
                        this.spriteOffset = 218;
                        this.offsetY = 178;
                        this.anchorX[0] = 66;
                        this.anchorX[1] = 177;
                        this.anchorX[2] = 286;
                        break;
                    }
                    case 208: {
                        // The 208 layout applies only when the width is also 208.
                        if (this.screenWidth == 208) {
                            this.anchorX[0] = 51;
                            this.anchorX[1] = 102;
                            this.anchorX[2] = 154;
                            break;
                        }
                        break;
                    }
                }
            }
            else {
                this.smallLogo = Image.createImage("/logoo.png");
            }
            this.starGap = 2;
            // Centres the logo plus five half-width stars with 2-pixel gaps; with width 240, star
            // image 20 wide and logo 100 wide, (240 - 5*12 - 100 - 2) >> 1 = 39.
            this.starsStartX = this.screenWidth - 5 * (this.starGap + this.star.getWidth() / 2) - this.logos[2].getWidth() - this.starGap >> 1;
            this.logoY = this.screenHeight >> 1;
        }
        catch (Exception ex) {}
    }

    private void repaintScreen(final int n) {
        // serviceRepaints blocks until paint has finished, so the caller's following sleep starts
        // only after the frame is on screen.
        int sleepDuration = 0;
        this.repaint(0, 0, this.screenWidth, this.screenHeight);
        this.serviceRepaints();
    }

    /**
     * Fills an n by n2 area black and draws the "more games" image, loading it once into the
     * shared static field on first use.
     */
    public static void drawMoreGame(final Graphics graphics, final int n, final int n2) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, n, n2);
        if (SplashCanvas.moreGame == null) {
            try {
                SplashCanvas.moreGame = Image.createImage("/moreGame.png");
            }
            catch (Exception ex) {}
        }
        // Centres horizontally and centres vertically within the height minus 32 pixels.
        graphics.drawImage(SplashCanvas.moreGame, n - SplashCanvas.moreGame.getWidth() >> 1, n2 - SplashCanvas.moreGame.getHeight() - 32 >> 1, Graphics.TOP | Graphics.LEFT);
    }

    static {
        // These statics are set only when the class loads, so a second instance starts with
        // whatever state and frame index the first one left.
        SplashCanvas.musicOn = false;
        SplashCanvas.redraw = true;
        SplashCanvas.frameDelay = 40;
        SplashCanvas.frameIndex = 0;
        SplashCanvas.paused = false;
        SplashCanvas.state = 1;
    }

    /**
     * Called by the system and by paint when the canvas turns wide: marks the canvas paused, stops
     * music that is playing and ends the animation loop.
     */
    public final void hideNotify() {
        SplashCanvas.paused = true;
        try {
            if (SplashCanvas.musicOn && this.player != null) {
                this.player.stop();
            }
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        catch (MediaException ex2) {
            ex2.printStackTrace();
        }
        this.stopThread();
    }

    /**
     * Starts a new animation thread only if the canvas was paused, so repeated portrait paints do
     * not spawn extra threads.
     */
    public final void showNotify() {
        if (true == SplashCanvas.paused) {
            Display.getDisplay(this.midlet).setCurrent(this);
            (this.thread = new Thread(this)).start();
        }
        SplashCanvas.paused = false;
    }

    /**
     * Draws the menu screen: the game logo, then either a centred small logo or the logo followed
     * by five stars.
     */
    private void drawMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // The game logo is centred horizontally and centred vertically within the upper half of
        // the screen.
        graphics.drawImage(this.gameLogo, this.screenWidth - this.gameLogo.getWidth() >> 1, this.screenHeight / 2 - this.gameLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        if (this.starCount <= 0 || this.starCount > 5) {
            graphics.drawImage(this.largeScreen ? this.logos[2] : this.smallLogo, this.screenWidth / 2, this.logoY, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        graphics.drawImage(this.largeScreen ? this.logos[2] : this.smallLogo, this.starsStartX, this.logoY, Graphics.TOP | Graphics.LEFT);
        // Centres the stars vertically against the logo drawn beside them.
        final int n = this.logoY + ((this.largeScreen ? this.logos[2].getHeight() : this.smallLogo.getHeight()) - this.star.getHeight() >> 1);
        for (int i = 0; i < 5; ++i) {
            // Star i starts after the logo and a gap, each step being the gap plus half the star
            // image width.
            final int n2 = this.starsStartX + (this.largeScreen ? this.logos[2].getWidth() : this.smallLogo.getWidth()) + this.starGap + i * (this.starGap + (this.star.getWidth() >> 1));
            // left half of the star image is the filled star, right half the empty one
            graphics.setClip(n2, n, this.star.getWidth() >> 1, this.star.getHeight());
            // Stars at or past starCount shift the image left by half its width so that the clip
            // shows the empty right half; with starCount 3, stars 0 to 2 are filled and 3 and 4
            // are empty.
            graphics.drawImage(this.star, n2 - ((i >= this.starCount) ? (this.star.getWidth() >> 1) : 0), n, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }
}
