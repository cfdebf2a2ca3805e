/*
 * Turns an OBD trouble code into a Portuguese explanation for the user. A static table, filled
 * once when the class loads and only read afterward, holds the known texts. When a code is not in
 * it, explica falls back to a generic sentence that names the system group from the code's first
 * letter.
 */
package br.com.garreria.autopainel;

import java.util.HashMap;
import java.util.Map;

public class Dtc {
    /**
     * Keys are exact five-character upper-case codes and lookup is case-sensitive, so "p0171"
     * finds nothing here.
     */
    private static final Map<String, String> M = new HashMap<>();
    static {
        M.put("P0100","Sensor de fluxo de ar (MAF): circuito com defeito");
        M.put("P0101","Sensor de fluxo de ar (MAF): leitura fora da faixa");
        M.put("P0105","Sensor de pressao do coletor (MAP): circuito com defeito");
        M.put("P0110","Sensor de temperatura do ar de admissao: circuito com defeito");
        M.put("P0115","Sensor de temperatura do motor: circuito com defeito");
        M.put("P0116","Sensor de temperatura do motor: leitura incoerente");
        M.put("P0117","Sensor de temperatura do motor: sinal baixo");
        M.put("P0118","Sensor de temperatura do motor: sinal alto");
        M.put("P0120","Sensor de posicao da borboleta/pedal: circuito com defeito");
        M.put("P0130","Sonda lambda (banco 1, sensor 1): circuito com defeito");
        M.put("P0131","Sonda lambda: tensao baixa");
        M.put("P0132","Sonda lambda: tensao alta");
        M.put("P0133","Sonda lambda: resposta lenta");
        M.put("P0135","Sonda lambda: aquecimento com defeito");
        M.put("P0136","Sonda lambda (sensor 2): circuito com defeito");
        M.put("P0141","Sonda lambda (sensor 2): aquecimento com defeito");
        M.put("P0171","Mistura pobre (pouco combustivel): verifique entrada de ar falsa, bico, filtro ou bomba");
        M.put("P0172","Mistura rica (muito combustivel): verifique bicos, sensor e filtro de ar");
        M.put("P0201","Bico injetor do cilindro 1: circuito com defeito");
        M.put("P0202","Bico injetor do cilindro 2: circuito com defeito");
        M.put("P0203","Bico injetor do cilindro 3: circuito com defeito");
        M.put("P0204","Bico injetor do cilindro 4: circuito com defeito");
        M.put("P0300","Falhas de ignicao em varios cilindros: velas, cabos, bobina ou combustivel");
        M.put("P0301","Falha de ignicao no cilindro 1");
        M.put("P0302","Falha de ignicao no cilindro 2");
        M.put("P0303","Falha de ignicao no cilindro 3");
        M.put("P0304","Falha de ignicao no cilindro 4");
        M.put("P0325","Sensor de detonacao (knock): circuito com defeito");
        M.put("P0335","Sensor de rotacao (virabrequim): circuito com defeito");
        M.put("P0340","Sensor de fase (comando): circuito com defeito");
        M.put("P0350","Bobina de ignicao: circuito com defeito");
        M.put("P0420","Catalisador com eficiencia baixa");
        M.put("P0440","Sistema de emissoes evaporativas com defeito");
        M.put("P0442","Pequeno vazamento no sistema evaporativo (verifique a tampa do tanque)");
        M.put("P0443","Valvula do canister: circuito com defeito");
        M.put("P0500","Sensor de velocidade do veiculo: defeito");
        M.put("P0505","Controle da marcha lenta com defeito");
        M.put("P0506","Marcha lenta abaixo do esperado");
        M.put("P0507","Marcha lenta acima do esperado");
        M.put("P0560","Tensao do sistema (bateria/alternador) fora do normal");
        M.put("P0562","Tensao do sistema baixa: verifique bateria e alternador");
        M.put("P0563","Tensao do sistema alta");
        M.put("P0600","Comunicacao interna da central do motor com defeito");
        M.put("P0605","Memoria interna da central do motor com defeito");
        M.put("P0700","Sistema de transmissao: defeito registrado");
    }
    /**
     * Returns the table text when the code is listed; otherwise it returns a group label plus a
     * hint to search the code for the user's model.
     */
    public static String explica(String code) {
        String known = M.get(code);
        if (known != null) return known;
        // Only the first character is checked: 'P' gives Motor/transmissao, 'B' Carroceria, 'C'
        // Chassi, and anything else, such as 'U' or a lower-case letter, gives Rede de
        // comunicacao; for example "U0100" yields "Rede de comunicacao: codigo sem explicacao...".
        // An empty string throws StringIndexOutOfBoundsException here, and null throws
        // NullPointerException, because HashMap.get(null) simply returned null above.
        String conjunto = code.charAt(0) == 'P' ? "Motor/transmissao" : code.charAt(0) == 'B' ? "Carroceria"
                : code.charAt(0) == 'C' ? "Chassi" : "Rede de comunicacao";
        // The whole code is repeated in the text so the user has the exact string to search for.
        return conjunto + ": codigo sem explicacao na lista do app (pesquise " + code + " para o seu modelo)";
    }
}
