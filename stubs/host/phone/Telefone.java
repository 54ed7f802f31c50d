/*
 * Stand-in for the phone: Robolectric, started from a main method, launches the manifest's
 * launcher activity as a phone would and prints what its screen shows. It is no part of the app.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sqlserver.ServidorSql;

import atualizacoes.ServidorAtualizacoes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Telefone {

    public static void main(String[] args) throws Exception {
        new ServidorSql(1433);
        // The update server serves target/stubs/atualizacoes; -Dversao=2 makes the app obsolete.
        Path pasta = Files.createDirectories(Paths.get("target/stubs/atualizacoes"));
        Files.writeString(pasta.resolve("versao.txt"), System.getProperty("versao", "1") + "\n");
        new ServidorAtualizacoes(443, pasta, Paths.get("target/stubs/servidor.jks"));
        Result result = new JUnitCore().run(Telefone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void ligar() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> classe = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(classe, launcher).setup().get();
        // The screen is read once, after a fixed two-second wait and a single idling of the main
        // looper, so anything that finishes later never shows, unlike on a phone whose screen
        // keeps updating.
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();

        System.out.println("== Ecrã: " + classe.getSimpleName());
        mostrar(activity.getWindow().getDecorView());
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) continue;
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("== Diálogo: " + shadowOf(alert).getTitle());
            System.out.println(shadowOf(alert).getMessage());
            // Only the negative and positive buttons are printed, so a dialog's neutral button is
            // left out.
            for (int botao : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                if (alert.getButton(botao) != null && alert.getButton(botao).getVisibility() == View.VISIBLE) {
                    System.out.println("[" + alert.getButton(botao).getText() + "]");
                }
            }
        }
    }

    private static void mostrar(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view instanceof android.widget.Button
                    ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) mostrar(grupo.getChildAt(i));
        }
    }
}
