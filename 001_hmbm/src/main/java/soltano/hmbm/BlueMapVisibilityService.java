/*
 * Shows or hides one player on the BlueMap web map through the BlueMap API and reports the outcome
 * as a boolean, so command code can print its own error instead of handling exceptions.
 */
package soltano.hmbm;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.WebApp;

import java.util.Optional;
import java.util.UUID;

public final class BlueMapVisibilityService {
    private BlueMapVisibilityService() {
    }

    public static boolean setVisible(UUID playerUuid, boolean visible) {
        try {
            Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
            if (apiOptional.isEmpty()) {
                return false;
            }

            WebApp webApp = apiOptional.get().getWebApp();
            webApp.setPlayerVisibility(playerUuid, visible);
            return true;
        } catch (Throwable throwable) {
            HMBM.LOGGER.warn("Failed to update BlueMap visibility for {}", playerUuid, throwable);
            return false;
        }
    }
}
