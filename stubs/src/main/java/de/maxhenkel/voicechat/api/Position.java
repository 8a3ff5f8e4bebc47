package de.maxhenkel.voicechat.api;

/** Stand-in for Simple Voice Chat's position. */
public interface Position {
    double getX();

    double getY();

    double getZ();
}
