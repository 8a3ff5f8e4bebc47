package com.moulberry.flashback.record;

/** Stand-in for Flashback's metadata of one replay chunk: its length in ticks. */
public class FlashbackChunkMeta {
    public int duration;
}
