package com.moulberry.flashback.record;

/** Stand-in for a Flashback replay marker; the mod only moves markers between ticks. */
public class ReplayMarker {
}
