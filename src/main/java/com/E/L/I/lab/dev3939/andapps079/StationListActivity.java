/*
 * Builds the start list from the package's own manifest. Each declared activity whose class
 * extends AndromoActivity gets a row titled with its label, and a tap starts that activity by
 * class name. The stations and titles lists are filled in the same loop, so a row's position
 * indexes both.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the station screens (the AndromoActivity screens the manifest declares)
 * by their titles, and opens the one chosen. It is the parent the stations return to with Up.
 */
public class StationListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final List<String> stations = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        PackageManager pm = getPackageManager();
        try {
            for (ActivityInfo activity : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Class.forName loads each declared activity class so it can be tested; activities
                // of any other type are skipped.
                if (AndromoActivity.class.isAssignableFrom(Class.forName(activity.name))) {
                    stations.add(activity.name);
                    titles.add(activity.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // A missing package or class aborts creation with an unchecked exception rather than
            // showing a partial list.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches the adapter's titles list, which was built in the same order.
        startActivity(new Intent().setClassName(this, stations.get(position)));
    }
}
