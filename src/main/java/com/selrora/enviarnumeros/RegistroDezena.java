/*
 * Registro subtype for dezena and centena lists; it adds no state.
 */
package com.selrora.enviarnumeros;

public final class RegistroDezena extends Registro {
    public RegistroDezena(String numero, int aposta) {
        super(numero, aposta);
    }
}
