/*
 * Plugs into Mod Menu so that this mod's config button opens Flashback's own config screen, with
 * the method reference serving as the factory.
 */
package net.prilelor.flashbackclipper.client;

import com.moulberry.flashback.Flashback;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ClipperModMenuApiImpl implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return Flashback::createConfigScreen;
    }
}
