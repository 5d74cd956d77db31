package unnamed;

import android.view.animation.Interpolator;

/**
 * One damped bounce: overshoots and settles at 1, faster with a smaller amplitude and with more
 * swings for a higher frequency.
 */
public class BounceInterpolator implements Interpolator {

    private final double amplitude, frequency;

    public BounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // f(t) = 1 - e^(-t/amplitude)·cos(frequency·t), so f(0) = 0. With amplitude 0.2 and
        // frequency 20, f(1) ≈ 1 - 0.0067·0.41 ≈ 0.997.
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
