package com.velretro.virtualorienteering;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
