/*
 * Plays an audio file and lets the user mark a segment on a progress bar, while showing title,
 * bitrate, duration and elapsed and remaining seconds. open reads the header, creates and starts
 * an MMAPI Player, then starts a thread. That thread's run loop repaints every 100 ms and
 * recomputes the bar position. While a seek key is held it moves position by a growing step;
 * otherwise it copies the player's media time. Key handlers set the forwarding and rewinding flags
 * that run reads, and on release they seek the player to the accumulated position and resume. FIRE
 * alternates between storing segmentStart and segmentEnd together with the bar x at that moment,
 * and paint shades a range bounded by those stored x values.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class CutPreview extends Canvas implements Runnable, PublicKeys {
    public Player player;
    public Mp3Header header;
    public Font font;
    public int progressX;
    /**
     * Player media time divided by timeScale; paint divides it by 1000 to show seconds, so with
     * timeScale 1000 it holds milliseconds.
     */
    public long position;
    public boolean running;
    public long duration;
    public boolean forwarding;
    public boolean rewinding;
    /**
     * Extra step added on each 100 ms seek pass; it grows by 100 per pass and is reset to 0 when
     * the seek key is released.
     */
    public int seekAcceleration;
    public boolean paused;
    /**
     * Chooses which value the next FIRE stores and which range paint shades; it starts true and
     * flips on every FIRE.
     */
    public boolean settingStart;
    private Image playImage;
    public String title;
    public long segmentEnd;
    public int canvasWidth;
    public int canvasHeight;
    public int markStartX;
    private Image pauseImage;
    private Image mark1Image;
    private Image mark2Image;
    public int markEndX;
    public long segmentStart;
    /**
     * Divisor from player media time, which is in microseconds, to position units.
     */
    public int timeScale;
    public String urlPrefix;

    static {
        CalraRel.classLoaded("r");
    }

    public CutPreview(byte streamType, String title) {
        this.header = new Mp3Header();
        this.font = Font.getFont(Font.FONT_STATIC_TEXT);
        this.forwarding = false;
        this.rewinding = false;
        this.paused = false;
        this.running = true;
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        this.position = 0L;
        this.segmentEnd = 0L;
        this.segmentStart = 0L;
        this.duration = 0L;
        this.seekAcceleration = 0;
        this.progressX = 10;
        this.markStartX = 10;
        this.markEndX = 10;
        this.settingStart = true;
        this.timeScale = 1000;
        this.urlPrefix = "file:/";
        this.title = title;
        switch (streamType) {
            case 0:
                this.timeScale = 1000;
                this.urlPrefix = "file:/";
                break;
            case 1:
                this.timeScale = 1;
                this.urlPrefix = "file://";
                break;
            case 2:
                this.timeScale = 1000;
                this.urlPrefix = "file://";
                break;
            case 3:
                this.timeScale = 1000;
                this.urlPrefix = "file://";
        }
        // Each image that fails to load is left null on its own, so one missing resource does not
        // stop the others from loading.
        try {
            this.playImage = CalraRel.createImage("player/play.png", "r");
        } catch (Exception e) {
            this.playImage = null;
        }
        try {
            this.pauseImage = CalraRel.createImage("player/pause&stop.png", "r");
        } catch (Exception e) {
            this.pauseImage = null;
        }
        try {
            this.mark1Image = CalraRel.createImage("player/M1.png", "r");
        } catch (Exception e) {
            this.mark1Image = null;
        }
        try {
            this.mark2Image = CalraRel.createImage("player/M2.png", "r");
        } catch (Exception e) {
            this.mark2Image = null;
        }
    }

    public final void open(String url) {
        // The header is read before the player is created; paint shows its bitrate.
        this.header.read(url);
        try {
            this.player = Manager.createPlayer(this.urlPrefix + url);
            startPlayback();
            // Any exception from creating or starting the player is ignored and leaves duration at
            // 0, but the loop thread below still starts.
            this.duration = this.player.getDuration() / this.timeScale;
        } catch (Exception e) {
        }
        // The loop runs until close clears running.
        new Thread(this, "AudioPlayer").start();
    }

    public final void run() {
        while (this.running) {
            repaint();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            // Maps whole seconds onto the bar from x=10 to width-10: width 240, position 30000,
            // duration 120000 gives 220*30/120+10 = 65. A track under one second keeps the marker.
            if (this.duration / 1000L != 0L) this.progressX = (this.canvasWidth - 20) * (int) (this.position / 1000L) / (int) (this.duration / 1000L) + 10;
            if (this.forwarding) {
                // The player stays stopped through the whole seek; playback resumes only in
                // __keyReleased.
                pausePlayback();
                // Forward steps grow each pass: 1000, 1100, 1200 units and so on every 100 ms.
                // position can pass duration by up to one step before the next pass pins it to
                // duration.
                if (this.position < this.duration) {
                    this.position += 1000 + this.seekAcceleration;
                    this.seekAcceleration += 100;
                } else this.position = this.duration;
            } else if (this.rewinding) {
                pausePlayback();
                // The same growing step runs backwards; position can drop below 0 by up to one
                // step before the next pass pins it to 0.
                if (this.position > 0L) {
                    this.position -= 1000 + this.seekAcceleration;
                    this.seekAcceleration += 100;
                } else this.position = 0L;
            } else {
                try {
                    // A media time of -1 (TIME_UNKNOWN) is skipped. Any exception here, for
                    // example when open left player null, keeps the last position.
                    if (this.player.getMediaTime() != -1L) this.position = this.player.getMediaTime() / this.timeScale;
                } catch (Exception e) {
                }
            }
        }
    }

    public final void close() {
        // Clearing running ends the run loop after its current pass.
        this.running = false;
        // An unrealized or closed player is left as is.
        if (this.player != null && (this.player.getState() == Player.STARTED || this.player.getState() == Player.PREFETCHED || this.player.getState() == Player.REALIZED)) {
            this.player.deallocate();
            this.player.close();
        }
    }

    /**
     * Seeks to 0 and marks paused, then stops a started player, so DOWN leaves playback stopped at
     * the beginning. The shown position follows on the loop's next read of the media time.
     */
    private void resetToStart() {
        if (this.player != null) try {
            this.player.setMediaTime(0L);
            this.paused = true;
        } catch (MediaException e) {
        }
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
                return;
            } catch (MediaException e) {
                return;
            }
        }
    }

    /**
     * Moves the player forward from its current state to STARTED. UNREALIZED needs realize,
     * prefetch and start, REALIZED needs prefetch and start, and PREFETCHED needs only start.
     * paused is cleared first, even if the player is null or starting fails.
     */
    private void startPlayback() {
        this.paused = false;
        if (this.player != null) if (this.player.getState() == Player.PREFETCHED) try {
            this.player.start(); return;
        } catch (MediaException e) {
            return;
        }
        else if (this.player.getState() == Player.REALIZED) {
            try {
                this.player.prefetch();
                this.player.start();
            } catch (MediaException e) {
            }
            return;
        } else if (this.player.getState() == Player.UNREALIZED) {
            try {
                this.player.realize();
                this.player.prefetch();
                this.player.start();
            } catch (MediaException e) {
            }
            return;
        }
    }

    /**
     * Only a started player is stopped, and only in that case is paused set.
     */
    public final void pausePlayback() {
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.paused = true;
                this.player.stop();
                return;
            } catch (MediaException e) {
                return;
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Clamps the marker into the bar's 10 to width-10 range, because position can briefly pass
        // 0 or duration during a seek.
        if (this.progressX > this.canvasWidth - 10) this.progressX = this.canvasWidth - 10;
        if (this.progressX < 10) this.progressX = 10;

        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.setColor(0, 0, 0);
        graphics.drawString(this.title, 10, 10, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(this.header.bitrate + " Кбит/с", 10, 30, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((this.duration / 1000L) + " сек", 10, 50, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((this.position / 1000L) + " сек", 10, this.canvasHeight - 40, Graphics.TOP | Graphics.LEFT);
        // Right-aligns the remaining seconds by subtracting the string's width, measured with
        // font, from width-10.
        graphics.drawString(((this.duration - this.position) / 1000L) + " сек", this.canvasWidth - 10 - this.font.stringWidth(((this.duration - this.position) / 1000L) + " сек"), this.canvasHeight - 40, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 0, 0);
        // The outline spans x 9 to width-9, one pixel outside the range progressX uses. The marker
        // is a block 4 pixels wide that starts one pixel left of progressX.
        graphics.drawRect(9, this.canvasHeight - 20, this.canvasWidth - 18, 10);
        graphics.fillRect(this.progressX - 1, this.canvasHeight - 19, 4, 9);

        if (this.paused) graphics.drawImage(this.pauseImage, this.canvasWidth / 2 - this.pauseImage.getWidth() / 2, this.canvasHeight - 25 - this.pauseImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        else graphics.drawImage(this.playImage, this.canvasWidth / 2 - this.playImage.getWidth() / 2, this.canvasHeight - 25 - this.playImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        // Until the first FIRE and after each second FIRE, the blue fill follows the live marker
        // from markStartX. After an odd FIRE, the red fill stays fixed between markStartX and
        // markEndX.
        if (this.settingStart) {
            graphics.setColor(0, 0, 255);
            graphics.fillRect(this.markStartX, this.canvasHeight - 19, this.progressX - this.markStartX, 9);
            graphics.drawImage(this.mark1Image, this.canvasWidth - this.mark1Image.getWidth() - 10, 30, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0, 0, 0);
            graphics.drawString((this.segmentEnd / 1000L) + " сек", this.canvasWidth - this.mark1Image.getWidth() - 10, 32 + this.mark1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(225, 0, 0);
            graphics.fillRect(this.markStartX, this.canvasHeight - 19, this.markEndX - this.markStartX, 9);
            graphics.drawImage(this.mark1Image, this.canvasWidth - this.mark1Image.getWidth() - 10, 30, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.mark2Image, this.canvasWidth - this.mark2Image.getWidth() - 10, 32 + this.mark1Image.getHeight() + 22, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0, 0, 0);
            graphics.drawString((this.segmentEnd / 1000L) + " сек", this.canvasWidth - this.mark1Image.getWidth() - 10, 32 + this.mark1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawString((this.segmentStart / 1000L) + " сек", this.canvasWidth - this.mark2Image.getWidth() - 10, 32 + this.mark1Image.getHeight() + 22 + this.mark2Image.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        }

        // Requests garbage collection after every paint, which run triggers about every 100 ms.
        System.gc();
    }

    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("r");
    }

    /**
     * Game actions: RIGHT and LEFT seek until release, DOWN rewinds to zero, UP toggles play and
     * pause, FIRE stores a mark.
     */
    public void __keyPressed(int key) {
        int gameAction = getGameAction(key);
        if (gameAction == RIGHT) this.forwarding = true;
        if (gameAction == LEFT) this.rewinding = true;
        if (gameAction == DOWN) resetToStart();
        if (gameAction == UP) {
            if (this.paused) startPlayback();
            else pausePlayback();
        }
        // Example: FIRE at position 30000 with progressX 65 while settingStart is true stores
        // segmentStart 30000 and markEndX 65, then flips the mode. The next FIRE stores segmentEnd
        // and moves markStartX.
        if (gameAction == FIRE) {
            if (this.settingStart) {
                this.segmentStart = this.position;
                this.markEndX = this.progressX;
                this.settingStart = false;
            } else {
                this.segmentEnd = this.position;
                this.markStartX = this.progressX;
                this.settingStart = true;
            }
        }
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int key) {
    }

    public void __keyReleased(int key) {
        int gameAction = getGameAction(key);
        // Releasing a seek key resets the acceleration, seeks the player and restarts playback.
        // Restarting clears paused even if playback was paused before the seek.
        if (gameAction == RIGHT) {
            this.forwarding = false;
            this.seekAcceleration = 0;
            try {
                // Multiplying by timeScale turns the position back into the microseconds
                // setMediaTime takes.
                this.player.setMediaTime(this.position * this.timeScale);
            } catch (Exception e) {
            }
            startPlayback();
        }
        if (gameAction == LEFT) {
            this.rewinding = false;
            this.seekAcceleration = 0;
            try {
                this.player.setMediaTime(this.position * this.timeScale);
            } catch (Exception e) {
            }
            startPlayback();
        }
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public static void staticSuperCleaningRoutine() {
    }
}
