/*
 * Shows a title and a scrollable body passed in through intent extras, under a toolbar with an up
 * button. onCreate sets up the toolbar and finds the views before filling them. A missing or empty
 * extra leaves that view as the layout defines it.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;

public class ActivityTexto extends AppCompatActivity {

  public static String EXTRA_TITLE = "title";
  public static String EXTRA_TEXT = "text";

  private ActionBar actionBar;
  private TextView tvTitle;
  private TextView tvText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_texto);
    // The toolbar must be the action bar before updateTitle calls setTitle, and the views must be
    // found before parseIntentData writes to them.
    initToolbar();
    initComponent();
    updateTitle();
    AndroidUtils.systemBarLolipop(this);
    parseIntentData(getIntent());
  }

  private void parseIntentData(Intent i) {
    // Both checks are needed: an extra that is absent, or present but empty, leaves the layout's
    // text in place.
    if (i.hasExtra(EXTRA_TITLE)) {
      String value = i.getStringExtra(EXTRA_TITLE);
      if (!TextUtils.isEmpty(value)) {
        tvTitle.setText(value);
      }
    }
    if (i.hasExtra(EXTRA_TEXT)) {
      String value = i.getStringExtra(EXTRA_TEXT);
      if (!TextUtils.isEmpty(value)) {
        tvText.setText(value);
      }
    }
  }

  public void updateTitle() {
    final String title = LabelHelper.getLabel(R.string.activity_texto_title);
    setTitle(title);
  }

  public void initToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    this.actionBar = getSupportActionBar();
    this.actionBar.setDisplayHomeAsUpEnabled(true);
  }

  private void initComponent() {
    this.tvTitle = findViewById(R.id.title);
    this.tvText = findViewById(R.id.text);
    // Lets the TextView scroll its own content, so long text is readable without a surrounding
    // scroll container.
    this.tvText.setMovementMethod(new ScrollingMovementMethod());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up arrow acts like the back button.
      case android.R.id.home:
        onBackPressed();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

}
