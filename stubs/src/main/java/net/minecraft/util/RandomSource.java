// Stand-in for Minecraft's net.minecraft.util.RandomSource: a source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        // Wraps java.util.Random, unlike the game, which returns its own seeded generator.
        return new Default(new Random());
    }

    float nextFloat();

    double nextDouble();

    /** Backed by java.util.Random. */
    final class Default implements RandomSource {
        private final Random random;

        Default(Random random) {
            this.random = random;
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }
    }
}
