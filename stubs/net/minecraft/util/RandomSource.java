// Stand-in for Minecraft's net.minecraft.util.RandomSource (the host is not served here): only the members this mod calls, over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    double nextDouble();
    float nextFloat();
    int nextInt(int bound);
    long nextLong();

    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            public double nextDouble() { return random.nextDouble(); }
            public float nextFloat() { return random.nextFloat(); }
            public int nextInt(int bound) { return random.nextInt(bound); }
            public long nextLong() { return random.nextLong(); }
        };
    }
}
