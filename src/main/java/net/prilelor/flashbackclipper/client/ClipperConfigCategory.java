/*
 * Builds a Lattice element tree from the shared ClipperConfig instance and appends it as a
 * subcategory of Flashback's config elements. If those elements are absent, or anything is thrown
 * along the way (Throwable is caught, so linkage errors too), it logs and leaves Flashback's
 * screen as it was.
 */
package net.prilelor.flashbackclipper.client;

import com.moulberry.flashback.Flashback;
import com.moulberry.lattice.element.LatticeElements;

import net.minecraft.network.chat.Component;

/**
 * Adds the clipper's settings as a category to Flashback's config screen, generated
 * from {@link ClipperConfig} with Lattice.
 */
public final class ClipperConfigCategory {

    private ClipperConfigCategory() {}

    public static void register() {
        try {
            LatticeElements flashbackElements = Flashback.configElements;
            if (flashbackElements == null) {
                FlashbackclipperClient.LOGGER.error("Flashback config elements missing, can't add config category");
                return;
            }
            LatticeElements clipperElements = LatticeElements.fromAnnotations(
                    Component.translatable("flashbackclipper.option.category"),
                    ClipperConfig.get());
            // Each call appends another category, so repeated registration adds duplicates.
            flashbackElements.subcategories.add(clipperElements);
        } catch (Throwable t) {
            FlashbackclipperClient.LOGGER.error("Failed to add config category to Flashback's config screen", t);
        }
    }
}
