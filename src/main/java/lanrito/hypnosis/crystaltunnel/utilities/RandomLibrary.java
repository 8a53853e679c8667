package lanrito.hypnosis.crystaltunnel.utilities;

import java.util.Random;

public class RandomLibrary {

    /**
     * Returns a random int from min inclusive to max exclusive, e.g. Intervall(rand, 0, 70) gives
     * 0..69.
     */
    public static int Intervall(Random rand, int min, int max) {
        return min + rand.nextInt(max - min);
    }
}
