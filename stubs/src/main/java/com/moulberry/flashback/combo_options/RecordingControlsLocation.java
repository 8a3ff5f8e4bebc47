package com.moulberry.flashback.combo_options;

/** Stand-in for where Flashback's recording controls sit on the pause screen. */
public enum RecordingControlsLocation {
    LEFT, RIGHT
}
