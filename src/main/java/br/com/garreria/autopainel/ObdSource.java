package br.com.garreria.autopainel;

import java.util.List;

/** Contrato comum às fontes de dados do veículo. */
public interface ObdSource {
    void start();
    void stop();
    ObdData data();
    /**
     * readDtc reads the stored trouble codes; clearDtc reports whether clearing succeeded.
     */
    List<String> readDtc();
    boolean clearDtc();
}
