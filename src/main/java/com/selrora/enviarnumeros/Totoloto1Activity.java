/*
 * Runs a keypad-driven entry screen for bets on the numbers 01 to 49, tied to a draw date passed
 * in the launching Intent. Digits from an in-layout keypad go into whichever of the number or
 * stake fields has focus. The save key validates the pair, sends it to a remote table through
 * SqlHelper, puts it at the top of the list shown by RegistroAdapter and persists that list as
 * JSON in preferences named for the date. Deleting a row removes it locally and remotely. On
 * leaving, stakes are totalled per number and handed back to the caller as a JSON result.
 */
package com.selrora.enviarnumeros;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class Totoloto1Activity extends androidx.appcompat.app.AppCompatActivity {

    private RecyclerView recyclerViewRegistros;
    private EditText editTextNumeroJogo;
    private EditText editTextApostaJogo;
    private TextView tvTotal;
    private Button btnSair;

    /**
     * Shared by reference with the adapter, newest record first, so it is only mutated in place
     * and never reassigned.
     */
    private final List<Registro> listaDeRegistros = new ArrayList<>();
    private final List<Registro> novasApostasDestaSessao = new ArrayList<>();
    private final Gson gson = new Gson();

    // KEY exclusiva
    private String dataSelecionada = "";

    /**
     * The file name is fixed on first access, so nothing may read preferences before onCreate has
     * set dataSelecionada; otherwise the records would go to the file for an empty date.
     */
    private final Lazy<SharedPreferences> sharedPrefDelegate = LazyKt.lazy(
            () -> getSharedPreferences("totoloto1_" + dataSelecionada, Context.MODE_PRIVATE)
    );

    private SharedPreferences getSharedPref() {
        return sharedPrefDelegate.getValue();
    }

    private RegistroAdapter adapter;

    /**
     * While true, the next keypad digit replaces the stake field's text instead of appending. For
     * example, a field showing "10" followed by key 2 then key 5 becomes "2" then "25".
     */
    private boolean deveLimparAposta = true;
    /**
     * The last accepted stake, reused by executarGravacao when the stake field is left empty.
     */
    private Integer ultimaAposta = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Together with setShowSoftInputOnFocus(false) below, this keeps the system keyboard from
        // appearing, so input comes from the on-screen keypad.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        setContentView(R.layout.activity_totoloto1);

        dataSelecionada = getIntent().getStringExtra("data_selecionada");
        if (dataSelecionada == null) dataSelecionada = "";

        editTextNumeroJogo = findViewById(R.id.editTextNumeroTotoloto1);
        editTextApostaJogo = findViewById(R.id.editTextApostaTotoloto1);
        tvTotal = findViewById(R.id.tvTotalTotoloto1);
        recyclerViewRegistros = findViewById(R.id.recyclerViewRegistros);
        btnSair = findViewById(R.id.btnSair);

        editTextNumeroJogo.setShowSoftInputOnFocus(false);
        editTextApostaJogo.setShowSoftInputOnFocus(false);
        editTextNumeroJogo.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextApostaJogo.setInputType(InputType.TYPE_CLASS_NUMBER);

        recyclerViewRegistros.setLayoutManager(new GridLayoutManager(this, 1));

        // The adapter holds the same list object, so additions and deletions made here show up
        // without copying.
        adapter = new RegistroAdapter(listaDeRegistros, registroToDelete -> {
            excluirRegistro(registroToDelete);
            return Unit.INSTANCE;
        });
        recyclerViewRegistros.setAdapter(adapter);

        // Loading must come after the fields are bound, because it prefills the stake field.
        carregarRegistros();
        atualizarSomaTotal();
        configurarTeclado();

        editTextNumeroJogo.postDelayed(() -> editTextNumeroJogo.requestFocus(), 150);

        // TEXTWATCHER ESPECIAL: SALTO AUTOMÁTICO
        editTextNumeroJogo.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Numbers are entered as two digits, for example "07", so the second digit moves
                // focus to the stake field and arms replacement of the old stake.
                if (s != null && s.length() == 2) {
                    deveLimparAposta = true;
                    editTextApostaJogo.requestFocus();
                }
            }
            public void afterTextChanged(android.text.Editable s) {}
        });

        editTextApostaJogo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) deveLimparAposta = true;
        });

        editTextApostaJogo.setOnClickListener(v -> deveLimparAposta = true);

        // Routing the exit button through onBackPressed means both ways out set the result.
        btnSair.setOnClickListener(v -> onBackPressed());
    }

    /**
     * The result must be set before super.onBackPressed finishes the activity, or the caller would
     * not receive it.
     */
    @Override
    public void onBackPressed() {
        prepararResultadoESair();
        super.onBackPressed();
    }

    private void configurarTeclado() {
        int[] ids = {
                R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
                R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9
        };
        String[] nums = {"0","1","2","3","4","5","6","7","8","9"};

        // ids and nums are parallel, so key_i types the digit i.
        for (int i = 0; i < ids.length; i++) {
            final String digit = nums[i];
            findViewById(ids[i]).setOnClickListener(v -> {
                // The target is whichever EditText has focus. Keys pressed with no EditText
                // focused do nothing.
                View view = getCurrentFocus();
                EditText activeField = (view instanceof EditText) ? (EditText) view : null;

                if (activeField == editTextApostaJogo && deveLimparAposta) {
                    activeField.setText(digit);
                    deveLimparAposta = false;
                } else if (activeField != null) {
                    activeField.append(digit);
                }
                if (activeField != null) {
                    // The caret is moved to the end so that later appends and deletes act on the
                    // last digit.
                    activeField.setSelection(activeField.getText().length());
                }
            });
        }

        findViewById(R.id.key_del).setOnClickListener(v -> {
            View view = getCurrentFocus();
            EditText activeField = (view instanceof EditText) ? (EditText) view : null;
            // When no field is focused, the null checks below leave everything unchanged.
            String textoAtual = String.valueOf(activeField != null ? activeField.getText() : null);
            if (textoAtual.length() > 0) {
                if (activeField != null) {
                    activeField.setText(textoAtual.substring(0, textoAtual.length() - 1));
                }
                if (activeField != null) {
                    activeField.setSelection(activeField.getText() != null ? activeField.getText().length() : 0);
                }
            }
        });

        findViewById(R.id.key_gravar).setOnClickListener(v -> executarGravacao());
    }

    /**
     * Validates the number and stake, records the bet remotely and locally, then resets the fields
     * for the next number while keeping the stake.
     */
    private void executarGravacao() {
        String strNumero = editTextNumeroJogo.getText().toString();
        String strAposta = editTextApostaJogo.getText().toString();

        int aposta;
        // An empty stake reuses ultimaAposta. Non-numeric input returns without a message.
        if (strAposta.length() == 0) {
            if (ultimaAposta == null) {
                Toast.makeText(this, "Digite o valor.", Toast.LENGTH_SHORT).show();
                return;
            }
            aposta = ultimaAposta;
        } else {
            Integer tempVal = StringsKt.toIntOrNull(strAposta);
            if (tempVal == null) return;
            aposta = tempVal;
        }

        Integer numero = StringsKt.toIntOrNull(strNumero);
        // The range is inclusive: 1 and 49 pass, while 0 and 50 are rejected.
        if (numero == null /* Verifica nulo */ || numero < 1 || numero > 49) {
            Toast.makeText(this, "Número inválido (01-49).", Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, 25 passes, while 0, 12 and -5 are rejected.
        if (aposta <= 0 || aposta % 5 != 0) {
            Toast.makeText(this, "Aposta deve ser múltiplo de 5.", Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, 7 becomes "07", matching the two-digit entry.
        String numeroFormatado = String.format("%02d", numero);
        Registro novoRegistro = new Registro(numeroFormatado, aposta);

        android.content.SharedPreferences prefs = getSharedPreferences("configuracoes", android.content.Context.MODE_PRIVATE);
        String nomeCliente = prefs.getString("nome_cliente", "Desconhecido");
        if (nomeCliente == null) nomeCliente = "Desconhecido";

        int divisorVenda;
        float comissaoVenda;

        // Tarifa e comissão do Totoloto, com as da bola como reserva
        divisorVenda = prefs.getInt("tarifa_totoloto", 0);
        // A stored 0 counts as unset. The bola tariff is then used, and it defaults to 30 when
        // that is also missing. The commission follows the same fallback but defaults to 0.
        if (divisorVenda == 0) {
            divisorVenda = prefs.getInt("tarifa_bola", 30);
        }

        comissaoVenda = prefs.getFloat("comissao_totoloto", 0f);
        if (comissaoVenda == 0f) {
            comissaoVenda = prefs.getFloat("comissao_bola", 0f);
        }

        // Envia pro Banco junto com a data selecionada
        new SqlHelper(this).gravarApostaUnica("dbo.TbNumerosR49", nomeCliente, numeroFormatado, aposta, divisorVenda, comissaoVenda, dataSelecionada);

        // adicionarRegistro inserts at index 0, which keeps the list newest-first as
        // carregarRegistros expects.
        adapter.adicionarRegistro(novoRegistro);
        recyclerViewRegistros.scrollToPosition(0);
        novasApostasDestaSessao.add(novoRegistro);

        ultimaAposta = aposta;
        salvarRegistros();
        atualizarSomaTotal();

        // The number is cleared and refocused while the stake field is refilled with the stake
        // just used. Typing the next two-digit number re-arms stake replacement.
        editTextNumeroJogo.getText().clear();
        editTextNumeroJogo.requestFocus();
        editTextApostaJogo.setText(String.valueOf(aposta));
    }

    /**
     * Called from a row's delete button. It removes the first element equal to the record from
     * both lists, deletes the matching remote row and then saves and redraws.
     */
    private void excluirRegistro(Registro registro) {
        listaDeRegistros.remove(registro);
        novasApostasDestaSessao.remove(registro);

        // 🚀 Cria o helper e exclui do banco de dados
        SqlHelper helper = new SqlHelper(this);
        android.content.SharedPreferences prefs = getSharedPreferences("configuracoes", android.content.Context.MODE_PRIVATE);
        String nomeCliente = prefs.getString("nome_cliente", "Desconhecido");
        if (nomeCliente == null) nomeCliente = "Desconhecido";

        // The remote delete is matched by table, client, number and draw date, not by a unique id.
        helper.excluirAposta("dbo.TbNumerosR49", nomeCliente, registro.getNumero(), registro.getAposta(), dataSelecionada);

        salvarRegistros();
        atualizarSomaTotal();
        // A full refresh is used because the removed position is not tracked.
        adapter.notifyDataSetChanged();
    }

    /**
     * The whole list is written as one JSON string under "registros", replacing the previous
     * value. apply() writes asynchronously.
     */
    private void salvarRegistros() {
        getSharedPref().edit().putString("registros", gson.toJson(listaDeRegistros)).apply();
    }

    private void carregarRegistros() {
        String json = getSharedPref().getString("registros", null);
        if (json != null) {
            java.lang.reflect.Type type = new Totoloto1ListTypeToken().getType();
            List<Registro> combinados = gson.fromJson(json, type);
            // The contents are replaced in place rather than reassigned, since the adapter holds
            // this same list.
            listaDeRegistros.clear();
            listaDeRegistros.addAll(combinados);

            // The list is stored newest-first, so the first element is the most recent record; its
            // stake becomes ultimaAposta.
            if (!listaDeRegistros.isEmpty()) {
                ultimaAposta = listaDeRegistros.get(0).getAposta();
                editTextApostaJogo.setText(String.valueOf(ultimaAposta));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Groups records by number in first-seen order and sums their stakes. For example, "07" 10,
     * "12" 5 and "07" 15 give {"07":25,"12":5}.
     */
    private void prepararResultadoESair() {
        Intent resultIntent = new Intent();
        Map<String, List<Registro>> map = new LinkedHashMap<>();
        for (Object o : listaDeRegistros) {
            Registro r = (Registro) o;
            if (!map.containsKey(r.getNumero())) {
                map.put(r.getNumero(), new ArrayList<>());
            }
            List<Registro> lista = map.get(r.getNumero());
            if (lista != null) {
                lista.add(r);
            }
        }

        Map<String, Integer> apostasParaAdd = new LinkedHashMap<>();
        for (Map.Entry<String, List<Registro>> entry : map.entrySet()) {
            List<Registro> listaDoNumero = entry.getValue();
            int totalAposta = 0;
            for (Registro reg : listaDoNumero) {
                totalAposta += reg.getAposta();
            }
            apostasParaAdd.put(entry.getKey(), totalAposta);
        }

        // The caller reads the per-number totals from the "apostasTotoloto1" extra.
        resultIntent.putExtra("apostasTotoloto1", gson.toJson(apostasParaAdd));
        setResult(RESULT_OK, resultIntent);
    }

    private void atualizarSomaTotal() {
        int soma = 0;
        for (Registro r : listaDeRegistros) {
            soma += r.getAposta();
        }
        // The sum of all stakes divided by 30. For example, stakes of 90 and 60 give 150 / 30,
        // shown as "Total: 5.00" with the device locale's decimal separator.
        double total = soma / 30.0;
        tvTotal.setText(String.format(Locale.getDefault(), "Total: %.2f", total));
    }

    /**
     * Displays the activity's record list, one row per record, each row with a delete button that
     * calls back into the activity.
     */
    public static final class RegistroAdapter extends RecyclerView.Adapter<RegistroAdapter.RegistroViewHolder> {
        private final Function1<Registro, Unit> onExcluirClick;
        private final List<Registro> registros;

        public RegistroAdapter(List<Registro> registros, Function1<Registro, Unit> onExcluirClick) {
            this.registros = registros;
            this.onExcluirClick = onExcluirClick;
        }

        @NonNull
        @Override
        public RegistroViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_registro, parent, false);
            return new RegistroViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RegistroViewHolder holder, int position) {
            Registro registro = registros.get(position);
            holder.bind(registro);
            // The listener captures the record bound at this position. It is rebound on every
            // bind, so a recycled row never deletes a stale record.
            holder.getBtnExcluir().setOnClickListener(v -> onExcluirClick.invoke(registro));
        }

        @Override
        public int getItemCount() {
            return registros.size();
        }

        public void adicionarRegistro(Registro registro) {
            registros.add(0, registro);
            notifyItemInserted(0);
        }

        /**
         * Caches the row's two text views and its delete button so that binding avoids repeated
         * lookups.
         */
        public static final class RegistroViewHolder extends RecyclerView.ViewHolder {
            private final TextView txtNumero;
            private final TextView txtAposta;
            private final Button btnExcluir;

            public RegistroViewHolder(@NonNull View itemView) {
                super(itemView);
                txtNumero = itemView.findViewById(R.id.textViewNumeroRegistro);
                txtAposta = itemView.findViewById(R.id.textViewApostaRegistro);
                btnExcluir = itemView.findViewById(R.id.btnExcluir);
            }

            public void bind(Registro registro) {
                txtNumero.setText(registro.getNumero());
                txtAposta.setText(String.valueOf(registro.getAposta()));
            }

            public Button getBtnExcluir() {
                return btnExcluir;
            }
        }
    }
}
