/*
 * Forge mod entry point whose constructor registers one TechniqueSwapHandler instance on the
 * global Forge event bus.
 */
package com.evtenor.techniqueswapper;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(TechniqueSwapperMod.MODID)
public class TechniqueSwapperMod {
    public static final String MODID = "technique_swapper";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TechniqueSwapperMod() {
        // Registering an object rather than a class makes Forge call the handler's instance
        // subscriber methods.
        MinecraftForge.EVENT_BUS.register(new TechniqueSwapHandler());
    }
}
