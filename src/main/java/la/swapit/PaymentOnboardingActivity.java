/*
 * Runs a five-slide AppIntro walkthrough of the pay feature, with every slide on the theme
 * background, and closes on Done or Skip. Opening the screen writes false to the show-onboarding
 * preference at once, so the flag is cleared even if the user leaves before the last slide.
 */
package la.swapit;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroBaseFragment;

import la.swapit.utils.Tracker;

public class PaymentOnboardingActivity extends AppIntro {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved once, then reused for the slides and for the intro controls.
        int bgColor = ContextCompat.getColor(this, R.color.theme_background);
        int fontColor = ContextCompat.getColor(this, R.color.font_color_neutral);

        // Slides appear in the order they are added: welcome, buyer, seller, fees, protection.
        addSlide(OnboardingSlide.newInstance(
                getString(R.string.onboarding_swapit_pay_title_welcome),
                getString(R.string.onboarding_swapit_pay_description_welcome),
                R.drawable.onboarding_wallet_swapit_pay, bgColor));

        addSlide(OnboardingSlide.newInstance(
                getString(R.string.onboarding_swapit_pay_title_buyer),
                getString(R.string.onboarding_swapit_pay_description_buyer),
                R.drawable.onboarding_wallet_go_cashless, bgColor));

        addSlide(OnboardingSlide.newInstance(
                getString(R.string.onboarding_swapit_pay_title_seller),
                getString(R.string.onboarding_swapit_pay_description_seller),
                R.drawable.onboarding_wallet_sell_on_your_terms, bgColor));

        addSlide(OnboardingSlide.newInstance(
                getString(R.string.onboarding_swapit_pay_title_fees),
                getString(R.string.onboarding_swapit_pay_description_fees),
                R.drawable.onboarding_wallet_safe_and_transparent, bgColor));

        addSlide(OnboardingSlide.newInstance(
                getString(R.string.onboarding_swapit_pay_title_protection),
                getString(R.string.onboarding_swapit_pay_description_protection),
                R.drawable.onboarding_wallet_secure_with_buyer_protection, bgColor));


        setColorDoneText(fontColor);
        setColorSkipButton(fontColor);
        setNextArrowColor(fontColor);
        // The separator is drawn in the background color so it blends into the slides.
        setSeparatorColor(bgColor);
        setIndicatorColor(ContextCompat.getColor(this, R.color.theme_primary),
                ContextCompat.getColor(this, R.color.background_darken_15));

        // With Skip hidden, Done on the last slide is the normal way out.
        showSkipButton(false);
        setProgressButtonEnabled(true);

        showStatusBar(true);

        // Never show onboarding again
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("key_show_swapit_pay_onboarding", false)
                .apply();

        Tracker.getInstance().logScreen("Swapit Pay Onboarding");
    } // onCreate

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Done only closes the activity and returns to whatever started it.
        finish();
    } // onDonePressed

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        finish();
    } // onSkipPressed

    /**
     * Slide fragment that keeps the library's base behavior but uses this app's layout.
     */
    public static class OnboardingSlide extends AppIntroBaseFragment {
        /**
         * The base fragment builds the slide from these arguments, so the key strings must stay as
         * written; toString drops any styling from the title and description.
         */
        public static OnboardingSlide newInstance(CharSequence mainTitle, CharSequence description,
                                                  int imageDrawable, int bgColor) {
            OnboardingSlide slide = new OnboardingSlide();
            Bundle args = new Bundle();
            args.putString("title", mainTitle.toString());
            args.putString("desc", description.toString());
            args.putInt("drawable", imageDrawable);
            args.putInt("bg_color", bgColor);
            slide.setArguments(args);
            return slide;
        } // newInstance

        @Override
        protected int getLayoutId() {
            return R.layout.fragment_onboarding;
        } // getLayoutId
    } // class OnboardingSlide

} // class PaymentOnboardingActivity
