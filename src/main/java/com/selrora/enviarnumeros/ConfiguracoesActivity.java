/*
 * A settings screen that loads a client name, an email, three commission values and a
 * keyboard-hiding flag from the "configuracoes" preferences into its fields, then writes them back
 * and closes when the save button is pressed. A second button asks for confirmation, then deletes
 * preference files whose names end in an underscore, a yyyy-MM-dd date and .xml when that date
 * falls more than seven days back. Both paths report their outcome with a toast.
 */
package com.selrora.enviarnumeros;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public final class ConfiguracoesActivity extends AppCompatActivity {
    private static final void onConfirmClearHistory(ConfiguracoesActivity activity, DialogInterface dialogInterface, int which) {
        activity.limparRegistrosAntigos();
    }

    private static final void onClearHistoryClick(ConfiguracoesActivity activity, View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Limpar Hist\u00f3rico Antigo");
        dialogBuilder.setMessage("Tem a certeza que deseja apagar todos os registos com mais de 7 dias? Esta a\u00E7\u00E3o n\u00E3o pode ser desfeita.");
        // Only the positive button runs the cleanup; the negative button has no listener, so it
        // just dismisses the dialog.
        dialogBuilder.setPositiveButton("Sim, Apagar", (dialog, which) -> onConfirmClearHistory(activity, dialog, which));
        dialogBuilder.setNegativeButton("Cancelar", null);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.create().show();
    }

    /**
     * Works on the app's shared_prefs directory directly, because each SharedPreferences name is
     * stored there as an XML file, and matches the date from the file name, not the file's
     * modification time.
     */
    private final void limparRegistrosAntigos() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // The cutoff keeps the current time of day while parsed file dates are at midnight, so a
        // file dated exactly seven days ago is normally before the cutoff and is deleted.
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        Date limiteData = calendar.getTime();
        File file = new File(getApplicationInfo().dataDir, "shared_prefs");
        int apagados = 0;
        if (file.exists() && file.isDirectory()) {
            File[] ficheiros = file.listFiles();
            if (ficheiros != null) {
                // The greedy .* makes group 1 the last underscore-date before ".xml" when a name
                // holds more than one date.
                String padrao = ".*_(\\d{4}-\\d{2}-\\d{2})\\.xml";
                for (File ficheiro : ficheiros) {
                    Pattern pattern = Pattern.compile(padrao);
                    String nome = ficheiro.getName();
                    Matcher localizar = pattern.matcher(nome);
                    // find only needs the pattern somewhere in the name, not a match of the whole
                    // name.
                    if (localizar.find(0)) {
                        String dataStr = localizar.group(1);
                        try {
                            // SimpleDateFormat is lenient by default, so an impossible month or
                            // day rolls over into a real date instead of throwing.
                            Date dataArquivo = dateFormat.parse(dataStr);
                            if (dataArquivo != null && dataArquivo.before(limiteData)) {
                                // A failed delete is neither counted nor logged, so the toast
                                // reports only files actually removed.
                                boolean apagado = ficheiro.delete();
                                if (apagado) {
                                    apagados++;
                                }
                            }
                        } catch (Exception e) {
                            // A bad date is logged and that file is skipped; the loop goes on with
                            // the rest.
                            Log.e("LIMPEZA", "Erro ao processar ficheiro: ".concat(nome));
                        }
                    }
                }
            }
        }
        Toast.makeText(this, "Limpeza conclu\u00EDda! " + apagados + " registos removidos.", Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts a comma as the decimal separator, so "2,5" becomes 2.5; empty or unparseable text
     * gives 0.
     */
    private static final float parseValue(EditText editText) {
        String text = editText.getText().toString().replace(",", ".");
        Float value = StringsKt.toFloatOrNull(text);
        if (value != null) {
            return value.floatValue();
        }
        return 0.0f;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.layout.activity_configuracoes);
        EditText etNome = (EditText) findViewById(ResourceIds.id.editNomeCliente);
        EditText etComDezena = (EditText) findViewById(ResourceIds.id.editComDezena);
        EditText etComCentena = (EditText) findViewById(ResourceIds.id.editComCentena);
        EditText etComBola = (EditText) findViewById(ResourceIds.id.editComBola);
        EditText etEmail = (EditText) findViewById(ResourceIds.id.editEmailCliente);
        CheckBox checkBox = (CheckBox) findViewById(ResourceIds.id.checkEscondeTeclas);
        Button btnSalvar = (Button) findViewById(ResourceIds.id.btnGuardarConfig);
        Button btnLimpar = (Button) findViewById(ResourceIds.id.btnLimparHistorico);
        // Other activities must read the same file name and keys.
        SharedPreferences prefs = getSharedPreferences("configuracoes", MODE_PRIVATE);
        etNome.setText(prefs.getString("nome_cliente", ""));
        // Stored floats are shown through String.valueOf, so an unset commission appears as "0.0".
        etComDezena.setText(String.valueOf(prefs.getFloat("comissao_dezena", 0.0f)));
        etComCentena.setText(String.valueOf(prefs.getFloat("comissao_centena", 0.0f)));
        etComBola.setText(String.valueOf(prefs.getFloat("comissao_bola", 0.0f)));
        etEmail.setText(prefs.getString("email_cliente", ""));
        // The flag defaults to checked until a value has been saved.
        checkBox.setChecked(prefs.getBoolean("esconde_teclas", true));
        btnLimpar.setOnClickListener(view -> onClearHistoryClick(this, view));
        btnSalvar.setOnClickListener(view -> {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("nome_cliente", etNome.getText().toString());
                // The email is trimmed but the name is stored exactly as typed.
                editor.putString("email_cliente", StringsKt.trim(etEmail.getText().
                        toString()).toString());
                editor.putBoolean("esconde_teclas", checkBox.isChecked());
                editor.putFloat("comissao_dezena", parseValue(etComDezena));
                editor.putFloat("comissao_centena", parseValue(etComCentena));
                editor.putFloat("comissao_bola", parseValue(etComBola));
                // apply writes asynchronously, so finishing the screen right after does not wait
                // for the disk write.
                editor.apply();
                Toast.makeText(this, "Configura\u00E7\u00F5es Guardadas!", Toast.LENGTH_SHORT).show();
                finish();
            } catch (Exception e) {
                // On failure the screen stays open with the entered values so the user can retry.
                Toast.makeText(this, "Erro ao guardar: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
