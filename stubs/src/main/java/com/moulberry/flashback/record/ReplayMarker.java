package com.moulberry.flashback.record;

/** Stand-in for a Flashback replay marker. */
public class ReplayMarker {
    public int colour;
    public String description;
}
