// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext: where an item is being drawn.
package net.minecraft.world.item;

/**
 * Four contexts only; the game's enum also has GUI and GROUND.
 */
public enum ItemDisplayContext {
    THIRD_PERSON_LEFT_HAND("thirdperson_lefthand"),
    THIRD_PERSON_RIGHT_HAND("thirdperson_righthand"),
    FIRST_PERSON_LEFT_HAND("firstperson_lefthand"),
    FIRST_PERSON_RIGHT_HAND("firstperson_righthand");

    private final String nazwa;

    ItemDisplayContext(String nazwa) {
        this.nazwa = nazwa;
    }

    public String getSerializedName() {
        return nazwa;
    }

    public boolean firstPerson() {
        return this == FIRST_PERSON_LEFT_HAND || this == FIRST_PERSON_RIGHT_HAND;
    }
}
