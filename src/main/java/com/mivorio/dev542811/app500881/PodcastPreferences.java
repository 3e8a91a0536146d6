/*
 * Shows the podcast settings screen: an activity with a toolbar whose content area holds
 * PodcastPreferencesFragment. It also has a static helper that reads the default play mode those
 * settings store.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the same DEFAULT_PLAY_MODE key the fragment's list preference writes and falls back to
     * STREAM when it is unset; the stored string must name a PlayerType constant for valueOf.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.activityCreated(this);
        setContentView(R.layout.podcast_preferences_layout);

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        PodcastPreferencesFragment prefsFragment = new PodcastPreferencesFragment();
        // replace puts this fragment in place of anything already in the content area.
        fragmentManager.beginTransaction().replace(R.id.podcast_pref_content, prefsFragment).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            // The up button shown here is handled in onOptionsItemSelected, which finishes the
            // activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home item closes this screen; the item is still passed to super afterwards.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics is started here and stopped in onStop, where AdLoader is also told the
        // activity stopped.
        Analytics.activityStarted(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.activityStopped(this);
        Analytics.activityStopped(this);
    }
}
