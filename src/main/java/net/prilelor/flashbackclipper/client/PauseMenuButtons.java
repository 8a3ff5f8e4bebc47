/*
 * Adds replay-buffer buttons to the pause menu of a live world, lined up in a new column beside
 * the existing buttons. It scans the pause screen's non-label widgets to find the outermost button
 * column on the chosen side, and collects that column's row y positions. HeightSupplier turns
 * those rows into y positions for the new 20x20 buttons. A stopped buffer gets a single start
 * button, while a running one gets save-clip and stop buttons, and each button also closes the
 * pause screen.
 */
package net.prilelor.flashbackclipper.client;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.combo_options.RecordingControlsLocation;
import com.moulberry.flashback.screen.FlashbackButton;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractStringWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Adds the replay-buffer buttons to the pause menu, on the side opposite
 * Flashback's recording controls.
 */
public final class PauseMenuButtons {
	private static final Identifier ICON_STOP = Identifier.fromNamespaceAndPath("flashbackclipper", "icon_buffer_stop.png");
	private static final Identifier ICON_SAVE_CLIP = Identifier.fromNamespaceAndPath("flashbackclipper", "icon_save_clip.png");

	private PauseMenuButtons() {
	}

	public static void onScreenInit(Minecraft client, Screen screen) {
		if (!(screen instanceof PauseScreen) || client.level == null || Flashback.isInReplay()) {
			return;
		}
		SvgIcons.ensureTextures(client);
		List<AbstractWidget> widgets = Screens.getWidgets(screen);

		RecordingControlsLocation location = Flashback.getConfig().recordingControls.controlsLocation;
		// Flashback controls on the left put these buttons on the right, and any other location
		// puts them on the left.
		boolean stackRight = location == RecordingControlsLocation.LEFT;

		//Column position here
		int x = screen.width / 2;

		// The TreeSet keeps row y values sorted and counts a row once even when two buttons share
		// it.
		TreeSet<Integer> heightSet = new TreeSet<>();
		boolean foundStartingButtons = false;

		for (AbstractWidget vanillaWidget : widgets) {
			if (vanillaWidget instanceof AbstractStringWidget) { // skip text labels
				continue;
			}
			foundStartingButtons = true;
			if (stackRight) {
				// For example, with a screen width of 400, x starts at 200. A button whose right
				// edge is 304 gives 308, which clears the set and moves x there. A later button
				// ending at 196 gives 200, which is less than 308, so it is skipped.
				int rightX = vanillaWidget.getRight() + 4;
				if (rightX > x) { // only the outermost column's rows make up the height set
					heightSet.clear();
					x = rightX;
				} else if (rightX < x) { // an inner column's rows are left out
					continue;
				}
			} else {
				// The 20 is the new button's width and the 4 is the gap, so the new button's right
				// edge sits 4px before this widget.
				int leftX = vanillaWidget.getX() - 20 - 4;
				if (leftX < x) {
					heightSet.clear();
					x = leftX;
				} else if (leftX > x) {
					continue;
				}
			}
			heightSet.add(vanillaWidget.getY());
		}

		// A found button does not guarantee any rows. If no button reaches past the mid-screen
		// start x, heightSet stays empty and HeightSupplier falls back to mid-screen.
		if(!foundStartingButtons) {
			// no buttons to line up with
			return;
		}

		int[] heights = heightSet.stream().mapToInt(Integer::intValue).toArray();
		HeightSupplier nextHeight = new HeightSupplier(heights, screen.height);

		List<AbstractWidget> moddedWidgets = new ArrayList<>();

		if (!ClipperBuffer.isRunning()) {
			moddedWidgets.add(new FlashbackButton(x, nextHeight.next(), 20, 20,
					Component.translatable("flashbackclipper.buffer.start"),
					b -> {
						ClipperBuffer.start();
						client.gui.setScreen(null);
					},
					SvgIcons.BUFFER_START).flashbackWithTooltip());
		} else {
			moddedWidgets.add(new FlashbackButton(x, nextHeight.next(), 20, 20,
					Component.translatable("flashbackclipper.buffer.save_clip",
							ClipperFeedback.formatDuration(ClipperConfig.get().clipDurationSecondsClamped())),
					b -> {
						client.gui.setScreen(null);
						ClipperState.requestClip(ClipperConfig.get().clipDurationSecondsClamped());
					},
					ICON_SAVE_CLIP).flashbackWithTooltip());
			moddedWidgets.add(new FlashbackButton(x, nextHeight.next(), 20, 20,
					Component.translatable("flashbackclipper.buffer.stop"),
					b -> {
						ClipperBuffer.stop();
						client.gui.setScreen(null);
					},
					ICON_STOP).flashbackWithTooltip());
		}

		// Appending to the list returned by Screens.getWidgets is what puts the buttons on the
		// screen.
		widgets.addAll(moddedWidgets);
	}

	/**
	 * Hands out button y positions following the existing rows, at least 24px
	 * apart. With four or more rows the first row is skipped. Past the last
	 * row, positions continue 24px apart (starting mid-screen if there were none).
	 */
	private static final class HeightSupplier {
		private final int[] heights;
		private final int screenHeight;
		private int heightIndex;
		/**
		 * Integer.MIN_VALUE marks that no position has been handed out yet.
		 */
		private int lastHeight = Integer.MIN_VALUE;

		HeightSupplier(int[] heights, int screenHeight) {
			this.heights = heights;
			this.screenHeight = screenHeight;
			this.heightIndex =  (heights.length >= 4) ? 1 : 0;
		}

		int next() {
            if (heightIndex >= heights.length) {
                if (lastHeight == Integer.MIN_VALUE) {
                    // For example, with a screen height of 240 and no rows left, the calls give
                    // 120, then 144, then 168.
                    lastHeight = screenHeight / 2;
                } else {
                    lastHeight += 24;
                }
                return lastHeight;
            }
            int h = heights[heightIndex];

            heightIndex++;

            if (lastHeight != Integer.MIN_VALUE) {
                // For example, with rows {50, 60}, the calls give 50, then max(60, 74) = 74, then
                // 98 once the rows run out.
                h = Math.max(h, lastHeight + 24);
            }
            lastHeight = h;
            return h;
        }
	}
}
