package realtime;

import static org.junit.Assert.assertNotNull;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import repairbase.Strings;

/**
 * What a user does to the program, done from a test: start it, choose, click, answer its dialogs;
 * and the sound the tests feed it.
 */
final class Ui {
    static final AudioFormat CD = new AudioFormat(44100, 16, 2, true, true);

    interface Action { void run() throws Exception; }

    private static class Exit extends SecurityException {
        final int status;
        Exit(int status) { this.status = status; }
    }

    /** As at a new start: the program's preferences (under target/, by pom.xml), the stand-in's settings and languages forgotten. */
    static void reset() throws Exception {
        Strings.setLanguage("English");
        RTStrings.setLanguage("English");
        assertNotNull("preferences must be kept apart from the user's", System.getProperty("java.util.prefs.userRoot"));
        for (String node : new String[] { "realtime", "clickrepair" }) Preferences.userRoot().node(node).removeNode();
        for (String key : new String[] { "standin.devices", "standin.input", "standin.output" }) System.clearProperty(key);
    }

    static void closeAll() {
        for (Window window : Window.getWindows()) window.dispose();
    }

    /** Starts the program as its jar does and returns its window. */
    static RTController start() throws Exception {
        RTController.main(new String[0]);
        RTController controller = null;
        for (Frame frame : Frame.getFrames()) if ((frame instanceof RTController) && frame.isShowing()) controller = (RTController) frame;
        return controller;
    }

    /** Runs the action and returns the status it exits the program with. */
    static int exitStatus(Action action) throws Exception {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {}
            public void checkExit(int status) { throw new Exit(status); }
        });
        try { action.run(); }
        catch (Exit exit) { return exit.status; }
        finally { System.setSecurityManager(null); }
        throw new AssertionError("the program did not exit");
    }

    static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(all((Container) component, type));
        }
        return found;
    }

    static String texts(Container container) {
        return all(container, Label.class).stream().map(Label::getText).collect(Collectors.joining("|"));
    }

    static void choose(Choice choice, int index) {
        choice.select(index);
        choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, choice.getItem(index), ItemEvent.SELECTED));
    }

    static void click(Button button)                { button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())); }
    static void click(MenuItem item)                { item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel())); }
    static void click(Component component) {
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
    }

    /**
     * On another thread, waits for a dialog of the type to show, chooses the item in its menu if
     * one is given, and presses the button; the future holds the dialog's text.
     */
    static CompletableFuture<String> answer(Class<? extends Dialog> type, String item, String button) {
        return CompletableFuture.supplyAsync(() -> {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                for (Window window : Window.getWindows()) {
                    if (!type.isInstance(window) || !window.isShowing()) continue;
                    // A modal dialog is showing a little before its show() waits for it to close;
                    // closing it in that time would leave show() waiting for good.
                    try { Thread.sleep(200); } catch (InterruptedException e) { break; }
                    if (item != null) all(window, Choice.class).get(0).select(item);
                    String text = texts(window);
                    for (Button b : all(window, Button.class)) if (b.getLabel().equals(button)) click(b);
                    return text;
                }
                try { Thread.sleep(20); } catch (InterruptedException e) { break; }
            }
            throw new AssertionError("no " + type.getSimpleName() + " was shown");
        });
    }

    /**
     * A 440 Hz tone at half of full scale that fades in and out smoothly over 10 ms, with 0.4 added at each
     * click, in steps of 16 bits so that every format holds it exactly.
     */
    static double[] tone(float rate, int frames, int... clicks) {
        double[] x = new double[frames];
        for (int i = 0; i < frames; i++) {
            double fade = Math.min(1, Math.min(i, frames - 1 - i) / (rate / 100));
            x[i] = 0.5 * Math.sin(2 * Math.PI * 440 * i / rate) * (1 - Math.cos(Math.PI * fade)) / 2;
        }
        for (int click : clicks) x[click] += 0.4;
        for (int i = 0; i < frames; i++) x[i] = Math.round(x[i] * 32768) / 32768.0;
        return x;
    }

    /** Signed big-endian frames of the format, the first channel left, the second right. */
    static byte[] encode(AudioFormat format, double[] left, double[] right) {
        int bytes = format.getSampleSizeInBits() / 8;
        byte[] data = new byte[left.length * 2 * bytes];
        for (int i = 0; i < 2 * left.length; i++) {
            long v = Math.round((i % 2 == 0 ? left : right)[i / 2] * (1L << (8 * bytes - 1)));
            for (int k = 0; k < bytes; k++) data[i * bytes + k] = (byte) (v >> (8 * (bytes - 1 - k)));
        }
        return data;
    }

    static double[] decode(AudioFormat format, byte[] data, int channel) {
        int bytes = format.getSampleSizeInBits() / 8;
        double[] x = new double[data.length / (2 * bytes)];
        for (int i = 0; i < x.length; i++) {
            int p = (2 * i + channel) * bytes;
            long v = data[p];
            for (int k = 1; k < bytes; k++) v = (v << 8) | (data[p + k] & 0xff);
            x[i] = v / (double) (1L << (8 * bytes - 1));
        }
        return x;
    }

    static void writeWav(File file, double[] left, double[] right) throws Exception {
        byte[] data = encode(CD, left, right);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), CD, left.length), AudioFileFormat.Type.WAVE, file);
    }

    static double[] readWav(File file, int channel) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(CD, AudioSystem.getAudioInputStream(file))) {
            return decode(CD, in.readAllBytes(), channel);
        }
    }

    /** The largest difference from what is expected, at the delay that fits best. */
    static double mismatch(double[] out, double[] expected) {
        double best = Double.MAX_VALUE;
        for (int lag = 0; lag < 1000; lag++) {
            double worst = 0;
            for (int i = 0; (i < expected.length) && (worst < best); i++) {
                worst = Math.max(worst, Math.abs((i + lag < out.length ? out[i + lag] : 0) - expected[i]));
            }
            best = Math.min(best, worst);
        }
        return best;
    }
}
