/*
 * Fabric mod entry point; its onInitialize body is empty, so it sets nothing up.
 */
package net.prilelor.flashbackclipper;

import net.fabricmc.api.ModInitializer;

public class Flashbackclipper implements ModInitializer {

    @Override
    public void onInitialize() {
    }
}
