/*
 * Shows, for one date, the bets stored for six games as styled sections in a single TextView.
 * onCreate takes the date from the launching Intent and passes it, with the content view, to
 * exibirRegistros. That method reads one SharedPreferences file per game and parses its JSON map
 * of number to bet with Gson. For each game it appends a title, entries in two columns, a red
 * scaled total and a small separator. When no game has a non-empty map, a centered message
 * replaces the sections, and the back button finishes the activity.
 */
package com.selrora.enviarnumeros;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.Intrinsics;

public final class HistoricoActivity extends AppCompatActivity {

    /**
     * One Gson instance is reused to parse every game's JSON in exibirRegistros.
     */
    private final Gson gson = new Gson();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.layout.activity_historico);

        TextView tvDataConsulta = (TextView) findViewById(ResourceIds.id.tvDataConsulta);
        TextView tvConteudoHistorico = (TextView) findViewById(ResourceIds.id.tvConteudoHistorico);
        Button btnVoltar = (Button) findViewById(ResourceIds.id.btnVoltar);

        Intent intent = getIntent();
        String stringExtra = intent.getStringExtra("data_consulta");
        // An absent extra falls back to an empty date instead of null, so the label and the
        // preference file names can still be built.
        String dataConsulta = stringExtra != null ? stringExtra : "";
        tvDataConsulta.setText("Data: ".concat(dataConsulta));
        Intrinsics.checkNotNull(tvConteudoHistorico);
        exibirRegistros(dataConsulta, tvConteudoHistorico);

        btnVoltar.setOnClickListener(view -> onVoltarClick(this, view));
    }

    /**
     * Builds the whole history text for data and sets it on textView. titulos must stay
     * index-aligned with jogos, because a game's position i picks its title.
     */
    private final void exibirRegistros(String data, TextView textView) {
        double totalDouble;
        int totalInt;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        List<String> jogos = CollectionsKt.listOf(new String[]{"dezena", "centena", "totoloto1", "totoloto5", "euromilhoes1", "euromilhoes5"});
        List<String> titulos = CollectionsKt.listOf(new String[]{"DEZENA", "CENTENA", "TOTOLOTO 1", "TOTOLOTO 5", "EURO 1", "EURO 5"});
        boolean encontrouRegistros = false;
        // i tracks the position of the current jogo in jogos so that titulos.get(i) matches it; it
        // advances only at the end of each iteration.
        int i = 0;
        for (Object obj : jogos) {
            int proximo = i + 1;
            // The negative branch runs only if the int counter wraps past Integer.MAX_VALUE, which
            // six games cannot reach.
            if (i >= 0) {
                String jogo = (String) obj;
                // Each game and date pair has its own preferences file, named as the game key, an
                // underscore and the date. A file without an "apostas" key yields null, and that
                // game is skipped.
                String apostasJson = getSharedPreferences(jogo + "_" + data, MODE_PRIVATE).getString("apostas", null);
                if (apostasJson != null) {
                    // The token type makes Gson produce Integer values. A stored JSON null parses
                    // to null and fails the check below.
                    Object fromJson = this.gson.fromJson(apostasJson, new DadosMapTypeToken().getType());
                    Intrinsics.checkNotNull(fromJson, "fromJson(...)");
                    Map map = (Map) fromJson;
                    // An empty map adds no section and leaves encontrouRegistros unchanged.
                    if (!map.isEmpty()) {
                        List entradas = CollectionsKt.emptyList();
                        // Copying into a TreeMap orders the numbers by String comparison, so "10"
                        // sorts before "9".
                        Map treeMap = new TreeMap(map);
                        if (!treeMap.isEmpty()) {
                            Iterator it = treeMap.entrySet().iterator();
                            // The entries become a list of Pairs: a single entry gives a singleton
                            // list, and more entries give an ArrayList sized to the map.
                            if (it.hasNext()) {
                                Map.Entry entry = (Map.Entry) it.next();
                                if (!it.hasNext()) {
                                    List singletonList = Collections.singletonList(new Pair(entry.getKey(), entry.getValue()));
                                    Intrinsics.checkNotNull(singletonList, "singletonList(...)");
                                    entradas = singletonList;
                                } else {
                                    ArrayList lista = new ArrayList(treeMap.size());
                                    lista.add(new Pair(entry.getKey(), entry.getValue()));
                                    do {
                                        Map.Entry entry2 = (Map.Entry) it.next();
                                        lista.add(new Pair(entry2.getKey(), entry2.getValue()));
                                    } while (it.hasNext());
                                    entradas = lista;
                                }
                            }
                        }
                        // length marks where this game's section starts, so the tab stop span
                        // below covers only this section.
                        int length = spannableStringBuilder.length();
                        spannableStringBuilder.append(titulos.get(i) + "\n");
                        // Two entries per line, the second one after a tab stop
                        int ultimo = ProgressionUtilKt.getProgressionLastElement(0, entradas.size() - 1, 2);
                        if (ultimo >= 0) {
                            int pos = 0;
                            totalInt = 0;
                            // With entries A→5, B→3 and C→2, pos 0 writes "A→5\tB→3\n" and pos 2
                            // writes "C→2\n". The loop then stops because pos equals ultimo,
                            // leaving totalInt at 10.
                            while (true) {
                                Pair par = (Pair) entradas.get(pos);
                                String numero = (String) par.getFirst();
                                Integer aposta = (Integer) par.getSecond();
                                // A bet stored as JSON null fails here instead of being counted as
                                // zero.
                                Intrinsics.checkNotNull(aposta);
                                totalInt = aposta.intValue() + totalInt;
                                spannableStringBuilder.append(numero + "→" + aposta);
                                int seguinte = pos + 1;
                                if (seguinte < entradas.size()) {
                                    Pair parSeguinte = (Pair) entradas.get(seguinte);
                                    String numeroSeguinte = (String) parSeguinte.getFirst();
                                    Integer apostaSeguinte = (Integer) parSeguinte.getSecond();
                                    Intrinsics.checkNotNull(apostaSeguinte);
                                    totalInt = apostaSeguinte.intValue() + totalInt;
                                    spannableStringBuilder.append("\t" + numeroSeguinte + "→" + apostaSeguinte + "\n");
                                } else {
                                    spannableStringBuilder.append("\n");
                                }
                                if (pos == ultimo) {
                                    break;
                                }
                                pos += 2;
                            }
                        } else {
                            totalInt = 0;
                        }
                        // A 300 px tab stop spanning from the title to the last entry line aligns
                        // the second column of every row in the section.
                        spannableStringBuilder.setSpan(new TabStopSpan.Standard(300), length, spannableStringBuilder.length(), 0);
                        // The summed bets are divided by a per-game divisor. A dezena total of 120
                        // shows 3.00 and a centena total of 1000 shows 2.00, while every totoloto
                        // or euromilhoes total is divided by 30.
                        if (Intrinsics.areEqual(jogo, "dezena")) {
                            totalDouble = ((double) totalInt) / 40.0d;
                        } else if (Intrinsics.areEqual(jogo, "centena")) {
                            totalDouble = ((double) totalInt) / 500.0d;
                        } else if (jogo.startsWith("totoloto") || jogo.startsWith("euromilhoes")) {
                            totalDouble = ((double) totalInt) / 30.0d;
                        } else {
                            totalDouble = (double) totalInt;
                        }
                        // %.2f formats with the default locale, so the decimal separator follows
                        // the device settings.
                        String format = String.format("%.2f", Arrays.copyOf(new Object[]{Double.valueOf(totalDouble)}, 1));
                        String linhaTotal = "Total: " + format + "\n";
                        SpannableString spannableString = new SpannableString(linhaTotal);
                        // The red color span covers only the total line, not the entries above it.
                        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, linhaTotal.length(), 0);
                        spannableStringBuilder.append(spannableString);
                        SpannableString spannableString2 = new SpannableString("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
                        // The separator is 30 box-drawing characters plus a newline, so the span
                        // end of 31 covers its full length and shrinks it to 10 dip text.
                        spannableString2.setSpan(new AbsoluteSizeSpan(10, true), 0, 31, 0);
                        spannableStringBuilder.append(spannableString2);
                        // Set only after a non-empty map has produced a section.
                        encontrouRegistros = true;
                    }
                }
                i = proximo;
            } else {
                throw new ArithmeticException("Index overflow has happened.");
            }
        }
        // At least one section exists, so the text is left-aligned and the accumulated styled text
        // is shown.
        if (encontrouRegistros) {
            // If no game had any stored records, the text is centered horizontally and a single
            // message is shown instead.
            textView.setGravity(Gravity.START);
            textView.setText(spannableStringBuilder);
            return;
        }
        // Reached when no game had a non-empty stored map. The builder is still empty, and a
        // centered message is shown instead.
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText("\n\nSem registos para esta data.");
    }

    /**
     * Static handler behind the back button's lambda; it closes this activity.
     */
    public static void onVoltarClick(HistoricoActivity historicoActivity, View view) {
        historicoActivity.finish();
    }
}
