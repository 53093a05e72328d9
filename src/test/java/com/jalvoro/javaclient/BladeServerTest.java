package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BladeServerTest {

	@Test
	void swallowsTheLocalBladeHotkeyOnceTyped() {
		BladeServer blade = BladeServer.getInstance();
		blade.parseSequences("151, 111");
		assertEquals("-- -- ++ --", type(blade, 401, 145, 16, 145, 65));
		assertEquals("-- -- -- -- --", type(blade, 401, 145, 65, 16, 145, 65));
		assertEquals("-- -- ++ --", type(blade, 401, 145, 18186, 145, 65));
		assertEquals("-- -- ++ --", type(blade, 0, 145, 145, 145, 65));
		blade.parseSequences(null);
		assertEquals("-- --", type(blade, 401, 145, 65));
	}

	/** Presses and releases each key; + where the product would drop the key, - where it is sent on. */
	private static String type(BladeServer blade, int press, int... keys) {
		String s = "";
		for (int key : keys) {
			s += (blade.matchSequence(press, key) ? "+" : "-") + (blade.matchSequence(press + 1, key) ? "+ " : "- ");
		}
		return s.trim();
	}
}
