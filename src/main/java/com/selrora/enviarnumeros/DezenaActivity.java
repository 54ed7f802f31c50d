/*
 * Runs a keypad-driven entry screen where the user types a number and a bet, records each pair,
 * and returns per-number totals to the calling screen. Keypad buttons write into whichever field
 * has focus, and two digits in the number field move focus to the bet field. Recording a bet
 * validates it, writes it through SqlHelper, prepends it to the shared record list, adds it to the
 * per-number totals, and saves both collections to a preferences file named after the selected
 * date. Deleting a record reverses these steps, and pressing back sums the records per number into
 * the activity result.
 */
package com.selrora.enviarnumeros;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class DezenaActivity extends AppCompatActivity {
    /**
     * Running bet total per number; a LinkedHashMap keeps the first-insertion order of keys, so
     * updating an existing number does not move it to the end.
     */
    private final Map<String, Integer> apostasDezena = new LinkedHashMap<>();
    /**
     * The same list instance is handed to the adapter, so it is only ever changed in place; newest
     * records sit at index 0.
     */
    private final List<RegistroDezena> listaDeRegistros = new ArrayList<>();
    private final Gson gson = new Gson();
    private EditText editTextNumeroJogo;
    private EditText editTextApostaJogo;
    private TextView tvTotal;
    private RecyclerView recyclerViewRegistros;
    private RegistroAdapter adapter;
    private Button btnSair;
    /**
     * Fallback bet used when the bet field is empty; stays null until a bet is loaded from
     * preferences or recorded.
     */
    private Integer ultimaAposta = null;
    private String dataSelecionada = "";
    /**
     * While true, the next keypad digit aimed at the bet field replaces its prefilled value
     * instead of appending to it.
     */
    private boolean deveLimparAposta = true;

    // Preferences are kept per selected date
    private final Lazy<SharedPreferences> sharedPrefDelegate = LazyKt.lazy(
            () -> getSharedPreferences("dezena_" + dataSelecionada, MODE_PRIVATE));

    private SharedPreferences getSharedPref() {
        return sharedPrefDelegate.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with TYPE_NULL and setShowSoftInputOnFocus(false) below, this keeps the system
        // keyboard away, so input comes only from the on-screen keypad.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.activity_dezena);

        // A missing extra becomes "", giving a preferences file named "dezena_". This must run
        // before the first getSharedPref() call, because the lazy delegate fixes the file name on
        // first access.
        dataSelecionada = Objects.requireNonNullElse(getIntent().getStringExtra("data_selecionada"), "");

        editTextNumeroJogo = findViewById(R.id.editTextNumeroJogo);
        editTextApostaJogo = findViewById(R.id.editTextApostaJogo);
        tvTotal = findViewById(R.id.tvTotalDezena);
        recyclerViewRegistros = findViewById(R.id.recyclerViewRegistros);
        btnSair = findViewById(R.id.btnSair);

        // TYPE_NULL blocks typed input, but setText and append from the keypad still change the
        // text.
        editTextNumeroJogo.setInputType(InputType.TYPE_NULL);
        editTextApostaJogo.setInputType(InputType.TYPE_NULL);
        editTextNumeroJogo.setShowSoftInputOnFocus(false);
        editTextApostaJogo.setShowSoftInputOnFocus(false);

        recyclerViewRegistros.setLayoutManager(new GridLayoutManager(this, 1));
        // Deletion is delegated back to the activity; the lambda returns Unit because Function1
        // requires a result.
        adapter = new RegistroAdapter(listaDeRegistros, registro -> {
            excluirRegistro(registro);
            return Unit.INSTANCE;
        });
        recyclerViewRegistros.setAdapter(adapter);

        // Order matters: bets are loaded first to prefill the bet field, records need the adapter
        // created above, and the total needs the records loaded.
        carregarApostas();
        carregarRegistros();
        atualizarSomaTotal();
        configurarTeclado();

        // Focus is requested 150 ms later; without a focused field the keypad has nowhere to
        // write.
        editTextNumeroJogo.postDelayed(() -> editTextNumeroJogo.requestFocus(), 150L);

        editTextNumeroJogo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Two digits complete the number, so move on to the bet field
                if (s != null && s.length() == 2) {
                    deveLimparAposta = true;
                    editTextApostaJogo.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Re-arms replacement both when the bet field gains focus and when an already focused
        // field is tapped again.
        editTextApostaJogo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                deveLimparAposta = true;
            }
        });

        editTextApostaJogo.setOnClickListener(v -> {
            deveLimparAposta = true;
        });

        btnSair.setOnClickListener(v -> onBackPressed());
    }

    private void configurarTeclado() {
        for (Pair<Integer, String> tecla : CollectionsKt.listOf(
                new Pair<>(R.id.key_0, "0"),
                new Pair<>(R.id.key_1, "1"),
                new Pair<>(R.id.key_2, "2"),
                new Pair<>(R.id.key_3, "3"),
                new Pair<>(R.id.key_4, "4"),
                new Pair<>(R.id.key_5, "5"),
                new Pair<>(R.id.key_6, "6"),
                new Pair<>(R.id.key_7, "7"),
                new Pair<>(R.id.key_8, "8"),
                new Pair<>(R.id.key_9, "9"))) {
            int id = tecla.getFirst();
            String digito = tecla.getSecond();
            ((Button) findViewById(id)).setOnClickListener(v -> {
                // Keypad input goes to whichever view holds focus; if it is not an EditText the
                // key does nothing.
                View currentFocus = getCurrentFocus();
                EditText focused = currentFocus instanceof EditText ? (EditText) currentFocus : null;
                // The first digit typed into the bet field replaces its previous value
                if (Objects.equals(focused, editTextApostaJogo) && deveLimparAposta) {
                    // Setting the text moves the caret, so the selection is put back at the end
                    // before later appends.
                    focused.setText(digito);
                    focused.setSelection(focused.getText().length());
                    deveLimparAposta = false;
                    return;
                }
                if (focused != null) {
                    focused.append(digito);
                }
            });
        }
        ((Button) findViewById(R.id.key_del)).setOnClickListener(v -> {
            View currentFocus = getCurrentFocus();
            EditText focused = currentFocus instanceof EditText ? (EditText) currentFocus : null;
            // With nothing focused, String.valueOf gets a null object and yields "null", so texto
            // is non-empty and the null checks below skip the edit.
            String texto = String.valueOf(focused != null ? focused.getText() : null);
            if (texto.length() > 0) {
                if (focused != null) {
                    focused.setText(texto.substring(0, texto.length() - 1));
                }
                if (focused != null) {
                    CharSequence atual = focused.getText();
                    // setText resets the caret, so it is moved back to the end of the shortened
                    // text.
                    focused.setSelection(atual != null ? atual.length() : 0);
                }
            }
        });
        ((Button) findViewById(R.id.key_gravar)).setOnClickListener(v -> executarGravacao());
    }

    private void atualizarSomaTotal() {
        int soma = 0;
        for (RegistroDezena rd : listaDeRegistros) {
            soma += rd.getAposta();
        }
        // The sum of all bets is divided by 40; for bets 20 and 60 this gives 80 / 40.0 = 2.00,
        // printed with the default locale's decimal separator.
        double total = soma / 40.0;
        tvTotal.setText(String.format(Locale.getDefault(), "Total: %.2f", total));
    }

    private void salvarApostas() {
        getSharedPref().edit().putString("apostas", gson.toJson(apostasDezena)).apply();
    }

    private void carregarApostas() {
        // If nothing is saved for this date, the map stays empty and the bet field stays blank.
        String json = getSharedPref().getString("apostas", null);
        if (json != null) {
            Type type = new TypeToken<Map<String, Integer>>() {
            }.getType();
            Map<String, Integer> map = gson.fromJson(json, type);
            apostasDezena.putAll(map);
            if (!map.isEmpty()) {
                // The value taken is the total of the number appearing last in the stored map, not
                // necessarily the most recent bet: bets 10 on "12", 5 on "34", 5 on "12" leave
                // {"12":15, "34":5}, so 5 is used.
                Object last = null;
                Collection<Integer> values = map.values();
                // When the values view is not a List, the loop walks to the end and keeps the last
                // value in iteration order.
                if (values instanceof List) {
                    List<Integer> list = (List<Integer>) values;
                    last = list.get(CollectionsKt.getLastIndex(list));
                } else {
                    for (Integer v : values) {
                        last = v;
                    }
                }
                ultimaAposta = (Integer) last;
                editTextApostaJogo.setText(String.valueOf(ultimaAposta));
            }
        }
    }

    private void salvarRegistros() {
        getSharedPref().edit().putString("registros", gson.toJson(listaDeRegistros)).apply();
    }

    private void carregarRegistros() {
        String json = getSharedPref().getString("registros", null);
        if (json != null) {
            Type type = new TypeToken<List<RegistroDezena>>() {
            }.getType();
            // The loaded contents replace the list in place so the adapter keeps pointing at the
            // same instance.
            List<RegistroDezena> loaded = gson.fromJson(json, type);
            listaDeRegistros.clear();
            listaDeRegistros.addAll(loaded);
            adapter.notifyDataSetChanged();
        }
    }

    private void excluirRegistro(RegistroDezena registro) {
        // Removes only the first element equal to registro, using RegistroDezena's equality.
        listaDeRegistros.remove(registro);
        SharedPreferences prefs = getSharedPreferences("configuracoes", MODE_PRIVATE);
        String nomeCliente = Objects.requireNonNullElse(prefs.getString("nome_cliente", "Desconhecido"), "Desconhecido");

        SqlHelper sqlHelper = new SqlHelper(this);
        // The deletion is sent to the database before the local totals change.
        sqlHelper.excluirAposta("dbo.TbNumerosR2", nomeCliente, registro.getNumero(), registro.getAposta(), dataSelecionada);

        // For "12" with total 30, deleting a bet of 10 keeps 20; deleting a bet of 30 reaches 0
        // and drops the key, as does any negative result.
        int currentTotal = apostasDezena.getOrDefault(registro.getNumero(), 0);
        int newTotal = currentTotal - registro.getAposta();
        if (newTotal <= 0) {
            apostasDezena.remove(registro.getNumero());
        } else {
            apostasDezena.put(registro.getNumero(), newTotal);
        }

        salvarApostas();
        salvarRegistros();
        atualizarSomaTotal();
        // The removed item's position is not tracked, so the whole list is rebound.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads both fields; an empty bet falls back to ultimaAposta, and a bet that does not parse as
     * an int ends the method without any message.
     */
    private void executarGravacao() {
        String numero = editTextNumeroJogo.getText().toString();
        String strAposta = editTextApostaJogo.getText().toString();
        int aposta;
        if (strAposta.isEmpty()) {
            Integer lastAposta = ultimaAposta;
            if (lastAposta == null) {
                Toast.makeText(this, "Digite o valor.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                aposta = lastAposta;
            }
        } else {
            Integer valorConvertido = StringsKt.toIntOrNull(strAposta);
            if (valorConvertido == null) return;
            aposta = valorConvertido;
        }
        // Bets must be positive multiples of 5
        if (numero.length() > 0 && aposta > 0 && aposta % 5 == 0) {
            RegistroDezena novo = new RegistroDezena(numero, aposta);

            SharedPreferences prefs = getSharedPreferences("configuracoes", MODE_PRIVATE);
            String nomeCliente = Objects.requireNonNullElse(prefs.getString("nome_cliente", "Desconhecido"), "Desconhecido");
            int tarifaDezena = prefs.getInt("tarifa_dezena", 0);
            // A stored tariff of 0 counts as unset and falls back to 40.
            if (tarifaDezena == 0) tarifaDezena = 40;
            float comissaoDezena = prefs.getFloat("comissao_dezena", 0.0f);

            SqlHelper sqlHelper = new SqlHelper(this);
            sqlHelper.gravarApostaUnica("dbo.TbNumerosR2", nomeCliente, numero, aposta, tarifaDezena, comissaoDezena, dataSelecionada);

            // The new record goes to index 0 of the shared list, so the view scrolls to the top to
            // show it.
            adapter.adicionarRegistro(novo);
            recyclerViewRegistros.scrollToPosition(0);
            ultimaAposta = aposta;

            Map<String, Integer> map = apostasDezena;
            // Adds to the number's running total: "12" holding 10 with a new bet of 5 becomes 15.
            map.put(numero, map.getOrDefault(numero, 0) + aposta);

            salvarApostas();
            salvarRegistros();
            atualizarSomaTotal();
            // The number is cleared for the next entry while the bet stays filled in; typing two
            // more digits re-arms replacement of that bet.
            editTextNumeroJogo.getText().clear();
            editTextNumeroJogo.requestFocus();
            editTextApostaJogo.setText(String.valueOf(aposta));
        } else if (numero.isEmpty()) {
            Toast.makeText(this, "Insira o número.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Totals are rebuilt from the record list, not from apostasDezena: records ("12",10),
     * ("34",5), ("12",5) give {"12":15, "34":5}, sent back as JSON.
     */
    private void prepararResultadoESair() {
        Intent result = new Intent();
        Map<String, Integer> mapaParaRetorno = new LinkedHashMap<>();
        for (RegistroDezena rd : listaDeRegistros) {
            int oldval = mapaParaRetorno.getOrDefault(rd.getNumero(), 0);
            mapaParaRetorno.put(rd.getNumero(), oldval + rd.getAposta());
        }
        result.putExtra("apostasDezena", gson.toJson(mapaParaRetorno));
        setResult(RESULT_OK, result);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed() finishes the activity, or the
        // caller would not receive it.
        prepararResultadoESair();
        super.onBackPressed();
    }

    /**
     * Shows the shared record list and passes delete clicks back to the activity, which changes
     * the list and refreshes the adapter.
     */
    public static final class RegistroAdapter extends RecyclerView.Adapter<RegistroAdapter.RegistroViewHolder> {
        private final List<RegistroDezena> registros;
        private final Function1<RegistroDezena, Unit> onExcluirClick;

        public RegistroAdapter(List<RegistroDezena> registros, Function1<RegistroDezena, Unit> onExcluirClick) {
            this.registros = registros;
            this.onExcluirClick = onExcluirClick;
        }

        @Override
        public RegistroViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_registro, parent, false);
            return new RegistroViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RegistroViewHolder holder, int position) {
            RegistroDezena registro = registros.get(position);
            holder.bind(registro);
            // The listener is set again on every bind, so it always refers to the record currently
            // shown in this holder.
            holder.getBtnExcluir().setOnClickListener(v -> onExcluirClick.invoke(registro));
        }

        @Override
        public int getItemCount() {
            return registros.size();
        }

        public void adicionarRegistro(RegistroDezena rd) {
            // Inserting at 0 changes the activity's own list, because the adapter holds the same
            // instance.
            registros.add(0, rd);
            notifyItemInserted(0);
        }

        /**
         * Holds the number and bet views of one row and exposes its delete button so the adapter
         * can attach the click.
         */
        public static final class RegistroViewHolder extends RecyclerView.ViewHolder {
            private final TextView txtNumero;
            private final TextView txtAposta;
            private final Button btnExcluir;

            public RegistroViewHolder(View itemView) {
                super(itemView);
                txtNumero = itemView.findViewById(R.id.textViewNumeroRegistro);
                txtAposta = itemView.findViewById(R.id.textViewApostaRegistro);
                btnExcluir = itemView.findViewById(R.id.btnExcluir);
            }

            public void bind(RegistroDezena registro) {
                txtNumero.setText(registro.getNumero());
                txtAposta.setText(String.valueOf(registro.getAposta()));
            }

            public Button getBtnExcluir() {
                return btnExcluir;
            }
        }
    }
}
