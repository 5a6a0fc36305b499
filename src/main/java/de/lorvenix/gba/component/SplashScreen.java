package de.lorvenix.gba.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.lorvenix.gba.navigation.MainActivity5;

/** The launcher: opens the main screen with the extras it was given (componentId, chatChannelId of a push). */
public class SplashScreen extends Activity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent main = new Intent(this, MainActivity5.class);
    if (getIntent().getExtras() != null) {
      main.putExtras(getIntent().getExtras());
    }
    startActivity(main);
    finish();
  }
}
