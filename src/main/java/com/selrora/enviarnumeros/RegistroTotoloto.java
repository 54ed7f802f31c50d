/*
 * Registro subtype for Totoloto entries; it adds no state or behavior.
 */
package com.selrora.enviarnumeros;

public final class RegistroTotoloto extends Registro {
    public RegistroTotoloto(String numero, int aposta) {
        super(numero, aposta);
    }
}
