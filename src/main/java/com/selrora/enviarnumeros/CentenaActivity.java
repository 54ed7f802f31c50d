/*
 * Lets the user key in three-digit numbers and bets for one date on an on-screen keypad, and sends
 * each saved or deleted bet through SqlHelper to the "dbo.TbNumerosR3" table. Two copies of the
 * state live in a preferences file named after the date: the record list under "registros" and a
 * per-number total map under "apostas". Every save or delete updates both, rewrites both and
 * refreshes the displayed total. onCreate must read the date before anything touches the
 * preferences, and must build the adapter before the records load. On leaving, the totals are
 * rebuilt from the records and returned as JSON under "apostasCentena".
 */
package com.selrora.enviarnumeros;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.text.StringsKt;

/**
 * Records the three-digit numbers and bets of one selected date, as DezenaActivity does for two
 * digits, and returns the per-number totals to the caller when it closes.
 */
public final class CentenaActivity extends AppCompatActivity {
    /**
     * Running total per number, kept in step with listaDeRegistros by executarGravacao and
     * excluirRegistro; it feeds only the saved "apostas" entry and the default bet, while the
     * screen total and the returned map come from the records.
     */
    private final Map<String, Integer> apostasCentena = new LinkedHashMap<>();
    /**
     * The adapter is given this same list instance, so it is only changed in place (clear, addAll)
     * and never reassigned.
     */
    private final List<RegistroDezena> listaDeRegistros = new ArrayList<>();
    private final Gson gson = new Gson();
    private EditText editTextNumeroJogo;
    private EditText editTextApostaJogo;
    private TextView tvTotal;
    private RecyclerView recyclerViewRegistros;
    private RegistroAdapter adapter;
    /**
     * Bet reused when the bet field is left empty; null until a bet is loaded or saved.
     */
    private Integer ultimaAposta = null;
    private String dataSelecionada = "";
    /**
     * When true, the next digit key typed into the bet field replaces its text instead of
     * appending, so a prefilled bet can be overwritten with one press.
     */
    private boolean deveLimparAposta = true;

    // Preferences are kept per selected date
    private final Lazy<SharedPreferences> sharedPrefDelegate = LazyKt.lazy(
            () -> getSharedPreferences("centena_" + dataSelecionada, MODE_PRIVATE));

    private SharedPreferences getSharedPref() {
        return sharedPrefDelegate.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Text only comes from the on-screen keys.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.activity_centena);

        // Set before the first getSharedPref() call, which fixes the preference file.
        dataSelecionada = Objects.requireNonNullElse(getIntent().getStringExtra("data_selecionada"), "");

        editTextNumeroJogo = findViewById(R.id.editTextNumeroJogo);
        editTextApostaJogo = findViewById(R.id.editTextApostaJogo);
        tvTotal = findViewById(R.id.tvTotalCentena);
        recyclerViewRegistros = findViewById(R.id.recyclerViewRegistros);
        Button btnSair = findViewById(R.id.btnSair);

        editTextNumeroJogo.setInputType(InputType.TYPE_NULL);
        editTextApostaJogo.setInputType(InputType.TYPE_NULL);
        editTextNumeroJogo.setShowSoftInputOnFocus(false);
        editTextApostaJogo.setShowSoftInputOnFocus(false);

        recyclerViewRegistros.setLayoutManager(new GridLayoutManager(this, 1));
        // Each row's delete callback goes to excluirRegistro; Unit.INSTANCE is only the return
        // value the Kotlin function type needs.
        adapter = new RegistroAdapter(listaDeRegistros, registro -> {
            excluirRegistro(registro);
            return Unit.INSTANCE;
        });
        recyclerViewRegistros.setAdapter(adapter);

        // Loading needs the views found and the adapter set, since carregarApostas writes into the
        // bet field and carregarRegistros notifies the adapter.
        carregarApostas();
        carregarRegistros();
        atualizarSomaTotal();
        configurarTeclado();

        editTextNumeroJogo.postDelayed(() -> editTextNumeroJogo.requestFocus(), 150L);

