/*
 * Pushes stored display state and the current mode settings into the toolbar, the on-screen
 * keyboard, the macro window and the viewer. The two display methods do nothing until current is
 * set.
 */
package aten.utils.Data;

import aten.Macro.MacroModFrame;
import aten.OSDToolBar.OSDToolBar;
import aten.OSDToolBar.OnScreenKeyboard;
import aten.client.ErrorReporter;
import aten.core.AppSettings;
import aten.core.CCModeSettings;
import aten.core.ModeUpdater;

public class SettingsManager {
	/**
	 * A snapshot whose screen, options and zoom parts are restored by the apply methods. While it
	 * is null, applySettings and applyToolBar return at once.
	 */
	public static DisplaySettings current = null;
	
	/**
	 * The index chooses which client's keyboard and macro window receive the state. The toolbar is
	 * one shared instance.
	 */
	public static void applySettings(int index) {
		DisplaySettings value = current;		
		if (null == current) {
			return;
		}
		OSDToolBar.getInstance().restoreState(value.screen); 
		OnScreenKeyboard.getInstance(index).restoreState(value.options);
		MacroModFrame.getInstance(index).restoreWindowState(value.zoom);
	}

	public static void applyToolBar() {
		DisplaySettings value = current;		
		if (null == current) {
			return;
		}
		OSDToolBar.getInstance().restoreState(value.screen);
	}
	
	public static void applyModeSettings() {
		CCModeSettings ccMode = AppSettings.modeSettings;
		OSDToolBar toolbar = OSDToolBar.getInstance();
		toolbar.selectCursor(ccMode.cursorMode);
		toolbar.refreshLayout();
		// Only viewer 0 is updated, and only when it exists. Video settings are applied before
		// config settings.
		ModeUpdater viewer = ErrorReporter.getInstance().getViewer(0);
		if (null != viewer) {
			viewer.updateVideoSetting(ccMode);
			viewer.updateConfigSetting(ccMode);
		}		
	}
}
