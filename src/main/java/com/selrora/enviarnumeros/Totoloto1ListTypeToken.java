/*
 * Gives Gson the generic list type needed to deserialize stored records.
 */
package com.selrora.enviarnumeros;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class Totoloto1ListTypeToken extends TypeToken<List<? extends Registro>> { }
