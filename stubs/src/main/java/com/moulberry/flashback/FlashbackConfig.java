package com.moulberry.flashback;

import com.moulberry.flashback.combo_options.RecordingControlsLocation;

/** Stand-in for Flashback's config, reduced to where its recording controls sit. */
public class FlashbackConfig {

    public RecordingControls recordingControls = new RecordingControls();

    public static class RecordingControls {
        public RecordingControlsLocation controlsLocation = RecordingControlsLocation.RIGHT;
    }
}
