import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts BoomBaseBall once a JVM in MicroEmulator (headless, memory record store) and hands it
 * what the phone would: keys, soft keys and pointer events through the emulator's event queue.
 * The host's platformRequest and notifyDestroyed are recorded here instead of opening a browser
 * or leaving the emulator.
 */
class Phone {
    static final List<String> requests = new ArrayList<String>();
    static volatile boolean destroyed;
    static GameCanvas canvas;
    static MIDletContext context;

    static synchronized GameCanvas start() throws Exception {
        if (canvas != null)
            return canvas;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BoomBaseBall"});
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            requests.add((String) args[0]);
                            return Boolean.FALSE;
                        }
                        if (method.getName().equals("notifyDestroyed"))
                            return null;
                        if (method.getName().equals("destroyMIDletContext")) {
                            // The MIDlet asked to exit: noted, and its context handed back once
                            // the emulator has dropped it, so that the tests go on with it.
                            destroyed = true;
                            Display.getDisplay(canvas.midlet).callSerially(new Runnable() {
                                public void run() {
                                    MIDletBridge.registerMIDletContext(context);
                                }
                            });
                            return null;
                        }
                        return method.invoke(host, args);
                    }
                }));
        waitUntil(() -> BoomBaseBall.canvas != null && BoomBaseBall.canvas.logic != null, 10);
        canvas = BoomBaseBall.canvas;
        context = MIDletBridge.getMIDletContext(canvas.midlet);
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key: a game action (Canvas.FIRE ...) or a raw soft key code (-6, -7). */
    static void key(int actionOrCode) {
        int code = actionOrCode < 0 ? actionOrCode : canvas.getKeyCode(actionOrCode);
        display().keyPressed(code);
        display().keyReleased(code);
        frames(2);
    }

    /** Holds a key down for n frames. */
    static void hold(int action, int n) {
        int code = canvas.getKeyCode(action);
        display().keyPressed(code);
        frames(n);
        display().keyReleased(code);
        frames(1);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        frames(2);
    }

    /** Pixel of a scene point, as GameScene draws it. */
    static int px(float cx) {
        return canvas.logic.toScreenX(cx);
    }

    static int py(float cy) {
        return canvas.logic.toScreenY(cy);
    }

    static void tapAt(float cx, float cy) {
        tap(px(cx), py(cy));
    }

    static int screen() {
        return RandomUtil.selectedIndex;
    }

    /** Runs on the emulator's event thread, between two paints, and waits for it. */
    static void run(final Runnable task) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        Display.getDisplay(canvas.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS))
                throw new AssertionError("event thread did not run the task");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof RuntimeException)
            throw (RuntimeException) failure[0];
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    /** Waits until the game has painted n more frames. */
    static void frames(int n) {
        final int[] seen = new int[1];
        run(() -> seen[0] = canvas.logic.frameCounter);
        waitUntil(() -> Math.abs(canvas.logic.frameCounter - seen[0]) >= n, 10);
    }

    static void waitUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws one frame of the current screen into an image of the phone's size, as paint does. */
    static Image render() {
        final Image image = Image.createImage(RandomUtil.screenWidth, RandomUtil.screenHeight);
        run(() -> canvas.logic.paint(image.getGraphics()));
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The flat colour of a placeholder image. */
    static int colour(Image image) {
        return pixel(image, image.getWidth() / 2, image.getHeight() / 2);
    }

    /** From wherever the game is, back to the main menu with a given state, as a test's start. */
    static void toMenu() throws Exception {
        start();
        waitUntil(() -> screen() >= 3, 20);
        run(() -> {
            RandomUtil.selectedIndex = 3;
            canvas.menuIndex = 1;
        });
    }

    /** Main menu, FIRE on Play, and on through the level banner to play. */
    static void play() throws Exception {
        toMenu();
        key(Canvas.FIRE);
        waitUntil(() -> screen() == 5, 20);
        frames(1);
    }
}