        editTextNumeroJogo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Three digits complete the number, so move on to the bet field
                if (s != null && s.length() == 3) {
                    deveLimparAposta = true;
                    editTextApostaJogo.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each time the bet field gains focus or is tapped, replacement is armed again for the
        // next digit key.
        editTextApostaJogo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) deveLimparAposta = true;
        });
        editTextApostaJogo.setOnClickListener(v -> deveLimparAposta = true);

        btnSair.setOnClickListener(v -> onBackPressed());
    }

    private void configurarTeclado() {
        int[] ids = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
                R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        for (int i = 0; i < ids.length; i++) {
            // Key i types digit i, so the ids array must stay in 0-9 order; the digit string is
            // captured per iteration for its own listener.
            String digito = String.valueOf(i);
            findViewById(ids[i]).setOnClickListener(v -> {
                View currentFocus = getCurrentFocus();
                EditText focused = currentFocus instanceof EditText ? (EditText) currentFocus : null;
                // The first digit typed into the bet field replaces its previous value
                if (focused == editTextApostaJogo && deveLimparAposta) {
                    focused.setText(digito);
                    deveLimparAposta = false;
                } else if (focused != null) {
                    focused.append(digito);
                }
                // Keeps the caret at the end, so later appends and deletes act on the last digit.
                if (focused != null) focused.setSelection(focused.getText().length());
            });
        }
        findViewById(R.id.key_del).setOnClickListener(v -> {
            View currentFocus = getCurrentFocus();
            if (currentFocus instanceof EditText) {
                EditText focused = (EditText) currentFocus;
                String texto = focused.getText().toString();
                // An empty field is left as is; otherwise one trailing character is removed, e.g.
                // "123" becomes "12".
                if (!texto.isEmpty()) {
                    focused.setText(texto.substring(0, texto.length() - 1));
                    focused.setSelection(focused.getText().length());
                }
            }
        });
        findViewById(R.id.key_gravar).setOnClickListener(v -> executarGravacao());
    }

    /**
     * Sums the listed bets and divides by 500, e.g. bets 250 and 500 give 750 / 500 = "Total:
     * 1.50", with the decimal mark of the default locale.
     */
    private void atualizarSomaTotal() {
        int soma = 0;
        for (RegistroDezena rd : listaDeRegistros) {
            soma += rd.getAposta();
        }
        tvTotal.setText(String.format(Locale.getDefault(), "Total: %.2f", soma / 500.0));
    }

    private void salvarApostas() {
        // apply() writes in the background; the whole map is stored as one JSON string.
        getSharedPref().edit().putString("apostas", gson.toJson(apostasCentena)).apply();
    }

    private void carregarApostas() {
        String json = getSharedPref().getString("apostas", null);
        if (json != null) {
            // Loaded entries are added to apostasCentena, which is still empty when onCreate calls
            // this.
            Map<String, Integer> map = gson.fromJson(json, new DadosMapTypeToken().getType());
            apostasCentena.putAll(map);
            // The last stored total becomes the default bet.
            for (Integer valor : map.values()) {
                ultimaAposta = valor;
            }
            // An empty stored map leaves ultimaAposta null and the bet field untouched.
            if (ultimaAposta != null) editTextApostaJogo.setText(String.valueOf(ultimaAposta));
        }
    }

    private void salvarRegistros() {
        getSharedPref().edit().putString("registros", gson.toJson(listaDeRegistros)).apply();
    }

    private void carregarRegistros() {
        String json = getSharedPref().getString("registros", null);
        if (json != null) {
            // The anonymous subclass keeps the element type so Gson builds RegistroDezena objects.
            Type type = new TypeToken<List<RegistroDezena>>() {
            }.getType();
            List<RegistroDezena> loaded = gson.fromJson(json, type);
            // Replaced in place so the adapter, which holds this list, shows the loaded records
            // after notifyDataSetChanged.
            listaDeRegistros.clear();
            listaDeRegistros.addAll(loaded);
            adapter.notifyDataSetChanged();
        }
    }

    private String nomeCliente(SharedPreferences prefs) {
        // Falls back to "Desconhecido" when no client name is stored.
        return Objects.requireNonNullElse(prefs.getString("nome_cliente", "Desconhecido"), "Desconhecido");
    }

    private void excluirRegistro(RegistroDezena registro) {
        // Removal goes through the adapter, which was given listaDeRegistros, before the totals
        // are recomputed below.
        adapter.removerRegistro(registro);
        SharedPreferences prefs = getSharedPreferences("configuracoes", MODE_PRIVATE);
        // The database delete is identified by table, client name, number, bet and date.
        new SqlHelper(this).excluirAposta("dbo.TbNumerosR3", nomeCliente(prefs), registro.getNumero(), registro.getAposta(), dataSelecionada);

        // The number's total drops by the record; at zero or below the number goes.
        int novoTotal = apostasCentena.getOrDefault(registro.getNumero(), 0) - registro.getAposta();
        // Example: "123" at 30; deleting a 10 record leaves 20, deleting a 30 record gives 0 and
        // drops the key. A number missing from the map gives a negative result, and remove then
        // changes nothing.
        if (novoTotal <= 0) {
            apostasCentena.remove(registro.getNumero());
        } else {
            apostasCentena.put(registro.getNumero(), novoTotal);
        }

        // Both stores and the total are refreshed so the saved file matches the screen.
        salvarApostas();
        salvarRegistros();
        atualizarSomaTotal();
    }

    private void executarGravacao() {
        String numero = editTextNumeroJogo.getText().toString();
        String strAposta = editTextApostaJogo.getText().toString();
        int aposta;
        // An empty bet field falls back to the last saved bet
        if (strAposta.isEmpty()) {
            // With nothing to fall back on, the user is asked for a value.
            if (ultimaAposta == null) {
                Toast.makeText(this, "Digite o valor.", Toast.LENGTH_SHORT).show();
                return;
            }
            aposta = ultimaAposta;
        } else {
            Integer valorConvertido = StringsKt.toIntOrNull(strAposta);
            // Text that does not parse as an int, such as a value past Integer.MAX_VALUE, ends the
            // save silently.
            if (valorConvertido == null) return;
            aposta = valorConvertido;
        }
        // Bets must be positive multiples of 5
        if (numero.length() > 0 && aposta > 0 && aposta % 5 == 0) {
            SharedPreferences prefs = getSharedPreferences("configuracoes", MODE_PRIVATE);
            int tarifaCentena = prefs.getInt("tarifa_centena", 0);
            // A stored rate of 0 is treated as unset and replaced by 500.
            if (tarifaCentena == 0) tarifaCentena = 500;
            float comissaoCentena = prefs.getFloat("comissao_centena", 0.0f);
            // The bet is sent to the database before the local list and files change.
            new SqlHelper(this).gravarApostaUnica("dbo.TbNumerosR3", nomeCliente(prefs), numero, aposta, tarifaCentena, comissaoCentena, dataSelecionada);

            adapter.adicionarRegistro(new RegistroDezena(numero, aposta));
            // Scrolls the list to its first row.
            recyclerViewRegistros.scrollToPosition(0);
            ultimaAposta = aposta;
            // Example: betting 25 on "123" twice leaves apostasCentena "123" at 50, while the list
            // holds two separate records.
            apostasCentena.put(numero, apostasCentena.getOrDefault(numero, 0) + aposta);

            salvarApostas();
            salvarRegistros();
            atualizarSomaTotal();
            // The number is cleared and refocused for the next entry; the bet stays in its field
            // as the default, and the focus listener re-arms replacement when the field is entered
            // again.
            editTextNumeroJogo.getText().clear();
            editTextNumeroJogo.requestFocus();
            editTextApostaJogo.setText(String.valueOf(aposta));
        } else if (numero.isEmpty()) {
            Toast.makeText(this, "Insira o número.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Totals per number, rebuilt from the records; set before the activity finishes.
        Map<String, Integer> mapaParaRetorno = new LinkedHashMap<>();
        for (RegistroDezena rd : listaDeRegistros) {
            // Example: records ("123",10), ("456",5), ("123",20) give {"123":30,"456":5}, in order
            // of first appearance.
            mapaParaRetorno.put(rd.getNumero(), mapaParaRetorno.getOrDefault(rd.getNumero(), 0) + rd.getAposta());
        }
        setResult(RESULT_OK, new Intent().putExtra("apostasCentena", gson.toJson(mapaParaRetorno)));
        super.onBackPressed();
    }
}
