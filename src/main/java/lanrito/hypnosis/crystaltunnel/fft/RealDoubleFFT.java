package lanrito.hypnosis.crystaltunnel.fft;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Forward FFT of n real samples, done in place by JTransforms. After ft, bin t's real part is at
 * x[2t] and its imaginary part at x[2t+1], for 0 < t < n/2. Bin 0 has no imaginary part, so
 * index 1 holds something else: for even n the real part of bin n/2 (the Nyquist bin), for odd n
 * the imaginary part of bin (n-1)/2. That value is left there, so a reader that treats x[0..1]
 * as bin 0 adds the Nyquist magnitude into it. No scaling is applied.
 */
public class RealDoubleFFT {
    private final DoubleFFT_1D fft;

    public RealDoubleFFT(int n) {
        this.fft = new DoubleFFT_1D(n);
    }

    /**
     * x must hold at least n values; only the first n are read and overwritten.
     */
    public void ft(double[] x) {
        fft.realForward(x);
    }
}
