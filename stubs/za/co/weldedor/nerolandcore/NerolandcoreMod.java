// Stand-in for the nerolandcore mod's entry point (not served here): registers its own entries and the /weldedor commands,
// and erases its own per-player rows (gates are kept by ProgressionGates, reputation by ReputationApi) on /weldedor data eraseme.
package za.co.weldedor.nerolandcore;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import za.co.weldedor.nerolandcore.command.CoreCommands;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.ore.CoreOres;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.reputation.ReputationApi;

@Mod("nerolandcore")
public final class NerolandcoreMod {
    public NerolandcoreMod(FMLJavaModLoadingContext ctx) {
        CoreOres.init();
        RegistrationProvider<Item> items = RegistrationProvider.get(Registries.ITEM, "nerolandcore"); // its materials, e.g. on the gallery's market wall
        for (String name : List.of("nero_alloy_ingot", "plasma_glass")) items.register(name, key -> new Item(new Item.Properties().setId(key)));
        RegistrationProvider.attach(ctx.getModBusGroup());
        RegisterCommandsEvent.BUS.addListener(ev -> CoreCommands.register(ev.getDispatcher()));
        PlayerDataErasure.register((server, player) -> {
            ReputationApi.erase(player);
            ProgressionGates.openGates(server, player).forEach(g -> ProgressionGates.close(server, player,
                    net.minecraft.resources.Identifier.parse(g)));
        });
    }
}
