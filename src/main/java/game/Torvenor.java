/*
 * Passes the session to the SDK's TorvenorActivity by copying the caller's extras onto the names
 * that activity reads and adding the environment and navigation graph. It launches the activity
 * through a result launcher and returns its result code and data unchanged before finishing.
 */
package game;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import in.brarolia.debug.R;
import in.torvenor.sdk.gateway.TorvenorActivity;
import in.torvenor.sdk.gateway.enums.TorvenorEnvironment;
import in.torvenor.sdk.gateway.model.TorvenorConfig;

/**
 * Opened by Go.torvenor with the session the KYC server made (extras id, token,
 * customer_identifier, template_name, env). Starts the SDK's workflow journey with it and ends
 * with the SDK's result.
 */
public class Torvenor extends ComponentActivity {
    /**
     * The launcher is registered in a field initializer, which runs before the activity starts, as
     * the activity result API requires.
     */
    private final ActivityResultLauncher<Intent> workflow = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                setResult(result.getResultCode(), result.getData());
                finish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has already launched the SDK; the SDK's result still comes back
        // through the launcher above.
        if (savedInstanceState != null) {
            return;
        }
        Intent extras = getIntent();
        TorvenorConfig config = new TorvenorConfig();
        // env: 0 sandbox, 1 production
        config.setEnvironment(TorvenorEnvironment.values()[extras.getIntExtra("env", 1)]);
        Intent intent = new Intent(this, TorvenorActivity.class);
        intent.putExtra("config", config);
        intent.putExtra("document_id", extras.getStringExtra("id"));
        intent.putExtra("token_id", extras.getStringExtra("token"));
        intent.putExtra("customer_identifier", extras.getStringExtra("customer_identifier"));
        intent.putExtra("navigation_graph", R.xml.workflow);
        workflow.launch(intent);
    }
}
