// Stand-in for Minecraft's net.minecraft.world.item.Items: the items the mod names, registered under their game ids.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = zwykly("air", "Air");
    /**
     * Each item is in at most the one tag named here, while the game's tag data puts items such as
     * swords in several tags.
     */
    public static final Item IRON_SWORD = zwykly("iron_sword", "Iron Sword", ItemTags.SWORDS);
    public static final Item DIAMOND_SWORD = zwykly("diamond_sword", "Diamond Sword", ItemTags.SWORDS);
    public static final Item IRON_AXE = zwykly("iron_axe", "Iron Axe", ItemTags.AXES);
    public static final Item IRON_PICKAXE = zwykly("iron_pickaxe", "Iron Pickaxe", ItemTags.PICKAXES);
    public static final Item IRON_SPEAR = zwykly("iron_spear", "Iron Spear");
    public static final Item SHIELD = zwykly("shield", "Shield");
    public static final Item SPYGLASS = zwykly("spyglass", "Spyglass");
    public static final Item BOW = zwykly("bow", "Bow");
    public static final Item CROSSBOW = zwykly("crossbow", "Crossbow");
    public static final Item TRIDENT = zwykly("trident", "Trident");
    public static final Item MACE = zwykly("mace", "Mace");
    /**
     * Only elytra and rotten flesh carry a component here; in the game every item has default
     * components such as stack size, so has() holds for more types.
     */
    public static final Item ELYTRA = zwykly("elytra", "Elytra", Set.of(), Set.of(DataComponents.EQUIPPABLE));
    public static final Item POTION = zwykly("potion", "Potion");
    public static final Item FIRE_CHARGE = zwykly("fire_charge", "Fire Charge");
    public static final Item SNOWBALL = zwykly("snowball", "Snowball");
    public static final Item HONEYCOMB = zwykly("honeycomb", "Honeycomb");
    public static final Item POWDER_SNOW_BUCKET = zwykly("powder_snow_bucket", "Powder Snow Bucket");
    public static final Item FEATHER = zwykly("feather", "Feather");
    public static final Item LAVA_BUCKET = zwykly("lava_bucket", "Lava Bucket");
    public static final Item WATER_BUCKET = zwykly("water_bucket", "Water Bucket");
    public static final Item ENDER_EYE = zwykly("ender_eye", "Eye of Ender");
    public static final Item ROTTEN_FLESH = zwykly("rotten_flesh", "Rotten Flesh", Set.of(), Set.of(DataComponents.FOOD));
    public static final Item TNT = blok(Blocks.TNT, "tnt", "TNT");
    public static final Item ANVIL = blok(Blocks.ANVIL, "anvil", "Anvil");
    public static final Item GRAVEL = blok(Blocks.GRAVEL, "gravel", "Gravel");
    public static final Item WITHER_ROSE = blok(Blocks.WITHER_ROSE, "wither_rose", "Wither Rose");
    public static final Item SKELETON_SKULL = blok(Blocks.SKELETON_SKULL, "skeleton_skull", "Skeleton Skull");
    public static final WeatheringCopperItems LIGHTNING_ROD = new WeatheringCopperItems(
            blok(Blocks.LIGHTNING_ROD, "lightning_rod", "Lightning Rod"),
            blok(Blocks.EXPOSED_LIGHTNING_ROD, "exposed_lightning_rod", "Exposed Lightning Rod"),
            blok(Blocks.WEATHERED_LIGHTNING_ROD, "weathered_lightning_rod", "Weathered Lightning Rod"),
            blok(Blocks.OXIDIZED_LIGHTNING_ROD, "oxidized_lightning_rod", "Oxidized Lightning Rod"));

    private Items() {}

    private static Item zwykly(String id, String nazwa) {
        return zwykly(id, nazwa, Set.of(), Set.of());
    }

    private static Item zwykly(String id, String nazwa, TagKey<Item> tag) {
        return zwykly(id, nazwa, Set.of(tag), Set.of());
    }

    private static Item zwykly(String id, String nazwa, Set<TagKey<Item>> tagi, Set<DataComponentType<?>> skladniki) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), new Item(nazwa, tagi, skladniki));
    }

    private static Item blok(Block b, String id, String nazwa) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), new BlockItem(b, nazwa));
    }
}
