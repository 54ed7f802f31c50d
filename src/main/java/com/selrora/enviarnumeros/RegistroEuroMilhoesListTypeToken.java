/*
 * Supplies Gson with the List<? extends RegistroEuroMilhoes> type for reading saved records.
 */
package com.selrora.enviarnumeros;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class RegistroEuroMilhoesListTypeToken extends TypeToken<List<? extends RegistroEuroMilhoes>> {
}
