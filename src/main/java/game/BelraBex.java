package game;

import android.app.Activity;

/** The game's KYC workflow screen, started with the workflow's "args" JSON (completed by the KYC workflow issue). */
public class BelraBex extends Activity {
}
