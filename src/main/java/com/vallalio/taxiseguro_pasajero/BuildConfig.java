package com.vallalio.taxiseguro_pasajero;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
