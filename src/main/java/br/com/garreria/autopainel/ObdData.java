package br.com.garreria.autopainel;

/** Snapshot dos dados do veículo. Campos voláteis: lidos e escritos por threads diferentes. */
public class ObdData {
    /**
     * Each field is written on its own, so a reader may combine values from different updates.
     */
    public volatile int rpm=0, speed=0;
    public volatile int coolant=-1, iat=-1, load=-1, throttle=-1;   // -1 = indisponível
    public volatile float volt=0f;
    public volatile float lph=-1f;        // consumo instantâneo (L/h); -1 = não disponível
    public volatile boolean connected=false;
    public volatile String status="Desconectado";
    public volatile long ts=0;
    /** Km por litro derivado (limitado a 60); -1 se velocidade muito baixa (parado) ou consumo desconhecido. */
    public float kmPerL(){ if(lph<=0.05f || speed<3) return -1f; float k=speed/lph; return k>60f? 60f : k; }
}
