/*
 * Gson type token so persisted JSON arrays deserialize as RegistroTotoloto lists.
 */
package com.selrora.enviarnumeros;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class RegistroListTypeToken extends TypeToken<List<? extends RegistroTotoloto>> {
}
