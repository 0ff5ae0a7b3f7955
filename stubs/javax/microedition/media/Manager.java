package javax.microedition.media;

import java.io.InputStream;

import org.microemu.midp.media.BasicPlayer;

/**
 * Stand-in for the phone's AMR playback, which MicroEmulator lacks (its createPlayer gives null for
 * "audio/amr"). The player keeps the state the game reads (MicroEmulator's BasicPlayer) and plays
 * nothing.
 */
public final class Manager {

    public static Player createPlayer(InputStream stream, String type) {
        return new BasicPlayer() {
            public void close() {
                setState(CLOSED);
            }

            public String getContentType() {
                return "audio/amr";
            }

            public Control getControl(String name) {
                return null;
            }

            public Control[] getControls() {
                return new Control[0];
            }
        };
    }
}
