// Stand-in for Forge's Mod annotation, for the Technique Swapper stand-in host.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /**
     * The modId of the mod's entry in META-INF/mods.toml.
     */
    String value();
}
