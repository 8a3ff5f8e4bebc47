package com.moulberry.flashback;

/** Stand-in for Flashback's cached level chunk: its index among the cached chunks, and its data. */
public record CachedChunkPacket(int index, byte[] data) {
}
