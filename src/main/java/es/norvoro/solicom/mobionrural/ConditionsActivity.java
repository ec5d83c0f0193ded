package es.norvoro.solicom.mobionrural;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Shows the conditions of use: what the app sends to its server
public class ConditionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conditions);
    }
}
