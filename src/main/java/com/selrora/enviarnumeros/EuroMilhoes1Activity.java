/*
 * Lets the user enter numbers from 1 to 50 with bets for one date on an on-screen keypad, storing
 * each number as a two-digit string and sending every save or delete through SqlHelper to
 * "dbo.TbNumerosR50". Only the record list is persisted, as JSON under "registros" in a
 * preferences file named after the date, so dataSelecionada must be set in onCreate before the
 * first getSharedPref call. The list is handed to the adapter nested in EuroMilhoes5Activity, so
 * it is changed in place, and the adapter must exist before the records load. On leaving, the
 * per-number totals are rebuilt from the list and returned as JSON under "apostasEuroMilhoes1".
 */
package com.selrora.enviarnumeros;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * EuroMilhões 1: records the numbers (01-50) and bets of one selected date, as
 * EuroMilhoes5Activity does, and returns the per-number totals to the caller when it closes.
 */
public final class EuroMilhoes1Activity extends AppCompatActivity {
  private EditText editTextNumeroJogo, editTextApostaJogo;
  private TextView tvTotal;
  private RecyclerView recyclerViewRegistros;
  private EuroMilhoes5Activity.RegistroAdapter adapter;
  private final List<RegistroEuroMilhoes> listaDeRegistros = new ArrayList<>();
  private final Gson gson = new Gson();
  // One preferences file per selected date, opened once onCreate has read the date
  private final Lazy<SharedPreferences> sharedPrefDelegate = LazyKt.lazy(
      () -> getSharedPreferences("euromilhoes1_" + this.dataSelecionada, MODE_PRIVATE));
  /**
   * Read from the intent in onCreate; empty when no date was passed.
   */
  private String dataSelecionada = "";
  /**
   * Default bet for an empty bet field: the newest loaded record's bet or the last one saved; null
   * until either exists.
   */
  private Integer ultimaAposta = null;
  /**
   * When true, the next digit key in the bet field replaces its text instead of appending.
   */
  private boolean deveLimparAposta = true;

