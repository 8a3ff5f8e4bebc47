package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/** Stand-in for Fabric's key mapping registration. */
public final class KeyMappingHelper {

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Fabric throws on a mapping registered twice; this stub doesn't check.
        KeyMapping.ALL.add(mapping);
        return mapping;
    }
}
