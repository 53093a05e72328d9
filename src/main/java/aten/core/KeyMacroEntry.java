package aten.core;

/**
 * Plain holder of one macro step: key code, key location and action.
 */
public class KeyMacroEntry
{
	public int code;
	public int extra;
	public int action;
}
