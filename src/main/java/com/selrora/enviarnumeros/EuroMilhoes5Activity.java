/*
 * Collects bets, each a number from 01 to 50 with a stake that must be a positive multiple of 5,
 * typed through the layout's own digit keys instead of the system keyboard. Each accepted bet is
 * written to a SqlHelper table and prepended to listaDeRegistros, a list this class shares with
 * RegistroAdapter. The whole list is then saved as JSON in a preferences file named after the date
 * passed in the launching intent. Deleting a bet removes it from the list, the database and that
 * saved copy. The total is recomputed after every change, and on back the stakes are summed per
 * number and returned as JSON in the activity result.
 */
package com.selrora.enviarnumeros;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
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

public final class EuroMilhoes5Activity extends AppCompatActivity {
  private EditText editTextNumeroJogo, editTextApostaJogo;
  private TextView tvTotal;
  private RecyclerView recyclerViewRegistros;
  private Button btnSair;
  private RegistroAdapter adapter;
  private final List<RegistroEuroMilhoes> listaDeRegistros = new ArrayList();
  private final List<RegistroEuroMilhoes> novasApostasDestaSessao = new ArrayList();
  private final Gson gson = new Gson();
  // One preferences file per selected date
  private final Lazy<SharedPreferences> sharedPrefDelegate = LazyKt.lazy(
      () -> getSharedPreferences("euromilhoes5_" + this.dataSelecionada, MODE_PRIVATE));
  /**
   * Must be set from the intent before getSharedPref is first called, because the lazy delegate
   * builds the file name only once; in onCreate, carregarRegistros is the first caller and runs
   * after this field is assigned.
   */
  private String dataSelecionada = "";
  private Integer ultimaAposta = null;
  private boolean deveLimparAposta = true;

  private final SharedPreferences getSharedPref() {
    return this.sharedPrefDelegate.getValue();
  }

