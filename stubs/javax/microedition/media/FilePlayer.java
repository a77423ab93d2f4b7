/*
 * Stand-in for a phone's MP3 player (JSR-135), which the host lacks: there is no audio device,
 * so nothing is heard. It keeps the MIDP player states, a media time in microseconds that runs
 * with the clock while STARTED, and tells its listeners "started", "stopped", "endOfMedia" (when
 * the media time reaches the duration) and "closed". The duration is the sum of the file's MPEG
 * frames' own times, read by jlayer (MPEG 1, 2 and 2.5 alike); the tags are read by mp3agic.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.MetaDataControl;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/**
 * Models the player's state machine and clock with a timer task, due when the remaining media time
 * runs out; stop, close and setMediaTime freeze the time and cancel that task, and no sound is
 * decoded.
 */
final class FilePlayer implements Player {
    private final long duration;
    private final MetaDataControl metaData;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private final Timer clock = new Timer(true);
    private int state = UNREALIZED;
    /** The media time when the clock last started or was set. */
    private long mediaTime;
    private long startedAt;
    private TimerTask endOfMedia;

    FilePlayer(File file) throws IOException, MediaException {
        final Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new MediaException("Not MPEG audio: " + e.getMessage());
        }
        duration = framesMicros(file);
        metaData = new MetaDataControl() {
            public String getKeyValue(String key) {
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                if (tag == null) {
                    return null;
                }
                return key.equals("title") ? tag.getTitle() : key.equals("author") ? tag.getArtist()
                    : key.equals("album") ? tag.getAlbum() : null;
            }
        };
    }

    /** The sum of the MPEG frames' own times in microseconds; jlayer skips an ID3v2 tag itself. */
    private static long framesMicros(File file) throws IOException, MediaException {
        Bitstream bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(file)));
        try {
            double ms = 0;
            for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                ms += header.ms_per_frame();
            }
            if (ms == 0) {
                throw new MediaException("No MPEG audio frame");
            }
            return (long) (ms * 1000);
        } catch (BitstreamException e) {
            throw new MediaException("Not MPEG audio: " + e.getMessage());
        } finally {
            try {
                bitstream.close();
            } catch (BitstreamException e) {
                // the file was only read
            }
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void notifyListeners(String event, Object data) {
        Vector<PlayerListener> copy = new Vector<PlayerListener>(listeners);
        for (int i = 0; i < copy.size(); i++) {
            copy.elementAt(i).playerUpdate(this, event, data);
        }
    }

    public synchronized void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            scheduleEnd();
        }
        notifyListeners(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
    }

    private void scheduleEnd() {
        endOfMedia = new TimerTask() {
            public void run() {
                synchronized (FilePlayer.this) {
                    if (endOfMedia != this) {
                        return;
                    }
                    endOfMedia = null;
                    mediaTime = duration;
                    state = PREFETCHED;
                }
                notifyListeners(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
            }
        };
        clock.schedule(endOfMedia, Math.max(0, (duration - mediaTime) / 1000));
    }

    /** Freezes the media time where the clock stands. */
    private void halt() {
        mediaTime = getMediaTime();
        if (endOfMedia != null) {
            endOfMedia.cancel();
            endOfMedia = null;
        }
    }

    public void stop() {
        synchronized (this) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            halt();
            state = PREFETCHED;
        }
        notifyListeners(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }

    public void deallocate() {
        stop();
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            halt();
            state = CLOSED;
            clock.cancel();
        }
        notifyListeners(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is unrealized");
        }
        halt();
        mediaTime = Math.max(0, Math.min(now, duration));
        if (state == STARTED) {
            startedAt = System.currentTimeMillis();
            scheduleEnd();
        }
        return mediaTime;
    }

    /**
     * Unlike JSR-135, which throws IllegalStateException for a closed player, this stub returns
     * the frozen media time.
     */
    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        checkOpen();
        return duration;
    }

    public String getContentType() {
        checkOpen();
        return "audio/mpeg";
    }

    /**
     * The count is ignored, so playback never loops, unlike JSR-135, which repeats the media the
     * given number of times.
     */
    public void setLoopCount(int count) {
        checkOpen();
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    /**
     * JSR-135 also throws IllegalStateException for an unrealized player, but this stub throws
     * only for a closed one, here and in getControl.
     */
    public Control[] getControls() {
        checkOpen();
        return new Control[] {metaData};
    }

    public Control getControl(String type) {
        checkOpen();
        return type.equals("MetaDataControl") ? metaData : null;
    }
}
