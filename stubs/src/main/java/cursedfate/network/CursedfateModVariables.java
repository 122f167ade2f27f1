// Stand-in for Cursed Fate's player variables, for the Technique Swapper stand-in host: the
// technique and mastery that Cursed Fate keeps for each player.
package cursedfate.network;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;

import org.slf4j.Logger;

public class CursedfateModVariables {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>();

    public static class PlayerVariables {
        public String Technique = "None";
        public boolean InMechamaruForm = false;
        public double InnateMastery = 0.0D;
        public double InnateMasteryXp = 0.0D;
        public double InnateXPReworked = 0.0D;

        /**
         * Cursed Fate sends the values to the player's client; the stand-in server has no clients,
         * so the sync is only logged.
         */
        public void syncPlayerVariables(Entity entity) {
            LOGGER.debug(
                "Synced {}: Technique={}, InnateMastery={}, InnateMasteryXp={}, InnateXPReworked={}",
                entity.m_6302_(),
                Technique,
                InnateMastery,
                InnateMasteryXp,
                InnateXPReworked
            );
        }
    }
}
