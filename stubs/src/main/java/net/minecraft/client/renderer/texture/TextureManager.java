package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's texture manager: the registered textures, and the textures found among the resources. */
public class TextureManager {

    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    /** Whether a texture is registered under the id, or a resource stands at assets/namespace/path. */
    public boolean exists(Identifier id) {
        return textures.containsKey(id)
                || getClass().getClassLoader().getResource("assets/" + id.namespace() + "/" + id.path()) != null;
    }
}
