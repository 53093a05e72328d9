package com.jalvoro.javaclient;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Per-session viewer settings (video, window, snapshot and toolbar), one object per session id.
 * They are kept as key=value lines in "viewer<id>.properties" in the user's home directory;
 * gamma tables are 16 tables of 3 curves x 256 levels and live only in memory.
 */
public class DisplaySettings {

    private final Properties values = new Properties();
    private final File file;
    private int[][][] gammaTables = new int[16][3][256];
    private RenderConfig renderConfig = new RenderConfig();

    public DisplaySettings(int id) {
        file = new File(System.getProperty("user.home"), "viewer" + id + ".properties");
        for (int[][] table : gammaTables) {
            for (int[] curve : table) {
                for (int j = 0; j < curve.length; j++) {
                    curve[j] = j;
                }
            }
        }
        reload();
    }

    public void reload() {
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (Exception e) {
        }
    }

    public void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (Exception e) {
        }
    }

    private int get(String key, int def) {
        try {
            return Integer.parseInt(values.getProperty(key, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private boolean is(String key, boolean def) {
        return Boolean.parseBoolean(values.getProperty(key, "" + def));
    }

    private void set(String key, Object value) {
        values.setProperty(key, String.valueOf(value));
    }

    public int getRedGain() { return get("redGain", 0); }
    public void setRedGain(int v) { set("redGain", v); }
    public int getGreenGain() { return get("greenGain", 0); }
    public void setGreenGain(int v) { set("greenGain", v); }
    public int getBlueGain() { return get("blueGain", 0); }
    public void setBlueGain(int v) { set("blueGain", v); }
    public boolean isGrayscale() { return is("grayscale", false); }
    public void setGrayscale(boolean v) { set("grayscale", v); }
    public int getQuality() { return get("quality", 60); }
    public void setQuality(int v) { set("quality", v); }
    public int getTolerance() { return get("tolerance", 0); }
    public void setTolerance(int v) { set("tolerance", v); }
    public int getPerformance() { return get("performance", 2); }
    public void setPerformance(int v) { set("performance", v); }
    public boolean isPresetMode() { return is("presetMode", true); }
    public void setPresetMode(boolean v) { set("presetMode", v); }
    public boolean isAutoBalance() { return is("autoBalance", false); }
    public void setAutoBalance(boolean v) { set("autoBalance", v); }
    public int[][][] getGammaTables() { return gammaTables; }
    public void setGammaTables(int[][][] v) { gammaTables = v; }
    public int getGammaIndex() { return get("gammaIndex", 0); }
    public void setGammaIndex(int v) { set("gammaIndex", v); }
    public boolean isRefreshEnabled() { return is("refreshEnabled", false); }
    public void setRefreshEnabled(boolean v) { set("refreshEnabled", v); }
    public int getRefreshInterval() { return get("refreshInterval", 5); }
    public void setRefreshInterval(int v) { set("refreshInterval", v); }
    public boolean isEnhancedTextMode() { return is("enhancedTextMode", false); }
    public void setEnhancedTextMode(boolean v) { set("enhancedTextMode", v); }
    public boolean isColorDepthEnabled() { return is("colorDepthEnabled", false); }
    public void setColorDepthEnabled(boolean v) { set("colorDepthEnabled", v); }
    public int getColorDepth() { return get("colorDepth", 0); }
    public void setColorDepth(int v) { set("colorDepth", v); }
    public int getTransparency() { return get("transparency", 0); }
    public void setTransparency(int v) { set("transparency", v); }

    public Rectangle getWindowBounds() {
        return new Rectangle(get("windowX", 0), get("windowY", 0), get("windowWidth", 1024), get("windowHeight", 768));
    }

    public void setWindowBounds(Rectangle r) {
        set("windowX", r.x);
        set("windowY", r.y);
        set("windowWidth", r.width);
        set("windowHeight", r.height);
    }

    public Point getSavedLocation() { return new Point(get("locationX", 0), get("locationY", 0)); }

    public void saveLocation(Point p) {
        set("locationX", p.x);
        set("locationY", p.y);
    }

    public boolean isFullscreen() { return is("fullscreen", false); }
    public boolean isAutoScale() { return is("autoScale", true); }
    public boolean isCatchSystemKey() { return is("catchSystemKey", false); }
    public void setCatchSystemKey(boolean v) { set("catchSystemKey", v); }
    public int getZoomPercent() { return get("zoom", 100); }
    public void setZoomPercent(int v) { set("zoom", v); }
    public boolean isZoomFixed() { return is("zoomFixed", false); }
    public void setZoomFixed(boolean v) { set("zoomFixed", v); }
    public boolean isGray() { return is("gray", false); }
    public void setGray(boolean v) { set("gray", v); }
    public int getCursorMode() { return get("cursorMode", 0); }
    public void setCursorMode(int v) { set("cursorMode", v); }
    public void setSoftkeyMode(int v) { set("softkeyMode", v); }
    public void setSoftkeyIndex(int v) { set("softkeyIndex", v); }
    public RenderConfig getRenderConfig() { return renderConfig; }

    public String getImageFormat() { return values.getProperty("imageFormat", "jpg"); }
    public String getSaveDirectory() { return values.getProperty("saveDirectory", System.getProperty("user.home")); }
    public int getSaveMode() { return get("saveMode", 0); }
    public int getJpegQuality() { return get("jpegQuality", 75); }

    public int getMode() { return get("toolbarMode", 0); }
    public void setMode(int v) { set("toolbarMode", v); }
    public int getX() { return get("toolbarX", 0); }
    public void setX(int v) { set("toolbarX", v); }
    public int getY() { return get("toolbarY", 0); }
    public void setY(int v) { set("toolbarY", v); }
    public boolean isExpanded() { return is("toolbarExpanded", true); }

    public byte[] getVisibleButtons() {
        byte[] b = values.getProperty("visibleButtons", "1111111111111111111111111111111111111111111111111111111111111111").getBytes();
        for (int i = 0; i < b.length; i++) {
            b[i] -= '0';
        }
        return b;
    }

    public int getViewOption() { return get("viewOption", 0); }
    public boolean isMultiViewEnabled() { return is("multiView", false); }
    public int getInactivityLevel() { return get("inactivityLevel", 0); }
    public int getScreenLimit() { return get("screenLimit", 4); }

    public boolean isAutoAdjust() { return is("autoAdjust", false); }
    public boolean hasLimit() { return is("limitEnabled", false); }
    public int getLimit() { return get("limit", 0); }
    public boolean isCursorShown() { return is("cursorShown", true); }

    public int getButtonIndex() { return get("buttonIndex", 0); }
    public int getButtonState() { return get("buttonState", 0); }
    public boolean isKeyStatusOn() { return is("keyStatusOn", false); }
    public int getKeyStatusCode() { return get("keyStatusCode", 0); }
    public int getDisplaySetting() { return get("displaySetting", 0); }
}
