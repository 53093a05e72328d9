package com.jalvoro.javaclient;

import javax.swing.JButton;

public class ToolButtonSpec{

	private boolean registered;
	int slot;
	public JButton button;
	String label;
	public String command;
	String iconPath;
	
	boolean clickable = false;
	public boolean enabled;
	public boolean highlight;

	DockablePanel owner = null;
	
	/**
	 * Leaves registered false so addButtonSpec configures the button and attaches the click
	 * listener.
	 */
	ToolButtonSpec(int slot, boolean enabled, boolean clickable,
			boolean highlight, JButton button, String iconPath, String label,
			String command, DockablePanel owner) {
		this.slot = slot;
		this.enabled = enabled;
		this.button = button;
		this.label = label;
		this.command = command;
		this.iconPath = iconPath;
		this.clickable = clickable;
		this.highlight = highlight;
		registered = false;
		this.owner = owner;
		this.addHoverListener();
	}
	
	/**
	 * Marked registered, so addButtonSpec skips it. Label and icon path stay null.
	 */
	ToolButtonSpec(int slot, boolean enabled,boolean highlight, JButton button, DockablePanel owner) {
		this.slot = slot;
		this.enabled = enabled;
		this.highlight = highlight;
		registered = true;
		this.owner = owner;
		this.button = button;
		this.addHoverListener();
	}

	boolean isRegistered() {
		return registered;
	}

	void setRegistered(boolean registered) {
		this.registered = registered;
	}
	
	/**
	 * A null button is skipped. Each call attaches another listener.
	 */
	public void addHoverListener() {
		
		if (button != null)
			try {
				button.addMouseListener(new ToolButtonHoverListener(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

}
