package br.com.garreria.autopainel;

/**
 * Carimbo de build (epoca Unix em segundos).
 */
final class BuildInfo {
    private BuildInfo() {}

    /**
     * Seconds, not milliseconds. Multiply by 1000 before comparing with
     * System.currentTimeMillis().
     */
    static final long EPOCH = 1794898415L;
}
