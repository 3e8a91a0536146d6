/*
 * Builds a plain list screen from the class-name array. The text after each entry's last dot
 * selects a string resource named <that>_activity_title, and a tap starts the activity whose full
 * class name sits at the same index. The array is kept in a field because list positions map one
 * to one onto it.
 */
package com.mivorio.dev542811.app500881;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen, "activity 000": lists the sections named in R.array.activity_000_classes by their
 * "<Section>_activity_title" strings and starts the one tapped. Up from a section leads back here.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // E.g. "com.x.Foo" gives "Foo"; a name without a dot is used whole, because
            // lastIndexOf returns -1 and the substring starts at 0.
            String section = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(section + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
