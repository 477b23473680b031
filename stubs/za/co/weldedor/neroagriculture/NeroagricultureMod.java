// Stand-in for the neroagriculture mod's entry point (not served here): /neroagriculture cycle <dimension> shows the crop multipliers in force.
package za.co.weldedor.neroagriculture;

import java.util.Arrays;

import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import static za.co.weldedor.nerolandcore.command.CoreCommands.id;
import static za.co.weldedor.nerolandcore.command.CoreCommands.literal;
import static za.co.weldedor.nerolandcore.command.CoreCommands.say;

@Mod("neroagriculture")
public final class NeroagricultureMod {
    public NeroagricultureMod(FMLJavaModLoadingContext ctx) {
        RegisterCommandsEvent.BUS.addListener(ev -> ev.getDispatcher().register(literal("neroagriculture")
                .then(literal("cycle").then(id("dimension").executes(c -> say(c, "Crop multipliers: " + Arrays.toString(
                        NeroAgricultureBridge.cycle(IdentifierArgument.getId(c, "dimension"), c.getSource().getServer().getTickCount()))))))));
    }
}
