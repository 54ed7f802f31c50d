package com.selrora.enviarnumeros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void acessoPedePasswordAntesDeDescobrirOEcra() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acesso Restrito", shadowOf(dialog).getTitle().toString());
        EditText input = (EditText) shadowOf(dialog).getView();
        View bloqueio = main.findViewById(R.id.viewBloqueio);

        input.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Password Incorreta!", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, bloqueio.getVisibility());

        input.setText("1976");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Acesso autorizado", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bloqueio.getVisibility());
    }
}