  private SharedPreferences getSharedPref() {
    return this.sharedPrefDelegate.getValue();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only the on-screen keypad types into the fields.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    setContentView(R.layout.activity_euro_milhoes1);
    String stringExtra = getIntent().getStringExtra("data_selecionada");
    // Must be set before carregarRegistros opens the preferences, because the lazy file name reads
    // it only once.
    this.dataSelecionada = (stringExtra == null ? "" : stringExtra);
    this.editTextNumeroJogo = findViewById(R.id.editTextNumeroJogo);
    this.editTextApostaJogo = findViewById(R.id.editTextApostaJogo);
    this.tvTotal = findViewById(R.id.tvTotalEuro1);
    this.recyclerViewRegistros = findViewById(R.id.recyclerViewRegistros);
    editTextNumeroJogo.setShowSoftInputOnFocus(false);
    editTextApostaJogo.setShowSoftInputOnFocus(false);
    editTextNumeroJogo.setInputType(InputType.TYPE_CLASS_NUMBER);
    editTextApostaJogo.setInputType(InputType.TYPE_CLASS_NUMBER);
    // Records are shown two per row.
    this.recyclerViewRegistros.setLayoutManager(new GridLayoutManager(this, 2));
    this.adapter = new EuroMilhoes5Activity.RegistroAdapter(this.listaDeRegistros, (registro) -> {
      this.excluirRegistro(registro);
      return Unit.INSTANCE;
    });
    this.recyclerViewRegistros.setAdapter(adapter);
    // Runs after the adapter is set, since it notifies the adapter and may prefill the bet field.
    this.carregarRegistros();
    this.atualizarSomaTotal();
    this.configurarTeclado();
    editTextNumeroJogo.postDelayed(() -> editTextNumeroJogo.requestFocus(), 150L);
    editTextNumeroJogo.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Two digits typed: move on to the bet field
        if (s != null && s.length() == 2) {
          // Arms replacement so the next digit overwrites the prefilled bet.
          EuroMilhoes1Activity.this.deveLimparAposta = true;
          editTextApostaJogo.requestFocus();
        }
      }
      @Override
      public void afterTextChanged(Editable s) {}
    });
    // Gaining focus or a tap re-arms replacement of the bet.
    editTextApostaJogo.setOnFocusChangeListener((v, hasFocus) -> {
      if (hasFocus) this.deveLimparAposta = true;
    });
    editTextApostaJogo.setOnClickListener((v) -> this.deveLimparAposta = true);
    findViewById(R.id.btnSair).setOnClickListener((v) -> this.onBackPressed());
  }

  private void configurarTeclado() {
    int[] teclas = { R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9 };
    for (int i = 0; i < teclas.length; i++) {
      // Key i types digit i, so teclas must stay in 0-9 order.
      final String value = String.valueOf(i);
      findViewById(teclas[i]).setOnClickListener((v) -> {
        View focusedEdit = this.getCurrentFocus();
        EditText currentEdit = (focusedEdit instanceof EditText) ? (EditText) focusedEdit : null;
        // The first digit after focusing the bet field replaces its previous value
        if (currentEdit == this.editTextApostaJogo && this.deveLimparAposta) {
          currentEdit.setText(value);
          this.deveLimparAposta = false;
        } else if (currentEdit != null) {
          currentEdit.append(value);
        }
        // The caret is moved to the end so the next key acts on the last digit.
        if (currentEdit != null) currentEdit.setSelection(currentEdit.getText().length());
      });
    }
    findViewById(R.id.key_del).setOnClickListener((v) -> {
      View focusedEdit = this.getCurrentFocus();
      if (focusedEdit instanceof EditText) {
        EditText currentEdit = (EditText) focusedEdit;
        String current = currentEdit.getText().toString();
        // Deleting in an empty field does nothing; otherwise the last character is removed.
        if (!current.isEmpty()) {
          currentEdit.setText(current.substring(0, current.length() - 1));
          currentEdit.setSelection(currentEdit.getText().length());
        }
      }
    });
    findViewById(R.id.key_gravar).setOnClickListener((v) -> this.executarGravacao());
  }

  private void executarGravacao() {
    String numStr = this.editTextNumeroJogo.getText().toString();
    String apostaStr = this.editTextApostaJogo.getText().toString();
    // An empty bet field reuses the last saved bet.
    Integer aposta = (apostaStr.isEmpty() ? this.ultimaAposta : StringsKt.toIntOrNull(apostaStr));
    // Two null cases: an empty field with no last bet shows a prompt, while text that does not
    // parse as an int returns silently.
    if (aposta == null) {
      if (apostaStr.isEmpty()) {
        Toast.makeText(this, "Digite o valor.", Toast.LENGTH_SHORT).show();
      }
      return;
    }
    Integer intOrNull = StringsKt.toIntOrNull(numStr);
    // Leading zeros are accepted: "7", "07" and "007" all parse to 7, while "0", "00" and "51" are
    // rejected.
    if (intOrNull == null || intOrNull < 1 || intOrNull > 50) {
      Toast.makeText(this, "Número inválido (01-50).", Toast.LENGTH_SHORT).show();
      return;
    }
    // Checked after the number, so an invalid number is reported first.
    if (aposta <= 0 || (aposta % 5) != 0) {
      Toast.makeText(this, "Aposta múltipla de 5.", Toast.LENGTH_SHORT).show();
      return;
    }
    // Stored zero-padded, e.g. 7 becomes "07", so each number has a single key in the returned
    // totals.
    String numero = String.format("%02d", intOrNull);
    SharedPreferences prefs = getSharedPreferences("configuracoes", MODE_PRIVATE);
    String nomeSalvo = prefs.getString("nome_cliente", "Desconhecido");
    String nomeCliente = (nomeSalvo == null ? "Desconhecido" : nomeSalvo);
    // Totoloto settings take precedence; fall back to the ball settings when unset
    int tarifaTotoloto = prefs.getInt("tarifa_totoloto", 0);
    // Example: with tarifa_totoloto unset (0) and tarifa_bola unset the rate is 30; a stored
    // tarifa_totoloto of 40 is used whatever tarifa_bola holds.
    int tarifa = (tarifaTotoloto == 0 ? prefs.getInt("tarifa_bola", 30) : tarifaTotoloto);
    float comissaoTotoloto = prefs.getFloat("comissao_totoloto", 0.0F);
    float comissao = (comissaoTotoloto == 0.0F ? prefs.getFloat("comissao_bola", 0.0F) : comissaoTotoloto);
    // The database insert goes out before the local list and file change.
    new SqlHelper(this).gravarApostaUnica("dbo.TbNumerosR50", nomeCliente, numero, aposta, tarifa, comissao, dataSelecionada);
    // Newest first, at index 0 of the shared list.
    this.adapter.adicionarRegistro(new RegistroEuroMilhoes(numero, aposta));
    this.recyclerViewRegistros.scrollToPosition(0);
    // The saved bet becomes the fallback for an empty bet field and is also written back into it
    // below.
    this.ultimaAposta = aposta;
    this.salvarRegistros();
    this.atualizarSomaTotal();
    // The number field is cleared and refocused, and the bet stays as the default for the next
    // entry.
    this.editTextNumeroJogo.getText().clear();
    this.editTextNumeroJogo.requestFocus();
    this.editTextApostaJogo.setText(String.valueOf(aposta));
  }

  private void excluirRegistro(RegistroEuroMilhoes registro) {
    // Registro defines no equals, so remove matches this exact object in the list.
    this.listaDeRegistros.remove(registro);
    String nomeSalvo = getSharedPreferences("configuracoes", MODE_PRIVATE).getString("nome_cliente", "Desconhecido");
    String nomeCliente = (nomeSalvo != null ? nomeSalvo : "Desconhecido");
    // The delete is identified by table, client, number, bet and date; ultimaAposta is left
    // unchanged.
    new SqlHelper(this).excluirAposta("dbo.TbNumerosR50", nomeCliente, registro.getNumero(), registro.getAposta(), dataSelecionada);
    this.salvarRegistros();
    this.atualizarSomaTotal();
    // The whole list is redrawn, since the removal did not go through the adapter.
    this.adapter.notifyDataSetChanged();
  }

  private void salvarRegistros() {
    this.getSharedPref().edit().putString("registros", this.gson.toJson(this.listaDeRegistros)).apply();
  }

  private void carregarRegistros() {
    String json = this.getSharedPref().getString("registros", null);
    if (json != null) {
      List<RegistroEuroMilhoes> temp = this.gson.fromJson(json, new RegistroEuroMilhoesListTypeToken().getType());
      // Loaded records replace the contents in place, so the adapter's reference to the list stays
      // valid.
      this.listaDeRegistros.clear();
      this.listaDeRegistros.addAll(temp);
      if (!this.listaDeRegistros.isEmpty()) {
        // Index 0 holds the newest record, so its bet becomes the default; an empty list leaves
        // ultimaAposta null.
        this.ultimaAposta = CollectionsKt.first(this.listaDeRegistros).getAposta();
        this.editTextApostaJogo.setText(String.valueOf(this.ultimaAposta));
      }
      this.adapter.notifyDataSetChanged();
    }
  }

  private void atualizarSomaTotal() {
    int t = 0;
    for (RegistroEuroMilhoes registro : this.listaDeRegistros) {
      t += registro.getAposta();
    }
    // Example: bets 15 and 45 sum to 60, and 60 / 30.0 shows "Total: 2.00" in the default locale's
    // format.
    this.tvTotal.setText(String.format(Locale.getDefault(), "Total: %.2f", t / 30.0));
  }

  @Override
  public void onBackPressed() {
    // The totals per number, set before super.onBackPressed finishes the activity.
    Map<String, Integer> somatorio = new LinkedHashMap<>();
    for (RegistroEuroMilhoes registro : this.listaDeRegistros) {
      // Example: ("07",5), ("12",10), ("07",15) give {"07":20,"12":10}; the padding in
      // executarGravacao keeps "7" and "07" from becoming separate keys.
      somatorio.put(registro.getNumero(), somatorio.getOrDefault(registro.getNumero(), 0) + registro.getAposta());
    }
    this.setResult(Activity.RESULT_OK, new Intent().putExtra("apostasEuroMilhoes1", this.gson.toJson(somatorio)));
    super.onBackPressed();
  }
}
