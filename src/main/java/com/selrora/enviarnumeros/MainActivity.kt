/*
 * Runs the main screen of a betting-entry app. At start it covers the screen behind a password
 * dialog, checks a remote version number in the background, and loads preferences that decide
 * which game buttons are shown. The selected date, kept as a yyyy-MM-dd string in dataSelecionada,
 * drives both which buttons are visible and the time-limit check before a game screen opens. Each
 * game button launches its activity for a result, and onActivityResult stores the returned string
 * in a SharedPreferences file named after the game type and date. A newer remote version forces an
 * APK download, after which the whole process is shut down.
 */
package com.selrora.enviarnumeros

import android.app.ActivityManager
import android.app.DatePickerDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var tvData: TextView
    private lateinit var btnDezena: Button
    private lateinit var btnCentena: Button
    private lateinit var btnTotoloto1: Button
    private lateinit var btnTotoloto5: Button
    private lateinit var btnEuroMilhoes1: Button
    private lateinit var btnEuroMilhoes5: Button
    private lateinit var emailSender: EmailSender
    /**
     * Overlay that blocks the main screen; it is hidden only when the start-up password is
     * accepted.
     */
    private lateinit var viewBloqueio: View

    private val sqlHelper = SqlHelper(this)
    private val gson = Gson()

    /**
     * Filled from the configuracoes preferences by carregarConfiguracoes; these defaults apply
     * only until that runs.
     */
    private var nomeCliente = "Desconhecido"
    private var emailCliente = ""
    /**
     * When true, atualizarVisibilidadeBotoes hides game buttons according to the weekday of the
     * selected date; it is read from preference esconde_teclas, default true.
     */
    private var deveEsconderTeclas = true

    /**
     * Starts at today's date when the activity is constructed. The fixed-width yyyy-MM-dd form
     * lets validarHorario compare dates as plain strings, and the value is also sent to game
     * screens and used in storage keys.
     */
    private var dataSelecionada: String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    private val sdfDiaSemana = SimpleDateFormat("EEEE", Locale.getDefault())
    private val sdfDataNumerica = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    /**
     * Distinct request codes let onActivityResult tell which game screen returned and which extra
     * key to read.
     */
    private val DEZENA_REQUEST_CODE = 100
    private val CENTENA_REQUEST_CODE = 200
    private val TOTOLOTO1_REQUEST_CODE = 300
    private val TOTOLOTO5_REQUEST_CODE = 400
    private val EUROMILHOES1_REQUEST_CODE = 500
    private val EUROMILHOES5_REQUEST_CODE = 600

    private val URL_BASE = "https://www.app-updates.example"

    /**
     * Shows the non-cancellable start-up password dialog. The positive button gets a null listener
     * and is overridden after show(), so a wrong entry clears the field and leaves the dialog open
     * instead of dismissing it. Only a match dismisses it and hides viewBloqueio, while the
     * negative button shuts the whole app down.
     */
    private fun solicitarPasswordAcesso() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Introduza a Password"
            textSize = 26f
            gravity = android.view.Gravity.CENTER
            requestFocus()
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Acesso Restrito")
            .setMessage("Introduza a password para aceder à aplicação:")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Entrar", null)
            .setNegativeButton("Sair") { _, _ -> fecharAppTotalmente() }

        val dialog = builder.show()

        // Looks up the framework title view by name; if the theme has no such id, the safe call
        // skips the resize.
        val titleId = dialog.context.resources.getIdentifier("alertTitle", "id", "android")
        dialog.findViewById<TextView>(titleId)?.textSize = 30f
        dialog.findViewById<TextView>(android.R.id.message)?.textSize = 24f

        // getButton is called only after show(), once the buttons exist.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).textSize = 22f
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).textSize = 22f
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (input.text.toString() == "1976") {
                dialog.dismiss()
                viewBloqueio.visibility = View.GONE
                Toast.makeText(this, "Acesso autorizado", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Password Incorreta!", Toast.LENGTH_SHORT).show()
                input.text.clear()
            }
        }
    }

    /**
     * Compares an integer read from the remote version file with this package's versionCode. The
     * network read runs on a worker thread, and the dialog is posted back with runOnUiThread
     * because views may only be touched on the main thread. Any failure, such as no response or
     * text that is not an integer, is caught and only logged, so the current version keeps
     * running.
     */
    private fun verificarAtualizacao() {
        // Skips the check when temInternet finds no Wi-Fi or cellular transport.
        if (!temInternet()) return

        // Inicia o verificador em background
        thread {
            try {
                val urlRemota = URL("$URL_BASE/versao.txt")
                val versaoRemota = urlRemota.readText().trim().toInt()
                val versaoLocal = packageManager.getPackageInfo(packageName, 0).versionCode

                // Only a strictly higher remote number triggers the update: remote 5 against local
                // 4 does, while 4 against 4 does nothing.
                if (versaoRemota > versaoLocal) {
                    // Notifica a Thread principal para mostrar o dialogo
                    runOnUiThread {
                        val builder = AlertDialog.Builder(this)
                        // The dialog cannot be cancelled and has a single button, so the only way
                        // forward is descarregarEFechar.
                        builder.setTitle("Atualização Obrigatória")
                            .setMessage("Esta versão está obsoleta. O download da nova versão irá começar e a aplicação será fechada.")
                            .setCancelable(false)
                            .setPositiveButton("Atualizar Agora") { _, _ -> descarregarEFechar() }
                        builder.show()
                    }
                }
            } catch (e: Exception) {
                Log.e("UPDATE", "Erro: ${e.message}")
            }
        }
    }

    /**
     * On Android O and later, opens the unknown-sources settings for this package if installs are
     * not yet allowed, but continues without waiting for the user. It then enqueues the APK
     * download into the app's external Downloads folder, with a notification on completion.
     */
    private fun descarregarEFechar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
        }

        val destinationFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Enviar_Numeros.apk")
        // Deletes any APK left from an earlier download before a new one is enqueued to the same
        // path.
        if (destinationFile.exists()) {
            destinationFile.delete()
        }

        val request = DownloadManager.Request(Uri.parse("$URL_BASE/Enviar_Numeros.apk"))
            .setTitle("A descarregar Enviar Números...")
            .setDescription("Clique aqui quando terminar para instalar.")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(destinationFile))

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)

        // After this toast, fecharAppTotalmente runs 2000 ms later through a runnable posted on
        // tvData, so tvData must already be bound.
        Toast.makeText(this, "Download iniciado. Instale a nova versão na barra de notificações.", Toast.LENGTH_LONG).show()

        // Fecha a app após 2 segundos
        tvData.postDelayed({ fecharAppTotalmente() }, 2000)
    }

    /**
     * Finishes every activity in the task affinity, removes each of the app's tasks, then kills
     * the process. Code placed after a call to this method cannot be relied on to run.
     */
    private fun fecharAppTotalmente() {
        finishAffinity()

        // Obriga o sistema a matar as atividades de forma agressiva
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (task in manager.appTasks) {
            task.finishAndRemoveTask()
        }

        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }

    /**
     * Returns true only when the active network reports a Wi-Fi or cellular transport. No active
     * network, missing capabilities, or another transport such as Ethernet gives false. Only the
     * transport is checked, not whether the internet is actually reachable.
     */
    private fun temInternet(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false
        return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * Guards the settings screen with a second password. Unlike the start-up dialog, the listener
     * is passed to the builder, so the dialog closes after any attempt and a wrong entry only
     * shows a toast; this dialog can also be cancelled.
     */
    private fun verificarPasswordConfiguracao() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            textSize = 26f
            gravity = android.view.Gravity.CENTER
            requestFocus()
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Acesso Restrito").setMessage("Introduza a password:").setView(input)
            .setPositiveButton("Entrar") { _, _ ->
                if (input.text.toString() == "1893") startActivity(Intent(this, ConfiguracoesActivity::class.java))
                else Toast.makeText(this, "Password Incorreta!", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar", null)
        val dialog = builder.show()
        val titleId = dialog.context.resources.getIdentifier("alertTitle", "id", "android")
        dialog.findViewById<TextView>(titleId)?.textSize = 30f
        dialog.findViewById<TextView>(android.R.id.message)?.textSize = 24f
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).textSize = 22f
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).textSize = 22f
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Passes the selected date as data_selecionada and waits for a result. Without Wi-Fi or
     * cellular it shows an alert and starts nothing.
     */
    private fun abrirAtividadeComVerificacao(classeDestino: Class<*>, requestCode: Int) {
        if (temInternet()) {
            val intent = Intent(this, classeDestino)
            intent.putExtra("data_selecionada", dataSelecionada)
            startActivityForResult(intent, requestCode)
        } else {
            AlertDialog.Builder(this).setTitle("Sem Ligação Internet").setMessage("Não é possível registar sem internet.").setPositiveButton("OK", null).show()
        }
    }

    /**
     * Future dates are always allowed and past dates are refused; comparing the strings works
     * because both sides are yyyy-MM-dd. For today, the current time is packed as hour*100+minute,
     * so 19:27 becomes 1927 and 12:12 becomes 1212, and that number is checked against each game's
     * cutoff. A refusal shows a toast and returns false.
     */
    private fun validarHorario(tipo: String): Boolean {
        val hojeStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        if (dataSelecionada > hojeStr) return true
        if (dataSelecionada < hojeStr) {
            Toast.makeText(this, "Não é possível registar para data passada.", Toast.LENGTH_SHORT).show()
            return false
        }

        val agora = Calendar.getInstance()
        val diaSemana = agora.get(Calendar.DAY_OF_WEEK)
        val horaAtual = agora.get(Calendar.HOUR_OF_DAY) * 100 + agora.get(Calendar.MINUTE)

        var aberto = true
        var msg = "Horário encerrado!"

        // An unrecognised tipo matches no branch and stays open.
        when (tipo) {
            "dezena", "centena" -> {
                // Dezena and centena close at 12:12 on Tuesday and Thursday and at 19:27 on Friday
                // and Saturday. Other days have no cutoff here, so Wednesday at 20:00 stays open.
                if ((diaSemana == Calendar.TUESDAY || diaSemana == Calendar.THURSDAY) && horaAtual >= 1212) { aberto = false; msg = "Limite 12:12!" }
                else if ((diaSemana == Calendar.FRIDAY || diaSemana == Calendar.SATURDAY) && horaAtual >= 1927) { aberto = false; msg = "Limite 19:27!" }
            }
            "totoloto" -> if (horaAtual >= 1927) { aberto = false; msg = "Limite 19:27!" }
            "euromilhoes" -> if (horaAtual >= 1927) { aberto = false; msg = "Limite 19:27!" }
        }
        if (!aberto) Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        return aberto
    }

    /**
     * viewBloqueio is bound before the password dialog because that dialog's button hides it.
     * Preferences are loaded before the first atualizarVisibilidadeBotoes call so
     * deveEsconderTeclas holds the stored setting.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        viewBloqueio = findViewById(R.id.viewBloqueio)

        // 1. Pede a password logo no início
        solicitarPasswordAcesso()

        // 2. Verifica atualizações em segundo plano
        verificarAtualizacao()

        emailSender = EmailSender(this)
        carregarConfiguracoes()

        tvData = findViewById(R.id.tvDataSelecionada)
        btnDezena = findViewById(R.id.btnDezena)
        btnCentena = findViewById(R.id.btnCentena)
        btnTotoloto1 = findViewById(R.id.btnTotoloto1)
        btnTotoloto5 = findViewById(R.id.btnTotoloto5)
        btnEuroMilhoes1 = findViewById(R.id.btnEuroMilhoes1)
        btnEuroMilhoes5 = findViewById(R.id.btnEuroMilhoes5)
        val btnHistorico = findViewById<Button>(R.id.btnHistorico)
        val btnSair = findViewById<Button>(R.id.btnSair)
        val btnConfigurar = findViewById<ImageView>(R.id.btnConfigurar)

        atualizarTextoData(Calendar.getInstance().time)
        tvData.setTextColor(Color.RED)
        atualizarVisibilidadeBotoes()

        // The picker opens on today, not on the current selection. A pick updates the label,
        // dataSelecionada and button visibility together, which keeps them in step.
        tvData.setOnClickListener {
            val cal = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d ->
                cal.set(y, m, d)
                atualizarTextoData(cal.time)
                dataSelecionada = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
                atualizarVisibilidadeBotoes()
                Toast.makeText(this, "Data alterada", Toast.LENGTH_SHORT).show()
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        btnConfigurar.setOnClickListener { verificarPasswordConfiguracao() }
        // Each game button checks the time window first, then connectivity. Both Totoloto buttons
        // share one validation type, as do both EuroMilhões buttons.
        btnDezena.setOnClickListener { if (validarHorario("dezena")) abrirAtividadeComVerificacao(DezenaActivity::class.java, DEZENA_REQUEST_CODE) }
        btnCentena.setOnClickListener { if (validarHorario("centena")) abrirAtividadeComVerificacao(CentenaActivity::class.java, CENTENA_REQUEST_CODE) }
        btnTotoloto1.setOnClickListener { if (validarHorario("totoloto")) abrirAtividadeComVerificacao(Totoloto1Activity::class.java, TOTOLOTO1_REQUEST_CODE) }
        btnTotoloto5.setOnClickListener { if (validarHorario("totoloto")) abrirAtividadeComVerificacao(Totoloto5Activity::class.java, TOTOLOTO5_REQUEST_CODE) }
        btnEuroMilhoes1.setOnClickListener { if (validarHorario("euromilhoes")) abrirAtividadeComVerificacao(EuroMilhoes1Activity::class.java, EUROMILHOES1_REQUEST_CODE) }
        btnEuroMilhoes5.setOnClickListener { if (validarHorario("euromilhoes")) abrirAtividadeComVerificacao(EuroMilhoes5Activity::class.java, EUROMILHOES5_REQUEST_CODE) }

        // History uses its own date choice, independent of dataSelecionada, and sends it as
        // data_consulta.
        btnHistorico.setOnClickListener {
            val cal = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d ->
                cal.set(y, m, d)
                val dataBanco = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
                val intent = Intent(this, HistoricoActivity::class.java)
                intent.putExtra("data_consulta", dataBanco)
                startActivity(intent)
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
        btnSair.setOnClickListener { fecharAppTotalmente() }

    }
    /**
     * Stores a result only when it is RESULT_OK with a non-null Intent. Each request code maps to
     * a storage type and to the extra key its screen returns. A missing extra yields null, which
     * processarRecebimento ignores.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == DEZENA_REQUEST_CODE) processarRecebimento("dezena", data.getStringExtra("apostasDezena"))
            else if (requestCode == CENTENA_REQUEST_CODE) processarRecebimento("centena", data.getStringExtra("apostasCentena"))
            else if (requestCode == TOTOLOTO1_REQUEST_CODE) processarRecebimento("totoloto1", data.getStringExtra("apostasTotoloto1"))
            else if (requestCode == TOTOLOTO5_REQUEST_CODE) processarRecebimento("totoloto5", data.getStringExtra("apostasTotoloto5"))
            else if (requestCode == EUROMILHOES1_REQUEST_CODE) processarRecebimento("euromilhoes1", data.getStringExtra("apostasEuroMilhoes1"))
            else if (requestCode == EUROMILHOES5_REQUEST_CODE) processarRecebimento("euromilhoes5", data.getStringExtra("apostasEuromilhoes5"))
        }
    }

    /**
     * Uses the date selected at the moment the result arrives, so totoloto1 gives totoloto1_
     * followed by the yyyy-MM-dd string.
     */
    private fun processarRecebimento(tipo: String, lista: String?) {
        val chave = "${tipo}_${dataSelecionada}"
        if (lista != null) salvarRegistros(chave, lista)
    }

    /**
     * All six buttons are first made visible so that hiding left over from a previous date is
     * undone. If deveEsconderTeclas is set, buttons not played on the selected weekday are then
     * hidden, with today's weekday used when dataSelecionada cannot be parsed. A Wednesday leaves
     * only the two Totoloto buttons, and Sunday or Monday hides all six.
     */
    private fun atualizarVisibilidadeBotoes() {
        // Reset inicial: torna todos os botões visíveis
        btnDezena.visibility = View.VISIBLE
        btnCentena.visibility = View.VISIBLE
        btnTotoloto1.visibility = View.VISIBLE
        btnTotoloto5.visibility = View.VISIBLE
        btnEuroMilhoes1.visibility = View.VISIBLE
        btnEuroMilhoes5.visibility = View.VISIBLE

        // Se a configuração estiver desativada, paramos aqui e deixamos tudo visível
        if (!deveEsconderTeclas) return

        val dataObj = try {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dataSelecionada)
        } catch (e: Exception) { null }

        val calendar = Calendar.getInstance()
        calendar.time = dataObj ?: Date()

        when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY, Calendar.MONDAY -> {
                // Ao domingo e à segunda-feira escondemos todos os jogos
                listOf(btnDezena, btnCentena, btnTotoloto1, btnTotoloto5, btnEuroMilhoes1, btnEuroMilhoes5).forEach {
                    it.visibility = View.GONE
                }
            }
            Calendar.TUESDAY, Calendar.FRIDAY -> {
                // Esconde apenas o Totoloto
                btnTotoloto1.visibility = View.GONE
                btnTotoloto5.visibility = View.GONE
            }
            Calendar.WEDNESDAY -> {
                // Esconde as Dezenas/Centenas e os EuroMilhões (joga apenas Totoloto)
                btnDezena.visibility = View.GONE
                btnCentena.visibility = View.GONE
                btnEuroMilhoes1.visibility = View.GONE
                btnEuroMilhoes5.visibility = View.GONE
            }
            Calendar.THURSDAY -> {
                // Esconde Totoloto e EuroMilhões (joga apenas Dezenas/Centenas)
                btnTotoloto1.visibility = View.GONE
                btnTotoloto5.visibility = View.GONE
                btnEuroMilhoes1.visibility = View.GONE
                btnEuroMilhoes5.visibility = View.GONE
            }
            Calendar.SATURDAY -> {
                // Esconde apenas os EuroMilhões
                btnEuroMilhoes1.visibility = View.GONE
                btnEuroMilhoes5.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the weekday name in the device locale with its first letter capitalised, then
     * dd/MM/yyyy on a second line.
     */
    private fun atualizarTextoData(date: Date) {
        val dia = sdfDiaSemana.format(date).replaceFirstChar { it.uppercase() }
        val numero = sdfDataNumerica.format(date)
        tvData.text = "$dia\n$numero"
    }

    /**
     * The elvis fallbacks keep both strings non-null.
     */
    private fun carregarConfiguracoes() {
        val p = getSharedPreferences("configuracoes", Context.MODE_PRIVATE)
        nomeCliente = p.getString("nome_cliente", "Desconhecido") ?: "Desconhecido"
        emailCliente = p.getString("email_cliente", "") ?: ""
        // Padrão é true
        deveEsconderTeclas = p.getBoolean("esconde_teclas", true)
    }
    /**
     * Runs each time the activity returns to the foreground, so a change to esconde_teclas takes
     * effect without a restart.
     */
    override fun onResume() {
        super.onResume()
        carregarConfiguracoes()
        atualizarVisibilidadeBotoes()
    }
    /**
     * Each type-and-date pair gets its own preferences file, with the list stored under the key
     * apostas. A later result for the same pair overwrites it, and apply writes asynchronously.
     */
    private fun salvarRegistros(chave: String, lista: String) = getSharedPreferences(chave, Context.MODE_PRIVATE).edit().putString("apostas", lista).apply()
}
