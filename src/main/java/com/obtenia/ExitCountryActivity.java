/*
 * Reads the cc query parameter from the launching intent's data URI, forwards it to OrbotService
 * as a SET_EXIT_COUNTRY action with a cc extra, and finishes without showing any UI.
 */
package com.obtenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtenia.service.OrbotService;

/**
 * Activity che riceve un intento con il parametro "cc" nei dati,
 * estrae il codice paese, passa il comando in background a OrbotService
 * e si chiude immediatamente.
 */
public class ExitCountryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Stays empty when there is no data URI or no cc parameter; an empty code is what
        // ExitCountryHandler.applyExitCountry treats as "any country".
        String cc = "";
        if (intent != null && intent.getData() != null) {
            String parsedCc = intent.getData().getQueryParameter("cc");
            if (parsedCc != null) cc = parsedCc;
        }

        // Invia il comando al servizio
        Intent serviceIntent = new Intent(this, OrbotService.class);
        serviceIntent.setAction("com.obtenia.action.SET_EXIT_COUNTRY");
        serviceIntent.putExtra("cc", cc);
        try {
            startService(serviceIntent);
        } catch (Exception ignored) {}

        // Chiude l'activity immediatamente
        finish();
    }
}