  @Override 
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    setContentView(R.layout.activity_euro_milhoes5);
    String stringExtra = getIntent().getStringExtra("data_selecionada");
    this.dataSelecionada = (stringExtra == null ? "" : stringExtra);
    this.editTextNumeroJogo = (EditText)findViewById(R.id.editTextNumeroJogo);
    this.editTextApostaJogo = (EditText)findViewById(R.id.editTextApostaJogo);
    this.tvTotal = (TextView)findViewById(R.id.tvTotalEuro5);
    this.recyclerViewRegistros = (RecyclerView)findViewById(R.id.recyclerViewRegistros);
    this.btnSair = (Button)findViewById(R.id.btnSair);
    // With the soft keyboard suppressed, digits reach both fields only through the keypad buttons
    // wired in configurarTeclado.
    editTextNumeroJogo.setShowSoftInputOnFocus(false);
    editTextApostaJogo.setShowSoftInputOnFocus(false);
    editTextNumeroJogo.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    editTextApostaJogo.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    this.recyclerViewRegistros.setLayoutManager(new GridLayoutManager(this, 2));
    // The adapter gets this same listaDeRegistros instance, so its insertions and this class's
    // removals act on one list; the delete callback routes back to excluirRegistro.
    RegistroAdapter adapter = new RegistroAdapter(this.listaDeRegistros, (registro) -> {
          this.excluirRegistro(registro);
          return Unit.INSTANCE;
        });
    this.adapter = adapter;
    this.recyclerViewRegistros.setAdapter(adapter);
    // Order matters: carregarRegistros needs the adapter and the bet field already set up, and the
    // total must be computed from the loaded list.
    this.carregarRegistros();
    this.atualizarSomaTotal();
    this.configurarTeclado();
    // Focus is requested after a short delay rather than immediately, so the number field holds
    // the cursor once the screen opens.
    editTextNumeroJogo.postDelayed(() -> {
    editTextNumeroJogo.requestFocus();
  }, 150L);
    editTextNumeroJogo.addTextChangedListener(new TextWatcher() {
      @Override 
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override 
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Two digits typed: move on to the bet field
        if (s != null && s.length() == 2) {
          EuroMilhoes5Activity.this.deveLimparAposta = true;
          editTextApostaJogo.requestFocus();
        }
      }
      @Override 
      public void afterTextChanged(Editable s) {}
    });
    // Entering the bet field again, by focus or by tap, re-arms replacement, so the next keypad
    // digit overwrites the carried-over stake instead of appending to it.
    editTextApostaJogo.setOnFocusChangeListener((v, hasFocus) -> {
    if (hasFocus) {
      this.deveLimparAposta = true;
    }
  });
    editTextApostaJogo.setOnClickListener((v) -> {
    this.deveLimparAposta = true;
  });
    btnSair.setOnClickListener((v) -> {
    this.onBackPressed();
  });
  }

  private final void configurarTeclado() {
    List<Pair<Integer, String>> teclas = CollectionsKt.listOf(new Pair<>(R.id.key_0, "0"), new Pair<>(R.id.key_1, "1"), new Pair<>(R.id.key_2, "2"), new Pair<>(R.id.key_3, "3"), new Pair<>(R.id.key_4, "4"), new Pair<>(R.id.key_5, "5"), new Pair<>(R.id.key_6, "6"), new Pair<>(R.id.key_7, "7"), new Pair<>(R.id.key_8, "8"), new Pair<>(R.id.key_9, "9"));
    for (final Pair<Integer, String> par : teclas) {
      final String value = par.getSecond();
      // par.getFirst() is the button's view id and par.getSecond() is the digit it types.
      Button btn = (Button)findViewById(par.getFirst());
      btn.setOnClickListener((v) -> {
        // The keypad serves whichever EditText has focus; with no focused EditText a key press
        // changes nothing.
        View focusedEdit = this.getCurrentFocus();
        EditText currentEdit = (focusedEdit instanceof EditText) ? (EditText)focusedEdit : null;
        // The first digit after focusing the bet field replaces its previous value
        if (currentEdit == this.editTextApostaJogo && this.deveLimparAposta) {
          currentEdit.setText(value);
          this.deveLimparAposta = false;
        } else if (currentEdit != null) {
          currentEdit.append(value);
        }
        if (currentEdit != null) {
          currentEdit.setSelection(currentEdit.getText().length());
        }
      }
      );
    }
    // Removes the last character of the focused field and keeps the cursor at the end; an empty
    // field or no focused EditText is left unchanged.
    findViewById(R.id.key_del).setOnClickListener((v) -> {
    View focusedEdit = this.getCurrentFocus();
    EditText currentEdit = (focusedEdit instanceof EditText) ? (EditText)focusedEdit : null;
    String current = String.valueOf(currentEdit != null ? currentEdit.getText() : null);
    if (current.length() > 0) {
      if (currentEdit != null) {
        currentEdit.setText(current.substring(0, current.length() - 1));
      }
      if (currentEdit != null) {
        String textoAtual = String.valueOf(currentEdit.getText());
        currentEdit.setSelection(textoAtual.length());
      }
    }
  }
  );
    findViewById(R.id.key_gravar).setOnClickListener((v) -> {
    this.executarGravacao();
  });
  }

  private final void executarGravacao() {
    String numStr = this.editTextNumeroJogo.getText().toString();
    String apostaStr = this.editTextApostaJogo.getText().toString();
    // An empty bet field reuses the previous stake, e.g. "" with ultimaAposta 10 gives 10; text
    // that does not parse gives null and returns with no toast, since the toast is shown only when
    // the field is empty.
    Integer aposta = (apostaStr.isEmpty() ? this.ultimaAposta : StringsKt.toIntOrNull(apostaStr));
    if (aposta == null) {
      if (apostaStr.isEmpty()) {
        android.widget.Toast.makeText(this, "Digite o valor.", android.widget.Toast.LENGTH_SHORT).show();
      }
      return;
    }
    Integer intOrNull = StringsKt.toIntOrNull(numStr);
    // Checks the parsed value rather than the text, so "7" and "07" both pass and become "07"
    // below, while "0" or "51" are rejected.
    if (intOrNull == null || intOrNull < 1 || intOrNull > 50) {
      android.widget.Toast.makeText(this, "Número inválido (01-50).", android.widget.Toast.LENGTH_SHORT).show();
      return;
    }
    // For example 15 passes, while 12 and 0 are rejected.
    if (aposta <= 0 || (aposta % 5) != 0) {
      android.widget.Toast.makeText(this, "Aposta múltipla de 5.", android.widget.Toast.LENGTH_SHORT).show();
      return;
    }
    String numeroFormatado = String.format("%02d", intOrNull);
    RegistroEuroMilhoes novoRegistro = new RegistroEuroMilhoes(numeroFormatado, aposta);
    android.content.SharedPreferences prefs = getSharedPreferences("configuracoes", android.content.Context.MODE_PRIVATE);
    String nomeSalvo = prefs.getString("nome_cliente", "Desconhecido");
    String nomeCliente = (nomeSalvo == null ? "Desconhecido" : nomeSalvo);
    // Totoloto settings take precedence; fall back to the ball settings when unset
    int tarifaTotoloto = prefs.getInt("tarifa_totoloto", 0);
    // A stored 0 counts as unset: with tarifa_totoloto at 0 and no tarifa_bola saved, tarifa
    // becomes 30.
    int tarifa = (tarifaTotoloto == 0 ? prefs.getInt("tarifa_bola", 30) : tarifaTotoloto);
    float comissaoTotoloto = prefs.getFloat("comissao_totoloto", 0.0F);
    float comissao = (comissaoTotoloto == 0.0F ? prefs.getFloat("comissao_bola", 0.0F) : comissaoTotoloto);
    // The database write comes before any local change, carrying the resolved client name, tariff,
    // commission and the date received at launch.
    new SqlHelper(this).gravarApostaUnica("dbo.TbNumerosR50QB", nomeCliente, numeroFormatado, aposta, tarifa, comissao, dataSelecionada);
    // Inserting at position 0 keeps the list newest first, which carregarRegistros relies on when
    // it restores ultimaAposta.
    this.adapter.adicionarRegistro(novoRegistro);
    this.recyclerViewRegistros.scrollToPosition(0);
    this.novasApostasDestaSessao.add(novoRegistro);
    this.ultimaAposta = aposta;
    this.salvarRegistros();
    this.atualizarSomaTotal();
    this.editTextNumeroJogo.getText().clear();
    this.editTextNumeroJogo.requestFocus();
    // The field is refilled with the stake just used so the next bet can repeat it; the first
    // keypad digit typed there replaces it.
    this.editTextApostaJogo.setText(String.valueOf(aposta));
  }

  private final void excluirRegistro(RegistroEuroMilhoes registro) {
    // List.remove drops the first element equal to registro from each list; the position is not
    // known, so the adapter is refreshed in full at the end.
    this.listaDeRegistros.remove(registro);
    this.novasApostasDestaSessao.remove(registro);
    String nomeSalvo = getSharedPreferences("configuracoes", android.content.Context.MODE_PRIVATE).getString("nome_cliente", "Desconhecido");
    String nomeCliente = (nomeSalvo != null ? nomeSalvo : "Desconhecido");
    // Deletes by client, number and draw date, so these three values identify the row.
    new SqlHelper(this).excluirAposta("dbo.TbNumerosR50QB", nomeCliente, registro.getNumero(), registro.getAposta(), dataSelecionada);
    this.salvarRegistros();
    this.atualizarSomaTotal();
    this.adapter.notifyDataSetChanged();
  }

  private final void salvarRegistros() {
    // Saves the entire list each time, so the saved copy always mirrors the in-memory list after
    // an add or delete.
    this.getSharedPref().edit().putString("registros", this.gson.toJson(this.listaDeRegistros)).apply();
  }

  private final void carregarRegistros() {
    // A null result means nothing has been saved for this date yet, and the list stays empty.
    String json = this.getSharedPref().getString("registros", null);
    if (json != null) {
      Type lista = new RegistroEuroMilhoesListTypeToken().getType();
      List<RegistroEuroMilhoes> temp = this.gson.fromJson(json, lista);
      this.listaDeRegistros.clear();
      this.listaDeRegistros.addAll(temp);
      if (!this.listaDeRegistros.isEmpty()) {
        // The list is newest first, so the first element is the most recent record.
        this.ultimaAposta = ((RegistroEuroMilhoes) CollectionsKt.first(this.listaDeRegistros)).getAposta();
        this.editTextApostaJogo.setText(String.valueOf(this.ultimaAposta));
      }
      this.adapter.notifyDataSetChanged();
    }
  }

  private final void atualizarSomaTotal() {
    int t;
    t = 0;
    for (RegistroEuroMilhoes registro : this.listaDeRegistros) {
      t += registro.getAposta();
    }
    // The summed stakes are divided by 30, e.g. bets of 15 and 30 give 45 / 30 = 1.50, formatted
    // with two decimals in the default locale.
    double total = t / 30.0;
    this.tvTotal.setText(String.format(java.util.Locale.getDefault(), "Total: %.2f", total));
  }

  @Override 
  public void onBackPressed() {
    // The result has to be set before super.onBackPressed finishes the activity, so the caller
    // receives it.
    this.prepararResultadoESair();
    super.onBackPressed();
  }

  // Sums the bets per number and returns them as JSON in the result intent
  private final void prepararResultadoESair() {
    Intent resultadoIntent = new Intent();
    // LinkedHashMap keeps numbers in first-seen order, i.e. by each number's newest bet; "07":10,
    // "12":5, "07":15 groups into {"07":[10,15], "12":[5]}.
    Map<String, List<RegistroEuroMilhoes>> apostasPorNumero = new LinkedHashMap<>();
    for (RegistroEuroMilhoes registro : this.listaDeRegistros) {
      String numero = registro.getNumero();
      List<RegistroEuroMilhoes> grupo = apostasPorNumero.get(numero);
      if (grupo == null) {
        grupo = new ArrayList<>();
        apostasPorNumero.put(numero, grupo);
      }
      grupo.add(registro);
    }
    // Sized for the number of groups, so the sums for the example above become {"07":25, "12":5}.
    Map<String, Integer> somatorio = new LinkedHashMap<>(MapsKt.mapCapacity(apostasPorNumero.size()));
    for (Map.Entry<String, List<RegistroEuroMilhoes>> entry : apostasPorNumero.entrySet()) {
      int soma = 0;
      for (RegistroEuroMilhoes registro : entry.getValue()) {
        soma += registro.getAposta();
      }
      somatorio.put(entry.getKey(), soma);
    }
    resultadoIntent.putExtra("apostasEuromilhoes5", this.gson.toJson(somatorio));
    this.setResult(Activity.RESULT_OK, resultadoIntent);
  }

  /**
   * Shows the activity's list in place, not a copy, and calls back into the activity with the
   * record whose delete button was pressed.
   */
  public static final class RegistroAdapter extends RecyclerView.Adapter<RegistroAdapter.RegistroViewHolder> {
    private final List<RegistroEuroMilhoes> registros;
    private final Function1<RegistroEuroMilhoes, Unit> onExcluirClick;

    public RegistroAdapter(List<RegistroEuroMilhoes> registros, Function1<RegistroEuroMilhoes, Unit> onExcluirClick) {
      this.registros = registros;
      this.onExcluirClick = onExcluirClick;
    }

    public static final class RegistroViewHolder extends RecyclerView.ViewHolder {
      private final TextView txtNumero, txtAposta;
      private final Button btnExcluir;

      public RegistroViewHolder(View view) {
        super(view);
        this.txtNumero = (TextView)view.findViewById(R.id.textViewNumeroRegistro);
        this.txtAposta = (TextView)view.findViewById(R.id.textViewApostaRegistro);
        this.btnExcluir = (Button)view.findViewById(R.id.btnExcluir);
      }

      public final void bind(RegistroEuroMilhoes registro) {
        this.txtNumero.setText(registro.getNumero());
        this.txtAposta.setText(String.valueOf(registro.getAposta()));
      }

      public final Button getBtnExcluir() {
        return this.btnExcluir;
      }
    }

    @Override 
    public RegistroViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_registro, parent, false);
      return new RegistroViewHolder(view);
    }

    @Override 
    public void onBindViewHolder(RegistroViewHolder holder, int position) {
      RegistroEuroMilhoes item = this.registros.get(position);
      holder.bind(item);
      // The listener is replaced on every bind so a recycled holder deletes the record it
      // currently shows.
      holder.getBtnExcluir().setOnClickListener((v) -> {
      this.onExcluirClick.invoke(item);
    });
    }

    @Override 
    public int getItemCount() {
      return this.registros.size();
    }

    public final void adicionarRegistro(RegistroEuroMilhoes registro) {
      // Prepends to the shared list and announces only that one insertion, so existing rows are
      // not rebound.
      this.registros.add(0, registro);
      this.notifyItemInserted(0);
    }
  }
}
