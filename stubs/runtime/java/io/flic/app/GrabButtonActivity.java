// Stand-in for the Flic app's grab screen (a separate program on a phone): answers a grab request with a
// new button, grabbed for the app that asked.
package io.flic.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GrabButtonActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setResult(RESULT_OK, new Intent().putExtra("buttonId", FlicService.grab(getIntent().getLongExtra("intfId", 0))));
    finish();
  }
}
