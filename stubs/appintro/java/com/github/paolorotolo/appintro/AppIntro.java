/*
 * Stand-in for the AppIntro library's activity (no registry serves it): shows the added slides
 * one at a time with skip, next and done buttons. Skip calls onSkipPressed, done on the last slide
 * calls onDonePressed, each with the slide shown.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AppIntro extends FragmentActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appintro_layout);
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(slides.get(current));
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(current + 1);
            }
        });
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed(slides.get(current));
            }
        });
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        show(current < 0 ? 0 : current);
    }

    private void show(int index) {
        if (index != current)
            getSupportFragmentManager().beginTransaction().replace(R.id.appintro_container, slides.get(index)).commit();
        current = index;
        boolean last = index == slides.size() - 1;
        findViewById(R.id.next).setVisibility(last ? View.GONE : View.VISIBLE);
        findViewById(R.id.done).setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }
}
