/*
 * Registro subtype for EuroMilhões lists, so Gson rebuilds this class.
 */
package com.selrora.enviarnumeros;

public final class RegistroEuroMilhoes extends Registro {
    public RegistroEuroMilhoes(String numero, int aposta) {
        super(numero, aposta);
    }
}
