package com.selrora.enviarnumeros;

/**
 * One bet: the number played and its stake. Gson stores it as JSON under the field names
 * "numero" and "aposta".
 */
public class Registro {
    private final String numero;
    private final int aposta;

    public Registro(String numero, int aposta) {
        this.numero = numero;
        this.aposta = aposta;
    }

    public final String getNumero() {
        return numero;
    }

    public final int getAposta() {
        return aposta;
    }
}
