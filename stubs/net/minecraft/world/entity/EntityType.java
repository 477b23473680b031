// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (the host is not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Mob> ZOMBIE = mob("zombie", 0.6f, 1.95f);
    public static final EntityType<Mob> SKELETON = mob("skeleton", 0.6f, 1.99f);
    public static final EntityType<Mob> PILLAGER = mob("pillager", 0.6f, 1.95f);
    public static final EntityType<Mob> BLAZE = mob("blaze", 0.6f, 1.8f);
    public static final EntityType<Mob> RAVAGER = mob("ravager", 1.95f, 2.2f);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final ResourceKey<EntityType<?>> key;

    EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, ResourceKey<EntityType<?>> key) {
        this.factory = factory; this.category = category; this.width = width; this.height = height; this.key = key;
    }

    private static EntityType<Mob> mob(String name, float width, float height) {
        return register(name, Builder.<Mob>of(Mob::new, MobCategory.MONSTER).sized(width, height));
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key.identifier(), builder.build(key));
    }

    public T create(Level level) { return factory.create(this, level); }
    public float width() { return width; }
    public float height() { return height; }

    @Override public String toString() { return key == null ? "entity" : key.identifier().toString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f, height = 1.8f;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        /**
         * fireImmune, clientTrackingRange and updateInterval ignore their arguments in this stub
         * and just return the builder, whereas Minecraft's builder records each on the type it
         * builds.
         */
        public Builder<T> fireImmune() { return this; }
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(factory, category, width, height, key); }
    }
}
