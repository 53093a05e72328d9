package aten.core;

/**
 * Plain holder of one macro step: key code, modifiers and action.
 */
public class KeyMacroEntry
{
	public int keyCode;
	public int modifiers;
	public int action;
}
