/*
 * Eases an animation with a damped oscillation: output is 0 at time 0, can swing past 1, and
 * settles toward 1.
 */
package com.torsanor;

import android.view.animation.Interpolator;

// Oscilacion amortiguada: 1 - e^(-t/amplitud) * cos(frecuencia * t)
public class MyBounceInterpolator implements Interpolator {

    private double mAmplitude;      // Distancia de Amplitud
    private double mFrequency;      // Numero de oscilaciones

    public MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    /**
     * With amplitude 0.2 and frequency 20, time 1 gives 1 - e^-5 * cos 20, about 0.997.
     */
    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                        Math.cos(mFrequency * time) + 1);
    }
}
