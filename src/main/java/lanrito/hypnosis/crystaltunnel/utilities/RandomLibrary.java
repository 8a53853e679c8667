package lanrito.hypnosis.crystaltunnel.utilities;

import java.util.Random;

public class RandomLibrary {

    /**
     * Returns a random int from min inclusive to max exclusive, e.g. Intervall(rand, 0, 70) gives
     * 0..69. An empty interval (max <= min) gives min.
     */
    public static int Intervall(Random rand, int min, int max) {
        if (max <= min) return min;
        return min + rand.nextInt(max - min);
    }
}
