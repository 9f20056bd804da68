/*
 * Builds a plain ListView in code, with no layout file, and fills it from the screen_titles array.
 * A tap starts the activity whose class name sits at the same index of screen_classes.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the parent that R.array.activity_000_classes names. It lists the audio screens by
 * title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays are parallel, so title n must match class n. A class in this package that
        // the manifest does not declare makes startActivity throw.
        startActivity(new Intent().setClassName(this,
                getResources().getStringArray(R.array.screen_classes)[position]));
    }
}
