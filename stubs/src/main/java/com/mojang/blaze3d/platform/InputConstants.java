package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's InputConstants: key types and codes (GLFW numbering, F1 is 290). */
public final class InputConstants {

    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    public enum Type { KEYSYM }

    public static final class Key {
        private final int value;

        Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The name a player sees for a key code. */
    public static String keyName(int code) {
        if (code == UNKNOWN.getValue()) return "unbound";
        if (code >= 290 && code <= 314) return "F" + (code - 289);
        return "key " + code;
    }
}
