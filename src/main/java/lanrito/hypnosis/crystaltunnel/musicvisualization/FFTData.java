/*
 * Holds one FFT capture's bytes; stores the array reference without copying.
 */
package lanrito.hypnosis.crystaltunnel.musicvisualization;

public class FFTData {
    final public byte[] bytes;

    public FFTData(byte[] bytes) {
        this.bytes = bytes;
    }
}
