/*
 * Base for activities whose setup depends on the shared login state. A state of -1 starts Rummy
 * with a home action instead, a state of 2 runs the subclass's init, and any other value does
 * neither.
 */
package game.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import login.LoginState;

import game.Rummy;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int state = LoginState.getInstance().getState();
        if (state == -1) {
            launchHome();
        } else if (state == 2) {
            init();
        }
    }

    protected void launchHome() {
        Intent launchIntent = new Intent(this, Rummy.class);
        launchIntent.putExtra("key_home_action", 1);
        startActivity(launchIntent);
    }
}
