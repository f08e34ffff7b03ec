/*
 * Shows a six-slide onboarding walkthrough using the AppIntro library, and both Skip and Done
 * close it.
 */
package net.bravonex.activity;

import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

import net.bravonex.R;

public class BravonexIntro extends AppIntro {

    /**
     * The library calls init to register slides, so adding or removing an addSlide call changes
     * the page count.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        // Slides appear in the order they are added; each takes a title, a description, an image
        // resource and a background color, and all of them use the same primary color.
        addSlide(AppIntroFragment.newInstance("Welcome to BravoNex", "We make listening to videos in the background easy." , R.drawable.intro_home, getResources().getColor(R.color.colorPrimary)));
        addSlide(AppIntroFragment.newInstance("Search", "Find a video on youtube, vimeo etc. that you want to listen to!", R.drawable.intro_one, getResources().getColor(R.color.colorPrimary)));
        addSlide(AppIntroFragment.newInstance("Share", "Once you have chosen share it to BravoNex!", R.drawable.intro_two, getResources().getColor(R.color.colorPrimary)));
        addSlide(AppIntroFragment.newInstance("Player", "Use media controls in your status bar and the lock screen.", R.drawable.intro_six, getResources().getColor(R.color.colorPrimary)));
        addSlide(AppIntroFragment.newInstance("History", "Click on an item to play and swipe to favourite or delete." , R.drawable.intro_five, getResources().getColor(R.color.colorPrimary)));
        addSlide(AppIntroFragment.newInstance("Get Premium", "Support the continued development and enjoy features like audio quality (HD/SD/Eco), no ads & much more..", R.drawable.intro_premium_icon, getResources().getColor(R.color.colorPrimary)));
    }

    /**
     * finish ends only this activity, so the user returns to whatever screen started the intro.
     */
    @Override
    public void onSkipPressed() {
        // Close the intro when users tap on Skip button.
        finish();
    }

    @Override
    public void onDonePressed() {
        // Close the intro when users tap on Done button.
        finish();
    }
}
