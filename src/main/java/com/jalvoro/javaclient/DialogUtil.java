package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Static helpers of the viewer: big-endian byte access, message boxes, screens, files and the
 * native libraries. A calendar is sent as NUL-padded text "yyyy/MM/dd HH:mm:ss".
 */
public class DialogUtil {

    public static int readShort(byte[] b, int off) {
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    public static String readString(byte[] b, int off, int len) {
        int n = 0;
        while (n < len && b[off + n] != 0) {
            n++;
        }
        return new String(b, off, n, StandardCharsets.UTF_8);
    }

    public static Calendar readCalendar(byte[] b, int off, int len) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(readString(b, off, Math.min(len, b.length - off))));
        } catch (Exception e) {
        }
        return c;
    }

    public static byte[] encodeAddress(byte[] address) {
        return address.clone();
    }

    public static int extractBits(int value, int count) {
        return value & ((1 << count) - 1);
    }

    public static String randomString(int length) {
        SecureRandom r = new SecureRandom();
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append(Character.forDigit(r.nextInt(16), 16));
        }
        return s.toString();
    }

    public static void showMessage(Component parent, String msg, String title, int msgType, int sessionId) {
        JOptionPane.showMessageDialog(parent, Localizer.forSession(sessionId).translate(msg), title, msgType);
    }

    public static void showMessage(String msg) {
        JOptionPane.showMessageDialog(null, msg);
    }

    public static int showConfirm(Component parent, String msg, String title, int optionType, int msgType, int sessionId) {
        return JOptionPane.showConfirmDialog(parent, Localizer.forSession(sessionId).translate(msg), title, optionType, msgType);
    }

    public static void setDefaultButtons(JRootPane root, JButton ok, final JButton cancel) {
        root.setDefaultButton(ok);
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        root.getActionMap().put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancel.doClick();
            }
        });
    }

    public static int findScreenIndex(Point p) {
        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (int i = 0; p != null && i < screens.length; i++) {
            if (screens[i].getDefaultConfiguration().getBounds().contains(p)) {
                return i;
            }
        }
        return -1;
    }

    public static Dimension getScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    public static Insets getWindowInsets(Window w) {
        return Toolkit.getDefaultToolkit().getScreenInsets(w.getGraphicsConfiguration());
    }

    public static String buildFilePath(String dir, String ext, String name) {
        return new File(dir, name + "." + ext).getPath();
    }

    public static void releaseImage(BufferedImage image) {
        if (image != null) {
            image.flush();
        }
    }

    public static String chooseFile(Component parent, int dialogType, int selectionMode) {
        File f = chooseFolder(parent, dialogType, selectionMode);
        return f == null ? null : f.getAbsolutePath();
    }

    public static File chooseFolder(Component parent, int dialogType, int selectionMode) {
        JFileChooser chooser = new JFileChooser();
        if (selectionMode == 2) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
            chooser.setFileFilter(new IsoFileFilter());
        }
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static String readValue(String path, String key) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (Exception e) {
            return null;
        }
        return p.getProperty(key);
    }

    public static void init() {
        System.setProperty("sun.java2d.noddraw", "true");
    }

    public static void exit(int code) {
        System.exit(code);
    }

    public static int getOsType() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.startsWith("windows") ? 1 : os.startsWith("linux") ? 2 : os.startsWith("mac") ? 3 : 14;
    }

    public static boolean is64Bit() {
        return System.getProperty("os.arch").contains("64");
    }

    public static boolean isNativeSupported() {
        return getOsType() != 14;
    }

    public static String getLibraryDir() {
        return System.getProperty("java.io.tmpdir") + File.separator;
    }

    public static boolean extractLibrary(String res, String dest) {
        try (InputStream in = DialogUtil.class.getResourceAsStream(res.startsWith("./") ? res.substring(1) : res)) {
            return in != null && Files.copy(in, new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean extractLibraryFromArchive(String archive, String entry, String dest) {
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry e = zip.getEntry(entry);
            if (e == null) {
                return false;
            }
            try (InputStream in = zip.getInputStream(e)) {
                return Files.copy(in, new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING) > 0;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
