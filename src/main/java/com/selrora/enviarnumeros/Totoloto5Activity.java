/*
 * An Android screen for recording Totoloto bets for one selected date, each a number from 1 to 49
 * and a stake that is a positive multiple of 5. Digits come from on-screen keypad buttons that
 * type into whichever field has focus, and two digits in the number field move focus to the stake
 * field. Each accepted bet is sent to SqlHelper, prepended to the list the adapter shows, and the
 * whole list is saved as JSON in preferences named after the date. Deleting goes through the
 * adapter's callback the same way, and on exit the stakes are summed per number and returned as
 * JSON in the result intent.
 */
package com.selrora.enviarnumeros;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class Totoloto5Activity extends AppCompatActivity {
    private EditText editTextNumeroJogo;
    private EditText editTextApostaJogo;
    private RegistroAdapter adapter;
    private Button btnSair;
    private TextView tvTotal;
    private RecyclerView recyclerViewRegistros;
    /**
     * The adapter keeps this same list object, so it is cleared and refilled in place, never
     * replaced, to keep both views of the data in step.
     */
    private final List<RegistroTotoloto> listaDeRegistros = new ArrayList<>();
    private final Gson gson = new Gson();
    /**
     * Null until a bet is loaded or recorded; an empty stake field falls back to this value.
     */
    private Integer ultimaAposta = null;
    private String dataSelecionada = "";
    /**
     * The delegate reads dataSelecionada on first access and then keeps that file, so
     * getSharedPref must not run before onCreate assigns the date.
     */
    private final Lazy<SharedPreferences> sharedPrefDelegate = LazyKt.lazy(() -> getSharedPrefForDate(this));
    private final SharedPreferences getSharedPref() {
        return sharedPrefDelegate.getValue();
    }

    // Preferences are kept separately for each selected date
    private static SharedPreferences getSharedPrefForDate(Totoloto5Activity activity) {
        return activity.getSharedPreferences("totoloto5_" + activity.dataSelecionada, MODE_PRIVATE);
    }

    /**
     * While true, the next keypad digit replaces the stake field's text instead of appending to
     * it; set again on focus, click, and when a number reaches two digits.
     */
    private boolean deveLimparAposta = true;

    private final List<RegistroTotoloto> novasApostasDestaSessao = new ArrayList<>();

    public static final class RegistroAdapter extends RecyclerView.Adapter<RegistroAdapter.RegistroViewHolder> {
        private final List<RegistroTotoloto> registros;
        private final Function1<RegistroTotoloto, Unit> onExcluirClick;

        public RegistroAdapter(List<RegistroTotoloto> registros, Function1<RegistroTotoloto, Unit> onExcluirClick) {
            this.registros = registros;
            this.onExcluirClick = onExcluirClick;
        }
        @Override
        public void onBindViewHolder(RegistroViewHolder holder, int position) {
            RegistroTotoloto registro = registros.get(position);
            holder.bind(registro);
            // Set on every bind because holders are recycled, so the captured record is always the
            // one now shown at this position.
            holder.getBtnExcluir()
                    .setOnClickListener(view -> this.onExcluirClick.invoke(registro));
        }
        @Override
        public RegistroViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.item_registro, parent, false);
            return new RegistroViewHolder(view);
        }
        @Override
        public int getItemCount() {
            return registros.size();
        }
        public final void adicionarRegistro(RegistroTotoloto registro) {
            // Inserting at index 0 keeps the list newest first, which carregarRegistros relies on
            // when it reads the most recent stake.
            registros.add(0, registro);
            notifyItemInserted(0);
        }

        public static final class RegistroViewHolder extends RecyclerView.ViewHolder {
            private final TextView txtNumero;
            private final TextView txtAposta;
            private final Button btnExcluir;
            public RegistroViewHolder(View itemView) {
                super(itemView);
                this.txtNumero = itemView.findViewById(R.id.textViewNumeroRegistro);
                this.txtAposta = itemView.findViewById(R.id.textViewApostaRegistro);
                this.btnExcluir = itemView.findViewById(R.id.btnExcluir);
            }

            public final void bind(RegistroTotoloto registro) {
                this.txtNumero.setText(registro.getNumero());
                // The int stake goes through String.valueOf because setText with an int would be
                // taken as a resource id.
                this.txtAposta.setText(String.valueOf(registro.getAposta()));
            }

            public final Button getBtnExcluir() {
                return this.btnExcluir;
            }
        }
    }
    private void atualizarSomaTotal() {
        int somaApostas = 0;
        for (RegistroTotoloto r : listaDeRegistros) {
            somaApostas += r.getAposta();
        }
        // For example, stakes 15 and 45 sum to 60, and 60 / 30.0 shows "Total: 2.00", using the
        // default locale's decimal separator.
        double total = somaApostas / 30.0;
        String texto = String.format(Locale.getDefault(), "Total: %.2f", total);
        tvTotal.setText(texto);
    }

    private void carregarRegistros() {
        // With no saved key, the list, the stake field and ultimaAposta are left untouched.
        String json = getSharedPref().getString("registros", null);
        if (json != null) {
            // The subclass keeps the generic element type that Gson needs to build
            // RegistroTotoloto objects instead of plain maps.
            Type listType = new RegistroListTypeToken().getType();
            List<RegistroTotoloto> loaded = gson.fromJson(json, listType);

            listaDeRegistros.clear();
            listaDeRegistros.addAll(loaded);

            if (!listaDeRegistros.isEmpty()) {
                // The list is stored newest first, so the last bet is read with first() and is the
                // most recent one.
                RegistroTotoloto ultimoRegistro = (RegistroTotoloto) CollectionsKt.first(listaDeRegistros);
                ultimaAposta = ultimoRegistro.getAposta();
                editTextApostaJogo.setText(String.valueOf(ultimaAposta));
            }

            // Needs the adapter to exist already, which is why onCreate creates it before calling
            // this method.
            adapter.notifyDataSetChanged();
        }
    }

    private final void configurarTeclado() {
        // Pairs each digit key's view id with the character it types.
        List<Pair<Integer, String>> teclas = CollectionsKt.listOf(new Pair<>(R.id.key_0, "0"),new Pair<>(R.id.key_1, "1"),new Pair<>(R.id.key_2, "2"),new Pair<>(R.id.key_3, "3"),new Pair<>(R.id.key_4, "4"),new Pair<>(R.id.key_5, "5"),new Pair<>(R.id.key_6, "6"),new Pair<>(R.id.key_7, "7"),new Pair<>(R.id.key_8, "8"),new Pair<>(R.id.key_9, "9"));

        for (Pair<Integer, String> tecla : teclas) {
            int id = tecla.getFirst();
            String valor = tecla.getSecond();

            Button botao = findViewById(id);
            botao.setOnClickListener(view -> {
                // The target is whatever has focus when the key is pressed; if that is not an
                // EditText, the press does nothing.
                View focus = getCurrentFocus();

                EditText editAtual = null;
                if (focus instanceof EditText) {
                    editAtual = (EditText) focus;
                }

                boolean isApostaEdit = editAtual != null &&
                        editAtual.equals(editTextApostaJogo);

                // The first digit typed into the bet field replaces its previous value
                if (isApostaEdit && deveLimparAposta) {
                    editAtual.setText(valor);
                    deveLimparAposta = false;
                } else {
                    if (editAtual != null) {
                        editAtual.append(valor);
                    }
                }

                if (editAtual != null) {
                    int len = editAtual.getText().length();
                    // setText and append can leave the cursor elsewhere, so it is moved to the end
                    // for the next digit.
                    editAtual.setSelection(len);
                }
            });
        }

        Button btnApagar = findViewById(R.id.key_del);
        btnApagar.setOnClickListener(view -> {
            View focus = getCurrentFocus();

            EditText editAtual = null;
            if (focus instanceof EditText) {
                editAtual = (EditText) focus;
            }

            String atual = String.valueOf(editAtual != null ? editAtual.getText() : null);

            // Removes only the last character; an empty field is left as it is.
            if (atual.length() > 0) {
                if (editAtual != null) {
                    String novoTexto = atual.substring(0, atual.length() - 1);
                    editAtual.setText(novoTexto);
                }
                if (editAtual != null) {
                    CharSequence texto = editAtual.getText();
                    int pos = texto != null ? texto.length() : 0;
                    editAtual.setSelection(pos);
                }
            }
        });

        Button btnGravar = findViewById(R.id.key_gravar);
        btnGravar.setOnClickListener(view -> {
            executarGravacao();
        });
    }

    private final void executarGravacao() {
        String inputNumero = editTextNumeroJogo.getText().toString();
        String inputAposta = editTextApostaJogo.getText().toString();
        int apostaValor;

        // An empty stake reuses the last one, and with none known the user is asked to type it.
        if (inputAposta.length() == 0) {
            Integer ultimo = ultimaAposta;

            if (ultimo == null) {
                Toast.makeText(this, "Digite o valor.", Toast.LENGTH_SHORT).show();
                return;
            }

            apostaValor = ultimo;
        } else {
            Integer apostaDigitada = StringsKt.toIntOrNull(inputAposta);
            // Text that does not parse as an int, such as a value beyond the int range, is ignored
            // without a message.
            if (apostaDigitada == null) {
                return;
            }
            apostaValor = apostaDigitada;
        }

        Integer numInt = StringsKt.toIntOrNull(inputNumero);
        if (numInt == null || numInt < 1 || numInt > 49) {
            Toast.makeText(this, "Número inválido (01-49).", Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, 25 passes, while 12 and 0 are rejected with the multiple-of-5 message.
        if (apostaValor > 0 && apostaValor % 5 == 0) {
            // Zero-pads to two digits, so 7 becomes "07", the same form as a number typed on the
            // keypad.
            String numeroFormatado = String.format("%02d", numInt);

            RegistroTotoloto novoRegistro = new RegistroTotoloto(numeroFormatado, apostaValor);

            // General settings live in "configuracoes", separate from the per-date preferences
            // holding the list.
            SharedPreferences prefs = getSharedPreferences("configuracoes", MODE_PRIVATE);
            String nomeUsuario = prefs.getString("nome_cliente", "Desconhecido");
            if (nomeUsuario == null) {
                nomeUsuario = "Desconhecido";
            }

            // Totoloto-specific settings fall back to the general ball settings
            int tarifa = prefs.getInt("tarifa_totoloto", 0);
            // Zero counts as unset here, so a Totoloto fee of 0 falls back to the ball fee, which
            // defaults to 30.
            if (tarifa == 0) {
                tarifa = prefs.getInt("tarifa_bola", 30);
            }

            float comissao = prefs.getFloat("comissao_totoloto", 0.0f);
            if (comissao == 0.0f) {
                comissao = prefs.getFloat("comissao_bola", 0.0f);
            }

            new SqlHelper(this).gravarApostaUnica(
                    "dbo.TbNumerosR49QB",
                    nomeUsuario,
                    numeroFormatado,
                    apostaValor,
                    tarifa,
                    comissao,
                    dataSelecionada
            );

            // This also adds to listaDeRegistros, since the adapter shares that list, so the save
            // below includes the new bet.
            adapter.adicionarRegistro(novoRegistro);
            recyclerViewRegistros.scrollToPosition(0);

            novasApostasDestaSessao.add(novoRegistro);

            ultimaAposta = apostaValor;

            salvarRegistros();
            atualizarSomaTotal();

            // Clearing the number triggers the text watcher with length 0, so focus stays on the
            // number field for the next entry.
            editTextNumeroJogo.getText().clear();
            editTextNumeroJogo.requestFocus();

            // The stake stays visible; because deveLimparAposta is set when the field regains
            // focus, the next typed digit replaces it.
            editTextApostaJogo.setText(String.valueOf(apostaValor));
        } else {
            Toast.makeText(this, "Aposta múltipla de 5.", Toast.LENGTH_SHORT).show();
        }
    }

    private final void excluirRegistro(RegistroTotoloto registro) {
        // Removes the first element equal to registro.
        listaDeRegistros.remove(registro);
        novasApostasDestaSessao.remove(registro);

        SharedPreferences prefs = getSharedPreferences("configuracoes", MODE_PRIVATE);
        String nomeUsuario = prefs.getString("nome_cliente", "Desconhecido");
        if (nomeUsuario == null) {
            nomeUsuario = "Desconhecido";
        }

        // Identifies the bet by user, number and the selected date.
        new SqlHelper(this).excluirAposta(
                "dbo.TbNumerosR49QB",
                nomeUsuario,
                registro.getNumero(),
                registro.getAposta(),
                dataSelecionada
        );

        salvarRegistros();
        atualizarSomaTotal();
        // A full refresh is used because the removed position is not tracked.
        adapter.notifyDataSetChanged();
    }

    private void salvarRegistros() {
        String json = gson.toJson(listaDeRegistros);
        // apply() writes in the background and does not report failure.
        getSharedPref().edit().putString("registros", json).apply();
    }
    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed() finishes the activity, or the caller
        // would not receive it.
        prepararResultadoESair();
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        int flag = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // Marks the window as not needing the input method, which, along with the keypad-only
        // fields below, keeps the system keyboard away.
        window.setFlags(flag, flag);

        setContentView(R.layout.activity_totoloto5);
        String intentValue = getIntent().getStringExtra("data_selecionada");
        if (intentValue == null) {
            intentValue = "";
        }

        // Must be assigned before carregarRegistros, which is the first access to the lazy
        // per-date preferences.
        this.dataSelecionada = intentValue;

        editTextNumeroJogo = findViewById(R.id.editTextNumeroJogo);
        editTextApostaJogo = findViewById(R.id.editTextApostaJogo);
        tvTotal = findViewById(R.id.tvTotalTotoloto5);
        recyclerViewRegistros = findViewById(R.id.recyclerViewRegistros);
        btnSair = findViewById(R.id.btnSair);

        // Input comes from the on-screen keypad only
        editTextNumeroJogo.setShowSoftInputOnFocus(false);
        editTextApostaJogo.setShowSoftInputOnFocus(false);
        editTextNumeroJogo.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextApostaJogo.setInputType(InputType.TYPE_CLASS_NUMBER);

        // A one-column grid lays the bets out as a single vertical list.
        recyclerViewRegistros.setLayoutManager(new GridLayoutManager(this, 1));

        adapter = new RegistroAdapter(listaDeRegistros, registro -> {
            excluirRegistro(registro);
            // The callback is a Kotlin Function1, so the lambda has to return Unit.INSTANCE.
            return Unit.INSTANCE;
        });

        recyclerViewRegistros.setAdapter(adapter);

        // Order matters: the fields and adapter must exist before loading, and the total is
        // computed from the loaded list.
        carregarRegistros();
        atualizarSomaTotal();
        configurarTeclado();

        // Focus goes to the number field 150 ms after onCreate instead of immediately.
        editTextNumeroJogo.postDelayed(() -> {
            editTextNumeroJogo.requestFocus();
        }, 150L);

        editTextNumeroJogo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    // A complete two-digit number moves the focus to the bet field
                    if (s.length() == 2) {
                        deveLimparAposta = true;
                        editTextApostaJogo.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        editTextApostaJogo.setOnFocusChangeListener((v, hasFocus) -> {
            // Entering the stake field by any means arms the replace-on-first-digit behavior.
            if (hasFocus) {
                deveLimparAposta = true;
            }
        });

        editTextApostaJogo.setOnClickListener(v -> {
            deveLimparAposta = true;
        });

        btnSair.setOnClickListener(v -> {
            // The exit button reuses the back path, so the per-number result is set in both cases.
            onBackPressed();
        });
    }

    private final void prepararResultadoESair() {
        Intent resultIntent = new Intent();

        // A LinkedHashMap keeps numbers in the order first seen in the newest-first list.
        Map<String, List<RegistroTotoloto>> agrupado = new LinkedHashMap<>();
        for (RegistroTotoloto registro : listaDeRegistros) {
            String numero = registro.getNumero();
            List<RegistroTotoloto> grupo = agrupado.get(numero);
            if (grupo == null) {
                grupo = new ArrayList<>();
                agrupado.put(numero, grupo);
            }
            grupo.add(registro);
        }
        // For example, ("07",10), ("12",5) and ("07",20) give {"07":30,"12":5}, which is
        // serialized below.
        Map<String, Integer> somado = new LinkedHashMap<>(MapsKt.mapCapacity(agrupado.size()));
        for (Map.Entry<String, List<RegistroTotoloto>> entry : agrupado.entrySet()) {
            String numero = entry.getKey();
            List<RegistroTotoloto> registrosNesteNumero = entry.getValue();

            int totalJogo = 0;
            for (RegistroTotoloto registro : registrosNesteNumero) {
                totalJogo += registro.getAposta();
            }

            somado.put(numero, totalJogo);
        }

        String jsonFinal = gson.toJson(somado);

        resultIntent.putExtra("apostasTotoloto5", jsonFinal);
        // The caller reads the per-number totals from the "apostasTotoloto5" extra.
        setResult(RESULT_OK, resultIntent);
    }
}
