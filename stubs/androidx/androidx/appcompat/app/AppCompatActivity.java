/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: the
 * platform Activity with nothing added, since the app calls only Activity's own members.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
