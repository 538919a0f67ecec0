// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    /** create */
    static RandomSource m_216327_() {
        // Backed by java.util.Random in this stub; the game builds its own generator, which may
        // throw when two threads use it at once.
        return new Impl(new Random());
    }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        return new Impl(new Random(seed));
    }

    static RandomSource create() {
        return m_216327_();
    }

    static RandomSource create(long seed) {
        return m_216335_(seed);
    }

    /** nextInt */
    int m_188502_();

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** nextLong */
    long m_188505_();

    /** nextBoolean */
    boolean m_188499_();

    /** nextFloat */
    float m_188501_();

    /** nextDouble */
    double m_188500_();

    /** nextGaussian */
    double m_188583_();

    /** setSeed */
    void m_188584_(long seed);

    default int nextInt() {
        return m_188502_();
    }

    default int nextInt(int bound) {
        return m_188503_(bound);
    }

    default long nextLong() {
        return m_188505_();
    }

    default boolean nextBoolean() {
        return m_188499_();
    }

    default float nextFloat() {
        return m_188501_();
    }

    default double nextDouble() {
        return m_188500_();
    }

    default double nextGaussian() {
        return m_188583_();
    }

    final class Impl implements RandomSource {
        private final Random random;

        Impl(Random random) {
            this.random = random;
        }

        @Override
        public int m_188502_() {
            return random.nextInt();
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public double m_188583_() {
            return random.nextGaussian();
        }

        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }

    }
}
