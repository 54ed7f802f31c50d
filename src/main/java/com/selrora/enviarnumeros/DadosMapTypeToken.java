/*
 * Captures the generic type Map<String, ? extends Integer> so Gson can build typed maps from JSON.
 */
package com.selrora.enviarnumeros;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class DadosMapTypeToken extends TypeToken<Map<String, ? extends Integer>> {
}
