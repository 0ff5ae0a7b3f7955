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

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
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
                        if (method.getName().equals("notifyDestroyed")) {
                            destroyed = true;
                            return null;
                        }
                        return method.invoke(host, args);
                    }
                }));
        waitUntil(() -> BoomBaseBall.canvas != null && BoomBaseBall.canvas.logic != null, 10);
        canvas = BoomBaseBall.canvas;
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

    /** From wherever the game is, back to the main menu with a given state, as a test's start. */
    static void toMenu() throws Exception {
        start();
        waitUntil(() -> screen() >= 3, 20);
        run(() -> {
            RandomUtil.selectedIndex = 3;
            canvas.menuIndex = 1;
        });
    }
}
